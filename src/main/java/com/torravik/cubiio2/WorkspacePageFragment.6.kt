package com.torravik.cubiio2

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.helper.ClubHelper
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.Typer
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener, CoroutineScope,
    LayerRecyclerviewAdaptor.OnClickListener, Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener {

    lateinit var cubiio2Service: Cubiio2Service
    private lateinit var clubHelper: ClubHelper

    lateinit var vectorViewAdapter: LayerRecyclerviewAdaptor
    lateinit var grayscaleViewAdapter: LayerRecyclerviewAdaptor
    lateinit var canvasLayer: CanvasLayer
    val toolModeHelper = ToolModeHelper()
    private var typer: Typer? = null
    private var typerFontName: String? = null


    override fun afterDrag(adaptor: RecyclerView.Adapter<LayerRecyclerviewAdaptor.MyViewHolder>) {
        if (adaptor == grayscaleViewAdapter) {
            // toList() stores a snapshot, so later changes to the adapter's list do not alter the
            // view model value until the next drag.
            uiViewModel.grayscaleLayer.value = grayscaleViewAdapter.data.toList() as List<GrayscaleLayer>
        } else if (adaptor == vectorViewAdapter) {
            uiViewModel.vectorLayer.value =
                vectorViewAdapter.data.toList() as List<VectorLayer>
        }
        // Rebuild the workspace so the layer views follow the new order
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).removeAllViews()
        // The canvas is added first so it sits at the bottom; later views draw on top, so
        // grayscale layers end up above vector layers.
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(canvasLayer)

        // Each layer must be detached from any earlier parent before addView, or Android throws
        // because a view can have only one parent.
        for (layer in uiViewModel.vectorLayer.value!!) {
            if (layer.parent != null) {
                (layer.parent as ViewGroup).removeView(layer)
            }
            requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
        }
        for (layer in uiViewModel.grayscaleLayer.value!!) {
            if (layer.parent != null) {
                (layer.parent as ViewGroup).removeView(layer)
            }
            requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
        }
    }

    override fun recyclerviewClick(cubiio2: Cubiio2Service.MachineInfo) {
        // Later commands go to this machine's IP, and the view model records it as the connected
        // device.
        cubiio2Service.useCubiio2(cubiio2.ip)
        uiViewModel.connectedCubiio2.value = cubiio2

        val popup =
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.layoutPopUpSearchInWorkspace)
        popup.visibility = View.GONE

    }

    override fun recyclerviewClick(fontName: String, fontId: Int) {
        // An undownloaded font cancels typing: the typer stops printing, the picker closes and the
        // tool returns to layer selection.
        if (fontId == FontsRecyclerviewAdaptor.FONT_NOT_DONWLOAD) {
            typer?.needPrint = false
            requireView().findViewById<LinearLayout>(R.id.layoutTypeFont).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewMaskTypeFont).visibility = View.GONE
            toolModeHelper.setLayerSelectorMode()
        } else {
            // The chosen font is previewed on the input field, and its name is kept in
            // typerFontName.
            val edtxtTyper = requireView().findViewById<EditText>(R.id.edtxtType)
            edtxtTyper.typeface =
                ResourcesCompat.getFont(requireContext(), fontId)
            typerFontName = fontName
            requireView().findViewById<LinearLayout>(R.id.layoutTypeFont).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewMaskTypeFont).visibility = View.GONE
        }
    }

    override fun recyclerviewClickDoodle(doodleUID: String) {
        requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.VISIBLE

        fun onDoodleDownloaded(temp: CanvasLayer.Template?) {
            // The callback's view changes run through this fragment's coroutine scope.
            launch {
                if (temp != null) {
                    canvasLayer.setCanvasTemplate(temp)
                    requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.GONE
                } else {
                    // Download failed: show the doodle list again
                    requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.VISIBLE
                }
                // Loading is hidden on both success and failure, so the spinner never stays up
                // after a reply.
                requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.GONE
            }
        }

        clubHelper.downloadDoodle(uiViewModel.authToken.value!!, doodleUID, ::onDoodleDownloaded)
    }
}
