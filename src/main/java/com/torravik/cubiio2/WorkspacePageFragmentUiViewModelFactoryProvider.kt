/*
 * Supplies the activity's default ViewModel factory, so the fragment's UI ViewModel is built the
 * activity's way, not the fragment's.
 */
package com.torravik.cubiio2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class WorkspacePageFragmentUiViewModelFactoryProvider(
    private val fragment: Fragment
) : Function0<ViewModelProvider.Factory> {
  public override operator fun invoke(): ViewModelProvider.Factory =
      fragment.requireActivity().defaultViewModelProviderFactory
}
