package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0

// by activityViewModels()
// Returns the [ViewModelStore] of this Fragment's Activity
// from [Fragment.requireActivity()]. This will throw an exception if the Fragment's activity is `null`.
class UiViewModelStoreProvider(
    private val owner: Fragment
) : Function0<ViewModelStore> {
    /**
     * Uses the activity's store, so every fragment of that activity shares the same view model
     * instances.
     */
    override operator fun invoke(): ViewModelStore = owner.requireActivity().viewModelStore
}
