/*
 * Hands back the activity's default ViewModel factory; invoking it while the fragment is detached
 * throws.
 */
package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class EngravingFragmentUiViewModelFactoryProvider(private val fragment: Fragment): () -> ViewModelProvider.Factory{
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }

}
