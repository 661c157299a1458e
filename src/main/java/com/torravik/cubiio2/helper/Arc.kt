/*
 * Bundles an oval's bounds with the start and sweep angles of one arc.
 */
package com.torravik.cubiio2.helper

import android.graphics.RectF

data class Arc(
    val oval: RectF,
    val startAngle: Float,
    val sweepAngle: Float
)
