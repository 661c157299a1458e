/*
 * Drives the editor through AppDriver to check the canvas. Saved layers must come back with their
 * names, offsets, sizes and rotation after a task is left and reopened, and leaving for settings
 * must save first. The white sheet must be drawn where the canvas matrix puts its origin. Pan,
 * pinch, focus, global view, one-to-one and grid must respond, and A4/A3 switching must resize
 * both the frame and the canvas layer. Undo and redo must detach and reattach a layer's view, and
 * a finger put back during a pinch must not change the zoom. Each test starts from openFreshTask,
 * and several return to the editor through home or settings.
 */
package com.torravik.cubiio2.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.R
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.layers.UserLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The editor's canvas: open, save and leave, view, size, undo. */
@RunWith(RobolectricTestRunner::class)
class EditorCanvasTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * This is the FrameLayout that holds the layer views. Tests compare layer parents against it.
     */
    private fun workspace(d: com.torravik.cubiio2.start.AppDriver) = d.activity.findViewById<FrameLayout>(R.id.framelayoutWorkspace)

    @Test
    fun openingATaskDrawsAndListsItsSavedLayers() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgCircle")
        // Waits for the saving overlay to go before leaving, so the circle is on disk when the
        // task is reopened.
        d.act("click imgSave")
        d.waitUntil { !d.shown("layoutSaving") }
        d.act("click imgGoBackInWorkspace")
        d.waitUntil { d.screen() == "entrancePageFragment" && d.shown("recyclerviewProjects") }
        d.act("click recyclerviewProjects#1/imgProjectBg")
        d.openTask()
        val layer = d.vectors.single()
        // The reloaded layer must be attached to the workspace frame with a positive width, and
        // the vector list must show one row with its name.
        assertTrue(layer.parent == workspace(d) && layer.layerWidth!! > 0)
        assertEquals(1, d.activity.findViewById<RecyclerView>(R.id.recyclerviewVector).adapter!!.itemCount)
        assertEquals(layer.layerName, (d.target("recyclerviewVector#0/txtLayerName") as android.widget.TextView).text)
    }

    @Test
    fun aReopenedTaskKeepsEachLayersNamePlaceSizeAndRotation() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgPolygon"); d.act("type edtxtPolygonSides 5")
        // Picking a G-code file from the drive adds a second vector layer. The wait covers its
        // loading.
        d.act("click imgDrive"); d.pick(folder.newFile("job.txt").apply { writeText("G21\nG0 X5 Y5\nM03 S255\nG1 X25 Y5\nG1 X25 Y15\nM05\n") })
        d.waitUntil { d.vectors.size == 2 && !d.shown("layoutLoading") }
        d.act("click imgType"); d.act("type edtxtType Hi"); d.act("click imgTypeDone")
        d.act("click recyclerviewVector#0/layoutMore")
        d.act("type edtxtWidth 40"); d.act("type edtxtRotate 30"); d.act("type edtxtLayerNameMore Penta"); d.act("click imgBackFromMore")
        d.act("click recyclerviewVector#1/layoutMore")
        d.act("type edtxtLayerNameMore Job"); d.act("click imgBackFromMore")
        // state is the layer's name followed by its offset, size and rotation, each formatted to
        // one decimal, so tiny float differences after reloading don't fail the comparison.
        fun state(l: UserLayer) = listOf(l.layerName) + listOf(l.offsetX, l.offsetY, l.widthInMM, l.heightInMM, l.rotate).map { "%.1f".format(it + 0f) }
        val saved = (d.vectors + d.grayscale).map(::state)
        d.act("click imgSave"); d.waitUntil { !d.shown("layoutSaving") }
        d.act("click imgGoBackInWorkspace")
        d.waitUntil { d.screen() == "entrancePageFragment" && d.shown("recyclerviewProjects") }
        d.act("click recyclerviewProjects#1/imgProjectBg")
        d.openTask()
        // Vector rows 0 and 1 hold the layers renamed Penta and Job.
        assertEquals(listOf("Penta", "Job"), saved.take(2).map { it[0] })
        // Every layer, vectors first and then grayscale, must come back with the same state.
        assertEquals(saved, (d.vectors + d.grayscale).map(::state))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDeletedLayerThatUndoPutBackSurvivesLeavingTheEditor() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgCircle")
        // Deleting the circle and then undoing puts it back. After a trip to settings and back it
        // must still be there with a thumbnail.
        d.act("click imgDelete"); d.act("click imgUndo")
        d.act("click txtMachineNameInWorkspace")
        d.waitUntil { d.screen() == "settingPageFragment" && d.shown("swipeRefreshLayout") }
        d.act("back")
        d.waitUntil { d.editorShown() }
        assertTrue(d.vectors.single().thumbnailBitmap != null)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSheetIsDrawnWhereTheLayersAre() {
        val d = openFreshTask()
        d.act("click imgGlobalView")
        // Screenshot of the whole window after global view is chosen.
        val root = d.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val canvas = d.editor.uiViewModel.canvasLayer.value!!
        // The canvas matrix maps the sheet's origin into the canvas view. Adding the view's window
        // position gives the sheet corner's pixel in the screenshot.
        val corner = floatArrayOf(0f, 0f).also { canvas.mx.mapPoints(it) }
        val at = IntArray(2).also { canvas.getLocationInWindow(it) }
        val x = at[0] + corner[0].toInt()
        val y = at[1] + corner[1].toInt()
        // 3 px inside the corner must be white sheet, and 3 px outside it must not be.
        assertEquals(Color.WHITE, shot.getPixel(x + 3, y + 3))
        assertNotEquals(Color.WHITE, shot.getPixel(x - 3, y - 3))
    }

    @Test
    fun savingTwiceKeepsOneEntryAndEachExitSavesFirst() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgLine")
        // Two saves in a row still store one vector layer entry, so saving replaces the entry
        // instead of appending.
        repeat(2) { d.act("click imgSave"); d.waitUntil { !d.shown("layoutSaving") } }
        val vm = d.editor.uiViewModel
        fun saved() = SaveLoadHelper.loadVectorLayers(d.activity, vm.currentProjectUUID.value!!, vm.currentTaskUUID.value!!)!!.length()
        assertEquals(1, saved())
        d.act("click imgShape"); d.act("click imgCircle")
        // Leaving for settings after adding a circle saves without a press of save, so two entries
        // are stored.
        d.act("click txtMachineNameInWorkspace")
        d.waitUntil { d.screen() == "settingPageFragment" && d.shown("swipeRefreshLayout") }
        assertEquals(2, saved())
        d.act("back")
        d.waitUntil { d.editorShown() }
        assertEquals(2, d.vectors.size)
        d.act("click imgHomeInWorkspace")
        d.waitUntil { d.screen() == "entrancePageFragment" && d.shown("recyclerviewProjects") }
    }

    @Test
    fun panZoomViewsAndGrid() {
        val d = openFreshTask()
        val canvas = d.editor.uiViewModel.canvasLayer.value!!
        val x0 = canvas.translateX
        // A drag of 40 px to the right raises translateX by 40, to within 1 px.
        d.act("drag framelayoutWorkspace 300 200 340 230")
        assertEquals(x0 + 40, canvas.translateX, 1f)
        val s0 = canvas.scale[0]
        // A 1.5 pinch must raise the scale by more than 1.2 times, and undo restores the scale
        // from before the pinch.
        d.act("pinch framelayoutWorkspace 1.5 0")
        assertTrue(canvas.scale[0] > s0 * 1.2f)
        d.act("click imgUndo")
        assertEquals(s0, canvas.scale[0], 0.001f)
        d.act("click imgFocus")
        // Focus with no layers must not produce NaN scale or translation.
        assertFalse(canvas.scale[0].isNaN() || canvas.translateX.isNaN())
        d.act("click imgShape"); d.act("click imgCircle")
        d.act("click imgFocus")
        val focused = canvas.scale[0]
        d.act("click imgGlobalView")
        assertNotEquals(focused, canvas.scale[0])
        d.act("click imgOneToOne")
        // One-to-one sets the scale to 160 * density / (dpm * 25.4). For example, density 1 and
        // dpm 10 give 160 / 254, about 0.63.
        assertEquals(160 * canvas.density / (canvas.dpm * 25.4f), canvas.scale[0], 0.001f)
        d.act("click imgGrid")
        assertTrue(canvas.showGrid)
        d.act("click imgGrid")
        assertFalse(canvas.showGrid)
    }

    @Test
    fun aPanAfterAZoomIsBoundedFromTheZoomedEdge() {
        val d = openFreshTask()
        val canvas = d.editor.uiViewModel.canvasLayer.value!!
        d.act("pinch framelayoutWorkspace 2 0")
        val s = canvas.scale[0]
        // room is how far translateX may still grow. It is the workspace width, minus 1/16 of the
        // scaled canvas width, minus the zoomed canvas's current left edge, which is translateX
        // plus layerWidth * (1 - s) / 2.
        val room = workspace(d).width - canvas.layerWidth!! * s / 16 - (canvas.translateX + canvas.layerWidth!! * (1 - s) / 2)
        val x0 = canvas.translateX
        d.act("drag framelayoutWorkspace 0 200 ${room - 4} 200") // to 4 px short of the right bound
        // The drag must move the canvas the full distance and must not be stopped short of the
        // bound.
        assertEquals(x0 + room - 4, canvas.translateX, 1f)
    }

    @Test
    fun switchingBetweenA4AndA3ResizesTheCanvas() {
        val d = openFreshTask()
        val config = d.editor.uiViewModel.cubiio2Config
        assertEquals("A4", config.value!!.canvasSize)
        // Clicking the A4 button switches the config to A3 and shows the A3 button in its place.
        d.act("click imgA4")
        assertEquals("A3", config.value!!.canvasSize)
        assertTrue(d.shown("imgA3"))
        // The canvas frame's width becomes 420 times dpm at once. The canvas layer's width follows
        // after a short settle.
        assertEquals(420 * config.value!!.dpm, d.activity.findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams.width)
        d.settle(100)
        assertEquals(420f * config.value!!.dpm, d.editor.uiViewModel.canvasLayer.value!!.layerWidth!!, 0.5f)
        d.act("click imgA3")
        assertEquals("A4", config.value!!.canvasSize)
    }

    @Test
    fun undoAndRedoAnAddedLayer() {
        val d = openFreshTask()
        d.act("click imgShape"); d.act("click imgCircle")
        val circle = d.vectors.single()
        d.act("click imgUndo")
        // Undo removes the circle from the list and detaches its view. Redo brings the same object
        // back into the workspace frame.
        assertTrue(d.vectors.isEmpty() && circle.parent == null)
        d.act("click imgRedo")
        assertEquals(listOf(circle), d.vectors)
        assertEquals(workspace(d), circle.parent)
    }

    @Test
    fun aFingerPutBackDuringAPinchDoesNotJumpTheZoom() {
        val d = openFreshTask()
        val canvas = d.editor.uiViewModel.canvasLayer.value!!
        val s0 = canvas.scale[0]
        // touch builds a MotionEvent with one finger pointer per x,y pair, using ids 0 upward, and
        // dispatches it to the workspace.
        fun touch(action: Int, vararg xy: Float) {
            val props = Array(xy.size / 2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(xy.size / 2) { i -> MotionEvent.PointerCoords().apply { x = xy[2 * i]; y = xy[2 * i + 1] } }
            d.target("framelayoutWorkspace").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, props.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // This puts pointer index 1 into the action, so the POINTER_DOWN and POINTER_UP events
        // refer to the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 110f, 200f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 110f, 200f, 210f, 200f)
        touch(MotionEvent.ACTION_MOVE, 110f, 200f, 210f, 200f)
        touch(MotionEvent.ACTION_POINTER_UP or second, 110f, 200f, 210f, 200f)
        // The second finger returns 200 px from the first instead of 100. The pinch must take that
        // new spacing as its start, so the move at the same spacing leaves the scale at s0.
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 60f, 200f, 260f, 200f)
        touch(MotionEvent.ACTION_MOVE, 60f, 200f, 260f, 200f)
        touch(MotionEvent.ACTION_UP, 60f, 200f)
        assertEquals(s0, canvas.scale[0], 0.001f)
    }
}
