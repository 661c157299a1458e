package com.torravik.cubiio2.editor

import android.content.ClipData
import android.view.DragEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.torravik.cubiio2.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The layer lists and the moves of the selected layers. */
@RunWith(RobolectricTestRunner::class)
class EditorLayersTest {

    private fun drag(action: Int, local: Any): DragEvent = ReflectionHelpers.callStaticMethod(
        DragEvent::class.java, "obtain",
        ClassParameter.from(Int::class.javaPrimitiveType, action),
        ClassParameter.from(Float::class.javaPrimitiveType, 5f), ClassParameter.from(Float::class.javaPrimitiveType, 5f),
        ClassParameter.from(Float::class.javaPrimitiveType, 0f), ClassParameter.from(Float::class.javaPrimitiveType, 0f),
        ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Any::class.java, local),
        ClassParameter.from(android.content.ClipDescription::class.java, null), ClassParameter.from(ClipData::class.java, null),
        ClassParameter.from(android.view.SurfaceControl::class.java, null),
        ClassParameter.from(com.android.internal.view.IDragAndDropPermissions::class.java, null),
        ClassParameter.from(Boolean::class.javaPrimitiveType, false))

    @Test
    fun selectShowDetailsRenameReorderAndDeleteLayers() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgCircle")
        d.act("click imgShape"); d.act("click imgLine")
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
        d.act("click imgShape"); d.act("click imgRoundRectangle")
        assertEquals("Ring", circle.layerName)
        // reorder: long-press the second row and drop it on the first
        val second = d.target("recyclerviewVector#1/layoutLayerItem")
        second.performLongClick()
        val firstRow = d.target("recyclerviewVector#0/layoutLayerItem")
        // as the framework does: the drag's start reaches the row, then the drop
        firstRow.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, second))
        firstRow.dispatchDragEvent(drag(DragEvent.ACTION_DROP, second))
        d.settle(50)
        assertEquals(listOf(line, circle), d.vectors.take(2))
        val workspace = d.activity.findViewById<android.widget.FrameLayout>(R.id.framelayoutWorkspace)
        assertTrue(workspace.indexOfChild(line) in 1 until workspace.indexOfChild(circle))
        // delete the selected layers
        val square = d.vectors.first { it != circle && it != line }
        assertTrue(square.isUserSelected)
        d.act("click imgDelete")
        assertFalse(d.vectors.contains(square))
        assertEquals(2, d.vectors.size)
    }

    @Test
    fun moveScaleAndRotateTheSelectedLayerByTouchAndByItsFields() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgRoundRectangle")
        val square = d.vectors.single()
        d.act("click recyclerviewVector#0/layoutMore")
        d.act("click imgLayerSelector")
        val x0 = square.centerPositionX
        d.act("drag framelayoutWorkspace 200 200 230 170")
        assertTrue(square.centerPositionX > x0)
        assertEquals(square.centerPositionX.toString(), (d.target("edtxtX") as TextView).text.toString())
        val w0 = square.widthInMM
        d.act("pinch framelayoutWorkspace 1.5 0")
        assertTrue(square.widthInMM > w0 * 1.2f)
        d.act("pinch framelayoutWorkspace 1 30")
        assertNotEquals(0f, square.rotate)
        d.settle(100)
        d.act("type edtxtX 100")
        assertEquals(100f, square.centerPositionX, 0.01f)
        d.act("type edtxtY 80")
        assertEquals(80f, square.centerPositionY, 0.01f)
        d.act("type edtxtWidth 40")
        assertEquals(40f, square.widthInMM, 0.01f)
        assertEquals(40f, square.heightInMM, 0.01f)
        d.act("type edtxtRotate 90")
        assertEquals(270f, square.rotate, 0.01f)
        d.act("click imgUndo")
        assertNotEquals(270f, square.rotate)
        d.act("type edtxtX abc")
        assertEquals(d.text(R.string.workspace_float_warning_msg), d.lastToast())
    }
}
