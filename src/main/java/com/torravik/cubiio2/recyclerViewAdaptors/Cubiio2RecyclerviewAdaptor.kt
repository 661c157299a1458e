/*
 * Lists machines in a RecyclerView and marks the one whose name matches the connected machine with
 * a green light and green text, while the others get a gray light and gray text. setData and clear
 * replace the whole list, and setConnectedMachine changes which row counts as connected. Each of
 * these calls notifyDataSetChanged, so every visible row is bound again. A tap on a row passes
 * that row's machine to the listener, and the listener is dropped when the adapter detaches from
 * its RecyclerView.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.torravik.cubiio2.Cubiio2Service
import com.torravik.cubiio2.R

class Cubiio2RecyclerviewAdaptor : RecyclerView.Adapter<Cubiio2RecyclerviewAdaptor.MyViewHolder>() {

    private var listener: OnClickListener? = null
    /**
     * setData stores the caller's list itself, so the caller's later edits reach the rows only
     * after some notify call.
     */
    private var myDataset: MutableList<Cubiio2Service.MachineInfo> = mutableListOf()
    /**
     * Null means no machine is connected, so no row is highlighted.
     */
    private var connectedMachine: Cubiio2Service.MachineInfo? = null

    fun setListener(parentFragment: OnClickListener) {
        listener = parentFragment
    }

    fun setData(data: MutableList<Cubiio2Service.MachineInfo>) {
        myDataset = data
        notifyDataSetChanged()
    }

    fun setConnectedMachine(machine: Cubiio2Service.MachineInfo?) {
        connectedMachine = machine
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_cubiio2,
            parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val machine = myDataset[position]
        holder.txtName.text = machine.name
        // Rows match by name, not by object. For example, with "A" connected, row "A" turns green
        // and row "B" stays gray.
        if(machine.name == connectedMachine?.name) {
            holder.imgLight.setBackgroundResource(R.drawable.green_light)
            holder.txtName.setTextColor(Color.parseColor("#30d158"))
        } else {
            holder.imgLight.setBackgroundResource(R.drawable.gray_light)
            holder.txtName.setTextColor(Color.parseColor("#d1d1d6"))
        }

        // This background is set on every bind, whatever the connection state.
        holder.item.setBackgroundColor(Color.WHITE)

        // The listener is read when the tap happens, so taps after detach or before setListener do
        // nothing.
        holder.item.setOnClickListener { listener?.recyclerviewClick(machine) }

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the listener here releases the parent fragment once the list is gone.
        listener = null
    }

    override fun getItemCount() = myDataset.size
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtCubiio2ItemName)
        val item: ConstraintLayout = itemView.findViewById(R.id.layoutLayerCubiio2Item)
        val imgLight: ImageView = itemView.findViewById(R.id.imgCubiio2ItemLight)
    }

    interface OnClickListener {
        fun recyclerviewClick(cubiio2: Cubiio2Service.MachineInfo)
    }

    fun clear() {
        // A new empty list is assigned, so the list the caller passed to setData is left
        // unchanged.
        myDataset = mutableListOf()
        notifyDataSetChanged()
    }

}
