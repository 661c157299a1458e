/*
 * Returns the activity's ViewModelStore, so the UI ViewModel outlives this fragment and is shared
 * with the activity.
 */
package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class WorkspacePageFragmentUiViewModelStoreProvider(
    private val fragment: Fragment
) : Function0<ViewModelStore> {
  public override operator fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
