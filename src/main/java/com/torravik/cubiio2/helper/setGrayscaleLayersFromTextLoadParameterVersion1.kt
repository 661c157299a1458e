/*
 * Reads the list from the Ref wrapper at call time and sets it as the view model's grayscale
 * layers.
 */
package com.torravik.cubiio2.helper

import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.viewModels.UiViewModel
import kotlin.jvm.internal.Ref

fun setGrayscaleLayersFromTextLoadParameterVersion1(uiViewModel: UiViewModel, layers: Ref.ObjectRef<MutableList<GrayscaleLayer>>) {
    uiViewModel.grayscaleLayer.value = layers.element
}
