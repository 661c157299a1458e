/*
 * Wraps a vector layer so that its border can be recalculated through one call.
 */
package com.torravik.cubiio2

import com.torravik.cubiio2.layers.VectorLayer

internal class WorkspacePageFragmentVectorBorderUpdate(
    private val layer: VectorLayer
) {

  public fun invoke() {
    layer.calculateBorder()
  }
}
