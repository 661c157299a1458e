/*
 * Handles the convert click. When the fragment holds converted paths and a converted bitmap, it
 * shows a calculating overlay, builds a Gcode layer from that bitmap and path list, and adds the
 * layer through the command invoker. Otherwise it shows a short toast. In both cases it then hides
 * the bitmap-to-vector panel and returns the right side to its basic panel.
 */
package com.torravik.cubiio2

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.layers.Gcode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConvertClickListener(val fragment: WorkspacePageFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.convertedPaths != null && fragment.convertedBitmap != null) {
            val layoutCalculating =
                fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutCalculating)
            layoutCalculating.visibility = View.VISIBLE
            val gcode = Gcode(
                fragment.requireContext(),
                fragment.canvasLayer!!
            )
            gcode.setUUID(
                fragment.uiViewModel.currentProjectUUID.value!!,
                fragment.uiViewModel.currentTaskUUID.value!!,
                null
            )
            gcode.setBitmap(fragment.convertedBitmap!!, true, true)
            // Passed as the completion callback. It posts to the main dispatcher, so the overlay
            // is hidden on the main thread whichever thread calls it.
            fun setFileDone() {
                fragment.launch(Dispatchers.Main) {
                    layoutCalculating.visibility = View.GONE
                }
            }
            // The command below runs as soon as this call returns. The overlay is hidden only when
            // setFileDone is called.
            gcode.setFileFromPositivePathsList(
                fragment.convertedBitmap!!.height,
                fragment.convertedPathsList!!,
                ::setFileDone
            )
            fragment.commandInvoker.execute(
                CmdAddLayer(
                    (fragment.uiViewModel),
                    gcode,
                    fragment.requireView()
                        .findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                )
            )
        } else {
            Toast.makeText(
                fragment.requireContext(),
                R.string.workspace_convert_null_msg,
                Toast.LENGTH_SHORT
            ).show()
        }
        // Runs whether or not a layer was built.
        val layoutBMPToVector =
            fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutBMPToVector)
        layoutBMPToVector.visibility = View.GONE
        val rightBasic = fragment.requireView().findViewById<ConstraintLayout>(R.id.rightBasic)
        rightBasic.visibility = View.VISIBLE
        val rightMore = fragment.requireView().findViewById<LinearLayout>(R.id.rightMore)
        rightMore.visibility = View.GONE
    }
}
