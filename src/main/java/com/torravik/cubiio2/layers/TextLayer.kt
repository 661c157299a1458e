package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Grayscale layer showing a text in a font of res/font, picked by its resource name (for example
 * "noto_sans"). Lines are split at '\n' and aligned by ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
 */
open class TextLayer(context: Context, canvasLayer: CanvasLayer) : GrayscaleLayer(context, canvasLayer)
{
    companion object
    {
        // Consecutive values: the align button steps through them with ++.
        val ALIGN_LEFT = 0
        val ALIGN_CENTER = 1
        val ALIGN_RIGHT = 2

        // Letter size the text is drawn at, before the layer is scaled.
        private const val TEXT_SIZE_MM = 10f
    }

    var content: String = ""
    var fontFamily: String = "noto_sans"
    var textAlign: Int = ALIGN_LEFT

    override fun getType(): Int
    {
        return TEXT_LAYER
    }

    /**
     * Draws the text and sizes the layer to width × height mm as shown (parameter version 1).
     */
    fun setText(text: String, fontFamily: String, align: Int, width: Float, height: Float)
    {
        setBitmap(textToBitmap(text, fontFamily, align), true, true)
        setWidthInMM(width, false)
        setHeightInMM(height, false)
    }

    /**
     * Older layout: width × height mm is the layer's size before its scale, which the caller sets.
     */
    fun setTextBeforeParameterVersion1(text: String, fontFamily: String, align: Int, width: Float, height: Float)
    {
        val bitmap = textToBitmap(text, fontFamily, align)
        val sized = Bitmap.createScaledBitmap(
            bitmap,
            max(1, (width * canvasLayer.dpm).roundToInt()),
            max(1, (height * canvasLayer.dpm).roundToInt()),
            true
        )
        if (sized != bitmap) bitmap.recycle()
        setBitmap(sized, true, true)
    }

    /**
     * Stores the text, font and align and draws them in black on a transparent bitmap.
     */
    internal fun textToBitmap(text: String, fontFamily: String, align: Int): Bitmap
    {
        this.content = text
        this.fontFamily = fontFamily
        this.textAlign = align

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.BLACK
        paint.textSize = TEXT_SIZE_MM * canvasLayer.dpm
        val fontId = context.resources.getIdentifier(fontFamily, "font", context.packageName)
        paint.typeface = (if (fontId != 0) ResourcesCompat.getFont(context, fontId) else null) ?: Typeface.DEFAULT

        val lines = text.split("\n")
        val lineHeight = paint.fontSpacing
        val width = max(1, lines.maxOf { paint.measureText(it) }.roundToInt())
        val height = max(1, (lineHeight * lines.size).roundToInt())
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        lines.forEachIndexed { i, line ->
            val x = when (align)
            {
                ALIGN_CENTER -> (width - paint.measureText(line)) / 2
                ALIGN_RIGHT -> width - paint.measureText(line)
                else -> 0f
            }
            canvas.drawText(line, x, i * lineHeight - paint.ascent(), paint)
        }
        return bitmap
    }
}
