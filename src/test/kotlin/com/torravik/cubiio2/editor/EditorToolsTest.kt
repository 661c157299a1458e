/*
 * Creates text layers and freehand drawings through the editor's tools and checks the layers that
 * end up in the view model's lists. Text and grayscale drawings join the grayscale list, and
 * vector strokes join the vector list. Each tool has to be finished (Done, Finish or the layer
 * selector) before its layer is checked.
 */
package com.torravik.cubiio2.editor

import com.torravik.cubiio2.layers.GrayscaleDrawer
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.VectorDrawer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text layers and freehand drawing. */
@RunWith(RobolectricTestRunner::class)
class EditorToolsTest {

    @Test
    fun addAndEditATextLayerInAChosenFontAndAlignment() {
        val d = openFreshTask()
        d.act("click imgType")
        d.act("type edtxtType Hello")
        d.act("click imgTypeFont")
        // The first font row is expected to be noto_sans.
        d.act("click recyclerviewFonts#0/layoutFont")
        // One tap on the alignment button gives ALIGN_CENTER.
        d.act("click imgTypeAlign")
        d.act("click imgTypeDone")
        val text = d.grayscale.single() as TextLayer
        assertEquals("Hello", text.content)
        assertEquals("noto_sans", text.fontFamily)
        assertEquals(TextLayer.ALIGN_CENTER, text.textAlign)
        // A positive width shows the text was measured and laid out.
        assertTrue(text.parent != null && text.layerWidth!! > 0)
        d.act("click recyclerviewGrayscale#0/layoutMore")
        d.act("click txtEditText")
        d.act("type edtxtType Bye")
        d.act("click imgTypeDone")
        // Editing changes the same TextLayer object and does not add a new one.
        assertEquals(listOf(text), d.grayscale)
        assertEquals("Bye", text.content)
    }

    @Test
    fun drawFreehandInGrayscaleAndAsVectors() {
        val d = openFreshTask()
        d.act("click imgGrayscaleDraw")
        // Grayscale drawing shows its own left mask and hides the right panel until Finish is
        // tapped.
        assertTrue(d.shown("layoutMaskLeftGrayscaleDraw") && !d.shown("layoutRight"))
        d.act("drag framelayoutWorkspace 200 150 300 250")
        d.act("click txtFinishGrayscaleDraw")
        assertTrue(d.grayscale.single() is GrayscaleDrawer)
        assertTrue(d.shown("layoutRight"))
        d.act("click imgVectorDraw")
        d.act("drag framelayoutWorkspace 220 160 320 200")
        // Tapping the layer selector ends vector drawing, and the strokes become one VectorDrawer
        // layer.
        d.act("click imgLayerSelector")
        assertTrue(d.vectors.single() is VectorDrawer)
        assertTrue(d.vectors.single().parent != null)
    }

    @Test
    fun aStrokeOutsideTheCanvasLeavesNoLine() {
        val d = openFreshTask()
        d.act("click imgVectorDraw")
        // This stroke lies outside the canvas, so only the second one should leave a path.
        d.act("drag framelayoutWorkspace 1 1 3 3")
        d.act("drag framelayoutWorkspace 220 160 320 200")
        d.act("click imgLayerSelector")
        assertEquals(1, (d.vectors.single() as VectorDrawer).paths!!.length())
    }
}
