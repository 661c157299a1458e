/*
 * Drives the editor as a user would to import files, all written into a per-test temporary folder
 * and handed to the file picker through the AppDriver. Each import finishes later on, so every
 * test polls the view model's grayscale or vector layer list until the new layer shows up, and
 * only then checks its type and where it is attached. The first test runs four imports in a row,
 * so each index it checks depends on the imports before it.
 */
package com.torravik.cubiio2.editor

import android.graphics.Bitmap
import android.graphics.Color
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.Svg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A picture file, a G-code file, an SVG file and a photo become layers. */
@RunWith(RobolectricTestRunner::class)
class EditorImportTest {
    /**
     * The rule gives each test a new directory and deletes it afterwards, so names such as pic.png
     * can repeat from test to test.
     */
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun importImageGcodeSvgAndAPhotoAsLayers() {
        val d = openFreshTask()
        val png = folder.newFile("pic.png")
        // Only a decodable PNG is needed here: a flat 60×40 dark gray bitmap.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        d.act("click imgImage"); d.act("click txtChooseImgFromGallery"); d.pick(png)
        // The import ends after the click, so the layer list is polled instead of checked at once.
        d.waitUntil { d.grayscale.size == 1 }
        // A non-null parent shows the layer's view was attached to a view group, not just added to
        // the list.
        assertTrue(d.grayscale[0] is BitmapLayer && d.grayscale[0].parent != null)

        // Standard G-code: millimetre units (G21), absolute moves (G90), a rapid move, laser on
        // (M03), two cutting moves, laser off (M05). The file has a .txt name and must still
        // become a Gcode layer.
        val gcode = folder.newFile("job.txt").apply { writeText("G21\nG90\nG0 X5 Y5\nM03 S255\nG1 X25 Y5\nG1 X25 Y15\nM05\n") }
        d.act("click imgDrive"); d.pick(gcode)
        // The loading overlay must also be gone, so the next import does not start while this one
        // is still being drawn.
        d.waitUntil { d.vectors.size == 1 && !d.shown("layoutLoading") }
        assertTrue(d.vectors[0] is Gcode)

        val svg = folder.newFile("art.svg").apply { writeText("<svg width=\"100\" height=\"60\">\n<rect x=\"10\" y=\"10\" width=\"30\" height=\"20\"/>\n</svg>\n") }
        d.act("click imgDrive"); d.act("pick ${svg.path}") // another file at once: not a duplicate pick
        d.waitUntil { d.vectors.size == 2 && !d.shown("layoutLoading") }
        // Index 1 holds because new vector layers are added after the G-code layer.
        assertTrue(d.vectors[1] is Svg && d.vectors[1].parent != null)

        d.act("click imgImage"); d.act("click txtChooseImgFromCamera")
        // After the camera choice the test waits for editorShown to hold again before it supplies
        // the photo.
        d.settle(100); d.waitUntil { d.editorShown() }
        d.pick(png)
        d.waitUntil { d.grayscale.size == 2 }
        // The photo layer is expected to sit directly in the editor fragment's workspace frame.
        assertEquals(d.editor.requireView().findViewById<android.view.View>(com.torravik.cubiio2.R.id.framelayoutWorkspace), d.grayscale[1].parent)
    }

    @Test
    fun aPhotoLargerThanHalfTheCanvasIsShrunkToFitIt() {
        val d = openFreshTask()
        val canvas = d.editor.canvasLayer!!
        val wide = folder.newFile("wide.png")
        Bitmap.createBitmap((canvas.layerWidth!! * 2).toInt(), (canvas.layerHeight!! / 4).toInt(), Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.DKGRAY) }.compress(Bitmap.CompressFormat.PNG, 100, wide.outputStream())
        d.act("click imgImage"); d.act("click txtChooseImgFromCamera")
        d.settle(100); d.waitUntil { d.editorShown() }
        d.pick(wide)
        d.waitUntil { d.grayscale.size == 1 }
        val bm = d.grayscale[0].bitmap!!
        // On failure the message shows the size the photo actually got.
        assertTrue("${bm.width}x${bm.height}", bm.width <= canvas.layerWidth!! / 2 && bm.height <= canvas.layerHeight!! / 2)
    }
}
