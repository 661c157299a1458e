/*
 * Same flow as the project loader but for the tasks of the project identified by uuid, filling the
 * task adapter's icons and the view model's task list.
 */
package com.torravik.cubiio2

import android.view.View
import android.widget.ProgressBar
import com.torravik.cubiio2.helper.SaveLoadHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun loadTasks(fragment: EntrancePageFragment, uuid: String, scope: CoroutineScope) {

    scope.launch(Dispatchers.Main) {
        fragment.view ?: return@launch
        fragment.requireView().findViewById<ProgressBar>(R.id.progressBarInEntrance).visibility =
            View.VISIBLE
    }
    // Runs on the caller's thread, not inside either coroutine, so the second block captures the
    // finished icons.
    val icons = SaveLoadHelper.getTaskIcons(fragment.requireContext(), uuid)

    scope.launch(Dispatchers.Main) {
        fragment.view ?: return@launch
        fragment.requireView().findViewById<ProgressBar>(R.id.progressBarInEntrance)?.visibility =
            View.GONE
        fragment.taskViewAdapter.updateIcons(icons)
        fragment.uiViewModel.taskList.value = SaveLoadHelper.listTasks(fragment.requireContext(), uuid)
    }
}
