/*
 * Completion callback for a Gcode layer. It zeroes the layer's offsets, then on the main
 * dispatcher adds the layer to the workspace frame through the command invoker and hides the
 * loading overlay.
 */
package com.torravik.cubiio2

import android.view.View
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.layers.Gcode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GcodeDoneCallback(private val fragment: WorkspacePageFragment, val gcode: Gcode) : Function0<Unit> {
    override fun invoke() {
        gcode.offsetX = 0.0f
        gcode.offsetY = 0.0f
        // The work touches views, so it is posted to the main dispatcher whatever thread invoke
        // runs on.
        fragment.launch(Dispatchers.Main) {
            fragment.commandInvoker.execute(
                CmdAddLayer(
                    (fragment.uiViewModel),
                    (gcode),
                    fragment.requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                )
            )
            fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility =
                View.GONE
        }
    }
}
