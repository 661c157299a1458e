package com.torravik.cubiio2

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.layers.BitmapLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class WorkspacePageFragment : Fragment() {
    inner class EditModeHelper(){
        fun onLoad(){
            // Everything below runs on the IO dispatcher so the file reads stay off the main
            // thread. Any change to LiveData or views has to switch to Main. requireContext() and
            // the !! reads need the fragment still attached, with the project UUID, task UUID,
            // config and canvasLayer all set.
            CoroutineScope(Dispatchers.IO).launch {
                val canvasSize = SaveLoadHelper.getTaskCanvasSize(
                    requireContext(),
                    uiViewModel.currentProjectUUID.value!!,
                    uiViewModel.currentTaskUUID.value!!
                )
                // Any stored size other than "A3", including an unknown one, is treated as A4. The
                // workspace is only resized when the config disagrees with the stored size.
                if (canvasSize == "A3") {
                    if ((uiViewModel.cubiio2Config.value!! as CubiioConfig).canvasSize != "A3") {
                        launch(Dispatchers.Main){
                            // This is started with launch, not awaited, so layer loading below
                            // carries on while the resize runs on Main.
                            editModeHelper.onWorkingSpaceSizeChanged(false)
                        }
                    }
                } else {
                    if ((uiViewModel.cubiio2Config.value!! as CubiioConfig).canvasSize != "A4") {
                        launch(Dispatchers.Main){
                            editModeHelper.onWorkingSpaceSizeChanged(false)
                        }
                    }
                }

                //  load grayscale
                val jsonGrayscaleLayer = SaveLoadHelper.loadGrayscaleLayers(
                    requireContext(),
                    uiViewModel.currentProjectUUID.value!!,
                    uiViewModel.currentTaskUUID.value!!
                )
                if (jsonGrayscaleLayer != null) {
                    for (i in 0 until jsonGrayscaleLayer.length()) {
                        // A non-object entry, or a missing "properties" or "layerID", throws here
                        // and stops every layer after it.
                        val layer = jsonGrayscaleLayer.get(i) as JSONObject
                        val properties = layer.get("properties") as JSONObject
                        val layerID = layer.get("layerID") as String
                        // If "parameterVersion" is missing, the exception is caught and the
                        // version stays null. That sends the layer to the else branches, which
                        // choose a loader by buildFrom instead.
                        var currentParameterVersion: Int? = null
                        try {
                            currentParameterVersion = properties.getInt("parameterVersion")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // runBlocking on Main sets the LiveData from the main thread and makes
                        // this IO coroutine wait. The `when` below then reads the new buildFrom,
                        // not the previous layer's. getInt throws if "buildFrom" is absent, which
                        // ends the whole load.
                        runBlocking(Dispatchers.Main) {
                            uiViewModel.currentProjectBuildFrom.value = properties.getInt("buildFrom")
                        }
                        // A type other than "bitmap" or "text" is skipped silently in the
                        // grayscale list.
                        when (layer.get("type") as String) {
                            "bitmap" -> {
                                // Version 1 always uses the version-1 loader, whatever buildFrom
                                // says.
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadBitmapParameterVersion1(
                                            requireContext(),
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID
                                        )
                                    }
                                    else -> {
                                        // With no version 1, buildFrom 0 reuses the version-1
                                        // loader and buildFrom 2 uses the older loader. Any other
                                        // buildFrom loads nothing for this layer.
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadBitmapParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadBitmapBeforeParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            "text" -> {
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadTextParameterVersion1(
                                            requireContext(),
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID
                                        )
                                    }
                                    else -> {
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadTextParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadTextBeforeParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //  load vector
                val jsonVectorLayer = SaveLoadHelper.loadVectorLayers(
                    requireContext(),
                    uiViewModel.currentProjectUUID.value!!,
                    uiViewModel.currentTaskUUID.value!!
                )
                // The vector file can hold "gcode", "vector" and "svg" layers. Each one is routed
                // by the same version and buildFrom rules as the grayscale layers.
                if (jsonVectorLayer != null) {
                    for (i in 0 until jsonVectorLayer.length()) {
                        val layer = jsonVectorLayer.get(i) as JSONObject
                        val properties = layer.get("properties") as JSONObject
                        val layerID = layer.get("layerID") as String
                        var currentParameterVersion: Int? = null
                        try {
                            currentParameterVersion = properties.getInt("parameterVersion")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        runBlocking(Dispatchers.Main) {
                            uiViewModel.currentProjectBuildFrom.value = properties.getInt("buildFrom")
                        }
                        when (layer.get("type") as String) {
                            "gcode" -> {
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadGcodeParameterVersion1(
                                            requireContext(),
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID
                                        )
                                    }
                                    else -> {
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadGcodeParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadGcodeBeforeParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            "vector" -> {
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadVectorParameterVersion1(
                                            requireContext(),
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID
                                        )
                                    }
                                    else -> {
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadVectorParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadVectorBeforeParameterVersion1(
                                                    requireContext(),
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            "svg" ->{
                                // svg layers exist only from parameter version 1 on
                                when (currentParameterVersion) {
                                    // Any other version, null included, leaves the svg layer
                                    // unloaded.
                                    1 -> {
                                        SaveLoadHelper.loadSvgParameterVersion1(
                                            requireContext(),
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Views are attached only after both lists are loaded, and on Main, because view
                // changes need the main thread.
                runBlocking(Dispatchers.Main) {
                    // Vector layers are added before grayscale layers. In the FrameLayout, the
                    // later grayscale children draw on top of them.
                    for (layer in uiViewModel.vectorLayer.value!!) {
                        // A view that already has a parent can't be added again, so it is detached
                        // from its old container first. This lets a reload reuse the same layer
                        // objects.
                        if (layer.parent != null) {
                            (layer.parent as ViewGroup).removeView(layer)
                        }
                        // view!! fails if the fragment's view was destroyed during the load.
                        view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                            .addView(layer)
                    }
                    for (layer in uiViewModel.grayscaleLayer.value!!) {
                        if (layer.parent != null) {
                            (layer.parent as ViewGroup).removeView(layer)
                        }
                        view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                            .addView(layer)
                        // The bitmap layer's own halftone flag and size are applied again once it
                        // is attached.
                        if (layer is BitmapLayer) {
                            layer.setHalftone(layer.isHalftone, layer.halftoneSize,uiViewModel)
                        }
                    }

                    // The loading overlay is hidden only after every layer is in place.
                    view!!.findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.GONE
                }
            }
        }
    }
}
