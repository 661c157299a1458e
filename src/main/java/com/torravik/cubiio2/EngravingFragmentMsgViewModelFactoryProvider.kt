/*
 * Returns the host activity's default ViewModel factory; requireActivity throws if the fragment is
 * detached when invoked.
 */
package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class EngravingFragmentMsgViewModelFactoryProvider(private val fragment:Fragment): () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
