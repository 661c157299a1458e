/*
 * Shows the calculating overlay in the fragment held by the given HalftoneDoneObserver; because it
 * touches views, invoke must run on the main thread.
 */
package com.torravik.cubiio2

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class ShowCalculatingLayer(
    private val observer: HalftoneDoneObserver
) {
    suspend operator fun invoke() {
        val layoutCalculating = observer.fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutCalculating)
        layoutCalculating.visibility = View.VISIBLE
    }
}
