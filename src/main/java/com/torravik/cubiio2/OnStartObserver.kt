package com.torravik.cubiio2

import androidx.lifecycle.Observer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Launches one of two main-thread blocks on the workspace fragment, depending on whether start-up
 * has finished.
 */
class OnStartObserver(val fragment: WorkspacePageFragment) : Observer<Boolean> {
    override fun onChanged(done: Boolean) {
        if (done) {
            fragment.launch(
                Dispatchers.Main,
                block = OnStartDoneBlock(this@OnStartObserver)
            )
        } else {
            fragment.launch(
                Dispatchers.Main,
                block = OnStartNotDoneBlock(this@OnStartObserver)
            )
        }
    }
}
