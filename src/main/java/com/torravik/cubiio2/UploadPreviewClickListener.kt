/*
 * Uploads the current layer's contour cub data as a preview file and starts the laser preview when
 * the upload callback fires. If no device is connected, a click only shows a toast. Otherwise the
 * calculating overlay is shown, and the callback later starts the preview, vibrates briefly, then
 * hides the overlay and shows a toast on the main dispatcher.
 */
package com.torravik.cubiio2

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * On click listener of upload preview cubFile
 */
class UploadPreviewClickListener(private val fragment: WorkspacePageFragment): View.OnClickListener {
    /**
     * Click
     */
    override fun onClick(v: View) {
        // A null connectedCubiio2 means nothing is connected, so returning here leaves the overlay
        // hidden and sends nothing.
        if(fragment.uiViewModel.connectedCubiio2.value == null){
            Toast.makeText(fragment.requireContext(), R.string.workspace_convert_need_connect_first_msg, Toast.LENGTH_SHORT).show()
            return
        }
        val layoutCalculating = fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutCalculating)
        layoutCalculating.visibility = View.VISIBLE

        // The service calls this only after the upload, so layerToSet and materialHeight must
        // still be non-null at that point or the double-bang throws.
        val afterUpload: () -> Unit = afterUpload@{
            fragment.cubiio2Service.startLaserPreview(fragment.layerToSet!!, fragment.uiViewModel.materialHeight.value!!)

            val vibrator =
                fragment.context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // VibrationEffect exists only from API 26 (O), so older releases use the deprecated
            // vibrate that takes only a duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // A 50 ms pulse.
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(50)
            }
            // View and toast work is posted to the main dispatcher because the service decides
            // which thread runs this callback.
            fragment.launch(Dispatchers.Main) {
                fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutCalculating).visibility = View.GONE
                Toast.makeText(fragment.context, R.string.engrave_laser_preview, Toast.LENGTH_SHORT).show()
            }
        }
           fragment.cubiio2Service.httpUploadPreviewFile(
                fragment.layerToSet!!.layerName.toString(),
                fragment.layerToSet!!.getContourCubFileBytes(false),
                afterUpload
            )
    }
}
