/*
 * Turns an incoming bitmap into a new bitmap layer on the workspace canvas. It builds the layer,
 * tagged with the current project and task UUIDs, and shrinks the bitmap to fit within half the
 * canvas layer's width and height without enlarging it. It then frees the original and switches to
 * the main dispatcher to attach the bitmap, add the layer through the fragment's command invoker
 * and enter layer selection mode. The fragment must be attached and have canvasLayer and both
 * UUIDs set, because each is force-unwrapped.
 */
package com.torravik.cubiio2

import android.graphics.Bitmap
import android.widget.FrameLayout

import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.layers.BitmapLayer

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BitmapConvertTask(
    private val fragment: WorkspacePageFragment,
    private val bitmap: Bitmap
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val img = BitmapLayer(
            fragment.requireContext(),
            fragment.canvasLayer!!
        )
        img.setUUID(
            fragment.uiViewModel.currentProjectUUID.value!!,
            fragment.uiViewModel.currentTaskUUID.value!!,
            null
        )

        // Starts as the input and is replaced by a copy or a scaled version, so the input can be
        // recycled below.
        var bitmapRef = bitmap
        var widthScale = fragment.canvasLayer!!.layerWidth!! / 2 / bitmapRef.width
        val heightScale = fragment.canvasLayer!!.layerHeight!! / 2 / bitmapRef.height
        print("widthScale = $widthScale")
        print("heightScale = $heightScale")
        // Keeps the smaller of the two ratios. With a 2000x1000 layer and a 4000x1000 bitmap, the
        // ratios are 0.25 and 0.5, giving 1000x250.
        widthScale = if (widthScale < heightScale) {
            widthScale
        } else {
            heightScale
        }
        println("it.width = ${bitmapRef.width}")
        println("it.height = ${bitmapRef.height}")
        println("canvasLayer!!.layerWidth!! / 2 = ${fragment.canvasLayer!!.layerWidth!! / 2}")
        println("canvasLayer!!.layerHeight!! / 2 = ${fragment.canvasLayer!!.layerHeight!! / 2}")
        // A ratio of 1 or more means the bitmap already fits, so it is only copied as mutable at
        // its own size. Below 1, both sides are multiplied by the ratio and rounded, e.g. 0.3 on
        // 333x200 gives 100x60.
        if (widthScale >= 1) {
            bitmapRef = bitmapRef.copy(bitmapRef.config, true)
        } else {
            bitmapRef = Bitmap.createScaledBitmap(
                bitmapRef,
                (bitmapRef.width * widthScale).roundToInt(),
                (bitmapRef.height * widthScale).roundToInt(),
                true
            )
        }
        // The original is freed here, and only bitmapRef is used from now on.
        bitmap.recycle()
        // Layer and view changes run on the main thread. This job is not awaited, so invoke can
        // return before the layer is added.
        scope.launch(Dispatchers.Main) {
            img.setBitmap(
                bitmapRef, true
            )
            fragment.commandInvoker.execute(
                CmdAddLayer(
                    (fragment.uiViewModel),
                    (img),
                    fragment.requireView()
                        .findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                )
            )
            fragment.toolModeHelper.setLayerSelectorMode()
        }
    }
}
