/*
 * Declares the abstract layer whose subclasses report their kind through getType as one of three
 * integer codes.
 */
package com.torravik.cubiio2.layers

import android.content.Context

abstract class VectorLayer(context: Context, canvasLayer: CanvasLayer):
    UserLayer(context, canvasLayer)
{
    companion object
    {
        // Values returned by getType(); PolygonShape returns GCODE_LAYER.
        val GCODE_LAYER = 0
        val SVG_LAYER = 1
        val VECTOR_LAYER = 2
    }

    abstract fun getType(): Int

}
