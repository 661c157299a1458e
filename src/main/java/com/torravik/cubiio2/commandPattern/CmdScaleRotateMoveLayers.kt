/*
 * Snapshots scale, rotation and translation of each selected grayscale and vector layer before and
 * after a transform, and writes one snapshot or the other back on execute and undo. Values are
 * kept in parallel lists, one per property and layer kind. The capture methods fill them in list
 * order, and replay finds the same layers again by testing isUserSelected. Because values are
 * matched to layers only by position, the selection and the order of both layer lists must be the
 * same at capture and at replay. If more layers are selected at replay, indexing throws
 * IndexOutOfBoundsException.
 */
package com.torravik.cubiio2.commandPattern

import com.torravik.cubiio2.viewModels.UiViewModel

class CmdScaleRotateMoveLayers(private val uiViewModel: UiViewModel) : Command {
    /**
     * Lists ending in G hold values from grayscaleLayer and lists ending in V hold values from
     * vectorLayer; entry i belongs to the i-th selected layer of that kind.
     */
    private val oriScaleXG = mutableListOf<Float>()
    private val oriScaleYG = mutableListOf<Float>()
    private val oriScaleXV = mutableListOf<Float>()
    private val oriScaleYV = mutableListOf<Float>()
    private val oriRotateG = mutableListOf<Float>()
    private val oriRotateV = mutableListOf<Float>()
    private val oriXG = mutableListOf<Float>()
    private val oriYG = mutableListOf<Float>()
    private val oriXV = mutableListOf<Float>()
    private val oriYV = mutableListOf<Float>()

    private val changedScaleXG = mutableListOf<Float>()
    private val changedScaleYG = mutableListOf<Float>()
    private val changedScaleXV = mutableListOf<Float>()
    private val changedScaleYV = mutableListOf<Float>()
    private val changedRotateG = mutableListOf<Float>()
    private val changedRotateV = mutableListOf<Float>()
    private val changedXG = mutableListOf<Float>()
    private val changedYG = mutableListOf<Float>()
    private val changedXV = mutableListOf<Float>()
    private val changedYV = mutableListOf<Float>()

    
    /**
     * Values are appended, not replaced, and replay always reads from index 0, so each capture is
     * expected once per command. Example: with grayscale layers A (selected), B and C (selected),
     * A's values go to index 0 and C's to index 1.
     */
    fun setOriginalState() {
        uiViewModel.grayscaleLayer.value!!.forEach{
            if (it.isUserSelected) {
                oriScaleXG.add(it.scale[0])
                oriScaleYG.add(it.scale[1])
                oriRotateG.add(it.rotate)
                oriXG.add(it.translateX)
                oriYG.add(it.translateY)
            } }
        uiViewModel.vectorLayer.value!!.forEach{
            if (it.isUserSelected) {
                oriScaleXV.add(it.scale[0])
                oriScaleYV.add(it.scale[1])
                oriRotateV.add(it.rotate)
                oriXV.add(it.translateX)
                oriYV.add(it.translateY)
            } }
    }

    /**
     * Runs after the transform ends, with the same filter and order as setOriginalState, so index
     * i means the same layer in both snapshots.
     */
    fun setChangedState() {
        uiViewModel.grayscaleLayer.value!!.forEach {
            if (it.isUserSelected) {
                changedScaleXG.add(it.scale[0])
                changedScaleYG.add(it.scale[1])
                changedRotateG.add(it.rotate)
                changedXG.add(it.translateX)
                changedYG.add(it.translateY)
            }
        }
        uiViewModel.vectorLayer.value!!.forEach {
            if (it.isUserSelected) {
                changedScaleXV.add(it.scale[0])
                changedScaleYV.add(it.scale[1])
                changedRotateV.add(it.rotate)
                changedXV.add(it.translateX)
                changedYV.add(it.translateY)
            }
        }
    }

    /**
     * Unselected layers are skipped without advancing the counter; in the A, B, C example above, B
     * is left untouched and C reads index 1.
     */
    override fun execute() {
        // the stored values follow the order of the selected layers
        var index = 0
        uiViewModel.grayscaleLayer.value!!.forEach{
            if (it.isUserSelected) {
                it.setScale(changedScaleXG[index], changedScaleYG[index])
                it.rotate = changedRotateG[index]
                it.translateX = changedXG[index]
                it.translateY = changedYG[index]
                it.invalidate()
                index++
            }
        }
        // The vector lists are indexed on their own from 0, separate from the grayscale lists.
        index = 0
        uiViewModel.vectorLayer.value!!.forEach{
            if (it.isUserSelected) {
                it.setScale(changedScaleXV[index], changedScaleYV[index])
                it.rotate = changedRotateV[index]
                it.translateX = changedXV[index]
                it.translateY = changedYV[index]
                it.invalidate()
                index++
            }
        }
    }

    /**
     * This mirrors execute with the original values. Unlike the canvas command, only the selected
     * layers are invalidated.
     */
    override fun undo() {
        // the stored values follow the order of the selected layers
        var index = 0
        uiViewModel.grayscaleLayer.value!!.forEach{
            if (it.isUserSelected) {
                it.setScale(oriScaleXG[index], oriScaleYG[index])
                it.rotate = oriRotateG[index]
                it.translateX = oriXG[index]
                it.translateY = oriYG[index]
                it.invalidate()
                index++
            }
        }
        index = 0
        uiViewModel.vectorLayer.value!!.forEach{
            if (it.isUserSelected) {
                it.setScale(oriScaleXV[index], oriScaleYV[index])
                it.rotate = oriRotateV[index]
                it.translateX = oriXV[index]
                it.translateY = oriYV[index]
                it.invalidate()
                index++
            }
        }
    }
}
