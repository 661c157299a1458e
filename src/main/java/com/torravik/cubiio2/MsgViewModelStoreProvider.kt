package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

// by activityViewModels()
// Returns the [ViewModelStore] of this Fragment's Activity
// from [Fragment.getActivity]. This will throw an exception if the Fragment's activity is `null`.
class MsgViewModelStoreProvider(
    private val fragment: Fragment
) : Function0<ViewModelStore> {
    /**
     * Resolved on every call, so it must only run while the fragment is attached to an activity.
     */
    override operator fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
