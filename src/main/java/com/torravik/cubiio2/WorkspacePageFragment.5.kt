package com.torravik.cubiio2

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.torravik.cubiio2.commandPattern.CmdDeselectLayer
import com.torravik.cubiio2.commandPattern.CmdSelectLayer
import com.torravik.cubiio2.commandPattern.CmdSelectOnlyOneLayer
import com.torravik.cubiio2.commandPattern.CommandInvoker
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.Vector
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Workspace screen that handles the layer, font, doodle and Cubiio2 list clicks and fills the
 * right-hand detail panel for the chosen layer.
 */
class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener, CoroutineScope,
    LayerRecyclerviewAdaptor.OnClickListener,
    Cubiio2RecyclerviewAdaptor.OnClickListener, FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener{

    override fun recyclerviewClick(layer: UserLayer, clickType: Int) {
        // A click on the name is accepted but changes nothing.
        if (clickType == LayerRecyclerviewAdaptor.CLICK_NAME) {
        } else if (clickType == LayerRecyclerviewAdaptor.CLICK_MORE) {
            // Stays set after this call so the open detail panel keeps referring to this layer.
            layerToSet = layer
            // Border calculation runs on Dispatchers.Default, and this handler goes on to fill the
            // fields below without waiting for it.
            launch(Dispatchers.Default) {
                layerToSet!!.calculateBorder()
            }
            // Selection changes go through commandInvoker, like the item-click selections below.
            val cmd = CmdSelectOnlyOneLayer(layerToSet!!, uiViewModel)
            commandInvoker.execute(cmd)
            // Throws if the config LiveData has no value yet.
            val cubiioConfig = uiViewModel.cubiio2Config.value!!
            val dpm = cubiioConfig.dpm

            // Switch the right panel from the basic view to the layer details view
            requireView().findViewById<ConstraintLayout>(R.id.rightBasic).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.rightMore).visibility =
                View.VISIBLE

            requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).setText(
                layer.layerName
            )
            requireView().findViewById<EditText>(R.id.edtxtX).setText(
                layerToSet!!.centerPositionX.toString()
            )
            requireView().findViewById<EditText>(R.id.edtxtY).setText(
                layerToSet!!.centerPositionY.toString()
            )
            requireView().findViewById<EditText>(R.id.edtxtWidth).setText(
                layerToSet!!.widthInMM.toString()
            )
            requireView().findViewById<EditText>(R.id.edtxtHeight).setText(
                layerToSet!!.heightInMM.toString()
            )
            requireView().findViewById<EditText>(R.id.edtxtRotate).setText(
                ((360 - layerToSet!!.rotate) % 360).toString()
            )
            requireView().findViewById<Switch>(R.id.switchFixRatio).isChecked = layer.fixRatio

            // Every section's visibility is set in each branch because one detail panel is reused
            // for all layer types, so a value left from the previously shown layer would otherwise
            // carry over. A layer that matches none of these types keeps whatever the last branch
            // set.
            if (layerToSet is BitmapLayer) {
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreLayerName).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMorePosition).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreSize).visibility =
                    View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutSizeFixed).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreRotate).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreFlip).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreText).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreAdjust).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreImageFilter).visibility =
                    View.VISIBLE

                // Halftone fields are filled only for bitmap layers, the only branch that shows
                // the image filter section.
                requireView().findViewById<EditText>(R.id.edtxtHalftone).setText(
                    (layerToSet as BitmapLayer).halftoneSize.toString()
                )
                requireView().findViewById<Switch>(R.id.switchHalftone).isChecked =
                    (layerToSet as BitmapLayer).isHalftone
            } else if (layerToSet is TextLayer) {
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreLayerName).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMorePosition).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreSize).visibility =
                    View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutSizeFixed).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreRotate).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreFlip).visibility =
                    View.VISIBLE
                // Text content is only displayed here; its section is the only type-specific one
                // shown for text layers.
                requireView().findViewById<TextView>(R.id.txtText).text =
                    (layerToSet as TextLayer).content
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreText).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreAdjust).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreImageFilter).visibility =
                    View.GONE
            } else if (layerToSet is Gcode) {
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreLayerName).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMorePosition).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreSize).visibility =
                    View.VISIBLE
                // Gcode layers show position, size and rotation but hide the fixed-size controls
                // and flip.
                requireView().findViewById<ConstraintLayout>(R.id.layoutSizeFixed).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreRotate).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreFlip).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreText).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreAdjust).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreImageFilter).visibility =
                    View.GONE
            } else if (layerToSet is Vector) {
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreLayerName).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMorePosition).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreSize).visibility =
                    View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutSizeFixed).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreRotate).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreFlip).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreText).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreAdjust).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutRightMoreImageFilter).visibility =
                    View.GONE
            }
        } else if (clickType == LayerRecyclerviewAdaptor.CLICK_VISIBLE) {
            layer.isVisible = !layer.isVisible
            // Redraw so the visibility toggle shows at once.
            layer.invalidate()
        } else if (clickType == LayerRecyclerviewAdaptor.CLICK_ITEM) {
            // Clicking an item toggles its selection. Grayscale and vector layers each go through
            // their own adapter, and any other layer type is ignored.
            if (layer.isUserSelected) {
                if (layer is GrayscaleLayer) {
                    val cmd = CmdDeselectLayer(layer, grayscaleViewAdapter)
                    commandInvoker.execute(cmd)
                } else if (layer is VectorLayer) {
                    val cmd = CmdDeselectLayer(layer, vectorViewAdapter)
                    commandInvoker.execute(cmd)
                }
            } else {
                if (layer is GrayscaleLayer) {
                    val cmd = CmdSelectLayer(layer, grayscaleViewAdapter)
                    commandInvoker.execute(cmd)
                } else if (layer is VectorLayer) {
                    val cmd = CmdSelectLayer(layer, vectorViewAdapter)
                    commandInvoker.execute(cmd)
                }
            }
        }
    }

    /**
     * Null until a layer's "more" action is clicked.
     */
    var layerToSet: UserLayer? = null
    /**
     * Must be assigned before any CLICK_ITEM arrives, or the commands built with them throw
     * UninitializedPropertyAccessException.
     */
    lateinit var grayscaleViewAdapter: LayerRecyclerviewAdaptor
    lateinit var vectorViewAdapter: LayerRecyclerviewAdaptor



    val commandInvoker: CommandInvoker = CommandInvoker()
}
