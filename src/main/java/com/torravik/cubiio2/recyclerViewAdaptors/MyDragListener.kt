package com.torravik.cubiio2.recyclerViewAdaptors

import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reorders a list whose items were started with MyDraggableRecyclerviewAdaptor.setDrag (the
 * dragged item view is the drag's local state). Dropped on an item, the dragged one takes that
 * item's place; dropped on the list's free space, it goes last. Drops on another list are refused.
 */
class MyDragListener : View.OnDragListener {

    override fun onDrag(v: View, event: DragEvent): Boolean {
        val source = event.localState as? View ?: return false
        when (event.action) {
            DragEvent.ACTION_DROP -> {
                val list = recyclerViewOf(source) ?: return false
                val target = if (v is RecyclerView) v else recyclerViewOf(v)
                if (target != list) return false
                val adaptor = list.adapter as? MyDraggableRecyclerviewAdaptor ?: return false
                val from = list.getChildAdapterPosition(itemViewOf(source, list))
                val to = if (v == list) adaptor.data.size - 1 else list.getChildAdapterPosition(itemViewOf(v, list))
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                if (from != to) {
                    val data = adaptor.data.toMutableList()
                    data.add(to, data.removeAt(from))
                    adaptor.setData(data)
                }
                source.visibility = View.VISIBLE
                adaptor.afterDrag()
            }
            DragEvent.ACTION_DRAG_ENDED -> source.visibility = View.VISIBLE
        }
        return true
    }

    private fun recyclerViewOf(view: View): RecyclerView? {
        var parent = view.parent
        while (parent != null && parent !is RecyclerView) parent = parent.parent
        return parent as RecyclerView?
    }

    // The direct child of the list that holds the view.
    private fun itemViewOf(view: View, list: RecyclerView): View {
        var item = view
        while (item.parent != list) item = item.parent as View
        return item
    }
}
