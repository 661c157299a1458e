/*
 * Builds a drag shadow that draws the view with a translucent overlay and anchors it at the given
 * touch coordinates instead of the default centre.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.graphics.Canvas
import android.graphics.Point
import android.view.View

class MyDragShadowBuilder(v: View, private val touchedX:Int, private val touchedY:Int): View.DragShadowBuilder(v) {

    override fun onProvideShadowMetrics(size: Point, touch: Point) {
        super.onProvideShadowMetrics(size, touch)
        // Replaces the centred touch point set by the superclass, so the shadow keeps the finger's
        // offset.
        touch.set(touchedX, touchedY)
    }

    override fun onDrawShadow(canvas: Canvas) {
        super.onDrawShadow(canvas)
        canvas.drawColor(0x22000000)
    }
}
