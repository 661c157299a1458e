/*
 * Shows the loading overlay that the Gcode and Svg done callbacks hide. It switches no thread
 * itself.
 */
package com.torravik.cubiio2

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

internal class ShowLoadingTask(private val fragment: WorkspacePageFragment) {
    suspend operator fun invoke() {
        fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility =
            View.VISIBLE
    }
}
