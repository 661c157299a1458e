/*
 * Builds a drag-to-reorder helper for the engraving layer list. A drag moves the adapter item and
 * swaps the position-keyed params to match. It then refreshes the preview with the top layer, and
 * all rows are rebound when the drag ends.
 */
package com.torravik.cubiio2

import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.recyclerViewAdaptors.EngraveRecyclerviewAdaptor

class EngravingFragmentItemTouchHelperProvider(private val fragment: EngravingFragment) :() -> ItemTouchHelper{
    override fun invoke(): ItemTouchHelper {
        // Drag is allowed in all four directions, while the swipe flags are 0, which disables
        // swiping.
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val adapter = recyclerView.adapter as EngraveRecyclerviewAdaptor
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                adapter.notifyItemMoved(from, to)
               adapter.moveItem(from, to)
               // The params, keyed by position, move with their layers.
               val params = fragment.status.params
               // Example: dragging from 2 to 3 removes params[2], copies params[3] to key 2, then
               // writes the removed entry to key 3.
               val fromParams = params.remove(from)
               params[to]?.let { params[from] = it }
               fromParams?.let { params[to] = it }
               // This is read after moveItem, so index 0 is the layer now first in the list.
               val firstItem = fragment.engraveViewAdapter.getData(0)
                // Preview shows the layer now at the top of the list
                fragment.requireView().findViewById<View>(R.id.viewCurrentLayerPreview).background = BitmapDrawable(firstItem.context.resources,firstItem.bitmap)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // The rows are bound again when the drag ends, so their listeners report their new positions.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                recyclerView.adapter?.notifyDataSetChanged()
            }
        })
    }
}
