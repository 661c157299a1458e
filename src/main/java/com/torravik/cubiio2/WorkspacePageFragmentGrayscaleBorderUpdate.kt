/*
 * Wraps a grayscale layer so that its border can be recalculated through one call.
 */
package com.torravik.cubiio2

import com.torravik.cubiio2.layers.GrayscaleLayer

internal class WorkspacePageFragmentGrayscaleBorderUpdate(
    private val layer: GrayscaleLayer
) {

  public fun invoke() {
    layer.calculateBorder()
  }
}
