/*
 * Checks CommandInvoker's undo and redo through CmdAddLayer on bitmap layers. It watches the view
 * model's grayscale list, the frame's children and which layer is user-selected. Undo removes the
 * newest layer from both the list and the frame and selects the layer before it. Redo restores the
 * layer and selects it, and a new command after an undo leaves nothing to redo.
 */
package com.torravik.cubiio2.commandPattern

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.FrameLayout
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.viewModels.UiViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandInvokerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Each layer() gets a fresh 10×10 bitmap filled black and set on a BitmapLayer of this canvas.
     */
    private val canvas = CanvasLayer(context, 2970, 2100, 1f, 10)

    private fun layer() = BitmapLayer(context, canvas).apply {
        setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }, true)
    }

    @Test
    fun undoAndRedoAddedLayersAndANewCommandDropsWhatWasUndone() {
        val uiViewModel = UiViewModel()
        val frame = FrameLayout(context)
        val invoker = CommandInvoker()
        val a = layer()
        val b = layer()
        val c = layer()

        invoker.execute(CmdAddLayer(uiViewModel, a, frame))
        invoker.execute(CmdAddLayer(uiViewModel, b, frame))
        assertEquals(listOf(a, b), uiViewModel.grayscaleLayer.value)

        assertTrue(invoker.undo())
        assertEquals(listOf(a), uiViewModel.grayscaleLayer.value)
        assertEquals(-1, frame.indexOfChild(b))
        assertTrue(a.isUserSelected)

        assertTrue(invoker.redo())
        assertEquals(listOf(a, b), uiViewModel.grayscaleLayer.value)
        assertTrue(b.isUserSelected)
        assertFalse(a.isUserSelected)
        // Once everything has been redone, redo reports false.
        assertFalse(invoker.redo())

        invoker.undo()
        // Executing c after undoing b leaves [a, c] with nothing to redo, so b cannot return.
        invoker.execute(CmdAddLayer(uiViewModel, c, frame))
        assertEquals(listOf(a, c), uiViewModel.grayscaleLayer.value)
        assertFalse(invoker.redo())

        assertTrue(invoker.undo())
        assertTrue(invoker.undo())
        assertEquals(emptyList<BitmapLayer>(), uiViewModel.grayscaleLayer.value)
        assertEquals(0, frame.childCount)
        // With both layers undone the frame has no children, and a further undo reports false.
        assertFalse(invoker.undo())
    }
}
