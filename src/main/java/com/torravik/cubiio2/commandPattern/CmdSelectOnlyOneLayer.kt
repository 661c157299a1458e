/*
 * Makes one layer the only selected layer across the grayscale and vector lists, and restores the
 * earlier selection on undo. The earlier flags are read once, at construction, into maps keyed by
 * layer. Execute and undo set flags on the shared layer objects, then store copied lists back into
 * the view model.
 */
package com.torravik.cubiio2.commandPattern

import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.viewModels.UiViewModel

class CmdSelectOnlyOneLayer(
    private val layer: UserLayer,
    private val uiViewModel: UiViewModel
) : Command {
    private val grayscaleLayersSelected = mutableMapOf<UserLayer, Boolean>()
    private val vectorLayersSelected = mutableMapOf<UserLayer, Boolean>()

    /**
     * The snapshot is taken here, so the command must be built before the selection changes.
     */
    init {
        val grayscaleLayers = uiViewModel.grayscaleLayer.value!!
        grayscaleLayers.forEach { grayscaleLayersSelected[it] = it.isUserSelected }

        val vectorLayers = uiViewModel.vectorLayer.value!!
        vectorLayers.forEach { vectorLayersSelected[it] = it.isUserSelected }
    }

    override fun execute() {
        val grayscaleLayers = uiViewModel.grayscaleLayer.value!!.toMutableList()
        // The target layer is compared against every layer of both kinds, so it ends up selected
        // only in the list that holds it, and all other layers end up unselected.
        grayscaleLayers.forEach{ it.isUserSelected = (it == layer)}

        val vectorLayers = uiViewModel.vectorLayer.value!!.toMutableList()
        vectorLayers.forEach{ it.isUserSelected = (it == layer)}

        uiViewModel.grayscaleLayer.value = grayscaleLayers
        uiViewModel.vectorLayer.value = vectorLayers
    }

    override fun undo() {
        val grayscaleLayers = uiViewModel.grayscaleLayer.value!!.toMutableList()
        // A layer added after construction has no map entry, so !! throws on undo.
        grayscaleLayers.forEach{ it.isUserSelected = grayscaleLayersSelected[it]!! }

        val vectorLayers = uiViewModel.vectorLayer.value!!.toMutableList()
        vectorLayers.forEach{ it.isUserSelected = vectorLayersSelected[it]!! }

        uiViewModel.grayscaleLayer.value = grayscaleLayers
        uiViewModel.vectorLayer.value = vectorLayers
    }
}
