/*
 * Displays the user's layers as rows, each with a thumbnail, a name, a selection background and a
 * visibility icon, and passes taps and drag completion on to a listener. Data arrives through
 * setData as a List<Any>, and every element is cast to UserLayer both when binding and in
 * recycleBitmapsInLayers. Each row is wired for dragging through setDrag, using the listener from
 * setDragListener. That listener must be set before any row is bound and before the adapter is
 * attached, because it is also installed on the RecyclerView itself. Taps report the layer
 * together with one of the CLICK_ constants.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.R
import com.torravik.cubiio2.layers.UserLayer

class LayerRecyclerviewAdaptor : RecyclerView.Adapter<LayerRecyclerviewAdaptor.MyViewHolder>(), MyDraggableRecyclerviewAdaptor {
    companion object {
        /**
         * These values are passed as clickType to OnClickListener.recyclerviewClick.
         */
        val CLICK_MORE = 0
        val CLICK_VISIBLE = 1
        val CLICK_NAME = 2
        val CLICK_ITEM = 3
    }

    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val previewImgPortrait = itemView.findViewById<View>(R.id.viewPreviewImgPortrait)
        val previewImgLandscape = itemView.findViewById<View>(R.id.viewPreviewImgLandscape)
        val name = itemView.findViewById<TextView>(R.id.txtLayerName)
        val more = itemView.findViewById<ConstraintLayout>(R.id.layoutMore)
        val imgVisible = itemView.findViewById<ImageView>(R.id.imgLayerVisiable)
        val visible = itemView.findViewById<ConstraintLayout>(R.id.layoutVisible)
        val layerItem = itemView.findViewById<ConstraintLayout>(R.id.layoutLayerItem)
    }

    interface OnClickListener {
        fun recyclerviewClick(layer: UserLayer, clickType: Int)
        fun afterDrag(adaptor: RecyclerView.Adapter<MyViewHolder>)
    }
    /**
     * Every element must be a UserLayer; any other type fails with a ClassCastException when its
     * row is bound.
     */
    private var myDataset:List<Any> = mutableListOf<UserLayer>()
    private var listener: OnClickListener? = null
    private var dragListener: MyDragListener? = null

    override fun setData(data: List<Any>) {
        myDataset = data
        notifyChange()
    }
    override val data: List<Any>
        get() {
        return myDataset
    }
    override fun setDragListener(listener: MyDragListener) {
        dragListener = listener
    }

    fun setListener(parentFragment: OnClickListener){
        listener = parentFragment
    }
    fun notifyChange(){
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Create a new view, which defines the UI of the list item
        val item = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_layer, parent, false)
        return MyViewHolder(item)
    }
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val layer = myDataset[position] as UserLayer
        holder.name.text = layer.layerName
        // A thumbnail wider than it is tall, such as 200x100, goes into the landscape view. A
        // square or taller one, such as 100x100 or 100x200, goes into the portrait view, and the
        // other view is hidden. A null thumbnail leaves both views as they were last bound.
        layer.thumbnailBitmap?.let {
            if(it.width > it.height){
                holder.previewImgPortrait.visibility = View.INVISIBLE
                holder.previewImgLandscape.visibility = View.VISIBLE
                holder.previewImgLandscape.background = BitmapDrawable(layer.context.resources, it)
            }else{
                holder.previewImgLandscape.visibility = View.INVISIBLE
                holder.previewImgPortrait.visibility = View.VISIBLE
                holder.previewImgPortrait.background = BitmapDrawable(layer.context.resources, it)
            }
        }
        if (layer.isUserSelected){
            holder.layerItem.setBackgroundResource(R.drawable.layer_clicked)
        }else {
            holder.layerItem.setBackgroundColor(Color.rgb(46, 46, 55));
        }
        if (layer.isVisible){
            holder.imgVisible.setBackgroundResource(R.drawable.layer_visible)
        }else {
            holder.imgVisible.setBackgroundResource(R.drawable.layer_invisible)
        }

        // Throws a NullPointerException if setDragListener has not been called yet.
        setDrag(holder.layerItem, position, dragListener!!)

        holder.more.setOnClickListener {
            listener?.recyclerviewClick(myDataset[position] as UserLayer, CLICK_MORE)
        }
        holder.visible.setOnClickListener{
            // Before the listener is notified, the icon is switched to the opposite of the
            // isVisible value read at bind time.
            if (layer.isVisible){
                holder.imgVisible.setBackgroundResource(R.drawable.layer_invisible)
            }else {
                holder.imgVisible.setBackgroundResource(R.drawable.layer_visible)
            }
            listener?.recyclerviewClick(myDataset[position] as UserLayer, CLICK_VISIBLE)
        }
        holder.layerItem.setOnClickListener {
            listener?.recyclerviewClick(myDataset[position] as UserLayer, CLICK_ITEM)
        }
    }
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Installs the drag listener on the list itself; if setDragListener has not been called by
        // now, null is passed.
        recyclerView.setOnDragListener(dragListener)
    }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        listener = null
    }
    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun afterDrag() {
        // Passes this adapter so the parent can read the reordered data through data.
        listener?.afterDrag(this)
    }

    fun clear(){
        // Replaces the list with an empty one without sending a change notification.
        myDataset = mutableListOf()
    }

    /**
     * Calls recycleBitmaps on every layer in the current list and keeps the list itself.
     */
    fun recycleBitmapsInLayers() {
        for (layer in myDataset) {
            (layer as UserLayer).recycleBitmaps()
        }
    }
}
