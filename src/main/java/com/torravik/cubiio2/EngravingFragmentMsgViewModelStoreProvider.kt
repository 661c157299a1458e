/*
 * Returns the host activity's ViewModelStore, so its view models outlive the fragment and are
 * shared.
 */
package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class EngravingFragmentMsgViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }

}
