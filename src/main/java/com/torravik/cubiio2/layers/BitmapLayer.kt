package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

import com.torravik.cubiio2.viewModels.UiViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BitmapLayer(context: Context, canvasLayer: CanvasLayer) : GrayscaleLayer(context, canvasLayer), CoroutineScope {

    override fun getType(): Int =
        GrayscaleLayer.BITMAP_LAYER

    protected var normalBm: Bitmap? = null
    override fun setBitmap(bitmap: Bitmap, copy: Boolean, transparentBackground: Boolean) {
        super.setBitmap(bitmap, copy, transparentBackground)
        // Keeps the unfiltered source. Contrast, brightness and halftone are always re-derived
        // from it.
        normalBm = bm
    }

    override fun recycleBitmaps() {
        super.recycleBitmaps()
        if (normalBm != null && !normalBm!!.isRecycled) normalBm!!.recycle()
        if (halftoneBm != null && !halftoneBm!!.isRecycled) halftoneBm!!.recycle()
    }

    protected var colorFilter: ColorMatrixColorFilter? = null
    var contrast = 0.5f
    var brightness = 0.5f
    fun updateBitmapContrastBrightnessAndroidOnly(contrast: Float, brightness: Float) {
        // Maps a UI contrast of 0..1 onto 0..0.5 and 1..10 onto 0.5..1, so 10 gives 1.0.
        // Brightness -255..255 maps to 0..1, with 0 giving 0.5.
        val con2 = if (contrast < 1) contrast * 0.5f else (contrast - 1) * 0.5f / 9 + 0.5f
        val brit2 = (brightness + 255) / (255 * 2)
        updateBitmapContrastBrightness(con2, brit2)
    }

    fun updateBitmapContrastBrightness(contrast: Float, brightness: Float) {
        this.contrast = contrast
        this.brightness = brightness

        // contrast 0 -> 0.5 maps to a factor of 0 -> 1, 0.5 -> 1 maps to 1 -> 10
        val new_contrast: Float = if (contrast < 0.5f) {
            contrast / 0.5f
        } else if (contrast > 0.5f) {
            (contrast - 0.5f) * 9 / 0.5f + 1
        } else {
            1f
        }
        val k = 128.0f
        // Brightness 0 shifts by -229.5, brightness 1 by +229.5.
        val new_brightness = 459 * (brightness - 0.5f)
        // scale around mid-gray and shift by the brightness
        val offset = new_brightness + (1 - new_contrast) * k
        val cm = ColorMatrix(floatArrayOf(
                new_contrast, 0f, 0f, 0f, offset,
                0f, new_contrast, 0f, 0f, offset,
                0f, 0f, new_contrast, 0f, offset,
                0f, 0f, 0f, 1f, 0f)
        )
        colorFilter = ColorMatrixColorFilter(cm)
        // Always rebuilds from the unfiltered normalBm so repeated adjustments don't stack. It
        // needs setBitmap to have run first.
        bm = normalBm!!.copy(normalBm!!.config, true)
        drawBrightnessAndContrast(bm!!)
        invalidate()
    }

    // halftone storage
    internal var halftoneBm: Bitmap? = null
    var isHalftone = false
    var halftoneSize = 30
    override val coroutineContext: CoroutineContext
        get() = Job()
    // the running halftone, which a later setHalftone cancels
    private var halftoneJob: Job? = null

    fun setHalftone(isHalftone: Boolean, size: Int, uiViewModel: UiViewModel): Boolean {
        halftoneJob?.cancel()
        this.isHalftone = isHalftone
        halftoneSize = size
        if (isHalftone) {
            halftoning(size, uiViewModel)
        } else {
            bm = normalBm!!.copy(normalBm!!.config, true)
            drawBrightnessAndContrast(bm!!)
            invalidate()
        }
        return true
    }

    internal fun drawBrightnessAndContrast(bitmap: Bitmap) {
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.colorFilter = colorFilter
        // Draws the bitmap onto itself through the filter, so callers pass a mutable copy.
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
    }

    private fun halftoning(size: Int, uiViewModel: UiViewModel) {
        // each size x size cell is drawn as a circle whose radius grows with the darkness
        // of the cell's average red value
        halftoneJob = launch(Dispatchers.Default) { // launch a new coroutine and continue
            val bitmap = normalBm!!.copy(normalBm!!.config, true)
            drawBrightnessAndContrast(bitmap)
            val width = normalBm!!.width
            val halftoneBitmap = Bitmap.createBitmap(width, normalBm!!.height, Bitmap.Config.RGB_565)
            val rad = size.toFloat() * 0.5f
            val canvas = Canvas(halftoneBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL
            canvas.drawColor(Color.WHITE)
            for (x in 0 until bitmap.width step size) {
                for (y in 0 until bitmap.height step size) {
                    var sum = 0f
                    for (xx in 0 until size) {
                        if (x + xx < bitmap.width) {
                            for (yy in 0 until size) {
                                if (y + yy < bitmap.height) {
                                    // Only the red channel is sampled as the gray level; a fully
                                    // transparent pixel (setBitmap's white) counts as white.
                                    val pixel = bitmap.getPixel(x + xx, y + yy)
                                    sum += (if (Color.alpha(pixel) == 0) 255 else Color.red(pixel)).toFloat()
                                }
                            }
                        }
                    }
                    // averaged over the cell's pixels inside the image (fewer at the right and bottom edges)
                    val whiteness = sum / (minOf(size, bitmap.width - x) * minOf(size, bitmap.height - y))
                    // Radius runs from 0 for a white cell to rad for a black one. With size 30 and
                    // average red 127.5, r is 7.5.
                    val r = (255 - whiteness) * rad / 255f
                    canvas.drawCircle(x + rad, y + rad, r, paint)
                }
            }
            // The filtered copy is only needed for sampling.
            bitmap.recycle()
            // The view must be invalidated on the main thread, and bm is set there too, so a run
            // that a later setHalftone cancelled never replaces it.
            launch(Dispatchers.Main) {
                halftoneBm = halftoneBitmap
                bm = halftoneBitmap
                invalidate()
                uiViewModel.halftoneDone.value = true
            }
        }
    }

    override fun setUUID(projectUUID: String, taskUUID: String, layerUUID: String?) {
        super.setUUID(projectUUID, taskUUID, layerUUID)

        if (sourceFilePath == null) {
            // Defaults the file name to the layer UUID only when no path is set yet.
            sourceFilePath = "$layerUUID.png"
        }
    }
}
