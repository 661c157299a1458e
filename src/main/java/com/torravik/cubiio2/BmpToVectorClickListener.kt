/*
 * Handles the bitmap-to-vector button. It shows the conversion layout, resets the fill choice to
 * NO_FILL and calls editModeHelper.convertToVector. It then sets the current layer's bitmap as the
 * preview background on the main dispatcher.
 */
package com.torravik.cubiio2

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * the fragment's click listener of user click bmp to vector
 */
class BmpToVectorClickListener(private val fragment: WorkspacePageFragment): View.OnClickListener {
    /**
     * Click change layutBMPToVector visibility to visible mode
     */
    override fun onClick(v: View) {
        fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutBMPToVector).visibility =
            View.VISIBLE
        // Setting NO_FILL on every click drops any fill chosen in an earlier session, and it is
        // set before convertToVector is called.
        fragment.editModeHelper.convertDialogFill = fragment.editModeHelper.NO_FILL
        fragment.editModeHelper.convertToVector()
        // The preview needs layerToSet and its bitmap to be set, because the double-bang throws
        // NullPointerException inside this coroutine if either is null.
        fragment.launch(Dispatchers.Main){
            fragment.requireView()
                .findViewById<ImageView>(R.id.imgToVectorPreviewBMP).background =
                BitmapDrawable(
                    fragment.resources,
                    fragment.layerToSet!!.bitmap!!
                )
        }
    }
}
