package com.torravik.cubiio2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/**
 * Camera destination of the editor's "from camera" choice. It asks the activity to take a photo
 * with request code 1, whose result MainActivity.onActivityResult puts into
 * msgViewModel.imgBitmap for the workspace, and goes straight back to the workspace.
 */
class CameraFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // The result arrives in the activity, not here. With no camera app nothing happens.
            requireActivity().startActivityForResult(
                captureIntent, MainActivity.REQUEST_IMAGE_CAPTURE_WORKSPACEPAGE
            )
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        findNavController().popBackStack()
    }
}
