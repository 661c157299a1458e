/*
 * Runs once after the workspace frame is laid out, passes the frame's measured size to the canvas
 * layer and, when asked, redraws every grayscale and vector layer held by the UI ViewModel.
 */
package com.torravik.cubiio2

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.torravik.cubiio2.WorkspacePageFragment.EditModeHelper
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.VectorLayer

class WorkspacePageFragmentWorkspaceResizeListener internal constructor(
    private val editModeHelper: EditModeHelper,
    private val rerenderLayers: Boolean
) : ViewTreeObserver.OnGlobalLayoutListener {
  public override fun onGlobalLayout() {
    // Unregisters itself first, so later layout passes do not repeat the resize; the width and
    // height are read here because the frame's size is known only after layout.
    editModeHelper.fragment.view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace).getViewTreeObserver().removeOnGlobalLayoutListener(this)
    editModeHelper.fragment.canvasLayer!!.setWorkspaceWidthAndHeight(editModeHelper.fragment.view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace).getWidth(),
        editModeHelper.fragment.view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace).getHeight())
    // With rerenderLayers false, only the canvas size is updated.
    if (rerenderLayers) {
      for (grayscaleLayer: GrayscaleLayer in editModeHelper.fragment.uiViewModel.grayscaleLayer.getValue()!!) {
        grayscaleLayer.refreshCanvas()
      }
      for (vectorLayer: VectorLayer in editModeHelper.fragment.uiViewModel.vectorLayer.getValue()!!) {
        vectorLayer.refreshCanvas()
      }
    }
  }
}
