/*
 * Shows fonts by pairing each resource id in myDataset with the display name at the same index in
 * fontNames, and draws each name in its own typeface. If loading the font throws during binding, a
 * toast is shown and the listener gets the name with FONT_NOT_DOWNLOADED. Tapping a row reports
 * its name and resource id. The listener is dropped when the adapter is detached.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.R

class FontsRecyclerviewAdaptor(private var myDataset: List<Int>, private val context: Context) : RecyclerView.Adapter<FontsRecyclerviewAdaptor.MyViewHolder>() {
    companion object {
        /**
         * Passed to the listener in place of a resource id when the font fails to load during
         * binding.
         */
        val FONT_NOT_DOWNLOADED = -1
    }
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtFont = itemView.findViewById<TextView>(R.id.txtFontName)
        val layoutFont = itemView.findViewById<ConstraintLayout>(R.id.layoutFont)
    }
    interface OnClickListener {
        fun recyclerviewClick(fontName: String, fontId: Int)
    }

    private var listener: OnClickListener? = null
    /**
     * Runs parallel to myDataset and must hold at least as many names as there are ids, because
     * binding indexes both lists by the same position.
     */
    private var fontNames = listOf<String>()

    fun setListener(parentFragment: OnClickListener){
        listener = parentFragment
    }

    fun updateData(data: List<Int>) {
        myDataset = data
        notifyDataSetChanged()
    }
    fun updateFontNames(names: List<String>) {
        fontNames = names
        notifyDataSetChanged()
    }
    fun notifyChange() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Create a new view, which defines the UI of the list item
        val item = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fonts, parent, false)
        return MyViewHolder(item)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val fontId = myDataset[position]
        val fontName = fontNames[position]
        holder.txtFont.text = fontName

        try {
            holder.txtFont.typeface = ResourcesCompat.getFont(context, fontId)
        } catch (e: Exception) {
            // Font resource is not available yet, so report it as not downloaded
            Toast.makeText(context, context.resources.getString(R.string.workspace_not_download_font_yet_msg), Toast.LENGTH_SHORT).show()
            // The listener is called here during binding rather than on a tap, so it can fire
            // again each time this row is rebound.
            listener?.recyclerviewClick(fontNames[position], FONT_NOT_DOWNLOADED)
        }

        // The tap passes the real fontId even when the typeface above failed to load.
        holder.layoutFont.setOnClickListener {
            listener?.recyclerviewClick(fontNames[position], fontId)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        listener = null
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    /**
     * Replaces the ids with an empty list but sends no change notification, and leaves fontNames
     * as it was.
     */
    fun clear(){
        myDataset = listOf()
    }
}
