/*
 * Checks the editor's vector layer list rows and the transforms of a selected layer, using the
 * real UserLayer objects from the view model together with their views. Each test opens a fresh
 * task and adds shapes with the toolbar. The order of the list follows the order in which shapes
 * were added. The SystemDrag shadow lets a long-press drag reach the list as a system drag. Later
 * steps depend on state left by earlier taps (selection, visibility, names), so their order
 * matters.
 */
package com.torravik.cubiio2.editor

import android.widget.TextView
import com.torravik.cubiio2.R
import com.torravik.cubiio2.start.SystemDrag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The layer lists and the moves of the selected layers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemDrag::class])
class EditorLayersTest {

    @Test
    fun selectShowDetailsRenameReorderAndDeleteLayers() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgCircle")
        d.act("click imgShape"); d.act("click imgLine")
        // The circle was added first, so it is both vectors[0] and row #0 of the list.
        val (circle, line) = d.vectors
        // select: a tap toggles the row's selection
        val wasSelected = circle.isUserSelected
        d.act("click recyclerviewVector#0/layoutLayerItem")
        assertNotEquals(wasSelected, circle.isUserSelected)
        // show/hide
        d.act("click recyclerviewVector#0/layoutVisible")
        assertFalse(circle.isVisible)
        // details, rename
        d.act("click recyclerviewVector#0/layoutMore")
        assertTrue(d.shown("rightMore"))
        assertEquals(circle.layerName, (d.target("edtxtLayerNameMore") as TextView).text.toString())
        d.act("type edtxtLayerNameMore Ring")
        d.act("click imgBackFromMore")
        assertEquals("Ring", (d.target("recyclerviewVector#0/txtLayerName") as TextView).text)
        // Adding a third shape after the rename must leave the renamed layer's name as it is.
        d.act("click imgShape"); d.act("click imgRoundRectangle")
        assertEquals("Ring", circle.layerName)
        // reorder: long-press the second row and drag it onto the first (a system drag, as the start plays it)
        val (first, second) = (0..1).map { d.target("recyclerviewVector#$it") }
        // Each point is 40 px in from the row's left edge and at its vertical middle. The drag
        // goes from the second row to the first, which puts the line ahead of the circle.
        d.act("longdrag recyclerviewVector ${second.left + 40} ${second.top + second.height / 2} ${first.left + 40} ${first.top + first.height / 2}")
        d.settle(50)
        assertEquals(listOf(line, circle), d.vectors.take(2))
        val workspace = d.activity.findViewById<android.widget.FrameLayout>(R.id.framelayoutWorkspace)
        // The line's view must now lie below the circle's in the workspace's child order, though
        // not at index 0.
        assertTrue(workspace.indexOfChild(line) in 1 until workspace.indexOfChild(circle))
        // delete the selected layers
        val square = d.vectors.first { it != circle && it != line }
        assertTrue(square.isUserSelected)
        d.act("click imgDelete")
        assertFalse(d.vectors.contains(square))
        // Only the square is removed, so at this point neither the circle nor the line counts as
        // selected.
        assertEquals(2, d.vectors.size)
    }

    @Test
    fun moveScaleAndRotateTheSelectedLayerByTouchAndByItsFields() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgRoundRectangle")
        val square = d.vectors.single()
        d.act("click recyclerviewVector#0/layoutMore")
        // The layer selector is tapped before the touch gestures on the workspace.
        d.act("click imgLayerSelector")
        val x0 = square.centerPositionX
        // The drag moves 30 px right and 30 px up; only the rise in X is checked.
        d.act("drag framelayoutWorkspace 200 200 230 170")
        assertTrue(square.centerPositionX > x0)
        // The X field shows the new centre as the Float's plain toString.
        assertEquals(square.centerPositionX.toString(), (d.target("edtxtX") as TextView).text.toString())
        val w0 = square.widthInMM
        // The pinch has scale 1.5 and no rotation. Requiring more than 1.2× leaves room below the
        // ideal 1.5×.
        d.act("pinch framelayoutWorkspace 1.5 0")
        assertTrue(square.widthInMM > w0 * 1.2f)
        // This pinch has scale 1 with 30° of rotation, so only the angle should change.
        d.act("pinch framelayoutWorkspace 1 30")
        assertNotEquals(0f, square.rotate)
        d.settle(100)
        d.act("type edtxtX 100")
        assertEquals(100f, square.centerPositionX, 0.01f)
        d.act("type edtxtY 80")
        assertEquals(80f, square.centerPositionY, 0.01f)
        d.act("type edtxtWidth 40")
        assertEquals(40f, square.widthInMM, 0.01f)
        // The height follows the typed width to 40, so the square keeps its proportions here.
        assertEquals(40f, square.heightInMM, 0.01f)
        d.act("type edtxtRotate 90")
        // The stored angle differs from the typed one: 90 in the field reads back as 270 in
        // rotate.
        assertEquals(270f, square.rotate, 0.01f)
        // Undo takes back the rotation edit, so rotate leaves 270.
        d.act("click imgUndo")
        assertNotEquals(270f, square.rotate)
        d.act("type edtxtX abc")
        assertEquals(d.text(R.string.workspace_float_warning_msg), d.lastToast())
        // Toggling the fixed ratio switch, then a pinch of scale 1, must leave the height as it
        // was.
        d.act("click switchFixRatio")
        val h = square.heightInMM
        d.act("pinch framelayoutWorkspace 1 0")
        assertEquals(h, square.heightInMM, 0.01f)
    }
}
