/*
 * Shows either projects or tasks in a RecyclerView, chosen once by the constructor's type. Each
 * row is a string array holding an id at index 0 and a name at index 1, and an id of "add" draws
 * an add-new placeholder instead. Bitmaps handed to updateIcons are looked up by id and drawn as
 * row images, and clearIcons recycles them. Taps go to the registered listener as the adapter
 * type, the row id and BODY or SEE_MORE, and the listener is dropped when the adapter leaves its
 * RecyclerView.
 */
package com.torravik.cubiio2.recyclerViewAdaptors

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torravik.cubiio2.R

/**
 * type should be PROJECT or TASK; it picks both the inflated layout and the binding branch for
 * every row.
 */
class ProjectAndTaskRecyclerviewAdaptor(
    private var myDataset: List<Array<String>>,
    private val type: Int
) :
    RecyclerView.Adapter<ProjectAndTaskRecyclerviewAdaptor.MyViewHolder>() {
    
    interface OnClickListener {
        /**
         * clickedPart is BODY for a tap on the background image and SEE_MORE for a tap on the more
         * icon; id is the row's index-0 string.
         */
        fun recyclerviewClick(type: Int, id: String, clickedPart: Int)
    }
    
    
    private var listener: OnClickListener? = null
    /**
     * Keyed by row id. A missing, null or already recycled bitmap makes the row fall back to its
     * default look.
     */
    private var bgMap: Map<String, Bitmap?> = emptyMap()
    
    /**
     * Both layouts share this holder, so any view absent from the inflated layout stays null, and
     * binding reaches every view through safe calls.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val projectBg: ImageView? = itemView.findViewById(R.id.imgProjectBg)
        val projectMainIcon: ImageView? = itemView.findViewById(R.id.imgProjectMain)
        val projectName: TextView? = itemView.findViewById(R.id.txtProjectNameInEntrance)
        val projectSeeMore: ImageView? = itemView.findViewById(R.id.imgProjectSeeMore)
        val taskBg: ImageView? = itemView.findViewById(R.id.imgTaskBg)
        val taskName: TextView? = itemView.findViewById(R.id.txtTaskNameInEntrance)
        val taskSeeMore: ImageView? = itemView.findViewById(R.id.imgTaskSeeMore)
    }
    // 设置监听器
    fun setListener(parentFragment: OnClickListener) {
        listener = parentFragment
    }
    
    fun updateData(data: List<Array<String>>) {
        myDataset = data
        this.notifyDataSetChanged()
    }
    
    fun updateIcons(map: Map<String, Bitmap?>) {
        // The old bitmaps are recycled before the swap so their native memory is released; the
        // rebind then reads only the new map.
        clearIcons()
        bgMap = map
        this.notifyDataSetChanged()
    }
    
    /**
     * The map itself is kept, but binding checks isRecycled, so rows fall back to their defaults
     * afterwards.
     */
    fun clearIcons() {
        //recycle the bitmaps to free the natively allocated memory
        for ((key, value) in bgMap) {
            value?.recycle()
        }
    }
    
    /**
     * PROJECT and TASK are values for type; SEE_MORE and BODY are values for clickedPart.
     */
    companion object {
        val PROJECT = 0
        val TASK = 1
        val SEE_MORE = 2
        val BODY = 3
    }
    
    /**
     * viewType is ignored. If type is neither PROJECT nor TASK, item is never assigned and reading
     * it throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        lateinit var item: View
        when (type) {
            PROJECT -> item = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_project, parent, false)
            TASK -> item = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_task, parent, false)
        }
        return MyViewHolder(item)
    }
    
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // An "add" row reads only index 0; every other row also needs index 1.
        val uuidAndName = myDataset[position]
        when (type) {
            PROJECT -> {
                if (uuidAndName[0] == "add") {
                    holder.projectBg?.setBackgroundResource(R.drawable.new_project_bg)
                    holder.projectMainIcon?.setBackgroundResource(R.drawable.add_new_project)
                    holder.projectName?.visibility = View.GONE
                    holder.projectSeeMore?.visibility = View.GONE
                } else {
                    // For example, with bgMap holding a live bitmap for "p1", the row for "p1"
                    // shows it; if that bitmap was recycled, the row shows new_project.
                    if (bgMap[uuidAndName[0]] != null && !bgMap[uuidAndName[0]]!!.isRecycled) {
                        holder.projectBg?.setBackgroundColor(Color.TRANSPARENT)
                        holder.projectMainIcon?.background =
                            BitmapDrawable(Resources.getSystem(), bgMap[uuidAndName[0]])
                    } else {
                        holder.projectBg?.setBackgroundColor(Color.TRANSPARENT)
                        holder.projectMainIcon?.setBackgroundResource(R.drawable.new_project)
                    }
                    holder.projectName?.text = uuidAndName[1]
                    holder.projectName?.visibility = View.VISIBLE
                    holder.projectSeeMore?.visibility = View.VISIBLE
                    holder.projectSeeMore?.setBackgroundResource(R.drawable.more_seeting)
                }
                
                // 设置项目背景点击事件
                holder.projectBg?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener?.recyclerviewClick(type, uuidAndName[0], BODY)
                    }
                })
                
                // 设置更多图片点击事件
                holder.projectSeeMore?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener?.recyclerviewClick(type, uuidAndName[0], SEE_MORE)
                    }
                })
            }
            TASK -> {
                if (uuidAndName[0] == "add") {
                    holder.taskBg?.setBackgroundResource(R.drawable.add_task)
                    holder.taskName?.visibility = View.GONE
                    holder.taskSeeMore?.visibility = View.GONE
                } else {
                    // Unlike projects, a task with no usable bitmap gets no drawable, only a
                    // transparent background.
                    if (bgMap[uuidAndName[0]] != null && !bgMap[uuidAndName[0]]!!.isRecycled) {
                        holder.taskBg?.background =
                            BitmapDrawable(Resources.getSystem(), bgMap[uuidAndName[0]])
                    } else {
                        holder.taskBg?.setBackgroundColor(Color.TRANSPARENT)
                    }
                    holder.taskName?.text = uuidAndName[1]
                    holder.taskName?.visibility = View.VISIBLE
                    holder.taskSeeMore?.visibility = View.VISIBLE
                    holder.taskSeeMore?.setBackgroundResource(R.drawable.more_seeting)
                }
                
                // 设置任务背景点击事件
                holder.taskBg?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener?.recyclerviewClick(type, uuidAndName[0], BODY)
                    }
                })
                
                // 设置更多图片点击事件
                holder.taskSeeMore?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener?.recyclerviewClick(type, uuidAndName[0], SEE_MORE)
                    }
                })
            }
        }
        
    }
    
    
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clearing the reference stops clicks from reaching the parent after detachment.
        listener = null
    }
    
    override fun getItemCount() = myDataset.size
    
    /**
     * The data is emptied and the bitmaps recycled without calling notifyDataSetChanged.
     */
    fun clear() {
        myDataset = emptyList()
        clearIcons()
    }
}
