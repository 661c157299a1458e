/*
 * On click, hides the project see-more panel and uploads the current project with the auth token
 * via clubHelper.uploadProject, whose success or failure callback shows a matching toast on the
 * main thread.
 */
package com.torravik.cubiio2

import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadClickListener(private val fragment: EntrancePageFragment) : View.OnClickListener{

    override fun onClick(v: View?) {
        //hide list
        val layoutProjectSeeMore = fragment.view!!.findViewById<ConstraintLayout>(R.id.layoutProjectSeeMore)
        layoutProjectSeeMore.visibility = View.GONE

        // Both callbacks resolve their message first and then post the toast to Main, so they can
        // be called from any thread.
        fun onSuccess() {
            val uploadSuccessMsg = fragment.context?.getString(R.string.entrance_upload_success)
            fragment.launch(Dispatchers.Main) {
                Toast.makeText(fragment.context, uploadSuccessMsg, Toast.LENGTH_SHORT).show()
            }
        }

        fun onFail() {
            val uploadFailMsg = fragment.context?.getString(R.string.entrance_upload_fail)
            fragment.launch(Dispatchers.Main) {
                Toast.makeText(fragment.context, uploadFailMsg, Toast.LENGTH_SHORT).show()
            }
        }

        // The UUID, name and token must all be non-null, or !! throws before the upload starts,
        // after the panel has already been hidden.
        fragment.clubHelper.uploadProject(
            fragment.uiViewModel.currentProjectUUID.value!!,
            fragment.uiViewModel.currentProjectName.value!!,
            fragment.uiViewModel.authToken.value!!,
            ::onSuccess,
            ::onFail
        )
    }
}
