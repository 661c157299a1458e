package com.torravik.cubiio2

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.commandPattern.CmdBrightnessContrast
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveCanvas
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveLayers
import com.torravik.cubiio2.commandPattern.CommandInvoker
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.GrayscaleDrawer
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.PolygonShape
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.Typer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import java.lang.reflect.Field
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Workspace screen. onStart binds the service, attaches the canvas and layer views, and wires
 * every control and observer. It runs again on each start, reusing the canvas and layers held in
 * the view model.
 */
class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener, CoroutineScope,
    LayerRecyclerviewAdaptor.OnClickListener,
    Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener,
    DoodleRecyclerviewAdaptor.OnClickListener {

    //Leave actions handled by editModeHelper.onSaveAndLeave
    var PURE_SAVE = 0
    /**
     * These are leave codes passed to editModeHelper.onSaveAndLeave.
     */
    val GO_BACK = 1
    val GOTO_SETTING = 2
    val GOTO_HOME = 3
    val UPLOAD_AND_LEAVE = 4

    var canvasLayer : CanvasLayer? = null
    /**
     * This is the layer edited by the property panel. Handlers dereference it with !!, so it must
     * be set before any of those controls are used.
     */
    var layerToSet : UserLayer? = null
    lateinit var toolModeHelper : ToolModeHelper

    lateinit var commandInvoker : CommandInvoker

    /**
     * Each command captures one edit. After a command is passed to commandInvoker, a fresh
     * instance replaces it.
     */
    private var cmdScaleRotateMoveCanvas : CmdScaleRotateMoveCanvas? = null
    private var cmdScaleRotateMoveLayers : CmdScaleRotateMoveLayers? = null
    private var cmdBrightnessContrast : CmdBrightnessContrast? = null
    /**
     * Holds one of the TextLayer.ALIGN_* values. The align button cycles through them by
     * incrementing this field.
     */
    private var typerAlign = TextLayer.ALIGN_LEFT

    private lateinit var cubiio2ServiceConnection : ServiceConnection

    private var grayscaleDrawer : GrayscaleDrawer? = null
    private var typer : Typer? = null
    lateinit var editModeHelper : EditModeHelper

    private var touchEventHandler : TouchEventHandler? = null
    private var density = 0.0f
    /**
     * brightness and contrast are fractions from 0 to 1, i.e. the 0–100 UI value multiplied by
     * 0.01.
     */
    private var brightness = 0.0f
    private var contrast = 0.0f

    override fun onStart() {
        super.onStart()

        //Bind service
        try {
            // A failure to bind is printed and does not stop the rest of the setup.
            val intent = Intent(context, Cubiio2Service::class.java)
            activity?.bindService(intent, cubiio2ServiceConnection, Context.BIND_AUTO_CREATE)
        }catch (e : Exception){
            e.printStackTrace()
        }

        //Set layout
        val orientation = resources.configuration.orientation
        // The right-hand panel is shown only in landscape.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            requireView().findViewById<FrameLayout>(R.id.layoutRight).visibility = View.GONE
        }else{
            requireView().findViewById<FrameLayout>(R.id.layoutRight).visibility = View.VISIBLE
        }

        //If viewModel already holds a canvasLayer => follow it
        if(uiViewModel.canvasLayer.value != null){
            //Let the canvasLayer follow the instance in viewModel
            canvasLayer = uiViewModel.canvasLayer.value
        }else{
            //Set the size of canvasLayer
            requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams.width = uiViewModel.cubiio2Config.value!!.workspaceWidth * uiViewModel.cubiio2Config.value!!.dpm //workspace width in physical pixel
            // Width and height are the workspace size multiplied by dpm. For example, a
            // workspaceWidth of 300 with dpm 4 gives 1200.
            requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams.height = uiViewModel.cubiio2Config.value!!.workspaceHeight * uiViewModel.cubiio2Config.value!!.dpm //workspace height in physical pixel
            // This cast requires framelayoutCanvas to sit directly inside a ConstraintLayout; any
            // other parent makes it throw.
            var clLayoutParams = requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams

            // Make a canvasLayer to draw
            canvasLayer = CanvasLayer(requireContext(), clLayoutParams.width, clLayoutParams.height, density, uiViewModel.cubiio2Config.value!!.dpm)
            //Set outer rect size
            //need listener because don't know view's width and height
            requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                // Global layout fires on every layout pass. The listener removes itself first so
                // the workspace size is passed to canvasLayer only once, at the first pass where
                // the real width and height are known.
                override fun onGlobalLayout() {
                    requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    canvasLayer!!.setWorkspaceWidthAndHeight(requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).width, requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).height)
                }
            })

            // Storing the new instance in the view model lets later onStart calls take the first
            // branch and reuse it instead of building another canvas.
            uiViewModel.canvasLayer.value = canvasLayer!!
        }
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(canvasLayer!!)

        //If no layer exists yet, load; else re-attach the existing layers
        if (uiViewModel.grayscaleLayer.value!!.size + uiViewModel.vectorLayer.value!!.size == 0) {
            // When both lists are empty, the view model holds no layers yet, so the task is
            // loaded. Otherwise the existing layer views are moved into this view.
            editModeHelper.onLoad()
        } else {
            // Vector layers are added before grayscale layers. Because later children draw on top
            // in a FrameLayout, grayscale layers end up drawn above vector layers.
            for(layer in uiViewModel.vectorLayer.value!!){
                // A View can have only one parent. A layer still attached to the previous view
                // hierarchy has to be detached first, or addView throws IllegalStateException.
                if(layer.parent != null)
                    (layer.parent as ViewGroup).removeView(layer)
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
            }
            for(layer in uiViewModel.grayscaleLayer.value!!){
                if(layer.parent != null)
                    (layer.parent as ViewGroup).removeView(layer)
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
            }

            // The loading overlay is hidden only in this branch, where the layers already exist
            // and nothing needs loading.
            requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.GONE
        }

        //Add touch listener
        touchEventHandler = TouchEventHandler(requireContext())
        touchEventHandler!!.setListener(this)
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).setOnTouchListener(touchEventHandler)

        //Undo redo command pattern
        cmdScaleRotateMoveCanvas = CmdScaleRotateMoveCanvas(canvasLayer!!, uiViewModel)
        // The commands are created only after canvasLayer has been fixed for this start, whether
        // it was reused from the view model or newly built.
        cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(uiViewModel)
        cmdBrightnessContrast = CmdBrightnessContrast(uiViewModel)


        //Set tools to hand
        toolModeHelper.setHandMode()

        //init uploadCountingCount
        editModeHelper.resetUploadCounting()

        // Get the fields of the R.font class
        val fields: Array<Field> = R.font::class.java.fields
        // Create a list to store font resource IDs and font names
        val fontIds = mutableListOf<Int>()
        val fontNames = mutableListOf<String>()
        // Loop through the fields and extract the font resource IDs and names
        for (field in fields) {
            try {
                // Get the resource ID and name of each field
                val fontId = field.getInt(null)
                // Both the ID and the name are read before either list is appended. A field whose
                // getInt throws is skipped in both lists, so fontIds[i] always matches
                // fontNames[i].
                val fontName = field.name
                // Add the font resource ID and name to the lists
                fontIds.add(fontId)
                fontNames.add(fontName)
            } catch (e: Exception) {
                // Handle the exception if the resource ID cannot be retrieved
                e.printStackTrace()
            }
        }
        // Class.getFields returns fields in no particular order, so list positions follow
        // reflection order. IDs are published before names, and each list goes to its own adapter
        // update.
        uiViewModel.fontId.value = fontIds
        uiViewModel.fontName.value = fontNames

        //Task name
        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setText(
            uiViewModel.currentTaskName.value)
        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).onFocusChangeListener =
            object : View.OnFocusChangeListener{
                override fun onFocusChange(p0: View?, p1: Boolean) {
                    // The field is cleared when it gains focus. The name is committed only on
                    // DONE, so if focus is lost without DONE the field stays empty while
                    // currentTaskName keeps the old name.
                    if(p1){
                        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setText("")
                        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                        inputMethodManager.showSoftInput(p0, 0)
                    }
                }
            }
        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    uiViewModel.currentTaskName.value = requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).text.toString()
                    // Persisting the name requires currentProjectUUID, currentTaskUUID and
                    // currentTaskName to be non-null, or the !! operators throw.
                    SaveLoadHelper.setTaskName(requireContext(), uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, uiViewModel.currentTaskName.value!!)
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })

        //Go back
        requireView().findViewById<ImageView>(R.id.imgGoBackInWorkspace).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onSaveAndLeave(GO_BACK)
            }
        })
        //Go Home
        requireView().findViewById<ImageView>(R.id.imgHomeInWorkspace).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onSaveAndLeave(GOTO_HOME)
            }
        })
        //Go Setting
        requireView().findViewById<TextView>(R.id.txtMachineNameInWorkspace).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onSaveAndLeave(GOTO_SETTING)
            }
        })

        //Delete
        requireView().findViewById<ImageView>(R.id.imgDelete).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.removeSelectedLayers()
            }
        })
        //Undo
        requireView().findViewById<ImageView>(R.id.imgUndo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                commandInvoker.undo()
            }
        })
        //Redo
        requireView().findViewById<ImageView>(R.id.imgRedo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                commandInvoker.redo()
            }
        })
        //Global View
        requireView().findViewById<ImageView>(R.id.imgGlobalView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.setGlobalView()
            }
        })
        //Focus
        requireView().findViewById<ImageView>(R.id.imgFocus).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.setFocusView()
            }
        })
        //One to one
        requireView().findViewById<ImageView>(R.id.imgOneToOne).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.setOneToOne()
            }
        })
        //Grid
        requireView().findViewById<ImageView>(R.id.imgGrid).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onCanvasGridModeChanged()
            }
        })
        //Set canvas size to show
        if(uiViewModel.cubiio2Config.value != null && uiViewModel.cubiio2Config.value!!.canvasSize == "A3"){
            requireView().findViewById<ImageView>(R.id.imgA3).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgA4).visibility = View.GONE
        }else{
            requireView().findViewById<ImageView>(R.id.imgA3).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgA4).visibility = View.VISIBLE
        }
        //A3
        requireView().findViewById<ImageView>(R.id.imgA3).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onWorkingSpaceSizeChanged(true)
            }
        })
        //A4
        requireView().findViewById<ImageView>(R.id.imgA4).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onWorkingSpaceSizeChanged(true)
            }
        })

        //Save
        requireView().findViewById<ImageView>(R.id.imgSave).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onSaveAndLeave(PURE_SAVE)
            }
        })

        //Camera
        requireView().findViewById<ImageView>(R.id.imgCamera).setOnClickListener(CameraClickListener())
        //Grid 2
        requireView().findViewById<ImageView>(R.id.imgGrid2).setOnClickListener(Grid2ClickListener())

        requireView().findViewById<ImageView>(R.id.imgHand).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setHandMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgLayerSelector).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setLayerSelectorMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutChooseImgSrc).visibility = View.VISIBLE
                toolModeHelper.setImageInputMode()
            }
        })
        requireView().findViewById<TextView>(R.id.txtChooseImgFromGallery).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutChooseImgSrc).visibility = View.GONE
                toolModeHelper.getImageFromGallery()
            }

        })
        requireView().findViewById<TextView>(R.id.txtChooseImgFromCamera).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutChooseImgSrc).visibility = View.GONE
                findNavController().navigate(R.id.action_workSpaceFragment_to_cameraFragment)
            }

        })
        requireView().findViewById<View>(R.id.viewMaskChooseImgSrc).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutChooseImgSrc).visibility = View.GONE
            }
        })
        requireView().findViewById<ImageView>(R.id.imgDrive).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setDriveInputMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgCloud).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setCloudMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgType).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setTypeMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgShape).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setShapeMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgVectorDraw).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setVectorDrawMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgGrayscaleDraw).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setGrayscaleDrawMode()
            }
        })

        requireView().findViewById<ImageView>(R.id.imgBackFromMore).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.rightBasic).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.rightMore).visibility = View.GONE
            }
        })

        //Change layer name
        requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).onFocusChangeListener =
            object : View.OnFocusChangeListener{
                override fun onFocusChange(p0: View?, p1: Boolean) {
                    if(p1){
                        requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).setText("")
                        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                        inputMethodManager.showSoftInput(p0, 0)
                    }
                }
            }
        requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    // The layer name is committed only on DONE or through txtSaveLayerName.
                    // layerToSet must already be set.
                    layerToSet!!.layerName = requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).text.toString()
                    grayscaleViewAdapter.notifyChange()
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })

        requireView().findViewById<android.widget.Button>(R.id.btnLaserPreview).setOnClickListener(LaserPreviewClickListener(this))

        requireView().findViewById<TextView>(R.id.txtSaveLayerName).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                layerToSet!!.layerName = requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).text.toString()
                grayscaleViewAdapter.notifyChange()
            }
        })

        //Change x
        requireView().findViewById<EditText>(R.id.edtxtX).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    // The original state is captured before the input is parsed. If parsing fails,
                    // the handler returns before the command is added, and the next edit captures
                    // the original state again on the same command object.
                    cmdScaleRotateMoveLayers!!.setOriginalState()

                    //Change
                    val value : Float
                    try {
                        value = requireView().findViewById<EditText>(R.id.edtxtX).text.toString().toFloat()
                    }catch (e : Exception){
                        //Show toast
                        e.printStackTrace()
                        var msg = resources.getString(R.string.workspace_float_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        // Returning true consumes the action, so the keyboard stays up and the bad
                        // text remains available for correction.
                        return true
                    }
                    layerToSet!!.centerPositionX = value
                    layerToSet!!.invalidate()
                    cmdScaleRotateMoveLayers!!.setChangedState()
                    commandInvoker.add(cmdScaleRotateMoveLayers!!)
                    // A new command object replaces the one just handed to commandInvoker. Later
                    // edits therefore cannot overwrite the states it recorded.
                    cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(uiViewModel)
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })
        //Change y
        requireView().findViewById<EditText>(R.id.edtxtY).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    cmdScaleRotateMoveLayers!!.setOriginalState()

                    //Change
                    val value : Float
                    try {
                        value = requireView().findViewById<EditText>(R.id.edtxtY).text.toString().toFloat()
                    }catch (e : Exception){
                        //Show toast
                        e.printStackTrace()
                        var msg = resources.getString(R.string.workspace_float_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    layerToSet!!.centerPositionY = value
                    layerToSet!!.invalidate()
                    cmdScaleRotateMoveLayers!!.setChangedState()
                    commandInvoker.add(cmdScaleRotateMoveLayers!!)
                    cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(uiViewModel)
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })
        //Change width
        requireView().findViewById<EditText>(R.id.edtxtWidth).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    cmdScaleRotateMoveLayers!!.setOriginalState()
                    //Change
                    val value : Float
                    try {
                        value = requireView().findViewById<EditText>(R.id.edtxtWidth).text.toString().toFloat()
                    }catch (e : Exception){
                        //Show toast
                        e.printStackTrace()
                        var msg = resources.getString(R.string.workspace_float_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    // With fixRatio on, setting the width can also change the height, so the
                    // height field is refreshed from the layer afterwards.
                    layerToSet!!.setWidthInMM(value, layerToSet!!.fixRatio)
                    layerToSet!!.invalidate()
                    requireView().findViewById<EditText>(R.id.edtxtHeight).setText(layerToSet!!.heightInMM.toString())
                    cmdScaleRotateMoveLayers!!.setChangedState()
                    commandInvoker.add(cmdScaleRotateMoveLayers!!)
                    cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(uiViewModel)
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })
        //Change height
        requireView().findViewById<EditText>(R.id.edtxtHeight).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    cmdScaleRotateMoveLayers!!.setOriginalState()
                    //Change
                    val value : Float
                    try {
                        value = requireView().findViewById<EditText>(R.id.edtxtHeight).text.toString().toFloat()
                    }catch (e : Exception){
                        //Show toast
                        e.printStackTrace()
                        var msg = resources.getString(R.string.workspace_float_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    // With fixRatio on, setting the height can also change the width, so the width
                    // field is refreshed from the layer afterwards.
                    layerToSet!!.setHeightInMM(value, layerToSet!!.fixRatio)
                    layerToSet!!.invalidate()
                    requireView().findViewById<EditText>(R.id.edtxtWidth).setText(layerToSet!!.widthInMM.toString())
                    cmdScaleRotateMoveLayers!!.setChangedState()
                    commandInvoker.add(cmdScaleRotateMoveLayers!!)
                    cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(uiViewModel)
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })

        //Change rotate
        requireView().findViewById<EditText>(R.id.edtxtRotate).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    cmdScaleRotateMoveLayers!!.setOriginalState()
                    //Change
                    val value : Float
                    try {
                        value = requireView().findViewById<EditText>(R.id.edtxtRotate).text.toString().toFloat()
                    }catch (e : Exception){
                        //Show toast
                        e.printStackTrace()
                        var msg = resources.getString(R.string.workspace_float_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    // rotate is stored with the opposite sign of the typed angle, so typing 30
                    // sets rotate to -30. The nudge buttons and the displayed text both depend on
                    // this sign convention.
                    layerToSet!!.rotate = -1*value
                    layerToSet!!.invalidate()
                    cmdScaleRotateMoveLayers!!.setChangedState()
                    commandInvoker.add(cmdScaleRotateMoveLayers!!)
                    cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(uiViewModel)
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })

        //Change rotate
        requireView().findViewById<TextView>(R.id.txtRotateAdd).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                    // Because the sign is flipped, lowering rotate by 1 raises the shown angle by
                    // 1. For example, a shown 30 (rotate -30) becomes 31 (rotate -31).
                    layerToSet!!.rotate = layerToSet!!.rotate - 1

                    // The field shows (360 - rotate) % 360, which undoes the sign flip applied
                    // when the angle is typed. For example, rotate -30 shows 30 and rotate 30
                    // shows 330.
                    requireView().findViewById<EditText>(R.id.edtxtRotate).setText(((360f - layerToSet!!.rotate) % 360f).toString())

                    layerToSet!!.invalidate()
            }
        })
        //Change rotate
        requireView().findViewById<TextView>(R.id.txtRotateSubtract).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                    // Raising rotate by 1 lowers the shown angle by 1. From shown 0 (rotate 0)
                    // this gives rotate 1, which shows (360 - 1) % 360 = 359.
                    layerToSet!!.rotate = layerToSet!!.rotate + 1

                    requireView().findViewById<EditText>(R.id.edtxtRotate).setText(((360f - layerToSet!!.rotate) % 360f).toString())

                    layerToSet!!.invalidate()
            }
        })

        requireView().findViewById<Switch>(R.id.switchFixRatio).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                layerToSet!!.fixRatio = p1
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.layoutNext).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onSaveAndLeave(UPLOAD_AND_LEAVE)
            }
        })

        requireView().findViewById<EditText>(R.id.edtxtBrightness).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    val value : Float
                    try {
                        value = requireView().findViewById<EditText>(R.id.edtxtBrightness).text.toString().toFloat()
                    }catch (e : Exception){
                        //Show toast
                        e.printStackTrace()
                        var msg = resources.getString(R.string.workspace_float_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    // Accepted input is 0 to 100 inclusive. Values outside that range are rejected
                    // before any state changes.
                    if(value > 100 || value < 0){
                        //Show toast
                        var msg = resources.getString(R.string.workspace_number_out_of_0_and_100)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    // The original state is captured only after the value has passed the 0–100
                    // check, so rejected input leaves the command untouched.
                    cmdBrightnessContrast!!.setOriginalState(brightness, contrast)
                    // brightness is kept as a fraction, so a typed 40 is stored as 0.4.
                    brightness = value*0.01f
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)
                    cmdBrightnessContrast!!.setChangedState(brightness, contrast)
                    commandInvoker.add(cmdBrightnessContrast!!)
                    cmdBrightnessContrast = CmdBrightnessContrast(uiViewModel)

                    (layerToSet as BitmapLayer).setHalftone(requireView().findViewById<Switch>(R.id.switchHalftone).isChecked,
                        requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(), uiViewModel)

                    // Setting progress from code calls onProgressChanged with fromUser false when
                    // the value actually changes. That callback rewrites brightness as
                    // progress*0.01 and refreshes the text, but it does not reapply the bitmap.
                    // toInt truncates, so a typed 40.7 puts the bar at 40.
                    requireView().findViewById<SeekBar>(R.id.seekBarBrightness).progress = value.toInt()

                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })
        requireView().findViewById<SeekBar>(R.id.seekBarBrightness).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // brightness follows every progress change, including changes set from code. The
                // bitmap is recomputed only when the user drags the bar (p2).
                brightness = p1*0.01f

                if(p2) {
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)
                }

                requireView().findViewById<EditText>(R.id.edtxtBrightness).setText(p1.toString())
            }

            // Capturing the original state when the drag starts and the changed state when it
            // stops turns a whole drag into one undo step, instead of one step per progress tick.
            override fun onStartTrackingTouch(p0: SeekBar?) {
                cmdBrightnessContrast!!.setOriginalState(brightness, contrast)
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                cmdBrightnessContrast!!.setChangedState(brightness, contrast)
                commandInvoker.add(cmdBrightnessContrast!!)
                cmdBrightnessContrast = CmdBrightnessContrast(uiViewModel)

                (layerToSet as BitmapLayer).setHalftone(requireView().findViewById<Switch>(R.id.switchHalftone).isChecked,
                    requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(), uiViewModel)
            }

        })

        requireView().findViewById<EditText>(R.id.edtxtContrast).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    val value : Float
                    try {
                        value = requireView().findViewById<EditText>(R.id.edtxtContrast).text.toString().toFloat()
                    }catch (e : Exception){
                        //Show toast
                        e.printStackTrace()
                        var msg = resources.getString(R.string.workspace_float_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    if(value > 100 || value < 0){
                        //Show toast
                        var msg = resources.getString(R.string.workspace_number_out_of_0_and_100)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    cmdBrightnessContrast!!.setOriginalState(brightness, contrast)
                    // contrast is kept as a fraction, so a typed 75 is stored as 0.75.
                    contrast = value*0.01f
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)
                    cmdBrightnessContrast!!.setChangedState(brightness, contrast)
                    commandInvoker.add(cmdBrightnessContrast!!)
                    cmdBrightnessContrast = CmdBrightnessContrast(uiViewModel)

                    (layerToSet as BitmapLayer).setHalftone(requireView().findViewById<Switch>(R.id.switchHalftone).isChecked,
                        requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(), uiViewModel)

                    // As with brightness, this call re-enters onProgressChanged with fromUser
                    // false. contrast becomes progress*0.01 and the text field is rewritten, but
                    // the bitmap is not updated.
                    requireView().findViewById<SeekBar>(R.id.seekBarContrast).progress = value.toInt()

                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })
        requireView().findViewById<SeekBar>(R.id.seekBarContrast).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // contrast follows every progress change. Only user drags (p2) recompute the
                // bitmap.
                contrast = p1*0.01f
                if(p2)
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)

                requireView().findViewById<EditText>(R.id.edtxtContrast).setText(p1.toString())
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                cmdBrightnessContrast!!.setOriginalState(brightness, contrast)
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                cmdBrightnessContrast!!.setChangedState(brightness, contrast)
                commandInvoker.add(cmdBrightnessContrast!!)
                cmdBrightnessContrast = CmdBrightnessContrast(uiViewModel)

                (layerToSet as BitmapLayer).setHalftone(requireView().findViewById<Switch>(R.id.switchHalftone).isChecked,
                    requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(), uiViewModel)
            }

        })

        requireView().findViewById<Switch>(R.id.switchHalftone).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                // The isHalftone checks prevent halftone from being redone when the layer is
                // already in the requested state. They also require a selected BitmapLayer.
                if(p1){//true
                    if(layerToSet!!.isUserSelected && layerToSet is BitmapLayer && !(layerToSet!! as BitmapLayer).isHalftone){
                        // halftoneDone is set to false before halftone is applied and to true when
                        // halftone is turned off.
                        uiViewModel.halftoneDone.value = false
                        (layerToSet as BitmapLayer).setHalftone(true,
                            requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(),
                            uiViewModel
                        )
                    }
                }else{//false
                    if(layerToSet!!.isUserSelected && layerToSet is BitmapLayer && (layerToSet!! as BitmapLayer).isHalftone){
                        uiViewModel.halftoneDone.value = true
                        (layerToSet as BitmapLayer).setHalftone(false,
                            requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(),
                            uiViewModel
                        )
                    }

                }
            }
        })
        requireView().findViewById<EditText>(R.id.edtxtHalftone).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    // A new halftone value is applied only while the switch is on and a
                    // BitmapLayer is selected. Otherwise the value just stays in the field for
                    // later use.
                    if(requireView().findViewById<Switch>(R.id.switchHalftone).isChecked && layerToSet!!.isUserSelected && layerToSet is BitmapLayer){
                        uiViewModel.halftoneDone.value = false
                        (layerToSet as BitmapLayer).setHalftone(true,
                            requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(),
                            uiViewModel
                        )
                    }

                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })

        requireView().findViewById<ImageView>(R.id.imgConvert).setOnClickListener(ConvertClickListener(this))

        //Flip horizontal
        requireView().findViewById<ImageView>(R.id.imgFlipHorizontal).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                layerToSet!!.isFlipHorizontal = !layerToSet!!.isFlipHorizontal
                layerToSet!!.invalidate()
            }
        })
        //Flip vertical
        requireView().findViewById<ImageView>(R.id.imgFlipVertical).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                layerToSet!!.isFlipVertical = !layerToSet!!.isFlipVertical
                layerToSet!!.invalidate()
            }
        })


        //Edit text
        requireView().findViewById<TextView>(R.id.txtEditText).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setTypeSpecificLayerMode()
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearchInWorkspace).visibility = View.GONE
        //Go setting to find Cubiio2
        requireView().findViewById<ImageView>(R.id.imgGoSetting).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.onSaveAndLeave(GOTO_SETTING)
            }
        })
        //Cancel search(stop scanning)
        requireView().findViewById<TextView>(R.id.txtCancelSearch).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                cubiio2Service.stopScanNetwork()

                requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearchInWorkspace).visibility = View.GONE
            }
        })

        //Cancel upload
        requireView().findViewById<ConstraintLayout>(R.id.layoutUpload).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgUploadCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The upload counter is reset together with the cancel, so the next upload starts
                // counting from zero.
                cubiio2Service.cancelUpload()
                editModeHelper.resetUploadCounting()
                requireView().findViewById<ConstraintLayout>(R.id.layoutUpload).visibility = View.GONE
            }
        })

        requireView().findViewById<ImageView>(R.id.imgTypeCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Cancel differs from Done only in clearing typer.needPrint before the same mode
                // switch.
                typer!!.needPrint = false
                toolModeHelper.setLayerSelectorMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgTypeDone).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setLayerSelectorMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgTypeFont).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<LinearLayout>(R.id.layoutTypeFont).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewMaskTypeFont).visibility = View.VISIBLE
            }
        })
        requireView().findViewById<ImageView>(R.id.imgTypeAlign).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The cycle is LEFT, then CENTER, then RIGHT, then back to LEFT. typerAlign++
                // depends on ALIGN_CENTER and ALIGN_RIGHT being the next two integers after
                // ALIGN_LEFT.
                if(typerAlign == TextLayer.ALIGN_RIGHT)
                    typerAlign = TextLayer.ALIGN_LEFT
                else
                    typerAlign++
                if(typerAlign == TextLayer.ALIGN_LEFT){
                    requireView().findViewById<LinearLayout>(R.id.layoutEdtxtType).gravity = Gravity.START
                    requireView().findViewById<EditText>(R.id.edtxtType).gravity = Gravity.START
                    requireView().findViewById<ImageView>(R.id.imgTypeAlign).setImageResource(R.drawable.type_align_left)
                }else if(typerAlign == TextLayer.ALIGN_CENTER){
                    requireView().findViewById<LinearLayout>(R.id.layoutEdtxtType).gravity = Gravity.CENTER_HORIZONTAL
                    requireView().findViewById<EditText>(R.id.edtxtType).gravity = Gravity.CENTER_HORIZONTAL
                    requireView().findViewById<ImageView>(R.id.imgTypeAlign).setImageResource(R.drawable.type_align_center)
                }else if(typerAlign == TextLayer.ALIGN_RIGHT){
                    requireView().findViewById<LinearLayout>(R.id.layoutEdtxtType).gravity = Gravity.END
                    requireView().findViewById<EditText>(R.id.edtxtType).gravity = Gravity.END
                    requireView().findViewById<ImageView>(R.id.imgTypeAlign).setImageResource(R.drawable.type_align_right)
                }
            }
        })

        requireView().findViewById<TextView>(R.id.txtFontCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<LinearLayout>(R.id.layoutTypeFont).visibility = View.GONE
                requireView().findViewById<View>(R.id.viewMaskTypeFont).visibility = View.GONE
            }
        })

        requireView().findViewById<ImageView>(R.id.imgCircle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // New shapes start at offset 0,0. They are applied through commandInvoker.execute,
                // whereas property edits are applied directly and then recorded with add.
                val circle = PolygonShape(requireContext(), canvasLayer!!, PolygonShape.CIRCLE)
                circle.setOffsetX(0f)
                circle.setOffsetY(0f)
                CmdAddLayer(uiViewModel, circle, requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)).let {
                    commandInvoker.execute(it)
                }
                toolModeHelper.setLayerSelectorMode()
                requireView().findViewById<LinearLayout>(R.id.layoutShape).visibility = View.GONE
            }
        })
        requireView().findViewById<ImageView>(R.id.imgRoundRectangle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Passes 4 as the same integer argument that the polygon dialog fills with its
                // side count.
                val rr = PolygonShape(requireContext(), canvasLayer!!, 4)
                rr.setOffsetX(0f)
                rr.setOffsetY(0f)
                CmdAddLayer(uiViewModel, rr, requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)).let {
                    commandInvoker.execute(it)
                }
                toolModeHelper.setLayerSelectorMode()
                requireView().findViewById<LinearLayout>(R.id.layoutShape).visibility = View.GONE
            }
        })
        requireView().findViewById<ImageView>(R.id.imgLine).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val rr = PolygonShape(requireContext(), canvasLayer!!, PolygonShape.LINE)
                rr.setOffsetX(0f)
                rr.setOffsetY(0f)
                CmdAddLayer(uiViewModel, rr, requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)).let {
                    commandInvoker.execute(it)
                }
                toolModeHelper.setLayerSelectorMode()
                requireView().findViewById<LinearLayout>(R.id.layoutShape).visibility = View.GONE
            }
        })
        requireView().findViewById<ImageView>(R.id.imgPolygon).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<LinearLayout>(R.id.layoutShape).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutChosePolygon).visibility = View.VISIBLE
            }
        })
        requireView().findViewById<TextView>(R.id.txtPolygonOk).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The side count is parsed as Float and rounded with roundToInt, which rounds
                // halves up. "2.5" becomes 3 and is accepted, while "2.4" becomes 2 and is
                // rejected. Text that is not a number makes toFloat throw.
                if((requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString().toFloat().roundToInt()) < 3){
                    var msg = resources.getString(R.string.workspace_polygon_sides_warning_msg)
                    Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                }else {
                    val rr = PolygonShape(
                        requireContext(),
                        canvasLayer!!,
                        requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString()
                            .toFloat().roundToInt()
                    )
                    rr.setOffsetX(0f)
                    rr.setOffsetY(0f)
                    CmdAddLayer(uiViewModel, rr, requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)).let {
                        commandInvoker.execute(it)
                    }
                    toolModeHelper.setLayerSelectorMode()
                    requireView().findViewById<ConstraintLayout>(R.id.layoutChosePolygon).visibility =
                        View.GONE
                }
            }
        })
        requireView().findViewById<EditText>(R.id.edtxtPolygonSides).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    // This applies the same three-side minimum as the OK button. On a rejected
                    // count the handler returns false after the toast, so the editor action is not
                    // consumed and the keyboard stays open.
                    if(requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString().toFloat().roundToInt() >= 3) {
                        val rr = PolygonShape(
                            requireContext(),
                            canvasLayer!!,
                            requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString()
                                .toFloat().roundToInt()
                        )
                        rr.setOffsetX(0f)
                        rr.setOffsetY(0f)
                        CmdAddLayer(
                            uiViewModel,
                            rr,
                            requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                        ).let {
                            commandInvoker.execute(it)
                        }
                        toolModeHelper.setLayerSelectorMode()
                        requireView().findViewById<ConstraintLayout>(R.id.layoutChosePolygon).visibility =
                            View.GONE
                        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                        inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                        return true
                    }else{
                        var msg = resources.getString(R.string.workspace_polygon_sides_warning_msg)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                    }
                }
                return false
            }
        })

        requireView().findViewById<View>(R.id.viewMaskToVector).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutBMPToVector).visibility = View.GONE
            }
        })
        requireView().findViewById<ImageView>(R.id.imgToVectorShowVector).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if(editModeHelper.convertDialogShowVectorVisibility){
                    requireView().findViewById<ImageView>(R.id.imgToVectorShowVector).setBackgroundResource(R.drawable.to_vector_btn_black)
                    requireView().findViewById<ImageView>(R.id.imgToVectorPreviewVector).visibility = View.GONE
                    editModeHelper.convertDialogShowVectorVisibility = false
                }else{
                    requireView().findViewById<ImageView>(R.id.imgToVectorShowVector).setBackgroundResource(R.drawable.to_vector_btn_orange)
                    requireView().findViewById<ImageView>(R.id.imgToVectorPreviewVector).visibility = View.VISIBLE
                    editModeHelper.convertDialogShowVectorVisibility = true
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.imgToVectorShowBMP).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if(editModeHelper.convertDialogShowBMPVisibility){
                    requireView().findViewById<ImageView>(R.id.imgToVectorShowBMP).setBackgroundResource(R.drawable.to_vector_btn_black)
                    requireView().findViewById<ImageView>(R.id.imgToVectorPreviewBMP).visibility = View.GONE
                    editModeHelper.convertDialogShowBMPVisibility = false
                }else{
                    requireView().findViewById<ImageView>(R.id.imgToVectorShowBMP).setBackgroundResource(R.drawable.to_vector_btn_orange)
                    requireView().findViewById<ImageView>(R.id.imgToVectorPreviewBMP).visibility = View.VISIBLE
                    editModeHelper.convertDialogShowBMPVisibility = true
                }
            }
        })
        requireView().findViewById<ImageView>(R.id.imgToVectorWhiteBlack).setOnClickListener(WhiteBlackClickListener(this))

        requireView().findViewById<ImageView>(R.id.imgToVectorFill).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.VISIBLE
            }
        })

        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangebarConvert).setOnRangeSeekbarFinalValueListener(object :
            OnRangeSeekbarFinalValueListener{
            override fun finalValue(p0: Number?, p1: Number?) {
                //Show -1 as 0 and 256 as 255
                if(p0!!.toInt() == -1) {
                    requireView().findViewById<TextView>(R.id.txtToVectorRangebarMin).text = "0"
                }else {
                    requireView().findViewById<TextView>(R.id.txtToVectorRangebarMin).text =
                        p0.toString()
                }
                if(p1!!.toInt() == 256) {
                    requireView().findViewById<TextView>(R.id.txtToVectorRangebarMax).text = "255"
                }else {
                    requireView().findViewById<TextView>(R.id.txtToVectorRangebarMax).text =
                        p1.toString()
                }
                editModeHelper.convertToVector()
            }
        })

        requireView().findViewById<LinearLayout>(R.id.layoutToVectorOK).setOnClickListener(ToVectorOkClickListener(this))

        requireView().findViewById<TextView>(R.id.txtFillDialogFill).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Every fill or gap choice turns the fill icon orange and reruns the conversion.
                // Only NO_FILL sets it back to black.
                editModeHelper.setConvertDialogFill(editModeHelper.FILL)
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialog1PxGap).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.setConvertDialogFill(editModeHelper.GAP_1PX)
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialog2PxGap).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.setConvertDialogFill(editModeHelper.GAP_2PX)
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialog3PxGap).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.setConvertDialogFill(editModeHelper.GAP_3PX)
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialogNoFill).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.setConvertDialogFill(editModeHelper.NO_FILL)
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_black)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })

        requireView().findViewById<View>(R.id.viewDoodleMask).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.GONE
                // Closing the doodle panel through its mask also switches back to hand mode.
                toolModeHelper.setHandMode()
            }
        })

        requireView().findViewById<SeekBar>(R.id.seekBarGrayscaleDrawStrokeWidth).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // The ?. call skips the update while no grayscaleDrawer exists.
                grayscaleDrawer?.setPaintStrokeWidth(p1)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {

            }

        })

        requireView().findViewById<TextView>(R.id.txtFinishGrayscaleDraw).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setLayerSelectorMode()
                // Resetting the progress to 10 triggers onProgressChanged, which passes 10 to the
                // drawer if one exists.
                requireView().findViewById<SeekBar>(R.id.seekBarGrayscaleDrawStrokeWidth).progress = 10
            }
        })

        // Observers use the fragment as lifecycle owner. LiveData delivers the current value, if
        // one is set, once the fragment becomes active.
        msgModel.imgBitmap.observe(this, ImgBitmapObserver(this))
        msgModel.driveFileSrc.observe(this, DriveFileSrcObserver(this))
        uiViewModel.connectedCubiio2.observe(this, object : Observer<Cubiio2Service.MachineInfo?> {
            override fun onChanged(info: Cubiio2Service.MachineInfo?) {

                // The adapter receives info even when it is null, so it can clear its connected
                // marker.
                cubiio2RecyclerviewAdaptor.setConnectedMachine(info)

                // A null machine means nothing is connected: the light is switched to the default
                // drawable and the label shows the disconnected text.
                if(info == null){
                    requireView().findViewById<ImageView>(R.id.imgMachineLightInWorkspace).setBackgroundResource(R.drawable.cubiio2_light)
                    var msg = resources.getString(R.string.workspace_disconnected)
                    requireView().findViewById<TextView>(R.id.txtMachineNameInWorkspace).text = msg
                }else{
                    requireView().findViewById<ImageView>(R.id.imgMachineLightInWorkspace).setBackgroundResource(R.drawable.green_light)
                    requireView().findViewById<TextView>(R.id.txtMachineNameInWorkspace).text = info.name
                }
            }
        })

        uiViewModel.grayscaleLayer.observe(this, object : Observer<List<GrayscaleLayer>> {
            override fun onChanged(list: List<GrayscaleLayer>) {

                //Rename
                var count = 0
                for (ly in list){
                    // Layers are renamed by list position every time the list changes, so any name
                    // typed into edtxtLayerNameMore is replaced on the next change. With three
                    // layers the suffixes are 0, 1 and 2; after the first is removed, the
                    // remaining two become 0 and 1.
                    ly.layerName = resources.getString(R.string.workspace_grayscale_layer_name) + count++
                }

                // The list is copied so the adapter holds its own mutable list, separate from the
                // LiveData value.
                grayscaleViewAdapter.setData(list.toMutableList())
            }
        })

        uiViewModel.vectorLayer.observe(this, object : Observer<List<VectorLayer>> {
            override fun onChanged(list: List<VectorLayer>) {

                //Rename
                var count = 0
                for (ly in list){
                    ly.layerName = resources.getString(R.string.workspace_vector_layer_name) + count++
                }

                vectorViewAdapter.setData(list.toMutableList())
            }
        })

        uiViewModel.scannedCubiio2List.observe(this, object : Observer<List<Cubiio2Service.MachineInfo>>{
            override fun onChanged(list : List<Cubiio2Service.MachineInfo>){
                cubiio2RecyclerviewAdaptor.setData(list.toMutableList())
            }
        })

        uiViewModel.fontId.observe(this, object : Observer<List<Int>>{
            override fun onChanged(list : List<Int>){
                fontViewAdapter.updateData(list)
            }
        })

        uiViewModel.fontName.observe(this, object : Observer<List<String>>{
            override fun onChanged(list : List<String>){
                fontViewAdapter.updateFontNames(list)
            }
        })

        uiViewModel.canvasLayer.observe(this, object : Observer<CanvasLayer>{
            override fun onChanged(canvasLayer: CanvasLayer?) {
                // Null values are ignored, so the field keeps the last canvas instance it had.
                if(canvasLayer != null){
                    //Let the canvasLayer follow the instance in viewModel
                    this@WorkspacePageFragment.canvasLayer = canvasLayer
                }
            }
        })

        uiViewModel.currentTaskName.observe(this, object : Observer<String>{
            override fun onChanged(s: String?) {
                // Any change to currentTaskName, including the one made on DONE, overwrites the
                // edit text.
                requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setText(s)
            }
        })

        uiViewModel.halftoneDone.observe(this, HalftoneDoneObserver(this))
    }

}
