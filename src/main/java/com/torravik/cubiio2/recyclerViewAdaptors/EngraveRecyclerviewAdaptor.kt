/*
 * Binds one row per UserLayer with a preview bitmap, power and speed fields, a repeat counter, an
 * engrave progress bar and a selection highlight, and reports user edits back to a parent. Rows
 * read from two sources: myDataset for the bitmap, and engraveStatus, whose params and progresses
 * are looked up by row position. Edits and taps flow out through the OnClickListener methods. The
 * parent should call setListener before rows bind, or the default parameters written during
 * binding are never reported. The listener is dropped when the adapter detaches from its
 * RecyclerView.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torravik.cubiio2.EngraveStatus
import com.torravik.cubiio2.R
import com.torravik.cubiio2.layers.UserLayer

class EngraveRecyclerviewAdaptor (private var myDataset:List<UserLayer>, status: EngraveStatus)
    : RecyclerView.Adapter<EngraveRecyclerviewAdaptor.MyViewHolder>() {

    // parent that receives the callbacks
    private var listener:OnClickListener? = null

    // Interface to pass object to parent
    interface OnClickListener {
        /**
         * viewId is one of the VIEW_ constants below and clickType one of EDTXT_FOCUS, EDTXT_DONE
         * or CLICK; focus events fire on gaining focus only.
         */
        fun recyclerviewClick(position:Int, viewId:Int, clickType:Int)
        /**
         * Values arrive as the raw text of the row's views, and this adapter always passes
         * "Customized" as material.
         */
        fun recyclerviewUpdateParams(position: Int, power: String, speed: String, repeat: String, material: String)
    }

    // Set parent
    fun setListener(parentFragment:OnClickListener) {
        // Only one listener is held, so a later call replaces the earlier parent.
        listener = parentFragment
    }

    companion object {
        val VIEW_SM_PREVIEW = 0

        // viewId
        val VIEW_POWER = 1
        val VIEW_SPEED = 2
        val VIEW_REPEAT = 3
        val VIEW_PROGRESSBAR = 4
        val VIEW_PROGRESSTXT = 5
        val VIEW_LAYOUT = 6

        // click Type
        val EDTXT_FOCUS = 0
        val EDTXT_DONE = 1
        val CLICK = 2
    }

    /**
     * Holds a row position rather than a layer, so after moveItem swaps rows the highlight stays
     * on the same index; it starts on row 0.
     */
    var selectedLayer = 0
        private set
    private var engraveStatus = status

    // update the layers
    fun updateData(data: List<UserLayer>) {
        myDataset = data
        // Rebinds every row, which also reapplies defaults to any position whose params are still
        // null.
        notifyDataSetChanged()
    }

    // update layer status
    fun updateStatus(engraveStatus: EngraveStatus) {
        this.engraveStatus = engraveStatus
        notifyDataSetChanged()
    }

    val dataSize: Int
        get() {
        return myDataset.size
    }

    fun getData(position: Int): UserLayer {
        // Throws IndexOutOfBoundsException for a position outside 0 until dataSize.
        return myDataset[position]
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Defining Variables
        val viewLayerPreview: View = itemView.findViewById(R.id.viewLayerPreview)
        val edtxtPower: EditText = itemView.findViewById(R.id.edtxtEngravePower)
        val edtxtSpeed: EditText = itemView.findViewById(R.id.edtxtEngraveSpeed)
        val txtRepeat: TextView = itemView.findViewById(R.id.txtRepeat)
        val imgRepeatAdd: ImageView = itemView.findViewById(R.id.imgRepeatAdd)
        val imgRepeatSubtract: ImageView = itemView.findViewById(R.id.imgRepeatSubtract)
        val progressBarEngrave: ProgressBar = itemView.findViewById(R.id.progressBarEngrave)
        val txtEngraveProgress: TextView = itemView.findViewById(R.id.txtEngraveProgress)
        val layoutLayerToEngrave: LinearLayout = itemView.findViewById(R.id.layoutLayerToEngrave)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_layer_to_engrave, parent, false)
        return MyViewHolder(view)
    }

    /**
     * Every bind replaces the row's listeners, so each listener captures this position and a
     * recycled holder never fires callbacks for the row it showed before.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val layer = myDataset[position]
        // A new BitmapDrawable is built on each bind, using the layer's own resources for density
        // scaling.
        holder.viewLayerPreview.background = layer.context.resources.let {
            BitmapDrawable(
                it,
                layer.bitmap
            )
        }

        // params
        // default parameters
        if (engraveStatus.params[position] == null) {
            // With no stored params the row shows power 30, speed 30 and repeat 1, then reports
            // them so the parent can record them; whether later binds take the else branch depends
            // on the listener storing them in engraveStatus.
            holder.edtxtPower.setText("30")
            holder.edtxtSpeed.setText("30")
            holder.txtRepeat.setText("1")
            listener?.recyclerviewUpdateParams(position,
                holder.edtxtPower.text.toString(),
                holder.edtxtSpeed.text.toString(),
                holder.txtRepeat.text.toString(),
                "Customized"
            )
        } else {
            // The non-null assertion relies on the null check just above for the same position.
            holder.edtxtPower.setText(engraveStatus.params[position]!!.power)
            holder.edtxtSpeed.setText(engraveStatus.params[position]!!.speed)
            holder.txtRepeat.setText(engraveStatus.params[position]!!.repeat)
        }

        // notify progress
        if (engraveStatus.progresses[position] == null) {
            // A row with no recorded progress shows an empty bar and "0%".
            holder.progressBarEngrave.progress = 0
            holder.txtEngraveProgress.text = "0%"
        } else {
            holder.progressBarEngrave.setProgress(engraveStatus.progresses[position]!!)
            // A progress of 45 sets the bar to 45 and shows "45%".
            holder.txtEngraveProgress.text = "${engraveStatus.progresses[position]!!}%"
        }


        // Click to select layers to engrave
        if (position == selectedLayer) { // selected layer
            holder.layoutLayerToEngrave.setBackgroundResource(R.drawable.layer_to_engrave_selected_item)
        } else {
            holder.layoutLayerToEngrave.setBackgroundResource(R.drawable.layer_to_engrave_item)
        }

        // Power edittext click actions
        holder.edtxtPower.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    listener?.recyclerviewClick(position, VIEW_POWER, EDTXT_FOCUS)
                }
            }
        }
        // On the Done action the text must parse as a Float, so "12.5" passes while "abc" or an
        // empty field fails; a failure consumes the event without reporting anything and leaves
        // the text as typed. Other IME actions return false so the system handles them.
        holder.edtxtPower.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // ignore input that is not a number
                try {
                    holder.edtxtPower.text.toString()
                        .toFloat()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@setOnEditorActionListener true
                }
                // All three values are sent together, read from the views, not only the field that
                // changed.
                listener?.recyclerviewUpdateParams(position,
                    holder.edtxtPower.text.toString(),
                    holder.edtxtSpeed.text.toString(),
                    holder.txtRepeat.text.toString(),
                    "Customized")
                listener?.recyclerviewClick(position, VIEW_POWER, EDTXT_DONE)
                true
            } else {
                false
            }
        }
        // Speed edittext click actions
        holder.edtxtSpeed.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    listener?.recyclerviewClick(position, VIEW_SPEED, EDTXT_FOCUS)
                }
            }
        }
        // Same rule as the power field: non-numeric speed text is swallowed and never reaches the
        // listener.
        holder.edtxtSpeed.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // ignore input that is not a number
                try {
                    holder.edtxtSpeed.text.toString()
                        .toFloat()
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@setOnEditorActionListener true
                }
                listener?.recyclerviewUpdateParams(position,
                    holder.edtxtPower.text.toString(),
                    holder.edtxtSpeed.text.toString(),
                    holder.txtRepeat.text.toString(),
                    "Customized")
                listener?.recyclerviewClick(position, VIEW_SPEED, EDTXT_DONE)
                true
            } else {
                false
            }
        }

        // Repeat imageview click actions
        holder.imgRepeatAdd.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // Adds one to the displayed count, so 3 becomes 4, then reports the full parameter
                // set.
                holder.txtRepeat.text = (holder.txtRepeat.text.toString()
                    .toInt() + 1).toString()
                listener?.recyclerviewUpdateParams(position,
                    holder.edtxtPower.text.toString(),
                    holder.edtxtSpeed.text.toString(),
                    holder.txtRepeat.text.toString(),
                    "Customized")
            }
        })
        holder.imgRepeatSubtract.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // Repeat stays at 1 or more.
                holder.txtRepeat.text = (holder.txtRepeat.text.toString()
                    .toInt() - 1).coerceAtLeast(1).toString()
                listener?.recyclerviewUpdateParams(position,
                    holder.edtxtPower.text.toString(),
                    holder.edtxtSpeed.text.toString(),
                    holder.txtRepeat.text.toString(),
                    "Customized")
            }
        })

        // Layer to engrave click actions
        holder.layoutLayerToEngrave.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the row that is already selected does nothing and sends no click.
                if (position != selectedLayer){
                    // The tapped row is highlighted directly, and only the previous row is rebound
                    // through notifyItemChanged so it switches back to the plain background.
                    v!!.setBackgroundResource(R.drawable.layer_to_engrave_selected_item)
                    val preItem = selectedLayer
                    selectedLayer = position
                    notifyItemChanged(preItem)
                    listener?.recyclerviewClick(position, VIEW_LAYOUT, CLICK)
                }
            }
        })

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the listener stops callbacks after detachment; a reattached adapter needs
        // setListener again.
        listener = null
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    fun clear(){
        // The list is replaced without any notify call, so the displayed rows change only when
        // something else triggers a refresh.
        myDataset = listOf()
    }

    fun moveItem(from: Int, to: Int) {
        // The two entries are swapped rather than moved, so from 0 to 2 turns A, B, C into C, B,
        // A. No notify call is made, and engraveStatus entries stay tied to their old positions.
        val fromLayer = myDataset[from]
        val toLayer = myDataset[to]
        val list = myDataset.toMutableList()
        list[from] = toLayer
        list[to] = fromLayer
        myDataset = list.toList()
    }

}
