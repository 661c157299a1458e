/*
 * Hands each non-null bitmap it receives to BitmapConvertTask on the default dispatcher, then
 * clears the model's image bitmap.
 */
package com.torravik.cubiio2

import android.graphics.Bitmap

import androidx.lifecycle.Observer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BitmapObserver(private val fragment: WorkspacePageFragment) : Observer<Bitmap?> {
    override fun onChanged(bitmap: Bitmap?) {
        if (bitmap == null) return
        fragment.launch(Dispatchers.Default) {
            BitmapConvertTask(
                fragment,
                bitmap
            ).invoke(this)
        }
        // Clearing stops the same bitmap from being handed over again, and a null arrival is
        // ignored at the top.
        fragment.msgModel.imgBitmap.value = null
    }
}
