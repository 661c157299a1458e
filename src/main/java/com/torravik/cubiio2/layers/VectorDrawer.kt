package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Canvas

import com.torravik.cubiio2.helper.Drawer
import com.torravik.cubiio2.helper.PathHelper

/**
 * Freehand drawing that is kept as paths (a Vector layer), the vector twin of GrayscaleDrawer.
 */
class VectorDrawer(context: Context, canvasLayer: CanvasLayer): Vector(context, canvasLayer)
{
    private var drawer: Drawer = Drawer(canvasLayer)

    init
    {
        // Starts in drawing mode: pen events reach the drawer only while bm is null.
        bm = null
        layerWidth = canvasLayer.layerWidth!! * canvasLayer.scale[0]
        layerHeight = canvasLayer.layerHeight!! * canvasLayer.scale[0]
        drawer.currentPaintStrokeWidth = 5.0f
    }

    override fun onDraw(canvas: Canvas?)
    {
        // if the layer has its paths, display them
        if (bm != null && isVisible)
        {
            super.onDraw(canvas)
        }
        // else display drawer
        else if (isVisible && canvas != null)
        {
            drawer.onDraw(canvas)
        }
    }

    fun enableDrawing()
    {
        bm = null
    }

    /**
     * Turns the strokes into paths; false when nothing was drawn.
     */
    fun disableDrawingAndSave(): Boolean
    {
        if (!drawer.disableDrawingAndShiftPoints()) return false
        paths = PathHelper.pathsToPositivePaths(drawer.getPaths())
        // The strokes were shifted to the origin plus half the widest stroke; the paths start at
        // the origin itself.
        mxTranslateX = drawer.contentTranslateX + drawer.paintStrokeWidthMax / 2
        mxTranslateY = drawer.contentTranslateY + drawer.paintStrokeWidthMax / 2
        drawer.clear()
        return true
    }

    fun onDrawPenDown(x: Float, y: Float)
    {
        if (bm == null) {
            drawer.onDrawPenDown(x, y)
        }
    }

    fun onDrawPenUp(x: Float, y: Float)
    {
        if (bm == null) {
            drawer.onDrawPenUp(x, y)
            invalidate()
        }
    }

    fun onDrawing(x: Float, y: Float)
    {
        if (bm == null) {
            drawer.onDrawing(x, y)
            invalidate()
        }
    }
}
