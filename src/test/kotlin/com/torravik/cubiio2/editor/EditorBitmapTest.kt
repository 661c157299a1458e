/*
 * Drives the editor through openFreshTask and AppDriver actions on picture layers added with
 * d.addPicture, then reads the BitmapLayer's fields and pixels. It checks that brightness and
 * contrast take percent input and undo one edit at a time, and that input out of range is refused
 * with a toast. It also checks that flipping reaches the bitmap to engrave, and that halftone runs
 * in the background while a run overtaken by switching off leaves no result. Finally it checks
 * that conversion to vector yields a G-code layer, and that an edit on a second layer starts from
 * that layer's own values.
 */
package com.torravik.cubiio2.editor

import android.graphics.Color
import com.torravik.cubiio2.R
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.Gcode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A bitmap layer's adjustments, halftone and conversion to vector. */
@RunWith(RobolectricTestRunner::class)
class EditorBitmapTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the halftone's dots are read from its pixels
    fun brightnessContrastUndoableAndHalftoneWithItsOverlay() {
        val d = openFreshTask()
        d.addPicture(folder.newFile("pic.png"))
        val layer = d.grayscale.single() as BitmapLayer
        d.act("click recyclerviewGrayscale#0/layoutMore")
        val b0 = layer.brightness
        d.act("type edtxtBrightness 80")
        // Typed percentages are stored as fractions, so 80 becomes 0.8.
        assertEquals(0.8f, layer.brightness, 0.001f)
        d.act("type edtxtContrast 70")
        assertEquals(0.7f, layer.contrast, 0.001f)
        // Two undos take back the contrast edit and then the brightness edit, which returns
        // brightness to its starting value.
        d.act("click imgUndo"); d.act("click imgUndo")
        assertEquals(b0, layer.brightness, 0.001f)
        d.act("type edtxtBrightness 150")
        // 150 lies outside 0 to 100, so the latest toast must be the range message.
        assertEquals(d.text(R.string.workspace_number_out_of_0_and_100), d.lastToast())
        d.act("click imgFlipHorizontal")
        assertTrue(layer.isFlipHorizontal)
        assertEquals(Color.WHITE, layer.getBitmapToEngrave(d.activity)!!.getPixel(5, 20)) // at its own size, flipped too
        d.act("type edtxtHalftone 4")
        d.act("click switchHalftone")
        // Right after the switch, either the calculating overlay is up or the run has already
        // finished.
        assertTrue(d.shown("layoutCalculating") || layer.isHalftone)
        // halftoneDone together with the hidden overlay marks the end of the background run.
        d.waitUntil { d.editor.uiViewModel.halftoneDone.value == true && !d.shown("layoutCalculating") }
        assertTrue(layer.isHalftone)
        assertEquals(4, layer.halftoneSize)
        assertEquals(Color.WHITE, layer.bitmap!!.getPixel(46, 22)) // a cell of the picture's white half
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun halftoneDotsStayBlackEdgeCellsKeepTheirShadeAndARunOvertakenIsDropped() {
        val d = openFreshTask()
        d.addPicture(folder.newFile("pic.png"))
        val layer = d.grayscale.single() as BitmapLayer
        d.act("click recyclerviewGrayscale#0/layoutMore")
        d.act("type edtxtBrightness 60"); d.act("type edtxtHalftone 7"); d.act("click switchHalftone")
        d.waitUntil { d.editor.uiViewModel.halftoneDone.value == true && !d.shown("layoutCalculating") }
        assertEquals(Color.BLACK, layer.bitmap!!.getPixel(3, 3)) // a dot of the dark half
        assertEquals(Color.WHITE, layer.bitmap!!.getPixel(59, 24)) // the white half's 4-pixel-wide edge cells
        d.act("type edtxtBrightness 50"); d.act("click switchHalftone") // off while that new run is going
        d.settle(500)
        // The overtaken run must not write its result. The pixel that held a white halftone cell
        // in the first test ends up transparent here.
        assertEquals(Color.TRANSPARENT, layer.bitmap!!.getPixel(46, 22))
    }

    @Test
    fun convertABitmapLayerToVector() {
        val d = openFreshTask()
        d.addPicture(folder.newFile("pic.png"))
        d.act("click recyclerviewGrayscale#0/layoutMore")
        d.act("click imgConvert")
        // The conversion dialog opens first, and the test waits for the traced paths before
        // choosing fill.
        assertTrue(d.shown("layoutBMPToVector"))
        d.waitUntil { d.editor.convertedPaths != null }
        d.act("click imgToVectorFill"); d.act("click txtFillDialogFill")
        assertEquals(d.editor.editModeHelper.FILL, d.editor.editModeHelper.convertDialogFill)
        val bar = d.target("rangebarConvert")
        // Dragging the right thumb from 5 px inside the bar's end to 80 % of its width must lower
        // the upper threshold below 255.
        d.act("drag rangebarConvert ${bar.width - 5} ${bar.height / 2} ${bar.width * 0.8f} ${bar.height / 2}")
        assertTrue(d.editor.view!!.findViewById<android.widget.TextView>(R.id.txtToVectorRangebarMax).text.toString().toInt() < 255)
        d.settle(300)
        d.act("click layoutToVectorOK")
        d.waitUntil { !d.shown("layoutCalculating") }
        val gcode = d.vectors.single() as Gcode
        // After OK, the single vector layer is a Gcode layer with bytes and a parent view, and its
        // bitmap width matches its layer width to within 1 px.
        assertTrue(gcode.gcodeFileBytes!!.isNotEmpty() && gcode.parent != null)
        assertEquals(gcode.layerWidth!!, gcode.bitmap!!.width.toFloat(), 1f) // drawn from its G-code
        assertTrue(!d.shown("layoutBMPToVector"))
    }

    @Test
    fun anEditStartsFromTheOpenedLayersOwnValues() {
        val d = openFreshTask()
        d.addPicture(folder.newFile("a.png"))
        d.addPicture(folder.newFile("b.png"))
        val (first, second) = d.grayscale.map { it as BitmapLayer }
        d.act("click recyclerviewGrayscale#0/layoutMore")
        d.act("type edtxtBrightness 90")
        d.act("click imgBackFromMore")
        d.act("click recyclerviewGrayscale#1/layoutMore")
        d.act("type edtxtContrast 60")
        // Editing contrast on the second layer leaves its brightness at 0.5, not at the first
        // layer's 0.9.
        assertEquals(0.5f, second.brightness, 0.001f)
        // Undo takes back only the second layer's contrast edit, and the first layer keeps 0.9.
        d.act("click imgUndo")
        assertEquals(0.5f, second.contrast, 0.001f)
        assertEquals(0.9f, first.brightness, 0.001f)
    }
}
