/*
 * Records a canvas layer's scale, rotation and translation before and after a transform, then
 * writes back one snapshot or the other. setOriginalState must be called before the change and
 * setChangedState after it, because execute and undo only copy back what was captured; every field
 * starts at 0f, so running execute without a captured changed state sets scale to zero. Every
 * method dereferences canvasLayer with !!, so a null layer throws on first use.
 */
package com.torravik.cubiio2.commandPattern

import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.viewModels.UiViewModel

class CmdScaleRotateMoveCanvas(private val canvasLayer: CanvasLayer?, private val uiViewModel: UiViewModel) : Command {
    private var oriScaleX = 0f
    private var oriScaleY = 0f
    private var oriRotate = 0f
    private var oriX = 0f
    private var oriY = 0f

    private var changedScaleX = 0f
    private var changedScaleY = 0f
    private var changedRotate = 0f
    private var changedX = 0f
    private var changedY = 0f


    fun setOriginalState() {
        oriScaleX = canvasLayer!!.scale[0]
        oriScaleY = canvasLayer.scale[1]
        oriRotate = canvasLayer.rotate
        oriX = canvasLayer.translateX
        oriY = canvasLayer.translateY
    }

    fun setChangedState() {
        changedScaleX = canvasLayer!!.scale[0]
        changedScaleY = canvasLayer.scale[1]
        changedRotate = canvasLayer.rotate
        changedX = canvasLayer.translateX
        changedY = canvasLayer.translateY
    }

    override fun execute() {
        canvasLayer!!.setScale(changedScaleX, changedScaleY)
        canvasLayer.rotate = changedRotate
        canvasLayer.translateX = changedX
        canvasLayer.translateY = changedY
        canvasLayer.invalidate()
        // Grayscale and vector layers are invalidated too, so they redraw after the canvas moves;
        // both view-model lists must be non-null here.
        uiViewModel.grayscaleLayer.value!!.forEach{ it.invalidate() }
        uiViewModel.vectorLayer.value!!.forEach{ it.invalidate() }
    }

    override fun undo() {
        canvasLayer!!.setScale(oriScaleX, oriScaleY)
        canvasLayer.rotate = oriRotate
        canvasLayer.translateX = oriX
        canvasLayer.translateY = oriY
        canvasLayer.invalidate()
        uiViewModel.grayscaleLayer.value!!.forEach{ it.invalidate() }
        uiViewModel.vectorLayer.value!!.forEach{ it.invalidate() }
    }
}
