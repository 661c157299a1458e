/*
 * Gives the activity's ViewModelStore, so the UI view models are shared across the activity's
 * fragments.
 */
package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class EngravingFragmentUiViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
