/*
 * Base for user layers that report their kind, either `BITMAP_LAYER` or `TEXT_LAYER`, through
 * `getType()`.
 */
package com.torravik.cubiio2.layers

import android.content.Context

abstract class GrayscaleLayer(context: Context, canvasLayer: CanvasLayer):
    UserLayer(context, canvasLayer)
{
    companion object
    {
        val BITMAP_LAYER = 0
        val TEXT_LAYER = 1
    }

    abstract fun getType(): Int

}
