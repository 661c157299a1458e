/*
 * Turns received bytes into a new Gcode layer on the workspace canvas. The layer is bound to the
 * current project and task UUIDs from the view model and then asked to save the bytes. Its
 * completion callback runs on the main dispatcher. It zeroes the layer offset and adds the layer
 * through the fragment's command invoker. It then switches the tool mode to layer selection.
 */
package com.torravik.cubiio2

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.layers.Gcode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecyclerviewClickDoodleHandler(private val fragment: WorkspacePageFragment) : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        val context: Context = fragment.requireContext()
        val gcode = Gcode(context, fragment.canvasLayer!!)
        // Both UUIDs must already be set when bytes arrive; a null value throws here through the
        // non-null assertion.
        val projectUUID: String = fragment.uiViewModel.currentProjectUUID.value!!
        val taskUUID: String = fragment.uiViewModel.currentTaskUUID.value!!
        gcode.setUUID(projectUUID, taskUUID, null)

        // Runs once the file has been saved: adds the layer and hides the loading overlay
        val setFileDone = {
            fragment.launch(Dispatchers.Main) {
                gcode.offsetX = 0F
                gcode.offsetY = 0F
                val addCmd = CmdAddLayer(
                    fragment.uiViewModel, gcode, fragment.requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                )
                // Going through the invoker rather than calling execute directly makes the add
                // undoable like other commands.
                fragment.commandInvoker.execute(addCmd)

                fragment.toolModeHelper.setLayerSelectorMode()
                fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility =
                    View.GONE
            }

            Unit
        }

        // A failed save is printed, not rethrown, and the loading overlay is hidden.
        try {
            gcode.setFileAndSaveFromByteArray(data, setFileDone)
        } catch (e: Exception) {
            e.printStackTrace()
            fragment.launch(Dispatchers.Main) {
                fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.GONE
            }
        }
    }
}
