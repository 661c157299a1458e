/*
 * Turns an image Uri into the current project's icon: the bitmap is decoded and scaled off the
 * main thread, then saved and the project list refreshed on the main thread.
 */
package com.torravik.cubiio2

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.torravik.cubiio2.helper.BitmapHelper
import com.torravik.cubiio2.helper.SaveLoadHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProjectIconUriObserver(private val fragment: EntrancePageFragment) : Observer<Uri?> {
    override fun onChanged(uri: Uri?) {
        if (uri == null) {
            return
        }

        fragment.launch(Dispatchers.Default) {
            // A null bitmap from decoding ends the work silently; nothing is saved.
            BitmapHelper.loadScaledBitmapFromUri(uri, fragment.iconWidth, fragment.iconHeight)?.let {
            // Back on the main thread: store the icon and refresh the project list
            launch(Dispatchers.Main) {
                // Throws if no current project UUID is set.
                SaveLoadHelper.setProjectIcon(fragment.requireContext(), fragment.uiViewModel.currentProjectUUID.value!!, it)
                fragment.updateProjects()

                fragment.requireView().findViewById<ProgressBar>(R.id.progressBarInEntrance)
                    .visibility = View.VISIBLE
                fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore)
                    .visibility = View.GONE
            }
            }
        }
        // Cleared right away, before the background load finishes; the coroutine already holds its
        // own uri.
        fragment.msgModel.iconFileSrc.value = null
    }
}
