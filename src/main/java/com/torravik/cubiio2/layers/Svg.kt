package com.torravik.cubiio2.layers

import android.content.Context
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.helper.SvgReader
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Svg layer: a vector layer whose bitmap, size and reference point come from an SVG file parsed by
 * SvgReader at the canvas's dpm.
 */
open class Svg(context: Context, canvasLayer: CanvasLayer) : VectorLayer(context, canvasLayer),CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Job()

    override fun getType(): Int {
        return SVG_LAYER
    }

    private var svgFile: File? = null

    /**
     * Parses on the Default dispatcher but blocks the caller until the bitmap, size and reference
     * point are set; sizes are scaled by dpm, e.g. SVG width 10 with dpm 4 gives layerWidth 40.
     */
    fun setFile(inputFile: File) {
        svgFile = inputFile
        runBlocking(Dispatchers.Default) {
            val importer = SvgReader(
                inputFile,
                canvasLayer.dpm
            )
            setBitmap(importer.getBitmap(), true, true)
            layerWidth = importer.getSvgWidth() * canvasLayer.dpm
            layerHeight = importer.getSvgHeight() * canvasLayer.dpm
            svgRefX = importer.getSvgCenterX()
            svgRefY = importer.getSvgCenterY()
            layerRefX = svgRefX
            layerRefY = svgRefY
        }
    }


    private var svgRefX = 0f
    private var svgRefY = 0f


    /**
     * Reads always return svgRefX, while writes go to the parent's property, so the reference
     * point seen through this class is the SVG centre whatever was assigned.
     */
    override var layerRefX: Float
        get() {
        println("gcode get refX")
        return svgRefX
    }
        set(ref) { super.layerRefX = ref }

    override var layerRefY: Float
        get() {
        return svgRefY
    }
        set(ref) { super.layerRefY = ref }

    fun setFileAndSave(inputFile: File, callbackFunc: () -> Unit) {
        setFileAndSaveFromByteArray(inputFile.readBytes(),callbackFunc)
    }

    /**
     * In an IO coroutine, stores data as "<layerUUID>.svg" for the project and task, reads it back
     * and applies it as setFile does. projectUUID and taskUUID must already be set or the !!
     * throws.
     */
    fun setFileAndSaveFromByteArray(data: ByteArray, callbackFunc: () -> Unit) {


        launch(Dispatchers.IO) {
            // runBlocking makes the write complete before the stored file is loaded below.
            runBlocking(Dispatchers.IO) {
                SaveLoadHelper.createSvgFile(
                    context,
                    projectUUID!!,
                    taskUUID!!,
                    layerUUID,
                    data
                )
            }
            val loadedSvgFile = SaveLoadHelper.loadGcode(
                context,
                projectUUID!!,
                taskUUID!!,
                "$layerUUID.svg"
            )
            // Set even when loading returns null.
            sourceFilePath = "$layerUUID.svg"

            // read the stored svg back and apply it to this layer
            if (loadedSvgFile != null) {
                svgFile = loadedSvgFile

                with(
                    SvgReader(
                        loadedSvgFile,
                        canvasLayer.dpm
                    )
                ) {
                    var importer = this
                    setBitmap(importer.getBitmap(), true, true)
                    layerWidth = importer.getSvgWidth() * canvasLayer.dpm
                    layerHeight = importer.getSvgHeight() * canvasLayer.dpm
                    svgRefX = importer.getSvgCenterX()
                    svgRefY = importer.getSvgCenterY()
                    layerRefX = svgRefX
                    layerRefY = svgRefY
                    // calculateBorder runs after the new size is set, and the redraw is posted to
                    // the Main dispatcher.
                    calculateBorder()
                    launch(Dispatchers.Main) {
                        invalidate()
                    }
                }
            }
            // Called on the IO coroutine, also when nothing was loaded.
            callbackFunc()

        }
    }


    override fun setUUID(projectUUID: String, taskUUID: String, layerUUID: String?) {
        super.setUUID(projectUUID, taskUUID, layerUUID)
        // Only sets a default when none exists, so a path already set by
        // setFileAndSaveFromByteArray is kept.
        if(sourceFilePath==null) {
            sourceFilePath = "$layerUUID.txt"
        }
    }

    /**
     * Reads the file from disk on each access; null when no file has been set.
     */
    val svgFileBytes: ByteArray?
        get() {
        return svgFile?.readBytes()
    }
}
