package com.torravik.cubiio2

import android.content.ComponentName
import android.widget.EditText
import android.widget.FrameLayout
import android.content.ServiceConnection
import android.os.IBinder
import com.torravik.cubiio2.commandPattern.CmdBrightnessContrast
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveCanvas
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveLayers
import com.torravik.cubiio2.commandPattern.CommandInvoker
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.GrayscaleDrawer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.VectorDrawer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.math.max

class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener, Cubiio2Service.Cubiio2ServiceListener,
    CoroutineScope by MainScope(), LayerRecyclerviewAdaptor.OnClickListener,
    Cubiio2RecyclerviewAdaptor.OnClickListener, FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener {
    var canvasLayer: CanvasLayer? = null
    private var touchEventHandler: TouchEventHandler? = null
    private var cmdScaleRotateMoveCanvas: CmdScaleRotateMoveCanvas? = null
    private var cmdScaleRotateMoveLayers: CmdScaleRotateMoveLayers? = null
    private var cmdBrightnessContrast: CmdBrightnessContrast? = null
    /**
     * Set during a layer gesture and read on action up to decide whether layer geometry must be
     * recomputed.
     */
    private var hasScaledOrRotated = false
    /**
     * On action up, this layer's position, size and rotation are copied into the edit fields.
     */
    var layerToSet: UserLayer? = null
    lateinit var grayscaleViewAdapter: LayerRecyclerviewAdaptor
    lateinit var vectorViewAdapter: LayerRecyclerviewAdaptor
    private lateinit var fontViewAdapter: FontsRecyclerviewAdaptor
    val toolModeHelper = ToolModeHelper()

    private var grayscaleDrawer: GrayscaleDrawer? = null
    private var vectorDrawer: VectorDrawer? = null
    val commandInvoker = CommandInvoker()
    lateinit var cubiio2Service:Cubiio2Service
    private val cubiio2ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // This assumes the bound service returns Cubiio2Service.LocalBinder. Any other binder
            // throws ClassCastException.
            cubiio2Service = (service as Cubiio2Service.LocalBinder).getService()
            // This listener is removed again in onStop.
            cubiio2Service.addListener(this@WorkspacePageFragment)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }



    override fun onStop(){
        super.onStop()

        // cubiio2Service is lateinit and unbinding an unbound connection throws. If the service
        // never connected, both calls fail, and the exception is caught.
        try {
            cubiio2Service.removeListener(this)
            activity?.unbindService(cubiio2ServiceConnection)
        }catch (e: Exception){
            e.printStackTrace()
        }

        // view must still exist at this point. The container is emptied so views are not
        // duplicated on the next start.
        view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace).removeAllViews()
        grayscaleViewAdapter.clear()
        vectorViewAdapter.clear()
        fontViewAdapter.clear()
        touchEventHandler = null
        cmdScaleRotateMoveCanvas = null
        cmdScaleRotateMoveLayers = null
        cmdBrightnessContrast=null
        commandInvoker.clearRemoved()
    }



    override fun onTranslating(xChange: Float, yChange: Float) {
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            canvasLayer?.onTranslate(xChange, yChange)

            // In HAND mode only the canvas moves. The layers are redrawn so they follow the
            // canvas, but their own positions stay unchanged.
            getUiViewModel().grayscaleLayer.value?.forEach {
                it.invalidate()
            }

            getUiViewModel().vectorLayer.value?.forEach {
                it.invalidate()
            }


        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            getUiViewModel().grayscaleLayer.value?.forEach {
                it.onTranslate(xChange, yChange)
            }

            getUiViewModel().vectorLayer.value?.forEach {
                it.onTranslate(xChange, yChange)
            }
        }
    }

    override fun onScaling(scaleXChange: Float, scaleYChange: Float, centerX: Float, centerY: Float) {
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            // The canvas always scales uniformly, using the larger of the two factors.
            canvasLayer?.onScale(max(scaleXChange, scaleYChange), max(scaleXChange, scaleYChange), centerX, centerY)

            getUiViewModel().grayscaleLayer.value?.forEach {
                it.invalidate()
            }

            getUiViewModel().vectorLayer.value?.forEach {
                it.invalidate()
            }


        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            // Only scale and rotate set this flag. A plain move does not trigger the geometry
            // recompute in onActionUp.
            hasScaledOrRotated = true
            getUiViewModel().grayscaleLayer.value?.forEach {
                // Layers with fixRatio keep their aspect ratio by taking the larger factor. Other
                // layers scale each axis independently.
                if (it.fixRatio) {
                    it.onScale(max(scaleXChange, scaleYChange), max(scaleXChange, scaleYChange))
                } else {
                    it.onScale(scaleXChange, scaleYChange)
                }
            }

            getUiViewModel().vectorLayer.value?.forEach {
                if (it.fixRatio) {
                    it.onScale(max(scaleXChange, scaleYChange), max(scaleXChange, scaleYChange))
                } else {
                    it.onScale(scaleXChange, scaleYChange)
                }
            }
        }
    }

    override fun onRotating(rotateChange: Float) {
        if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            hasScaledOrRotated = true

            getUiViewModel().grayscaleLayer.value?.forEach {
                it.onRotate(rotateChange)
            }

            getUiViewModel().vectorLayer.value?.forEach {
                it.onRotate(rotateChange)
            }
        }
    }

    override fun onDrawing(x: Float, y: Float) {
        grayscaleDrawer?.onDrawing(x, y)
        vectorDrawer?.onDrawing(x, y)
    }

    override fun onDrawPenDown(x: Float, y: Float) {
        grayscaleDrawer?.onDrawPenDown(x, y)
        vectorDrawer?.onDrawPenDown(x, y)
    }

    override fun onDrawPenUp(x: Float, y: Float) {
        grayscaleDrawer?.onDrawPenUp(x, y)
        vectorDrawer?.onDrawPenUp(x, y)
    }

    override fun onActionDown() {
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            // This requires a command instance, which onStop sets to null. A gesture arriving
            // after onStop throws here.
            cmdScaleRotateMoveCanvas!!.setOriginalState()
        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            cmdScaleRotateMoveLayers!!.setOriginalState()
        }
    }

    override fun onActionUp() {
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            cmdScaleRotateMoveCanvas!!.setChangedState()
            commandInvoker.add(cmdScaleRotateMoveCanvas!!)
            // A fresh command replaces the one just added, so the next gesture cannot change the
            // recorded state.
            cmdScaleRotateMoveCanvas = CmdScaleRotateMoveCanvas(canvasLayer, getUiViewModel())
        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            // Recompute the layers' geometry in the background after a scale or rotate gesture
            if (hasScaledOrRotated) {
                // Each layer gets its own coroutine on Dispatchers.Default, so layers are
                // recomputed in parallel with each other. The command below is recorded and the
                // fields are filled before these coroutines finish. Inside one layer the steps run
                // in the order written.
                getUiViewModel().grayscaleLayer.value!!.forEach {
                    launch(Dispatchers.Default) {
                        it.calculateSquareLayoutVertices()
                        it.finishPath?.calculateVertices()
                        it.recalculateInvisibleLineIntersections()
                        it.recalculateRawTspVisibleLineNodes()
                        it.recalculateRawTspIntersectionNodes()
                        it.recalculateRawTspVisibleLineNodes(it.finishPath)
                        it.recalculateRawTspIntersectionNodes(it.finishPath)
                        it.prepareAssistPoints()
                    }
                }

                getUiViewModel().vectorLayer.value!!.forEach {
                    // Vector layers rebuild their path first. The rest of the sequence matches the
                    // grayscale layers.
                    launch(Dispatchers.Default)
                    {
                        it.recalculateV2Path()
                        it.calculateSquareLayoutVertices()
                        it.finishPath?.calculateVertices()
                        it.recalculateInvisibleLineIntersections()
                        it.recalculateRawTspVisibleLineNodes()
                        it.recalculateRawTspIntersectionNodes()
                        it.recalculateRawTspVisibleLineNodes(it.finishPath)
                        it.recalculateRawTspIntersectionNodes(it.finishPath)
                        it.prepareAssistPoints()
                    }
                }

                // This is reset as soon as the jobs are launched, not when they complete.
                hasScaledOrRotated = false
            }
            cmdScaleRotateMoveLayers!!.setChangedState()
            commandInvoker.add(cmdScaleRotateMoveLayers!!)
            // A fresh command replaces the one just added, so the next gesture cannot change the
            // recorded state.
            cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(getUiViewModel())

            layerToSet?.let {
                view!!.findViewById<EditText>(R.id.edtxtX).setText(it.centerPositionX.toString())
                view!!.findViewById<EditText>(R.id.edtxtY).setText(it.centerPositionY.toString())
                view!!.findViewById<EditText>(R.id.edtxtWidth).setText(it.widthInMM.toString())
                view!!.findViewById<EditText>(R.id.edtxtHeight).setText(it.heightInMM.toString())
                // Converts the stored rotation to the value shown in the field. For example, a
                // rotate of 90 shows 270, and 0 shows 0 instead of 360. Kotlin's % keeps the sign
                // of the dividend, so a rotate above 360 shows a negative value.
                view!!.findViewById<EditText>(R.id.edtxtRotate).setText(((360f - it.rotate)%360f).toString())
            }

        }
    }
}
