/*
 * Undoable brightness and contrast change for every selected BitmapLayer in the grayscale list.
 * Callers record the values before and after with setOriginalState and setChangedState before
 * calling execute. Execute applies the changed pair and undo applies the original pair. Each is
 * followed by setHalftone with the layer's own current halftone settings.
 */
package com.torravik.cubiio2.commandPattern

import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.viewModels.UiViewModel

class CmdBrightnessContrast(
    private val uiViewModel: UiViewModel
) : Command {
    /**
     * All four values stay 0 if the matching setter is never called.
     */
    private var oriBrightness: Float = 0F
    private var oriContrast: Float = 0F
    private var changedBrightness: Float = 0F
    private var changedContrast: Float = 0F

    fun setOriginalState(brightness: Float, contrast: Float) {
        oriBrightness = brightness
        oriContrast = contrast
    }

    fun setChangedState(brightness: Float, contrast: Float) {
        changedBrightness = brightness
        changedContrast = contrast
    }

    override fun execute() {
        // Layers are picked by their selection at call time, not at construction, so undo affects
        // whichever bitmap layers are selected then.
        uiViewModel.grayscaleLayer.value!!.forEach {
            if (it is BitmapLayer && it.isUserSelected) {
                it.updateBitmapContrastBrightness(changedContrast, changedBrightness)
                it.setHalftone(it.isHalftone, it.halftoneSize, uiViewModel)
            }
        }
    }

    override fun undo() {
        uiViewModel.grayscaleLayer.value!!.forEach {
            if (it is BitmapLayer && it.isUserSelected) {
                it.updateBitmapContrastBrightness(oriContrast, oriBrightness)
                it.setHalftone(it.isHalftone, it.halftoneSize, uiViewModel)
            }
        }
    }
}
