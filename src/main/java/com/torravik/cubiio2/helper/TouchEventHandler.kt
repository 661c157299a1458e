/*
 * Turns raw MotionEvents into drawing, panning, pinch-scale and rotation callbacks on a
 * TouchListener. One finger reports a translation delta and a drawing point on each move. Two
 * fingers report scale ratios about their midpoint and an angle change, each measured against the
 * positions and angle kept from the previous event. isMultiTouch gates both paths: the first
 * two-finger move only records a baseline. The flag then stays set until the gesture ends or
 * another finger goes down, which silences one-finger moves in between.
 */
package com.torravik.cubiio2.helper

import android.content.Context
import android.view.MotionEvent
import android.view.View

class TouchEventHandler constructor(context: Context) : View.OnTouchListener {

    private var mActivePointerId = MotionEvent.INVALID_POINTER_ID
    private var isMultiTouch = false

    /**
     * Pointer positions and angle from the previous handled move, the baseline for the next delta.
     */
    private var lastX0 = 0f
    private var lastY0 = 0f
    private var lastX1 = 0f
    private var lastY1 = 0f
    private var lastRotate = 0f
    private var listener: TouchListener? = null


    interface TouchListener {
        fun onScaling(scaleXChange: Float, scaleYChange: Float, centerX: Float, centerY: Float)
        fun onRotating(rotateChange: Float)
        fun onTranslating(xChange: Float, yChange: Float)
        fun onDrawing(x: Float, y: Float)
        fun onDrawPenDown(x: Float, y: Float)
        fun onDrawPenUp(x: Float, y: Float)
        fun onActionDown()
        fun onActionUp()
    }

    fun setListener(listener: TouchListener) {
        this.listener = listener
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1) {
                    val x0 = event.getX(0)
                    val y0 = event.getY(0)
                    // Positions update even while multi-touch suppresses the callbacks, so the
                    // next delta stays small.
                    if (!isMultiTouch) {
                        listener?.onTranslating(x0 - lastX0, y0 - lastY0)
                        listener?.onDrawing(x0, y0)
                    }
                    lastX0 = x0
                    lastY0 = y0
                } else if (event.pointerCount > 1) {
                    val x0 = event.getX(0)
                    val y0 = event.getY(0)
                    val x1 = event.getX(1)
                    val y1 = event.getY(1)
                    val ang = getAngle(x0, y0, x1, y1)
                    val lastAng = lastRotate
                    if (isMultiTouch) {
                        // The span ratio uses a 100 px floor on both spans to avoid huge ratios.
                        // Example: span 50 after 20 gives 1, span 150 after 50 gives 1.5.
                        val xChange = Math.max(100f, Math.abs(x1 - x0)) / Math.max(100f, Math.abs(lastX1 - lastX0))
                        val yChange = Math.max(100f, Math.abs(y1 - y0)) / Math.max(100f, Math.abs(lastY1 - lastY0))
                        listener?.onScaling(xChange, yChange, (x0 + x1) / 2, (y0 + y1) / 2)

                        // getAngle spans -90 to 90, so crossing vertical flips the sign; adding
                        // 180 keeps the delta small. Example: last 85, now -85 gives -(180-85)+85
                        // = -10.
                        if (ang < -60 && lastAng > 60) {
                            listener?.onRotating(-(180 + ang) + lastAng)
                        } else if (ang > 60 && lastAng < -60) {
                            listener?.onRotating(-ang + (180 + lastAng))
                        } else {
                            listener?.onRotating(-ang + lastAng)
                        }
                    } else
                        isMultiTouch = true
                    lastX0 = x0
                    lastY0 = y0
                    lastX1 = x1
                    lastY1 = y1
                    lastRotate = ang
                }
            }
            MotionEvent.ACTION_DOWN -> {
                // Sets the baseline so the first move's translation delta is measured from the
                // touch-down point.
                lastX0 = event.getX(0)
                lastY0 = event.getY(0)
                listener?.onActionDown()
                listener?.onDrawPenDown(lastX0, lastY0)
            }
            // A finger put down again within the gesture makes the next two-finger move a new
            // baseline, not a delta from where the fingers were before one lifted.
            MotionEvent.ACTION_POINTER_DOWN -> isMultiTouch = false
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isMultiTouch = false
                listener?.onActionUp()
                listener?.onDrawPenUp(lastX0, lastY0)
            }
        }
        // Returns true for every event, consuming the whole gesture.
        return true
    }

    /**
     * Returns the line's slope angle in degrees between -90 and 90, with y negated so upward on
     * screen is positive; when x1 equals x0 and y1 differs, the slope is infinite and the result
     * is ±90.
     */
    private fun getAngle(x0: Float, y0: Float, x1: Float, y1: Float): Float {
        val angle = Math.atan((((y1 - y0) / (x1 - x0)) * -1).toDouble()).toFloat()

        return angle / Math.PI.toFloat() * 180

    }
}
