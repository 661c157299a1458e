/*
 * A layer that works either as a free-hand drawing surface or as a fixed bitmap, and `bm` being
 * null is what selects drawing mode. While `bm` is null, pen events go to the `Drawer` and
 * `onDraw` paints its strokes. `disableDrawingAndSave` takes the drawer's bitmap, installs it
 * through `setBitmap`, copies the drawer's content offset into the layer translation and clears
 * the drawer. `enableDrawing` drops the bitmap so that pen input is accepted again.
 */
package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Canvas

import com.torravik.cubiio2.helper.Drawer

class GrayscaleDrawer(context: Context, canvasLayer: CanvasLayer): BitmapLayer(context, canvasLayer)
{
    private var drawer: Drawer = Drawer(canvasLayer)

    override fun getType(): Int
    {
        return GrayscaleLayer.BITMAP_LAYER
    }

    init
    {
        bm = null
        // Both dimensions use the canvas's x scale (`scale[0]`). The `!!` throws if the canvas
        // width or height has not been set yet.
        layerWidth = canvasLayer.layerWidth!! * canvasLayer.scale[0]
        layerHeight = canvasLayer.layerHeight!! * canvasLayer.scale[0]
        drawer.currentPaintStrokeWidth = 5.0f
    }

    /**
     * If the bitmap is present but the layer is hidden, nothing is drawn, not even the drawer.
     */
    override fun onDraw(canvas: Canvas?)
    {
        // if bitmap layer has a bitmap, display bitmap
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
     * Returns false and changes nothing when the drawer yields no bitmap. The content offsets are
     * read before `clear()` is called on the drawer.
     */
    fun disableDrawingAndSave(): Boolean
    {
        var drawnBitmap = drawer.disableDrawingAndGetBitmap()
        var result = false
        if (drawnBitmap != null)
        {
            setBitmap(drawnBitmap, true, true)

            mxTranslateX = drawer.contentTranslateX
            mxTranslateY = drawer.contentTranslateY

            drawer.clear()
            result = true
        }
        return result
    }

    fun onDrawPenDown(x: Float, y: Float)
    {
        // if bitmapLayer has a bitmap, doesn't do anything
        if (bm == null) {
            drawer.onDrawPenDown(x, y)
        }
    }

    fun onDrawPenUp(x: Float, y: Float)
    {
        // if bitmapLayer has a bitmap, doesn't do anything
        if (bm == null) {
            drawer.onDrawPenUp(x, y)
            invalidate()
        }
    }

    fun onDrawing(x: Float, y: Float)
    {
        // if bitmapLayer has a bitmap, doesn't do anything
        if (bm == null) {
            drawer.onDrawing(x, y)
            invalidate()
        }
    }

    private val STROKE_WIDTH_MAX = 50.0f
    private val STROKE_WIDTH_MIN = 0.5f
    /**
     * Maps 0–100 linearly onto 0–49.5. For example, 50 gives 50/100 × 49.5 = 24.75. The value is
     * not clamped, so inputs outside 0–100 pass through unchanged.
     */
    fun setPaintStrokeWidth(percentage: Float)
    {
        drawer.currentPaintStrokeWidth = percentage / 100 * (STROKE_WIDTH_MAX - STROKE_WIDTH_MIN)
    }

    override fun setUUID(projectUUID: String, taskUUID: String, layerUUID: String?)
    {
        super.setUUID(projectUUID, taskUUID, layerUUID)
        // A default file name is derived from the layer UUID only when no path is already set.
        if (sourceFilePath == null)
        {
            sourceFilePath = layerUUID + ".png"
        }
    }
}
