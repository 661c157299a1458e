package com.torravik.cubiio2

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.GrayscaleDrawer
import com.torravik.cubiio2.layers.VectorDrawer
import com.torravik.cubiio2.models.Doodle
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import kotlinx.coroutines.CoroutineScope

class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener, CoroutineScope,
    LayerRecyclerviewAdaptor.OnClickListener,
    Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener {

    var canvasLayer: CanvasLayer? = null
    private var grayscaleDrawer: GrayscaleDrawer? = null
    private var vectorDrawer: VectorDrawer? = null

    // Switches the workspace into grayscale drawing, vector drawing or cloud doodle mode.
    inner class ToolModeHelper {
        /**
         * Mode ids are passed to refreshState to mark which tool is now active.
         */
        private val CLOUD = 0
        private val VECTOR_DRAW = 1
        private val GRAYSCALE_DRAW = 2

        fun setGrayscaleDrawMode() {
            // A drawer is built and added only once. Repeat calls are no-ops while it exists, so
            // the view is never stacked twice. canvasLayer and both project and task UUIDs must be
            // set first, or the !! calls throw.
            if (grayscaleDrawer == null) {
                grayscaleDrawer = GrayscaleDrawer(requireContext(), canvasLayer!!)
                grayscaleDrawer!!.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, null)
                grayscaleDrawer!!.enableDrawing()
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(grayscaleDrawer as View)
                refreshState(GRAYSCALE_DRAW)

                // The right-hand panel is hidden while a drawing mode is active.
                requireView().findViewById<FrameLayout>(R.id.layoutRight).visibility = View.GONE

                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskLeftGrayscaleDraw).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskTopDraw).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.imgGrayscaleDraw).setBackgroundColor(Color.rgb(244, 90, 33))
            }
        }

        fun setVectorDrawMode() {
            // The vector drawer follows the same once-only rule as the grayscale drawer.
            if (vectorDrawer == null) {
                vectorDrawer = VectorDrawer(requireContext(), canvasLayer!!)
                vectorDrawer!!.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, null)
                vectorDrawer!!.enableDrawing()
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(vectorDrawer as View)
                refreshState(VECTOR_DRAW)

                requireView().findViewById<FrameLayout>(R.id.layoutRight).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskLeftVectorDraw).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskTopDraw).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.imgVectorDraw).setBackgroundColor(Color.rgb(244, 90, 33))
            }
        }

        fun setCloudMode() {
            // A null or empty token stops here with a toast, before refreshState or any view
            // changes.
            if (uiViewModel.authToken.value == null || uiViewModel.authToken.value == "") {
                Toast.makeText(requireContext(), getString(R.string.workspace_need_login), Toast.LENGTH_SHORT).show()
                return
            }

            refreshState(CLOUD)

            requireView().findViewById<ImageView>(R.id.imgHand).setBackgroundColor(Color.rgb(244, 90, 33))
            requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.VISIBLE

            // Shows the doodles fetched for the logged-in user
            fun showDoodles(doodles: List<Doodle>) {
                requireView().findViewById<RecyclerView>(R.id.recyclerviewDoodle).adapter =
                    DoodleRecyclerviewAdaptor(doodles, this@WorkspacePageFragment)
            }

            // The token was checked as non-null and non-empty above, so the doodle request is sent
            // only for a logged-in user.
            clubHelper.getDoodles(uiViewModel.authToken.value!!, ::showDoodles)
        }
    }
}
