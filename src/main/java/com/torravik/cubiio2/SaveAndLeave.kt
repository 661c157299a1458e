/*
 * Saves every layer of the current workspace task to storage, then finishes the requested leave
 * action on the main thread. Grayscale layers (bitmap and text) and vector layers (G-code, SVG and
 * path vectors) go through SaveLoadHelper. For types that carry content, the raw content is
 * written first, then each layer gets a parameter entry in the package JSON keyed by project UUID,
 * task UUID and layer UUID. After the task icon is saved, a Main-dispatched coroutine uses
 * leaveType to choose between hiding the saving overlay, navigating away, or starting an upload or
 * device scan.
 */
package com.torravik.cubiio2

import android.content.Context
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.Svg
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.Vector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.UUID

/**
 * Declared as a CoroutineScope extension so it can launch the UI step as a child coroutine. All
 * file writes run on whatever dispatcher the caller uses. The layer lists, currentProjectUUID,
 * currentTaskUUID and each layer's layerName must be non-null, or the !! operators throw and stop
 * the save partway through.
 */
suspend fun CoroutineScope.saveAndLeave(
    helper: WorkspacePageFragment.EditModeHelper,
    leaveType:Int
) {
    // An empty grayscale list writes nothing here. A null list value throws before any layer is
    // saved.
    for (layer in helper.fragment.uiViewModel.grayscaleLayer.value!!){
        // This when has no else branch, so a grayscale layer that is neither a BitmapLayer nor a
        // TextLayer is silently skipped.
        when(layer){
            is BitmapLayer -> {
                // Stores the layer's original bitmap from getOriBitmap under the project, task and
                // layer UUIDs. The !! throws if that bitmap cannot be obtained.
                SaveLoadHelper.createBitmap(
                    helper.fragment.requireContext(),
                    helper.fragment.uiViewModel.currentProjectUUID.value!!,
                    helper.fragment.uiViewModel.currentTaskUUID.value!!,
                    layer.layerUUID,
                    layer.getOriBitmap(helper.fragment.requireContext())!!
                )
                // Sizes are stored as millimetres times ten. For example, a 25.4 mm wide layer is
                // saved as 254.0.
                val widthAndHeight = JSONArray()
                widthAndHeight.put(layer.widthInMM*10f)
                widthAndHeight.put(layer.heightInMM*10f)
                // Flips the rotation direction and wraps it with %. A rotate of 90 gives 270, and
                // 0 gives 360 % 360 = 0. For rotate values in 0..360 the result stays in [0, 360).
                val layerRotate = (360f - layer.rotate) % 360f
                // Bitmap and text layers always pass a scale of 1.0f. Every save generates a new
                // random UUID for that argument, so this value differs between saves even when the
                // layer has not changed.
                SaveLoadHelper.addBitmapParamToPackageJson(
                    helper.fragment.requireContext(),
                    helper.fragment.uiViewModel.currentProjectBuildFrom.value,
                    helper.fragment.uiViewModel.currentProjectUUID.value!!,
                    helper.fragment.uiViewModel.currentTaskUUID.value!!,
                    layer.layerUUID,
                    layer.layerName!!,
                    1.0f,
                    widthAndHeight,
                    layerRotate,
                    layer.offsetX,
                    layer.offsetY,
                    layer.layerRefX,
                    layer.layerRefY,
                    30.0f,
                    30.0f,
                    1,
                    0,
                    layer.isFlipVertical,
                    layer.isFlipHorizontal,
                    layer.isVisible,
                    UUID.randomUUID().toString(),
                    layer.brightness,
                    layer.contrast,
                    layer.isHalftone,
                    layer.halftoneSize,
                    1
                )
            }
            is TextLayer -> {
                // Text layers write no separate content file. Their content, fontFamily and
                // textAlign are stored only as parameters in the package JSON.
                val widthAndHeight = JSONArray()
                widthAndHeight.put(layer.widthInMM*10f)
                widthAndHeight.put(layer.heightInMM*10f)
                val layerRotate = (360f - layer.rotate) % 360f
                SaveLoadHelper.addTextParamToPackageJson(
                    helper.fragment.requireContext(),
                    helper.fragment.uiViewModel.currentProjectBuildFrom.value,
                    helper.fragment.uiViewModel.currentProjectUUID.value!!,
                    helper.fragment.uiViewModel.currentTaskUUID.value!!,
                    layer.layerUUID,
                    layer.layerName!!,
                    1.0f,
                    widthAndHeight,
                    layerRotate,
                    layer.offsetX,
                    layer.offsetY,
                    layer.layerRefX,
                    layer.layerRefY,
                    30.0f,
                    30.0f,
                    1,
                    0,
                    layer.isFlipVertical,
                    layer.isFlipHorizontal,
                    layer.isVisible,
                    UUID.randomUUID().toString(),
                    layer.content,
                    layer.fontFamily,
                    layer.textAlign,
                    1
                )
            }
        }
    }
    // Vector layers are saved after all grayscale layers, following the same file-then-JSON
    // pattern.
    for(layer in helper.fragment.uiViewModel.vectorLayer.value!!){
        // Kotlin's when takes the first matching branch, so the Gcode and Svg branches are tested
        // before the Vector branch.
        when(layer){
            is Gcode -> {
                // Writes the raw G-code bytes. gcodeFileBytes must already be loaded, or the !!
                // throws.
                SaveLoadHelper.createGcodeFile(
                    helper.fragment.requireContext(),
                    helper.fragment.uiViewModel.currentProjectUUID.value!!,
                    helper.fragment.uiViewModel.currentTaskUUID.value!!,
                    layer.layerUUID,
                    layer.gcodeFileBytes!!
                )
                val widthAndHeight = JSONArray()
                widthAndHeight.put(layer.widthInMM*10f)
                widthAndHeight.put(layer.heightInMM*10f)
                val layerRotate = (360f - layer.rotate) % 360f
                // Unlike bitmap and text layers, this passes the layer's own scale, reading only
                // scale[0]. The scale must therefore have at least one element.
                SaveLoadHelper.addGcodeParamToPackageJson(
                    helper.fragment.requireContext(),
                    helper.fragment.uiViewModel.currentProjectBuildFrom.value,
                    helper.fragment.uiViewModel.currentProjectUUID.value!!,
                    helper.fragment.uiViewModel.currentTaskUUID.value!!,
                    layer.layerUUID,
                    layer.layerName!!,
                    layer.scale[0],
                    widthAndHeight,
                    layerRotate,
                    layer.offsetX,
                    layer.offsetY,
                    layer.layerRefX,
                    layer.layerRefY,
                    30.0f,
                    30.0f,
                    1,
                    0,
                    layer.isFlipVertical,
                    layer.isFlipHorizontal,
                    layer.isVisible,
                    UUID.randomUUID().toString(),
                    1
                )
            }
            is Svg -> {
                // Writes the raw SVG bytes. svgFileBytes must be non-null here.
                SaveLoadHelper.createSvgFile(
                    helper.fragment.requireContext(),
                    helper.fragment.uiViewModel.currentProjectUUID.value!!,
                    helper.fragment.uiViewModel.currentTaskUUID.value!!,
                    layer.layerUUID,
                    layer.svgFileBytes!!
                )
                val widthAndHeight = JSONArray()
                widthAndHeight.put(layer.widthInMM*10f)
                widthAndHeight.put(layer.heightInMM*10f)
                val layerRotate = (360f - layer.rotate) % 360f
                // Like the G-code branch, this takes its scale from scale[0] and uses the same
                // size and rotation conversion.
                SaveLoadHelper.addSvgParamToPackageJson(
                    helper.fragment.requireContext(),
                    helper.fragment.uiViewModel.currentProjectBuildFrom.value,
                    helper.fragment.uiViewModel.currentProjectUUID.value!!,
                    helper.fragment.uiViewModel.currentTaskUUID.value!!,
                    layer.layerUUID,
                    layer.layerName!!,
                    layer.scale[0],
                    widthAndHeight,
                    layerRotate,
                    layer.offsetX,
                    layer.offsetY,
                    layer.layerRefX,
                    layer.layerRefY,
                    30.0f,
                    30.0f,
                    1,
                    0,
                    layer.isFlipVertical,
                    layer.isFlipHorizontal,
                    layer.isVisible,
                    UUID.randomUUID().toString(),
                    1
                )
            }
            is Vector -> {

                // A Vector with null paths gets neither a file nor a JSON entry, so it will be
                // missing from the saved task.
                if(layer.paths!=null){
                    val widthAndHeight = JSONArray()
                    widthAndHeight.put(layer.widthInMM*10f)
                    widthAndHeight.put(layer.heightInMM*10f)
                    val layerRotate = (360f - layer.rotate) % 360f
                    // The path data itself goes into the JSON entry through paths, since this
                    // layer type writes no separate file.
                    SaveLoadHelper.addVectorParamToPackageJson(
                        helper.fragment.requireContext(),
                        helper.fragment.uiViewModel.currentProjectBuildFrom.value,
                        helper.fragment.uiViewModel.currentProjectUUID.value!!,
                        helper.fragment.uiViewModel.currentTaskUUID.value!!,
                        layer.layerUUID,
                        layer.layerName!!,
                        1.0f,
                        widthAndHeight,
                        layerRotate,
                        layer.offsetX,
                        layer.offsetY,
                        layer.layerRefX,
                        layer.layerRefY,
                        30.0f,
                        30.0f,
                        1,
                        0,
                        layer.isFlipVertical,
                        layer.isFlipHorizontal,
                        layer.isVisible,
                        UUID.randomUUID().toString(),
                        layer.paths!!,
                        1
                    )
                }
            }
        }
    }
    // The task icon is saved only after every layer has been written.
    helper.fragment.saveTaskIcon()
    // launch returns without waiting. Its block is created only after all the writes above have
    // finished, so any UI change it makes reflects a completed save.
    launch(Dispatchers.Main){
        // A plain save only hides the saving overlay and stays in the workspace.
        if(leaveType == helper.fragment.PURE_SAVE){
            val layoutSaving = helper.fragment.
            requireView().findViewById<ConstraintLayout>(R.id.layoutSaving)
            layoutSaving.visibility = View.GONE
        }
        else if (leaveType == helper.fragment.GO_BACK){
            // Both adapters recycle their layer bitmaps before the fragment is popped from the
            // back stack.
            helper.fragment.grayscaleViewAdapter.recycleBitmapsInLayers()
            helper.fragment.vectorViewAdapter.recycleBitmapsInLayers()
            helper.fragment.findNavController().popBackStack()
        }
        else if (leaveType == helper.fragment.GOTO_SETTING){
            // Unlike going back or going home, opening settings does not recycle the layer bitmaps
            // first.
            helper.fragment.findNavController().
            navigate(R.id.action_workSpaceFragment_to_settingPageFragment)
        }
        else if (leaveType == helper.fragment.GOTO_HOME){
            // Layer bitmaps are recycled before navigating to the entrance page.
            helper.fragment.grayscaleViewAdapter.recycleBitmapsInLayers()
            helper.fragment.vectorViewAdapter.recycleBitmapsInLayers()
            helper.fragment.findNavController().
            navigate(R.id.action_workSpaceFragment_to_entrancePageFragment)
        }
        else if (leaveType == helper.fragment.UPLOAD_AND_LEAVE){
            // The upload path also hides the saving overlay first, whatever happens next.
            val layoutSaving = helper.fragment.
            requireView().findViewById<ConstraintLayout>(R.id.layoutSaving)
            layoutSaving?.visibility = View.GONE
            // If a device is already connected, upload availability is checked directly. Otherwise
            // the device search popup is opened.
            if (helper.fragment.uiViewModel.connectedCubiio2.value!=null){
                helper.fragment.checkIfAvailableToUpload()
            }
            else{
                val layoutPopUp = helper.fragment.
                requireView().findViewById<ConstraintLayout>(
                    R.id.layoutPopUpSearchInWorkspace
                )
                layoutPopUp.visibility = View.VISIBLE
                val progressBar = helper.fragment.requireView()
                    .findViewById<ProgressBar>(R.id.progressBarSearching)
                // Shows the searching spinner while the network scan runs.
                progressBar.visibility = View.VISIBLE
                // Clears the scanned device list before the new scan so entries from an earlier
                // scan do not remain.
                helper.fragment.uiViewModel.scannedCubiio2List.value = listOf()
                // Starts scanning through the WifiManager taken from the fragment's context.
                helper.fragment.cubiio2Service.scanNetwork(
                    helper.fragment.requireContext().getSystemService(
                        Context.WIFI_SERVICE
                    ) as WifiManager
                )
            }
        }
    }
}
