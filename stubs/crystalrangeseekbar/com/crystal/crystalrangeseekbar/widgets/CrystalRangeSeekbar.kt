// Stand-in for the range seek bar library (com.crystal:crystalrangeseekbar), which no registry serves:
// a bar with two thumbs that the user drags, between the layout's app:min_value and app:max_value.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener
import kotlin.math.abs
import kotlin.math.roundToInt

class CrystalRangeSeekbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Only min_value and max_value are read from the layout; library attributes such as colors,
     * steps or gap are ignored, and onDraw always uses gray and orange.
     */
    private val minValue = attrs?.getAttributeFloatValue(RES_AUTO, "min_value", 0f) ?: 0f
    private val maxValue = attrs?.getAttributeFloatValue(RES_AUTO, "max_value", 100f) ?: 100f
    private var selectedMin = minValue
    private var selectedMax = maxValue
    private var draggingMin: Boolean? = null
    private var finalValueListener: OnRangeSeekbarFinalValueListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Only the final-value listener can be set here; the library also offers
     * setOnRangeSeekbarChangeListener to report values during a drag.
     */
    fun setOnRangeSeekbarFinalValueListener(listener: OnRangeSeekbarFinalValueListener) {
        finalValueListener = listener
    }

    fun getSelectedMinValue(): Number = selectedMin.roundToInt()

    fun getSelectedMaxValue(): Number = selectedMax.roundToInt()

    private val radius get() = height / 2f

    private fun xOf(value: Float) = radius + (width - 2 * radius) * (value - minValue) / (maxValue - minValue)

    private fun valueAt(x: Float): Float {
        val span = (width - 2 * radius).coerceAtLeast(1f)
        return (minValue + (x - radius) / span * (maxValue - minValue)).coerceIn(minValue, maxValue)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> draggingMin = abs(event.x - xOf(selectedMin)) <= abs(event.x - xOf(selectedMax))
            MotionEvent.ACTION_MOVE -> moveThumb(event.x)
            MotionEvent.ACTION_UP -> {
                moveThumb(event.x)
                draggingMin = null
                finalValueListener?.finalValue(getSelectedMinValue(), getSelectedMaxValue())
            }
            MotionEvent.ACTION_CANCEL -> draggingMin = null
        }
        return true
    }

    private fun moveThumb(x: Float) {
        val value = valueAt(x)
        when (draggingMin) {
            true -> selectedMin = value.coerceAtMost(selectedMax)
            false -> selectedMax = value.coerceAtLeast(selectedMin)
            null -> return
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.GRAY
        paint.strokeWidth = radius / 2
        canvas.drawLine(radius, radius, width - radius, radius, paint)
        paint.color = Color.rgb(255, 140, 0)
        canvas.drawLine(xOf(selectedMin), radius, xOf(selectedMax), radius, paint)
        canvas.drawCircle(xOf(selectedMin), radius, radius * 0.8f, paint)
        canvas.drawCircle(xOf(selectedMax), radius, radius * 0.8f, paint)
    }

    private companion object {
        const val RES_AUTO = "http://schemas.android.com/apk/res-auto"
    }
}
