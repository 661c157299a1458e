/*
 * Adds each basic shape from the shape menu and checks the polygon side count the editor accepts.
 * The menu has to be reopened before every shape.
 */
package com.torravik.cubiio2.editor

import com.torravik.cubiio2.R
import com.torravik.cubiio2.layers.PolygonShape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorShapesTest {

    @Test
    fun addCircleSquareLineAndPolygonOfNSides() {
        val d = openFreshTask()
        for (tool in listOf("imgCircle", "imgRoundRectangle", "imgLine")) { d.act("click imgShape"); d.act("click $tool") }
        d.act("click imgShape"); d.act("click imgPolygon")
        // Two sides are refused with a warning toast.
        d.act("type edtxtPolygonSides 2")
        assertEquals(d.text(R.string.workspace_polygon_sides_warning_msg), d.lastToast())
        // Six sides are accepted, which adds the polygon and closes its chooser.
        d.act("type edtxtPolygonSides 6")
        assertEquals(4, d.vectors.size)
        // Every one of the four layers, the circle and the line included, is a PolygonShape
        // attached to a view.
        assertTrue(d.vectors.all { it is PolygonShape && it.parent != null })
        assertTrue(!d.shown("layoutChosePolygon"))
        d.act("click imgShape"); d.act("click imgPolygon")
        // An empty side count confirmed with OK gets the same warning and adds no layer.
        d.act("type edtxtPolygonSides ")
        d.act("click txtPolygonOk")
        assertEquals(d.text(R.string.workspace_polygon_sides_warning_msg), d.lastToast())
        assertEquals(4, d.vectors.size)
    }
}
