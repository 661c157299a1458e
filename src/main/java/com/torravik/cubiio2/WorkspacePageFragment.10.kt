package com.torravik.cubiio2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.commandPattern.CommandInvoker
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.GrayscaleDrawer
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.Typer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.VectorDrawer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import kotlinx.coroutines.CoroutineScope

class WorkspacePageFragment : RootFragment(),
    TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener,
    CoroutineScope,
    LayerRecyclerviewAdaptor.OnClickListener,
    Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener{

    //Canvas Layer
    var canvasLayer: CanvasLayer?=null

    //Layer for Set control button
    var layerToSet: UserLayer?=null
    // Modes
    inner class ToolModeHelper{
        private var HAND=0
        private val LAYER_SELECTER=1
        private val IMAGE=2
        private val DRIVE =3
        private val TYPE=4
        private val SHAPE=5
        private val VECTOR_DRAW=6
        private val GRAYSCALE_DRAW=7
        //Currently selected tool mode
        private var toolMode=HAND

        /**
         * Clears every tool highlight, including imgCloud, which has no mode of its own; each
         * setter must call this before highlighting its own icon.
         */
        private fun refreshState(newMode: Int) {
            view!!.findViewById<ImageView>(R.id.imgHand).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgLayerSelector).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgImage).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgDrive).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgCloud).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgType).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgShape).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgVectorDraw).setBackgroundColor(
                Color.TRANSPARENT)
            view!!.findViewById<ImageView>(R.id.imgGrayscaleDraw).setBackgroundColor(
                Color.TRANSPARENT)

            // Switching between the two drawing modes keeps both drawers alive; only a non-drawing
            // mode tears them down.
            if(newMode==GRAYSCALE_DRAW || newMode==VECTOR_DRAW){
                grayscaleDrawer?.enableDrawing()
                vectorDrawer?.enableDrawing()
            }else{
                // Desaparecemos el grayscaleDrawer y, si se estaba un dibujando, se guarda en la lista de capas
                if(grayscaleDrawer!=null){
                    // Called before removeView so the drawer decides whether there is something to
                    // save while still attached; only an explicit true saves.
                    val toSave=grayscaleDrawer!!.disableDrawingAndSave()
                    val layoutRight=view!!.findViewById<FrameLayout>(R.id.layoutRight)
                    layoutRight.visibility=View.VISIBLE
                    val layoutMask=view!!.findViewById<ConstraintLayout>(R.id.layoutMaskLeftGrayscaleDraw)
                    layoutMask.visibility=View.GONE
                    val layoutMaskTop=view!!.findViewById<ConstraintLayout>(R.id.layoutMaskTopDraw)
                    layoutMaskTop.visibility=View.GONE

                    view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                        .removeView(grayscaleDrawer)
                    //Si se estaba dibujando, y se quiere guardar, hacemos el proceso de guardado
                    if(toSave==true){
                        // The finished drawer is added as a layer through the command invoker
                        // rather than directly.
                        val cmd=CmdAddLayer(uiViewModel, grayscaleDrawer!!, view!!.findViewById(R.id.framelayoutWorkspace))
                        commandInvoker.execute(cmd)
                        grayscaleViewAdapter.notifyChange()
                    }
                    // Cleared so a later refresh skips this block.
                    grayscaleDrawer=null
                }
                // Desaparecemos el vectorDrawer y, si se estaba un dibujando, se guarda en la lista de capas
                if(vectorDrawer!=null){
                    val toSave=vectorDrawer!!.disableDrawingAndSave()
                    val layoutRight=view!!.findViewById<FrameLayout>(R.id.layoutRight)
                    layoutRight.visibility=View.VISIBLE
                    val layoutMaskLeft=view!!.findViewById<ConstraintLayout>(R.id.layoutMaskLeftVectorDraw)
                    layoutMaskLeft.visibility=View.GONE
                    val layoutMaskTop=view!!.findViewById<ConstraintLayout>(R.id.layoutMaskTopDraw)
                    layoutMaskTop.visibility=View.GONE

                    view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                        .removeView(vectorDrawer)
                    //Si se estaba dibujando, y se quiere guardar, hacemos el proceso de guardado
                    if(toSave==true){
                        val cmd=CmdAddLayer(uiViewModel, vectorDrawer!!, view!!.findViewById(R.id.framelayoutWorkspace))
                        commandInvoker.execute(cmd)
                        vectorViewAdapter.notifyChange()
                    }
                    vectorDrawer=null
                }
                //Si se estaba dibujando texto, entonces se guarda el texto en la capa
                if(typer!=null&&typer!!.textLayer==null&&typer!!.needPrint==true){
                    if(view!!.findViewById<EditText>(R.id.edtxtType).text.toString().length>0){ //Esto significa que se escribió algo
                        typer!!.saveTextToBitmap(
                            view!!.findViewById<EditText>(R.id.edtxtType),
                            typerFontName,
                            typerAlign
                        )

                        val cmd=CmdAddLayer(uiViewModel, typer!!, view!!.findViewById(R.id.framelayoutWorkspace))
                        commandInvoker.execute(cmd)
                        grayscaleViewAdapter.notifyChange()
                    }
                }else if(typer!=null&&typer!!.textLayer!=null){//Si se estaba escribiendo en una capa existente
                    typer!!.saveTextToBitmap(
                        view!!.findViewById<EditText>(R.id.edtxtType),
                        typerFontName,
                        typerAlign
                    )
                    view!!.findViewById<TextView>(R.id.txtText).setText((layerToSet as TextLayer).content)
                    layerToSet!!.invalidate() //Force redraw
                }

                // The typer is dropped on every non-drawing refresh, including TYPE to TYPE, so
                // the current text is saved before a new Typer is created.
                if(typer!=null){
                    view!!.findViewById<ConstraintLayout>(R.id.layoutType).visibility=View.GONE
                    typer=null
                }

            }
            // Updated last so the teardown above is decided by the requested mode, not the stored
            // one.
            toolMode=newMode

        }

        fun getMode(): Int {
            return toolMode
        }

        /**
         * refreshState must run first, since it resets all highlights to transparent.
         */
        fun setHandMode() {
            refreshState(HAND)
            view!!.findViewById<ImageView>(R.id.imgHand).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
        }

        fun setLayerSelectorMode() {
            refreshState(LAYER_SELECTER)
            view!!.findViewById<ImageView>(R.id.imgLayerSelector).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
        }

        fun setImageInputMode() {
            refreshState(IMAGE)
            view!!.findViewById<ImageView>(R.id.imgImage).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
        }
        fun getImageFromGallery(){
            val pickIntent = Intent("android.intent.action.OPEN_DOCUMENT")
            pickIntent.setType("*/*")
            try {

                // Request code 0 marks a gallery pick; the result arrives in the activity, not
                // here. With no picker installed nothing happens and the mode is unchanged.
                getActivity()?.startActivityForResult(pickIntent, 0)

            } catch (e: ActivityNotFoundException) {

            }
        }

        fun setDriveInputMode() {
            refreshState(DRIVE)
            view!!.findViewById<ImageView>(R.id.imgDrive).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
            // Request code 2 tells this result apart from the gallery pick (0).
            val pickIntent =Intent("android.intent.action.OPEN_DOCUMENT")
            pickIntent.setType("*/*")
            getActivity()?.startActivityForResult(pickIntent, 2)
        }

        fun setTypeMode() {
            // TYPE is not a drawing mode, so this saves and clears any existing typer; the null
            // check below then always creates a fresh one.
            refreshState(TYPE)
            view!!.findViewById<ImageView>(R.id.imgType).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
            view!!.findViewById<ConstraintLayout>(R.id.layoutType).visibility=View.VISIBLE
            if(typer==null){
                // Requires canvasLayer and the current project and task UUIDs to be set.
                typer=Typer(requireContext(),canvasLayer!!, null)
                typer!!.setUUID(uiViewModel.currentProjectUUID.value!!,uiViewModel.currentTaskUUID.value!!, null)
            }
        }
        fun setTypeSpecificLayerMode() {
            // Must run before the EditText is filled, because refreshState saves the previous
            // typer from the EditText's current text.
            refreshState(TYPE)

            view!!.findViewById<ImageView>(R.id.imgType).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
            //Poner el texto en el editText
            view!!.findViewById<EditText>(R.id.edtxtType).setText((layerToSet as TextLayer).content)
            //Mostrar el layoutType
            view!!.findViewById<ConstraintLayout>(R.id.layoutType).visibility=View.VISIBLE
            if(typer==null){
                // layerToSet must be a TextLayer here; the new Typer edits that layer instead of
                // creating one.
                typer=Typer(requireContext(),canvasLayer!!, layerToSet as TextLayer)
                typer!!.setUUID(uiViewModel.currentProjectUUID.value!!,uiViewModel.currentTaskUUID.value!!, null)
            }
        }
        fun setShapeMode() {
            // Acts as a toggle: the first tap opens the shape panel, the second hides it and falls
            // back to layer selector mode.
            if(view!!.findViewById<LinearLayout>(R.id.layoutShape).visibility==View.GONE) {
                refreshState(SHAPE)
                view!!.findViewById<ImageView>(R.id.imgShape).setBackgroundColor(
                    Color.rgb(244, 90, 33)
                )
                view!!.findViewById<LinearLayout>(R.id.layoutShape).visibility=View.VISIBLE
            }else{
                view!!.findViewById<LinearLayout>(R.id.layoutShape).visibility=View.GONE
                setLayerSelectorMode()
            }
        }
    }

    // Command Handler
    val commandInvoker=CommandInvoker()

    private var grayscaleDrawer: GrayscaleDrawer?=null
    private var vectorDrawer: VectorDrawer?=null

    //TypeMode Variables
    private var typer: Typer?=null
    private var typerFontName: String?=null
    /**
     * Passed to saveTextToBitmap along with typerFontName, which may still be null.
     */
    private var typerAlign: Int = 0


}
