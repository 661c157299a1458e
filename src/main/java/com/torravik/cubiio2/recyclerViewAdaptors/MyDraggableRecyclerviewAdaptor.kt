/*
 * Describes an adapter whose item views can be reordered by long-press drag. setDrag wires touch,
 * long-click and drag listeners on one item view. The press position feeds MyDragShadowBuilder,
 * and the view itself is passed as the drag's local state. The view is hidden while its shadow
 * moves, and the supplied MyDragListener receives the drag events.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.os.Build
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

interface MyDraggableRecyclerviewAdaptor {

    val data:List<Any>

    fun setData(data: List<Any>)

    fun notifyItemMoved(sourcePosition:Int, targetPosition:Int)

    fun notifyDataSetChanged()

    fun setDragListener(listener: MyDragListener)

    fun setDrag(v: View, position: Int, dragListener: MyDragListener) {
        v.visibility = View.VISIBLE
        v.setOnDragListener(dragListener)
        var touchedX = 0f
        var touchedY = 0f
        // remember where the touch started so the drag shadow is anchored there
        v.setOnTouchListener { view: View?, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                touchedX = motionEvent.x
                touchedY = motionEvent.y
            }
            // Returning false leaves the touch unconsumed, so the long-click listener still fires.
            false
        }
        v.setOnLongClickListener { view: View ->
            view.visibility = View.INVISIBLE
            val builder = MyDragShadowBuilder(view, touchedX.roundToInt(), touchedY.roundToInt())
            // startDragAndDrop exists only from API 24; older versions use startDrag with
            // identical arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(null, builder, view, 0)
            } else {
                view.startDrag(null, builder, view, 0)
            }
        }
    }

    fun afterDrag()
}
