package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0

// by activityViewModels()
// Returns [Activity]'s `defaultViewModelProviderFactory` as in the [Fragment.getActivity].
// This will throw an exception if the Fragment's activity is `null`.
class MsgViewModelFactoryProvider(
    private val fragment: Fragment
) : Function0<ViewModelProvider.Factory> {
    /**
     * Looked up on each call rather than cached, so it follows the activity the fragment is
     * attached to then.
     */
    override operator fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
