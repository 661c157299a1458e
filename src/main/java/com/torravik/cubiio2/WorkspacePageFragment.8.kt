package com.torravik.cubiio2

import android.annotation.SuppressLint
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import com.torravik.cubiio2.commandPattern.CmdRemoveLayers
import com.torravik.cubiio2.commandPattern.CommandInvoker
import com.torravik.cubiio2.helper.BitmapHelper
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.EditableLayer
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import com.torravik.cubiio2.viewModels.MsgViewModel
import com.torravik.cubiio2.viewModels.UiViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener, CoroutineScope, LayerRecyclerviewAdaptor.OnClickListener,
    Cubiio2RecyclerviewAdaptor.OnClickListener, FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener {

    private var canvasLayer: CanvasLayer? = null
    private val msgModel: MsgViewModel by activityViewModels()
    private val uiViewModel: UiViewModel by activityViewModels()
    private var density: Float = 1f


    // UNDO function related properties
    private lateinit var commandInvoker: CommandInvoker

    // ---- Save and Load Task related functions

    private fun saveTaskIcon() {
        // make task icon
        val finalBitmap =
            Bitmap.createBitmap(
                canvasLayer!!.layerWidth!!.roundToInt(),
                canvasLayer!!.layerHeight!!.roundToInt(),
                Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(finalBitmap)
        // Grayscale layers are drawn first, so vector layers end up on top in the icon.
        for (layer in uiViewModel.grayscaleLayer.value!!) {
            layer.drawLayerOnTaskIcon(canvas)
        }
        for (layer in uiViewModel.vectorLayer.value!!) {
            layer.drawLayerOnTaskIcon(canvas)
        }

        // store the thumbnail as the task icon
        SaveLoadHelper.setTaskIcon(
            requireContext(),
            uiViewModel.currentProjectUUID.value!!,
            uiViewModel.currentTaskUUID.value!!,
            BitmapHelper.bmpToThumbnailBmp(finalBitmap)
        )
        // Recycled once the thumbnail has been built from it; finalBitmap must not be used after
        // this.
        finalBitmap.recycle()

    }

    /**
     * Lint flags getColumnIndex results as possibly -1; this suppresses that check for the
     * DISPLAY_NAME lookup.
     */
    @SuppressLint("Range")
    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        // Only content URIs are queried for a display name; other schemes go straight to the path
        // fallback.
        if (uri.scheme.equals("content")) {
            val cursor: Cursor? = requireActivity().contentResolver.query(uri, null, null, null, null)
            // use closes the cursor even when reading the row fails.
            cursor.use { cursor ->
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                }
            }
        }
        // Falls back to the last path segment, e.g. "/a/b/c.svg" gives "c.svg"; a path with no
        // slash is returned whole.
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result
    }

    // ---- Edit mode related functions
    inner class EditModeHelper {
        val FILL = 0
        val NO_FILL = -1
        val GAP_1PX = 1
        val GAP_2PX = 2
        val GAP_3PX = 3
        private val canvasSizeA3 = 1
        private var canvasSizeA4 = 0
        var convertDialogShowVectorVisibility = true
        var convertDialogShowBMPVisibility = true
        private val GRID_MODE_NONE = 0
        private val GRID_MODE_GRID1 = 1
        private val GRID_MODE_GRID2 = 2
        private var gridMode = GRID_MODE_NONE
        var convertDialogWhiteBlack = false
        var convertDialogFill = NO_FILL

        /** All layers Global View */
        fun setGlobalView(){
            // After the view matrix changes, every layer is invalidated so it redraws with the new
            // view.
            canvasLayer!!.resetMatrix()
            uiViewModel.grayscaleLayer.value!!.forEach {
                it.invalidate()
            }
            uiViewModel.vectorLayer.value!!.forEach {
                it.invalidate()
            }
        }

        /** Set Focus View of the selected layers */
        fun setFocusView(){
            val selectedLayers = mutableListOf<EditableLayer>()
            uiViewModel.grayscaleLayer.value!!.forEach {
                if(it.isUserSelected){
                    selectedLayers.add(it)
                }
            }
            uiViewModel.vectorLayer.value!!.forEach {
                if(it.isUserSelected){
                    selectedLayers.add(it)
                }
            }
            // The list holds grayscale then vector selections and is empty when nothing is
            // selected.
            canvasLayer!!.focusOn(selectedLayers.toList())
            uiViewModel.grayscaleLayer.value!!.forEach {
                it.invalidate()
            }
            uiViewModel.vectorLayer.value!!.forEach {
                it.invalidate()
            }
        }

        /** Set One to One View */
        fun setOneToOne(){
            canvasLayer!!.oneToOne()
            uiViewModel.grayscaleLayer.value!!.forEach {
                it.invalidate()
            }
            uiViewModel.vectorLayer.value!!.forEach {
                it.invalidate()
            }
        }

        /** The canvas handle canvas grid on or off */
        fun onCanvasGridModeChanged() {
            // Any mode other than GRID_MODE_GRID1 turns the grid on, so this toggles between none
            // and grid 1 only.
            if (gridMode != GRID_MODE_GRID1) { // grid off -> grid on
                requireView().findViewById<ImageView>(R.id.imgGrid)
                    .setBackgroundColor(Color.rgb(244, 90, 33))
                canvasLayer!!.showGrid = true
                canvasLayer!!.invalidate()
                gridMode = GRID_MODE_GRID1
            } else { // grid on -> grid off
                requireView().findViewById<ImageView>(R.id.imgGrid)
                    .setBackgroundColor(0)
                canvasLayer!!.showGrid = false
                canvasLayer!!.invalidate()
                gridMode = GRID_MODE_NONE
            }
        }

        /**
         * Working Space A4 / A3 size changed
         */
        fun onWorkingSpaceSizeChanged(rerenderLayers: Boolean) {
            // Toggles the size: A4 becomes A3, and any other value, A3 included, becomes A4.
            if (uiViewModel.cubiio2Config.value!!.canvasSize == "A4") {
                uiViewModel.cubiio2Config.value = A3()
                requireView().findViewById<ImageView>(R.id.imgA3).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imgA4).visibility = View.GONE
            } else {
                uiViewModel.cubiio2Config.value = A4()
                requireView().findViewById<ImageView>(R.id.imgA3).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imgA4).visibility = View.VISIBLE

            }

            // update
            (requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas)).layoutParams.width =
                uiViewModel.cubiio2Config.value!!.workspaceWidth * uiViewModel.cubiio2Config.value!!.dpm
            (requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas)).layoutParams.height =
                uiViewModel.cubiio2Config.value!!.workspaceHeight * uiViewModel.cubiio2Config.value!!.dpm
            // Holds the width and height just set from workspace size times dpm (e.g. 300 × 4 =
            // 1200 px), so canvasLayer.update gets the new size before layout runs.
            val layoutParams =
                requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams as ConstraintLayout.LayoutParams

            // Layers are prepared before canvasLayer.update and only redrawn in onGlobalLayout,
            // once the workspace has laid out at the new size.
            if (rerenderLayers) {
                uiViewModel.grayscaleLayer.value!!.forEach {
                    it.readyToRefreshCanvas()
                }
                uiViewModel.vectorLayer.value!!.forEach {
                    it.readyToRefreshCanvas()
                }
            }
            canvasLayer!!.update(
                layoutParams.width,
                layoutParams.height,
                density,
                uiViewModel.cubiio2Config.value!!.dpm
            )

            // we need to wait for framelayoutWorkspace finishing scroll view computed its position.
            // So that again we need to make rerun RefreshCanvas by OnGlobalLayout()
            val workingSpaceSizeListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (rerenderLayers) {
                        uiViewModel.grayscaleLayer.value!!.forEach {
                            it.refreshCanvas()
                        }
                        uiViewModel.vectorLayer.value!!.forEach {
                            it.refreshCanvas()
                        }
                    }
                    val view =
                        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                    // Unregisters itself on the first layout pass, so layers refresh once per size
                    // change rather than on every later layout.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
            val workspaceFrameLayout =
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
            workspaceFrameLayout.viewTreeObserver.addOnGlobalLayoutListener(
                workingSpaceSizeListener
            )
            // Republished after the update so observers of canvasLayer see the resized layer.
            uiViewModel.canvasLayer.value = canvasLayer
        }

        /** Remove selected layers */
        fun removeSelectedLayers(){
            val cmd = CmdRemoveLayers(
                uiViewModel,
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
            )
            commandInvoker.execute(cmd)
            // Requests collection after the removed layers are released; the JVM may ignore it.
            System.gc()
        }

        /** Start loading progress recyclerview and views */
        fun onLoad() {
            // show the loading effect
            val layoutLoading = requireView().findViewById<ConstraintLayout>(R.id.layoutLoading)
            // Nothing in this method hides the loading view again.
            layoutLoading.visibility = View.VISIBLE

            // Runs in this fragment's CoroutineScope on the IO dispatcher, off the main thread.
            launch(Dispatchers.IO) {
            }
        }
    }
}
