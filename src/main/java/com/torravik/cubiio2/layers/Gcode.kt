/*
 * Shows a G-code file as a canvas layer by rendering it into a bitmap and sizing it with
 * canvasLayer.dpm. The byte-array and path-list entry points write the file through SaveLoadHelper
 * on the IO dispatcher. loadWrittenFile then reads it back, calls setFile, recomputes the border,
 * invalidates on the main thread and runs the callback. projectUUID and taskUUID are
 * force-unwrapped on that path, so they must already be set, for example through setUUID.
 */
package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Point
import com.torravik.cubiio2.helper.GcodeReader
import com.torravik.cubiio2.helper.SaveLoadHelper
import java.io.File
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

class Gcode(context: Context, canvasLayer: CanvasLayer) : VectorLayer(context, canvasLayer), CoroutineScope {

    private var gcodeFile:File? = null

    private var gcodeRefX: Float = 0f
    private var gcodeRefY: Float = 0f

    override fun getType(): Int {
        return GCODE_LAYER
    }

    /**
     * Each read builds a fresh Job, so every launch runs under its own parent job.
     */
    override val coroutineContext: CoroutineContext
        get() = Job()

    fun setFile(inputFile:File) {
        gcodeFile = inputFile
        // Blocks the caller until the file is parsed and the bitmap is set.
        runBlocking(Dispatchers.Default) {
            val gcodeReader = GcodeReader(inputFile,canvasLayer.dpm)
            setBitmap(gcodeReader.getBitmap(), true, true)
            // Size is multiplied by dpm, so a gcodeWidth of 50 with dpm 10 gives a layerWidth of
            // 500.
            layerWidth = gcodeReader.gcodeWidth * canvasLayer.dpm
            layerHeight = gcodeReader.gcodeHeight * canvasLayer.dpm
            gcodeRefX = gcodeReader.gcodeCenterX
            gcodeRefY = gcodeReader.gcodeCenterY
            // These setters forward to super, while the getters below keep returning the gcodeRef
            // values.
            layerRefX = gcodeRefX
            layerRefY = gcodeRefY
        }
    }
    fun setFileAndSave(inputFile:File,callbackFunc:()->Unit) {
        setFileAndSaveFromByteArray(inputFile.readBytes(),callbackFunc)
    }
    /**
     * Writes a G-code file built from the given paths, loads it into this layer
     * and calls callbackFunc when done.
     */
    fun setFileFromPositivePathsList(height: Int, pathsList: LinkedList<LinkedList<Point>>, callbackFunc:()->Unit) {
        launch(Dispatchers.IO) {
            // The inner runBlocking makes the write finish before the file is read back.
            runBlocking(Dispatchers.IO) {
                SaveLoadHelper.createGcodeFileFromPositiveVector(context, projectUUID!!, taskUUID!!, layerUUID, height,pathsList)
            }
            loadWrittenFile(callbackFunc)
        }
    }
    fun setFileAndSaveFromByteArray(data: ByteArray, callbackFunc:()->Unit) {
        launch(Dispatchers.IO) {
            runBlocking(Dispatchers.IO) {
                SaveLoadHelper.createGcodeFile(context, projectUUID!!, taskUUID!!, layerUUID, data)
            }
            loadWrittenFile(callbackFunc)
        }
    }
    /**
     * Reads back <layerUUID>.txt as just written, draws it as the layer and calls callbackFunc.
     */
    private fun CoroutineScope.loadWrittenFile(callbackFunc:()->Unit) {
        val file = SaveLoadHelper.loadGcode(context,projectUUID!!,taskUUID!!,"$layerUUID.txt")
        sourceFilePath = "$layerUUID.txt"
        // When no file is found, nothing is drawn, but the callback still runs.
        if (file != null) {
            setFile(file)
            calculateBorder()
            // The view is redrawn on the main thread because this runs on IO.
            launch(Dispatchers.Main) {
                invalidate()
            }
        }
        callbackFunc()
    }
    val gcodeFileBytes: ByteArray?
        get() {
        // Reads the file again on every access and gives null until setFile has run.
        return gcodeFile?.readBytes()
    }

    override var layerRefX: Float
        get() {
        println("gcode get refX")
        return gcodeRefX
    }
        set(ref) { super.layerRefX = ref }
    override var layerRefY: Float
        get() {
        return gcodeRefY
    }
        set(ref) { super.layerRefY = ref }
    override fun setUUID(projectUUID: String, taskUUID: String, layerUUID: String?) {
        super.setUUID(projectUUID, taskUUID, layerUUID)
        // An existing path is kept, so this only supplies the default name.
        if (sourceFilePath == null) {
            sourceFilePath = "$layerUUID.txt"
        }
    }


}
