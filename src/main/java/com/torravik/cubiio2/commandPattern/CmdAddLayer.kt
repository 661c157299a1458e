/*
 * Undoable command that adds one layer to the workspace. Execute deselects every existing layer
 * and selects the new one. It appends that layer to the grayscale or vector list in the view
 * model, chosen by its type, and attaches it to the frame layout. The lists and selection flags
 * are snapshotted in init, so the command must be built before the view model changes. Undo
 * detaches the view, publishes the snapshot list again and reselects the layers that were selected
 * before.
 */
package com.torravik.cubiio2.commandPattern

import android.widget.FrameLayout
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.viewModels.UiViewModel

class CmdAddLayer(
    private val uiViewModel: UiViewModel, private val layer: UserLayer, private val layout: FrameLayout
) : Command {
    /**
     * These lists are filled only in init; execute and undo read them but never change their
     * contents, so repeated execute/undo reuse the same snapshot.
     */
    private val grayscaleLayersBeforeCmd = mutableListOf<UserLayer>()
    private val grayscaleLayersSelected = mutableListOf<UserLayer>()
    private val vectorLayersBeforeCmd = mutableListOf<UserLayer>()
    private val vectorLayersSelected = mutableListOf<UserLayer>()

    init {
        // Remember the current layers and their selection so undo can restore them
        grayscaleLayersBeforeCmd.addAll(uiViewModel.grayscaleLayer.value!!)
        grayscaleLayersBeforeCmd.forEach {
            if (it.isUserSelected) {
                grayscaleLayersSelected.add(it)
            }
        }

        vectorLayersBeforeCmd.addAll(uiViewModel.vectorLayer.value!!)
        vectorLayersBeforeCmd.forEach {
            if (it.isUserSelected) {
                vectorLayersSelected.add(it)
            }
        }
    }

    override fun execute() {
        grayscaleLayersBeforeCmd.forEach {
            it.isUserSelected = false
        }
        vectorLayersBeforeCmd.forEach {
            it.isUserSelected = false
        }
        layer.isUserSelected = true


        // Example: with grayscale layers [A, B] and a new GrayscaleLayer C, the published list
        // becomes [A, B, C] with only C selected.
        val newLayers = mutableListOf<UserLayer>()
        when (layer) {
            is GrayscaleLayer -> {
                newLayers.addAll(grayscaleLayersBeforeCmd)
            }

            is VectorLayer -> {
                newLayers.addAll(vectorLayersBeforeCmd)
            }
        }
        newLayers.add(layer)
        val result = newLayers.toList()

        when (layer) {
            is GrayscaleLayer -> {
                uiViewModel.grayscaleLayer.value = result as List<GrayscaleLayer>
            }

            is VectorLayer -> {
                uiViewModel.vectorLayer.value = result as List<VectorLayer>
            }
        }
        layout.addView(layer)
        layer.onTranslate(0F, 0F)
    }

    override fun undo() {
        layout.removeView(layer)

        // Undo republishes only the list of the layer's own type, since execute changed only that
        // list.
        when (layer) {
            is GrayscaleLayer -> {
                val result = grayscaleLayersBeforeCmd.toList()
                uiViewModel.grayscaleLayer.value = result as List<GrayscaleLayer>
                grayscaleLayersSelected.forEach {
                    it.isUserSelected = true
                }
            }

            is VectorLayer -> {
                val result = vectorLayersBeforeCmd.toList()
                uiViewModel.vectorLayer.value = result as List<VectorLayer>
                vectorLayersSelected.forEach {
                    it.isUserSelected = true
                }
            }
        }
    }
}
