package com.torravik.cubiio2.layers

import android.content.Context

import com.torravik.cubiio2.helper.PathHelper

import kotlin.math.roundToInt

import org.json.JSONArray

/**
 * Layer drawn from polylines: paths is [{"points":[[x,y],…],"stroke":n}] in canvas pixels, as
 * PathHelper reads them. It goes to the engraver as a .cub file (getBytes).
 */
open class Vector(context: Context, canvasLayer: CanvasLayer) : VectorLayer(context, canvasLayer)
{
    override fun getType(): Int
    {
        return VECTOR_LAYER
    }

    /**
     * Setting the paths draws them as the layer's bitmap, which also gives the layer its size, and
     * sets the reference point from their bounding box, as PolygonShape does.
     */
    var paths: JSONArray? = null
        set(value)
        {
            field = value
            if (value != null)
            {
                setBitmap(PathHelper.pathsToBitmap(value), false, true)
                val ref = PathHelper.getRefFromPaths(value, canvasLayer.dpm)
                layerRefX = ref[0]
                layerRefY = ref[1]
            }
        }

    /**
     * The .cub bytes of the paths at the size shown, so the engraver gets scale 1. The file's
     * origin is the centre of the paths' box; needs paths set.
     */
    fun getBytes(): ByteArray
    {
        val scaledPaths = PathHelper.rescalePaths(
            paths!!,
            layerWidth!!,
            layerHeight!!,
            layerWidth!! * mxScaleX,
            layerHeight!! * mxScaleY,
            canvasLayer.dpm
        )
        return PathHelper.pathsToBytes(
            scaledPaths,
            (layerWidth!! * mxScaleX).roundToInt(),
            (layerHeight!! * mxScaleY).roundToInt()
        )
    }

    /**
     * offsetX/offsetY give the lower-left corner of the layer in mm, while the .cub file is
     * centred on its origin; adding these half sizes moves the origin to the layer's centre.
     */
    val vectorCubFileCompensateX: Float
        get() = widthInMM / 2

    val vectorCubFileCompensateY: Float
        get() = heightInMM / 2
}
