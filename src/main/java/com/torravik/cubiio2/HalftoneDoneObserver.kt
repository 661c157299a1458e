package com.torravik.cubiio2

import androidx.lifecycle.Observer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Launches one of two main-thread blocks on the workspace fragment, depending on whether the
 * halftone calculation has finished: hide or show the calculating overlay.
 */
class HalftoneDoneObserver(val fragment: WorkspacePageFragment) : Observer<Boolean> {
    override fun onChanged(done: Boolean) {
        if (done) {
            fragment.launch(
                Dispatchers.Main,
                block = { HideCalculatingLayer(this@HalftoneDoneObserver)() }
            )
        } else {
            fragment.launch(
                Dispatchers.Main,
                block = { ShowCalculatingLayer(this@HalftoneDoneObserver)() }
            )
        }
    }
}
