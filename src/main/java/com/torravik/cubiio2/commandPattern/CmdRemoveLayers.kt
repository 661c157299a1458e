/*
 * Undoable command that removes every selected layer from the grayscale and vector lists and from
 * the frame layout. Init snapshots both lists, the unselected survivors of each, and the layout's
 * children in order. The command must therefore be created while the selection to remove is in
 * place. Undo republishes the full lists and rebuilds the layout from the saved children.
 */
package com.torravik.cubiio2.commandPattern

import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.viewModels.UiViewModel

class CmdRemoveLayers(
    private val uiViewModel: UiViewModel, private val layout: FrameLayout
) :
    Command {
    private val grayscaleLayersBeforeCmd = mutableListOf<UserLayer>()
    private val grayscaleLayersAfterCmd = mutableListOf<UserLayer>()

    private val vectorLayersBeforeCmd = mutableListOf<UserLayer>()
    private val vectorLayersAfterCmd = mutableListOf<UserLayer>()

    private val childrenBeforeCmd = mutableListOf<View>()

    init {
        grayscaleLayersBeforeCmd.addAll(uiViewModel.grayscaleLayer.value!!)
        grayscaleLayersBeforeCmd.forEach {
            if (!it.isUserSelected) {
                grayscaleLayersAfterCmd.add(it)
            }
        }

        vectorLayersBeforeCmd.addAll(uiViewModel.vectorLayer.value!!)
        vectorLayersBeforeCmd.forEach {
            if (!it.isUserSelected) {
                vectorLayersAfterCmd.add(it)
            }
        }

        childrenBeforeCmd.addAll(layout.children)
    }

    /**
     * Views are removed by reading isUserSelected again now, while the published lists use the
     * survivors computed in init.
     */
    override fun execute() {
        grayscaleLayersBeforeCmd.forEach {
            if (it.isUserSelected) {
                layout.removeView(it)
            }
        }
        vectorLayersBeforeCmd.forEach {
            if (it.isUserSelected) {
                layout.removeView(it)
            }
        }

        uiViewModel.grayscaleLayer.value =
            grayscaleLayersAfterCmd.toList() as List<GrayscaleLayer>
        uiViewModel.vectorLayer.value = vectorLayersAfterCmd.toList() as List<VectorLayer>
    }

    override fun undo() {
        uiViewModel.grayscaleLayer.value =
            grayscaleLayersBeforeCmd.toList() as List<GrayscaleLayer>
        uiViewModel.vectorLayer.value = vectorLayersBeforeCmd.toList() as List<VectorLayer>
        // Rebuilding all children from the snapshot, rather than re-adding only the removed
        // layers, puts each view back at its former index.
        layout.removeAllViews()
        childrenBeforeCmd.forEach { layout.addView(it) }
    }

    /**
     * Recycles the bitmaps of the removed layers that are no longer in the task; undo may have put
     * them back.
     */
    fun clear() {
        grayscaleLayersBeforeCmd.forEach {
            // Example: if selected layer B was removed and undo then restored it, B is in the list
            // again and keeps its bitmaps.
            if (it.isUserSelected && it !in uiViewModel.grayscaleLayer.value.orEmpty()) {
                it.recycleBitmaps()
            }
        }
        vectorLayersBeforeCmd.forEach {
            if (it.isUserSelected && it !in uiViewModel.vectorLayer.value.orEmpty()) {
                it.recycleBitmaps()
            }
        }
    }
}
