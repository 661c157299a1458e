package com.torravik.cubiio2

import android.content.res.Resources
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.Svg
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.Vector
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WorkspacePageFragment :
    RootFragment(),
    TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener,
    CoroutineScope,
    LayerRecyclerviewAdaptor.OnClickListener,
    Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener {

    /**
     * This is the layer the popup acts on. convertToVector does nothing while it is null.
     */
    var layerToSet: UserLayer? = null                   // layer(bitmap, texts, shape) that needs to some operation, with popup window

    private var numToUpload = 0
    private var lastUploadedFileName: String? = null
    private var isUploadDone = false
    private var uploadedNum = 0


    /** tool mode **/


    inner class ToolModeHelper {

        var HAND = 0
            private set
        val LAYER_SELECTER = 1
        val IMAGE = 2
        val DRIVE = 3
        val CLOUD = 4
        val TYPE = 5
        val SHAPE = 6
        val LINE = 7

        val VECTOR_DRAW = 8
        val GRAYSCALE_DRAW = 9
        /**
         * -1 lies outside the ids 0 to 9 declared above.
         */
        private var toolMode = -1
        private var isScalingRatioFixed = true



    }


    /** Edit mode **/
    inner class EditModeHelper {


        // for convert dialog

        private var convertDialogFill = 0


        fun onSaveAndLeave(leaveType: Int) {
            // The saving overlay stays up until a leave branch hides it. Only SAVE_ONLY and
            // SAVE_AND_LOAD_NEW_PROJECT hide it, and both do so on the UI thread.
            view!!.findViewById<ConstraintLayout>(R.id.layoutSaving).visibility = View.VISIBLE
            /** removed layer **/
            val layerUUIDList = mutableListOf<String>()
            // This collects the UUID of every layer still in the workspace, vector layers first
            // and then grayscale. Both lists must be non-null or the !! throws before anything is
            // saved.
            for (layer in uiViewModel.vectorLayer.value!!) {
                layerUUIDList.add(layer.layerUUID)
            }
            for (layer in uiViewModel.grayscaleLayer.value!!) {
                layerUUIDList.add(layer.layerUUID)
            }
            SaveLoadHelper.removeRemovedLayers(
                requireContext(),
                uiViewModel.currentProjectUUID.value!!,
                uiViewModel.currentTaskUUID.value!!,
                layerUUIDList.toList()
            )


            // The task package JSON is removed before createTask writes the task info again. Keep
            // this order.
            SaveLoadHelper.removeTaskPackageJson(
                requireContext(),
                uiViewModel.currentProjectUUID.value!!,
                uiViewModel.currentTaskUUID.value!!
            )

            /** save json info **/
            SaveLoadHelper.createTask(
                requireContext(),
                uiViewModel.currentProjectUUID.value!!,
                uiViewModel.currentTaskUUID.value!!,
                uiViewModel.currentTaskName.value!!,
                uiViewModel.cubiio2Config.value!!.canvasSize
            )


            /** launch coroutine to do the rest of saving tasks **/
            launch(Dispatchers.IO) {
                // save background
                launch {
                    // A null background, or one that is not a UserLayer, is skipped and nothing is
                    // written for it.
                    val bground = uiViewModel.projectBackground.value as? UserLayer
                    bground?.let {
                        SaveLoadHelper.saveBackground(
                            requireContext(),
                            uiViewModel.currentProjectUUID.value!!,
                            uiViewModel.currentTaskUUID.value!!,
                            it,
                        )

                    }
                }.join()

                // save bitmaps
                launch {
                    // This runs only after the background job is joined, so the two saves happen
                    // one after the other. Vector layers are saved with their vector and grayscale
                    // layers with their emboss.
                    for (layer in uiViewModel.vectorLayer.value!!) {
                        if (layer is UserLayer) {
                            SaveLoadHelper.saveLayer(
                                requireContext(),
                                uiViewModel.currentProjectUUID.value!!,
                                uiViewModel.currentTaskUUID.value!!,
                                layer,
                                layer.vector
                            )
                        }
                    }
                    for (layer in uiViewModel.grayscaleLayer.value!!) {
                        if (layer is UserLayer) {
                            SaveLoadHelper.saveLayer(
                                requireContext(),
                                uiViewModel.currentProjectUUID.value!!,
                                uiViewModel.currentTaskUUID.value!!,
                                layer,
                                layer.emboss
                            )

                        }
                    }
                }.join()




                // This runs on the IO dispatcher after both saves have joined. View and navigation
                // changes are posted to the UI thread.
                when (leaveType) {
                    RootFragment.SAVE_ONLY -> {
                        requireActivity().runOnUiThread {
                            view!!.findViewById<ConstraintLayout>(R.id.layoutSaving).visibility = View.GONE
                            Toast.makeText(requireContext(),"Saved.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // This clears the current project and task and marks a new task. The overlay
                    // is not hidden here.
                    RootFragment.SAVE_AND_NEW -> {
                        uiViewModel.setCurrentProjectUUID(null)
                        uiViewModel.setCurrentTaskUUID(null)
                        uiViewModel.setIsNewTask(true)
                    }
                    // The UUIDs are cleared before navigation is posted, and isNewTask is false,
                    // unlike SAVE_AND_NEW.
                    RootFragment.SAVE_AND_LOAD_NEW_PROJECT -> {

                        uiViewModel.setCurrentProjectUUID(null)
                        uiViewModel.setCurrentTaskUUID(null)
                        uiViewModel.setIsNewTask(false)

                        requireActivity().runOnUiThread {
                            view!!.findViewById<ConstraintLayout>(R.id.layoutSaving).visibility = View.GONE

                            // reset workspace and uiViewModel
                            navController.navigate(
                                WorkspacePageFragmentDirections.actionWorkspacePageToHistoryPageFragment(true)
                            )

                        }
                    }
                }

                // This runs last in the IO coroutine, after the leave branch. The posted UI work
                // is not waited for.
                saveProjectThumbnail()

            }
        }


        fun convertToVector() {
            // A convertDialogFill of 0 or more is a chosen fill gap. A negative value means the
            // layer keeps its own settings.
            System.out.println("convertToVector, fill:${convertDialogFill>=0}, fill gap:${convertDialogFill}")

            // launch coroutine to do the time consuming work
            if (layerToSet != null) {
                launch(Dispatchers.Default) {
                    val engType : String
                    val matchLevel : String


                    layerToSet!!.let {
                        // A non-negative gap sets engType to "Fill" and matchLevel to the number
                        // as text, for example 3 gives "3". Text and shape layers also store both
                        // values.
                        if (convertDialogFill >= 0 ) { // toolbox is getting value
                            engType =  "Fill"
                            matchLevel =  convertDialogFill.toString()
                            if (it.type == UserLayer.TEXT || it.type == UserLayer.SHAPE) {
                                (it as UserLayer).let {
                                    it.engType = engType
                                    it.matchLevel = matchLevel
                                }
                            }
                        } else {                // toolbox not getting value
                            // With no dialog value, only a GrayscaleLayer can supply engType and
                            // matchLevel. Any other layer ends the conversion here.
                            if (it is GrayscaleLayer) {
                                engType = it.engType
                                matchLevel = it.matchLevel
                            } else
                                return@launch
                        }
                    }

                    // COMPOSITE yields no vector, so the vector layer list is left unchanged at
                    // the end.
                    val vector = when (layerToSet?.type) {
                        UserLayer.COMPOSITE -> {
                            null
                        }

                        // MESH gets only a contour vector. Other types get a fill vector, and the
                        // contour vector is built first only when none is cached.
                        UserLayer.MESH -> {
                            (layerToSet as GrayscaleLayer).vector = null
                            (layerToSet as GrayscaleLayer).toCntVector()
                        }

                        else -> {
                            (layerToSet as GrayscaleLayer).vector = null
                            (layerToSet as GrayscaleLayer).let {
                                // Only the last space-separated word is kept, so "Dual Fill"
                                // becomes "Fill" and "Fill" stays "Fill".
                                it.engType = engType.split(" ").last()
                                it.matchLevel = matchLevel

                                if (it.cntVector == null)
                                    it.toCntVector()
                                it.toFillVector(it.isDualColor)
                            }
                        }
                    }

                    layerToSet!!.let {
                        when (it.type ) {
                            UserLayer.CUB_VECTOR -> {
                                (it as Vector).cntVector = ContourVector(it.bitmap).cntVector
                                it.toFillVector(it.isDualColor)
                            }
                            UserLayer.SHAPE -> {
                                if ((it as Shape).centre != null) {
                                    // The centre is a fraction of the map, and 0.5 gives no shift.
                                    // The x offset is divided by 4 as well and flips sign when
                                    // isLayerCentreFront is true. The y offset is neither divided
                                    // by 4 nor flipped.
                                    it.mapCenter = PointF(
                                        it.mapCenter.x +(it.scale+9f/ Shape.SCALE) *(it.centre!!.x - 0.5f) * it.map.width / 4f / CONSTANTS.PIXEL_PER_MM / (isLayerCentreFront.run{
                                            if (this)
                                                (-1)
                                            else 1
                                        })
                                        , it.mapCenter.y +(it.scale+9f/Shape.SCALE) *(it.centre!!.y - 0.5f) * it.map.height / CONSTANTS.PIXEL_PER_MM
                                    )
                                    // Clearing centre means the offset is added to mapCenter only
                                    // once.
                                    it.centre = null
                                }

                                it.shapeType = -1
                                it.vector = null
                                it.bitmapDrawable = when (it.type) {
                                    UserLayer.TEXT -> null
                                    UserLayer.SHAPE -> null
                                    else -> BitmapDrawable(Resources.getSystem(), (it as GrayscaleLayer).bitmap)
                                }
                            }
                        }

                        when (it) {
                            is BitmapLayer -> {
                                // Hatching runs in a new IO scope, not the fragment's own scope,
                                // so it is not cancelled with the fragment's scope.
                                CoroutineScope(Dispatchers.IO).launch {
                                    ContourVector(it.bitmap).toGrayscaleVector(false)
                                        .let { emboss ->
                                            it.emboss2 = Emboss(
                                                emboss.hatchedBitmap,
                                                it.isRotateHatch,
                                                matchLevel=emboss.matchLevel.toInt(),
                                                scale=emboss.scale,
                                                mapCenter = it.mapCenter,
                                                rotateAngle = it.rotateAngle,
                                                isFlipped = it.isFlipped,
                                                color = it.color
                                            )
                                        }
                                    requireActivity().runOnUiThread{

                                        (uiViewModel.grayscaleLayer.value as MutableList).apply{
                                            // This replaces the first grayscale layer. The list
                                            // must be non-empty and mutable at runtime.
                                            this[0] = it.emboss2
                                            mapView.updateUserLayers(uiViewModel)
                                        }

                                        recyclerviewAdaptor.notifyDataSetChanged()


                                        // The row's view type decides which editor gets the
                                        // result: item_layer opens the layer editor, and
                                        // item_text_layer fills the text editor inputs.
                                        if (layerToSet?.itemViewType == R.layout.item_layer) {
                                            it.emboss2.also {
                                                setLayerToEditor(
                                                    (it as? GrayscaleLayer),
                                                    EditModeWorkspace.SHOW_LAYER_EDITOR
                                                )
                                            }
                                        } else if (layerToSet?.itemViewType == R.layout.item_text_layer) {
                                            editMode.setTextEditorInputs(
                                                it.emboss2,
                                            )
                                        }

                                    }
                                }
                            }
                            else -> {
                                requireActivity().runOnUiThread{
                                    recyclerviewAdaptor.notifyDataSetChanged()

                                    if (layerToSet?.itemViewType == R.layout.item_layer) {
                                        (vector as? VectorLayer).also {
                                            setLayerToEditor(
                                                it,
                                                EditModeWorkspace.SHOW_LAYER_EDITOR
                                            )
                                        }
                                    } else if (layerToSet?.itemViewType == R.layout.item_text_layer) {
                                        editMode.setTextEditorInputs(
                                            vector as? UserLayer
                                        )
                                    }
                                }
                            }
                        }
                    }

                    vector?.let {
                        // A new copy of the list is assigned with index 0 replaced, so the
                        // LiveData value changes. The vector list must not be empty.
                        uiViewModel.vectorLayer.value = uiViewModel.vectorLayer.value!!.toMutableList().apply { this[0] = it as VectorLayer }
                        mapView.updateUserLayers(uiViewModel)
                    }
                }
            }

        }


        /**    upload section   **/
        fun uploadLayers() {
            // Only the count of files to send restarts here. uploadedNum and lastUploadedFileName
            // are cleared by resetUploadCounting.
            numToUpload = 0

            // vector layer upload section
            uiViewModel.vectorLayer.value?.let { vectorLayers ->

                for (layer in vectorLayers) {
                    // Hidden layers are neither sent nor counted.
                    if (!layer.isVisible)
                        continue

                    // The file extension follows the layer type: Gcode gives .txt, Svg gives .svg
                    // and Vector gives .cub. The stored Gcode and Svg bytes must be non-null.
                    when (layer) {
                        is Gcode -> {
                            cubiio2Service.httpUploadFile(
                                "${layer.layerName}.txt",
                                (layer as Gcode).gcodeFileBytes!!
                            )
                            numToUpload++
                        }
                        is Svg -> {
                            cubiio2Service.httpUploadFile(
                                "${layer.layerName}.svg",
                                (layer as Svg).svgFileBytes!!
                            )
                            numToUpload++
                        }
                        is Vector -> {
                            // A Vector with no paths is skipped and not counted.
                            if ((layer as Vector).paths == null)
                                continue

                            cubiio2Service.httpUploadFile(
                                "${layer.layerName}.cub",
                                layer.getBytes()
                            )
                            numToUpload++
                        }
                    }
                }
            }

            uiViewModel.grayscaleLayer.value?.let { grayscaleLayers ->

                for (layer in grayscaleLayers) {
                    if (!layer.isVisible)
                        continue

                    // The last argument is false only for a bitmap layer that is not halftone.
                    // Every other grayscale layer passes true.
                    if (layer is BitmapLayer && !layer.isHalftone)
                        cubiio2Service.httpUploadBmp(
                            "${layer.layerName}.bmp",
                            layer.getBitmapToEngrave(requireContext())!!,
                            false
                        )
                    else
                        cubiio2Service.httpUploadBmp(
                            "${layer.layerName}.bmp",
                            layer.getBitmapToEngrave(requireContext())!!,
                            true
                        )
                    // Every visible grayscale layer adds one to the count, whichever flag it was
                    // sent with.
                    numToUpload++

                }
            }

            System.out.println("upload layer")
            System.out.println("upload_progress, numToUpload:${numToUpload}, uploadedNum:${uploadedNum}, lastUploadedFileName:$lastUploadedFileName")
            System.out.println("upload_progress, isUploadDone:$isUploadDone")
        }

        /**
         * This clears all upload progress state, unlike uploadLayers, which resets only
         * numToUpload.
         */
        fun resetUploadCounting() {
            numToUpload = 0
            uploadedNum = 0
            lastUploadedFileName = null
            isUploadDone = false

        }


    }

}
