/*
 * Lists material names and reports taps to a listener as the bound position plus EDIT, DELETE or
 * SELECT. A tap can land on a row's edit label, its delete label or the row itself. Callers turn a
 * position back into a name with getData and read the current count with getDataSize.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.R

class MaterialRecyclerviewAdaptor(private var myDataset: List<String>): RecyclerView.Adapter<MaterialRecyclerviewAdaptor.MyViewHolder>() {
    companion object {
        val EDIT = 0
        val DELETE = 1
        val SELECT = 2
    }

    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val layoutMaterial = itemView.findViewById<LinearLayout>(R.id.layoutMaterialItem)
        val txtName = itemView.findViewById<TextView>(R.id.txtMaterialName)
        val txtEdit = itemView.findViewById<TextView>(R.id.txtMaterialEdit)
        val txtDelete = itemView.findViewById<TextView>(R.id.txtMaterialDelete)
    }
    interface OnClickListener {
        fun recyclerviewClick(position: Int, clickType: Int)
    }

    private var listener: OnClickListener? = null
    /**
     * -1 means no material is selected; getSelectedPosition returns this value as it is.
     */
    private var selectedMaterial = -1
    fun setListener(parentFragment: OnClickListener){
        listener = parentFragment
    }
    fun updateData(data: List<String>) {
        myDataset = data
        notifyDataSetChanged()
    }
    fun getDataSize(): Int {
        return myDataset.size
    }
    /**
     * Throws IndexOutOfBoundsException for any position outside 0 until getDataSize().
     */
    fun getData(position: Int): String {
        return myDataset[position]
    }
    fun getSelectedPosition(): Int {
        return selectedMaterial
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Create a new view, which defines the UI of the list item
        val item = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_materials, parent, false)
        return MyViewHolder(item)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.txtName.text = myDataset[position]

        // Each handler reports the position captured at bind time rather than the item, so the
        // listener looks up the name through getData.
        holder.txtEdit.setOnClickListener {
            listener?.recyclerviewClick(position, EDIT)
        }
        holder.txtDelete.setOnClickListener {
            listener?.recyclerviewClick(position, DELETE)
        }
        holder.layoutMaterial.setOnClickListener {
            listener?.recyclerviewClick(position, SELECT)
        }
    }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // After detaching, taps are ignored, because every handler calls the listener through a
        // null-safe call.
        listener = null
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    fun clear(){
        // Swaps in an empty list without notifying; getDataSize returns 0 afterwards.
        myDataset = listOf()
    }
}
