/*
 * Shows doodles as rows, where each row is a string array holding an id, a name and an image URI.
 * Binding a row sets the name and starts an asynchronous bitmap load from the URI into the row's
 * image. A tap reports the row's id to the listener. updateData swaps in a new list and rebinds
 * every row. clear empties the list without notifying.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.content.res.Resources
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torravik.cubiio2.R
import com.torravik.cubiio2.helper.BitmapHelper

class DoodleRecyclerviewAdaptor : RecyclerView.Adapter<DoodleRecyclerviewAdaptor.MyViewHolder>() {

    private var listener: OnClickListener? = null
    /**
     * Each entry must hold at least three strings, in order: id, name, image URI.
     */
    private var myDataset: List<Array<String>> = emptyList()
    private var resources: Resources? = null

    fun setListener(parentFragment: OnClickListener) {
        listener = parentFragment
    }

    fun setResources(r: Resources) {
        resources = r
    }

    fun updateData(data: List<Array<String>>) {
        myDataset = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_doodle,
            parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // An entry with fewer than three strings throws an index exception during binding.
        val id = myDataset[position][0]
        val name = myDataset[position][1]
        val imgUrl = myDataset[position][2]

        holder.doodleName.text = name

        //load image from uri
        val uri: Uri = Uri.parse(imgUrl)
        // The load runs asynchronously and writes straight into this holder's ImageView.
        BitmapHelper.loadBitmapFromUriAsync(uri, holder.doodleBg)

        //set click listener
        holder.doodleLayout.setOnClickListener {
            // A tap needs a listener: if it was never set or was cleared on detach, the !! throws.
            listener!!.recyclerviewClickDoodle(id)
        }

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the listener here releases the parent fragment when the list detaches.
        listener = null
    }

    override fun getItemCount() = myDataset.size
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val doodleLayout: FrameLayout = itemView.findViewById(R.id.fragmentlayoutDoodle)
        val doodleBg: ImageView = itemView.findViewById(R.id.imgDoodle)
        val doodleName: TextView = itemView.findViewById(R.id.txtDoodle)
    }

    interface OnClickListener {
        fun recyclerviewClickDoodle(doodleUID: String)
    }

    fun clear() {
        // No notify happens here, so rows already on screen stay until the next notify or rebind.
        myDataset = emptyList()
    }

}
