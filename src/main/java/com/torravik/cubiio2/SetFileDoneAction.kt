/*
 * Callback that runs after a cub file upload finishes and hides the calculating overlay of the
 * owning listener's fragment.
 */
package com.torravik.cubiio2

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * class SetFileDoneAction
 */
class SetFileDoneAction(private val owner: ConvertClickListener): () -> Unit{
    /**
     * Action to modify ui after upload cub file
     */
    override fun invoke() {
        // Posting to Dispatchers.Main runs the view change on the UI thread, whichever thread
        // invokes the callback.
        owner.fragment.launch(Dispatchers.Main){
            owner.fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutCalculating).visibility = View.GONE
        }
    }

}
