/*
 * Base view for canvas layers that holds translate, scale and rotate values in protected fields,
 * which subclasses update in `onTranslate`, `onScale` and `onRotate`. The public properties read
 * and write those same fields without any checks, except that rotation is wrapped.
 */
package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Matrix
import android.view.View

abstract class Layer(context: Context): View(context)
{
    abstract fun onTranslate(xChange: Float, yChange: Float)
    abstract fun onScale(scaleXChange: Float, scaleYChange: Float)
    abstract fun onRotate(rotateChange: Float)

    protected var mxTranslateX = 0.0f
    protected var mxTranslateY = 0.0f

    protected var mxScaleX = 1.0f
    protected var mxScaleY = 1.0f

    protected var mxRotate = 0.0f

    open var layerWidth: Float? = null
    open var layerHeight: Float? = null

    val mx: Matrix = Matrix()

    open var layerCenterX: Float? = null
    open var layerCenterY: Float? = null

    /**
     * Builds a new array on every read, so writing into it does not change the layer; use
     * `setScale` instead.
     */
    val scale: Array<Float>
        get() = arrayOf(mxScaleX, mxScaleY)

    fun setScale(scaleX: Float, scaleY: Float)
    {
        mxScaleX = scaleX
        mxScaleY = scaleY
    }

    var translateX: Float
        get() = mxTranslateX
        set(x)
        {
            mxTranslateX = x
        }

    var translateY: Float
        get() = mxTranslateY
        set(y)
        {
            mxTranslateY = y
        }

    var rotate: Float
        get() = mxRotate
        set(rotate)
        { mxRotate = if(rotate >= 0) rotate % 360 else 360 - (- rotate) % 360 }
}
