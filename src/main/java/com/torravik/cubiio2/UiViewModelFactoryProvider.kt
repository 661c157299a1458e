/*
 * Supplies, as a no-argument function, the hosting activity's default ViewModel factory, so view
 * models are built at activity scope.
 */
package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0

// by activityViewModels()
// Returns [Fragment]'s activity's `defaultViewModelProviderFactory`
class UiViewModelFactoryProvider(
    private val fragment: Fragment
) : Function0<ViewModelProvider.Factory> {
    /**
     * requireActivity throws while the fragment is detached from an activity.
     */
    override operator fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity()
            .defaultViewModelProviderFactory
}
