/*
 * Switches the vector-conversion preview between the layer's original bitmap and a black-and-white
 * copy. The convertDialogWhiteBlack flag in editModeHelper holds the state. Each click flips the
 * flag, swaps the button drawable, refreshes the preview image and then calls convertToVector.
 */
package com.torravik.cubiio2

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.torravik.cubiio2.helper.BitmapHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * On click listener of change bitmap to black white expression
 */
class WhiteBlackToggleClickListener(private val fragment: WorkspacePageFragment): View.OnClickListener {
    /**
     * Click
     */
    override fun onClick(v: View) {
        // When the flag is true, this click turns black-and-white off and restores the original
        // bitmap at once, since no conversion is needed.
        if (fragment.editModeHelper.convertDialogWhiteBlack) {
            fragment.requireView().findViewById<ImageView>(R.id.imgToVectorWhiteBlack).setBackgroundResource(
                R.drawable.to_vector_btn_black
            )
            fragment.editModeHelper.convertDialogWhiteBlack = false
            fragment.requireView()
                .findViewById<ImageView>(R.id.imgToVectorPreviewBMP)
                .background =
                BitmapDrawable(
                    fragment.resources,
                    fragment.layerToSet!!.bitmap!!
                )
        } else {
            fragment.requireView().findViewById<ImageView>(R.id.imgToVectorWhiteBlack).setBackgroundResource(
                R.drawable.to_vector_btn_orange
            )
            fragment.editModeHelper.convertDialogWhiteBlack = true
            // The black-and-white conversion runs on Dispatchers.Default to keep bitmap work off
            // the UI thread, and the flag is already true while it runs.
            fragment.launch(Dispatchers.Default){
                val bitmapBlackWhite = BitmapHelper.blackWhiteConvert(fragment.layerToSet!!.bitmap!!)
                // The child coroutine switches back to Main because the view background must be
                // set on the UI thread.
                launch(Dispatchers.Main){
                    fragment.requireView()
                        .findViewById<ImageView>(R.id.imgToVectorPreviewBMP)
                        .background =
                        BitmapDrawable(
                            fragment.resources,
                            bitmapBlackWhite
                        )
                }
            }
        }

        // This runs in both branches right after the flag changes, so in the true branch it can
        // run before the background conversion has finished.
        fragment.editModeHelper.convertToVector()

    }
}
