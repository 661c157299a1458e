/*
 * Puts the list held by the Ref wrapper into the view model's vector layer value, replacing the
 * earlier value.
 */
package com.torravik.cubiio2.helper

import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.viewModels.UiViewModel
import kotlin.jvm.internal.Ref

fun setVectorLayersFromVectorLoadBeforeParameterVersion1(uiViewModel: UiViewModel, layers: Ref.ObjectRef<MutableList<VectorLayer>>) {
    uiViewModel.vectorLayer.value = layers.element
}
