/*
 * Builds a real project and task through SaveLoadHelper, writes one layer of each kind with
 * save(), and reads them back with load(). load() runs on a worker thread through offMainThread()
 * while the main looper is pumped. The first test compares shared geometry and each kind's own
 * fields, and expects layers in save order within the grayscale and vector lists. The other tests
 * cover importing a project archive that arrives in small reads, the round trip of gray pixels
 * through an Alpha8 BMP, and the row size of one-bit BMPs.
 */
package com.torravik.cubiio2.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.PolygonShape
import com.torravik.cubiio2.layers.Svg
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.Vector
import com.torravik.cubiio2.viewModels.UiViewModel
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The project store as the editor uses it: each kind of layer is written to the task's package.json
 * (and its file) the way the save-and-leave step does, then read back by the loaders the editor's
 * onLoad picks for parameter version 1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveLoadHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One canvas is shared by the layers built here and by every loader, so the before and after
     * layers are sized against the same canvas.
     */
    private val canvas = CanvasLayer(context, 2970, 2100, 1f, 10)

    @Test
    fun savedLayersOfEveryKindLoadBackEqual() {
        // Registers Picasso's content provider with Robolectric so Picasso has an application
        // context while layers are built and loaded.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The root must exist before a project is created, and the task is created inside that
        // project. Both calls return the identifiers the save and load helpers take.
        SaveLoadHelper.createRoot(context)
        val project = SaveLoadHelper.createProject(context, null, "Project")
        val task = SaveLoadHelper.createTask(context, project, null, "Task", "A4")

        val bitmap = BitmapLayer(context, canvas)
        bitmap.setUUID(project, task, null)
        bitmap.setBitmap(picture(40, 20), true)
        bitmap.setScale(2f, 1.5f)
        // The first argument is the contrast and the second the brightness, matching the checks of
        // 0.3 and 0.6 further down.
        bitmap.updateBitmapContrastBrightness(0.3f, 0.6f)
        bitmap.halftoneSize = 7
        val text = TextLayer(context, canvas)
        text.setUUID(project, task, null)
        text.setText("Hi\nthere", "noto_sans", TextLayer.ALIGN_CENTER, 30f, 12f)
        val gcode = Gcode(context, canvas)
        gcode.setUUID(project, task, null)
        gcode.setFile(file("G21\nG90\nG0 X5 Y5\nM03 S255\nG1 X25 Y5\nG1 X25 Y15\nM05\n"))
        gcode.setScale(1.5f, 1.5f)
        val svg = Svg(context, canvas)
        svg.setUUID(project, task, null)
        svg.setFile(file("<svg width=\"100\" height=\"60\"><line x1=\"10\" y1=\"10\" x2=\"90\" y2=\"50\"/></svg>\n"))
        // This shape is saved through its paths and comes back as a Vector layer, so it is
        // compared by path coordinates rather than by class.
        val shape = PolygonShape(context, canvas, 4)
        shape.setUUID(project, task, null)
        val saved = listOf(bitmap, text, gcode, svg, shape)
        // Each layer gets distinct values so swapped entries would fail. The Svg at index 3, for
        // example, gets offset (13, 26) and rotation 90, is not flipped, and is the only hidden
        // layer.
        saved.forEachIndexed { i, layer ->
            layer.layerName = "layer$i"
            layer.offsetX = 10f + i
            layer.offsetY = 20f + 2 * i
            layer.rotate = 30f * i
            layer.isFlipHorizontal = i % 2 == 0
            layer.isVisible = i != 3
        }
        // Layers are saved in list order, which is the order the loaded lists are expected to
        // keep.
        for (layer in saved) save(layer, project, task)

        val uiViewModel = UiViewModel()
        // The current project and task are set before loading, as the editor has them when its
        // load runs.
        uiViewModel.currentProjectUUID.value = project
        uiViewModel.currentTaskUUID.value = task
        offMainThread { load(uiViewModel, project, task) }

        val grayscale = uiViewModel.grayscaleLayer.value!!
        val vector = uiViewModel.vectorLayer.value!!
        // Bitmap and text entries come back through the grayscale list, and G-code, SVG and shape
        // entries through the vector list. Zipping the saved list against grayscale + vector
        // relies on both keeping this order.
        assertEquals(listOf(BitmapLayer::class, TextLayer::class), grayscale.map { it::class })
        assertEquals(listOf(Gcode::class, Svg::class, Vector::class), vector.map { it::class })
        (listOf(bitmap, text, gcode, svg, shape) zip (grayscale + vector)).forEach { (before, after) ->
            assertEquals(before.layerUUID, after.layerUUID)
            // Sizes are compared in millimetres within 0.01, since save() writes them scaled by 10
            // and they are read back as floats.
            assertEquals(before.widthInMM, after.widthInMM, 0.01f)
            assertEquals(before.heightInMM, after.heightInMM, 0.01f)
            assertEquals(before.offsetX, after.offsetX, 0.01f)
            assertEquals(before.offsetY, after.offsetY, 0.01f)
            assertEquals(before.rotate, after.rotate, 0.01f)
            assertEquals(before.isFlipHorizontal, after.isFlipHorizontal)
            assertEquals(before.isVisible, after.isVisible)
        }
        val bitmapBack = grayscale[0] as BitmapLayer
        assertEquals(0.3f, bitmapBack.contrast, 0.001f)
        assertEquals(0.6f, bitmapBack.brightness, 0.001f)
        assertEquals(7, bitmapBack.halftoneSize)
        val textBack = grayscale[1] as TextLayer
        assertEquals("Hi\nthere", textBack.content)
        assertEquals("noto_sans", textBack.fontFamily)
        assertEquals(TextLayer.ALIGN_CENTER, textBack.textAlign)
        // The G-code and SVG files must come back byte for byte, so the file written before the
        // entry is the one the loader reads.
        assertArrayEquals(gcode.gcodeFileBytes, (vector[0] as Gcode).gcodeFileBytes)
        assertArrayEquals(svg.svgFileBytes, (vector[1] as Svg).svgFileBytes)
        // The paths are compared as flat lists of x, y coordinates in order.
        assertEquals(numbers(shape.paths!!), numbers((vector[2] as Vector).paths!!))
    }

    @Test
    fun importReadsTheNameFromAnArchiveIndexOfManyReads() {
        SaveLoadHelper.createRoot(context)
        // Builds an in-memory archive with a project index naming the project "Shared" and an
        // empty task index in the folder below it.
        val zip = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(zip).use {
            it.putNextEntry(java.util.zip.ZipEntry("p/package.json"))
            it.write("{\"doodles\":[],\"projectName\":\"Shared\"}".toByteArray())
            it.putNextEntry(java.util.zip.ZipEntry("p/p/package.json"))
            it.write("{\"tasks\":{}}".toByteArray())
        }
        // The archive arrives a few bytes at a time, as a download may.
        val download = object : java.io.FilterInputStream(zip.toByteArray().inputStream()) {
            // Caps every read at 8 bytes, so the importer must keep reading until an entry ends
            // rather than trust one read to fill its buffer.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 8))
        }
        SaveLoadHelper.importProject(context, download) {}
        // Exactly one project is expected afterwards, listed under the name taken from the
        // archive's index.
        assertEquals(listOf("Shared"), SaveLoadHelper.listProjects(context)!!.values.toList())
    }

    @Test
    fun anEncodedGrayBmpDecodesToTheSamePixels() {
        // Every pixel has equal red, green and blue, at levels 64, 128 and 0, in a 3 × 2 image.
        val gray = intArrayOf(Color.rgb(64, 64, 64), Color.rgb(64, 64, 64), Color.rgb(64, 64, 64), Color.rgb(128, 128, 128), Color.rgb(128, 128, 128), Color.BLACK)
        val bm = Bitmap.createBitmap(gray, 3, 2, Bitmap.Config.ARGB_8888)
        val back = IntArray(6)
        // Encodes to an Alpha8 BMP and decodes back to ARGB_8888. Each decoded colour must equal
        // the original pixel.
        BitmapHelper.alpha8BmpToArgb8888(BitmapHelper.argb8888ToAlpha8Bmp(bm)).getPixels(back, 0, 3, 0, 0, 3, 2)
        assertArrayEquals(gray, back)
    }

    /**
     * BMP rows are padded to a multiple of 4 bytes. The 62 bytes are a 14-byte file header, a
     * 40-byte info header and an 8-byte two-colour palette, so two rows give 62 + 16 = 78.
     */
    @Test
    fun oneBitBmpRowsKeepTheirLastPartByteAndPadding() {
        // 36 pixels take 5 bytes, padded to 8, per row after the 62 bytes of headers and palette
        assertEquals(62 + 2 * 8, BitmapHelper.argb8888ToOneBitBmp(Bitmap.createBitmap(36, 2, Bitmap.Config.ARGB_8888)).size)
    }

    /**
     * A white image with one black rectangle from (5, 5) to (30, 15), so the stored bitmap has
     * content to carry through the round trip.
     */
    private fun picture(width: Int, height: Int): Bitmap {
        val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bm.eraseColor(Color.WHITE)
        Canvas(bm).drawRect(5f, 5f, 30f, 15f, android.graphics.Paint().apply { color = Color.BLACK })
        return bm
    }

    private fun file(content: String): File {
        // A random name in the cache folder keeps the files of different layers apart.
        val f = File(context.cacheDir, UUID.randomUUID().toString())
        f.writeText(content)
        return f
    }

    // Writes one layer as the editor's save step does: the layer's file first, then its entry.
    private fun save(layer: UserLayer, project: String, task: String) {
        // Sizes are written as widthInMM and heightInMM times 10.
        val size = JSONArray().put(layer.widthInMM * 10f).put(layer.heightInMM * 10f)
        // The angle is stored turned the other way. A rotation of 30 is written as 330, and 0 as
        // (360 - 0) % 360 = 0. The equal-rotation check after loading holds only if the loader
        // maps it back.
        val rotate = (360f - layer.rotate) % 360f
        // Each entry gets a fresh random identifier, separate from the layer's UUID.
        val id = UUID.randomUUID().toString()
        when (layer) {
            is BitmapLayer -> {
                // The layer's original bitmap is stored under its UUID before the entry that
                // refers to it is added.
                SaveLoadHelper.createBitmap(context, project, task, layer.layerUUID, layer.getOriBitmap(context)!!)
                SaveLoadHelper.addBitmapParamToPackageJson(context, null, project, task, layer.layerUUID, layer.layerName!!, 1.0f,
                    size, rotate, layer.offsetX, layer.offsetY, layer.layerRefX, layer.layerRefY, 30f, 30f, 1, 0,
                    layer.isFlipVertical, layer.isFlipHorizontal, layer.isVisible, id,
                    layer.brightness, layer.contrast, layer.isHalftone, layer.halftoneSize, 1)
            }
            is TextLayer -> SaveLoadHelper.addTextParamToPackageJson(context, null, project, task, layer.layerUUID, layer.layerName!!, 1.0f,
                size, rotate, layer.offsetX, layer.offsetY, layer.layerRefX, layer.layerRefY, 30f, 30f, 1, 0,
                layer.isFlipVertical, layer.isFlipHorizontal, layer.isVisible, id,
                layer.content, layer.fontFamily, layer.textAlign, 1)
            is Gcode -> {
                SaveLoadHelper.createGcodeFile(context, project, task, layer.layerUUID, layer.gcodeFileBytes!!)
                // Only scale[0] is passed as the scale. The G-code layer was scaled 1.5 on both
                // axes, so nothing is lost here.
                SaveLoadHelper.addGcodeParamToPackageJson(context, null, project, task, layer.layerUUID, layer.layerName!!, layer.scale[0],
                    size, rotate, layer.offsetX, layer.offsetY, layer.layerRefX, layer.layerRefY, 30f, 30f, 1, 0,
                    layer.isFlipVertical, layer.isFlipHorizontal, layer.isVisible, id, 1)
            }
            is Svg -> {
                SaveLoadHelper.createSvgFile(context, project, task, layer.layerUUID, layer.svgFileBytes!!)
                SaveLoadHelper.addSvgParamToPackageJson(context, null, project, task, layer.layerUUID, layer.layerName!!, layer.scale[0],
                    size, rotate, layer.offsetX, layer.offsetY, layer.layerRefX, layer.layerRefY, 30f, 30f, 1, 0,
                    layer.isFlipVertical, layer.isFlipHorizontal, layer.isVisible, id, 1)
            }
            is Vector -> SaveLoadHelper.addVectorParamToPackageJson(context, null, project, task, layer.layerUUID, layer.layerName!!, 1.0f,
                size, rotate, layer.offsetX, layer.offsetY, layer.layerRefX, layer.layerRefY, 30f, 30f, 1, 0,
                layer.isFlipVertical, layer.isFlipHorizontal, layer.isVisible, id, layer.paths!!, 1)
        }
    }

    // The editor's onLoad for entries of parameter version 1.
    private fun load(uiViewModel: UiViewModel, project: String, task: String) {
        // Entries are read in stored order, and each entry's type string picks the loader. A type
        // not listed in the when is skipped without error.
        val grayscale = SaveLoadHelper.loadGrayscaleLayers(context, project, task)!!
        for (i in 0 until grayscale.length()) {
            val entry = grayscale.getJSONObject(i)
            val properties = entry.getJSONObject("properties")
            // Each grayscale entry must carry the helper's current parameterVersion, since only
            // the version 1 loaders are used here.
            assertEquals(SaveLoadHelper.paramVersion, properties.getInt("parameterVersion"))
            when (entry.getString("type")) {
                "bitmap" -> SaveLoadHelper.loadBitmapParameterVersion1(context, canvas, uiViewModel, properties, entry.getString("layerID"), entry.optString("layerName", null))
                "text" -> SaveLoadHelper.loadTextParameterVersion1(context, canvas, uiViewModel, properties, entry.getString("layerID"), entry.optString("layerName", null))
            }
        }
        // The vector list is read the same way, with the G-code, SVG and vector loaders.
        val vector = SaveLoadHelper.loadVectorLayers(context, project, task)!!
        for (i in 0 until vector.length()) {
            val entry = vector.getJSONObject(i)
            val properties = entry.getJSONObject("properties")
            when (entry.getString("type")) {
                "gcode" -> SaveLoadHelper.loadGcodeParameterVersion1(context, canvas, uiViewModel, properties, entry.getString("layerID"), entry.optString("layerName", null))
                "svg" -> SaveLoadHelper.loadSvgParameterVersion1(context, canvas, uiViewModel, properties, entry.getString("layerID"), entry.optString("layerName", null))
                "vector" -> SaveLoadHelper.loadVectorParameterVersion1(context, canvas, uiViewModel, properties, entry.getString("layerID"), entry.optString("layerName", null))
            }
        }
    }

    // The loaders hand their lists to the main thread and wait, as they do from the editor's IO job.
    private fun offMainThread(block: () -> Unit) {
        var failure: Throwable? = null
        // A failure on the worker thread is kept so it can be rethrown on the test thread.
        // Otherwise it would end the thread without failing the test.
        val thread = Thread { try { block() } catch (e: Throwable) { failure = e } }
        thread.start()
        // The main looper is drained every 5 ms while the worker runs. The loaders post to the
        // main thread and wait, so without draining they would block forever.
        while (thread.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // One last drain runs anything posted just before the worker ended, so the view model
        // lists are complete before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        failure?.let { throw it }
    }

    /**
     * Flattens every path's points into x, y doubles in order, for comparing two path arrays by
     * value.
     */
    private fun numbers(paths: JSONArray): List<Double> =
        (0 until paths.length()).flatMap { i ->
            val points = (paths.get(i) as JSONObject).getJSONArray("points")
            (0 until points.length()).flatMap { j -> listOf(points.getJSONArray(j).getDouble(0), points.getJSONArray(j).getDouble(1)) }
        }
}
