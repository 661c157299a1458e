/*
 * Reloads project icons and the project list for the entrance page, showing the progress bar on
 * the main thread before the read and hiding it afterwards.
 */
package com.torravik.cubiio2

import android.view.View
import android.widget.ProgressBar
import com.torravik.cubiio2.helper.SaveLoadHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun loadProjects(fragment: EntrancePageFragment, scope: CoroutineScope) {



    scope.launch(Dispatchers.Main) {
        // The view may be gone by the time this runs; skip then instead of letting requireView
        // throw.
        fragment.view ?: return@launch
        fragment.requireView().findViewById<ProgressBar>(R.id.progressBarInEntrance)?.visibility =
            View.VISIBLE
    }

    val icons = SaveLoadHelper.getProjectIcons(fragment.requireContext())

    scope.launch(Dispatchers.Main) {
        fragment.view ?: return@launch
        fragment.requireView().findViewById<ProgressBar>(R.id.progressBarInEntrance)?.visibility =
            View.GONE
    fragment.projectViewAdapter.updateIcons(icons)
    fragment.uiViewModel.projectList.value = SaveLoadHelper.listProjects(fragment.requireContext())
    }

}
