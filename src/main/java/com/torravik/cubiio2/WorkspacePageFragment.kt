package com.torravik.cubiio2

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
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
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.commandPattern.CmdBrightnessContrast
import com.torravik.cubiio2.commandPattern.CmdDeselectLayer
import com.torravik.cubiio2.commandPattern.CmdRemoveLayers
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveCanvas
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveLayers
import com.torravik.cubiio2.commandPattern.CmdSelectLayer
import com.torravik.cubiio2.commandPattern.CmdSelectOnlyOneLayer
import com.torravik.cubiio2.commandPattern.CommandInvoker
import com.torravik.cubiio2.helper.BitmapHelper
import com.torravik.cubiio2.helper.ClubHelper
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.GrayscaleDrawer
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.PolygonShape
import com.torravik.cubiio2.layers.Svg
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.Typer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.Vector
import com.torravik.cubiio2.layers.VectorDrawer
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.MyDragListener
import com.torravik.cubiio2.viewModels.MsgViewModel
import com.torravik.cubiio2.viewModels.UiViewModel
import java.lang.reflect.Field
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fragment for the workspace page.
 *
 * Workspace screen. onStart binds the service, attaches the canvas and layer views, and wires
 * every control and observer. It runs again on each start, reusing the canvas and layers held in
 * the view model.
 *
 * Workspace screen that handles the layer, font, doodle and Cubiio2 list clicks and fills the
 * right-hand detail panel for the chosen layer.
 */
class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener, Cubiio2Service.Cubiio2ServiceListener,
    CoroutineScope, LayerRecyclerviewAdaptor.OnClickListener, Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener, DoodleRecyclerviewAdaptor.OnClickListener {

    override val coroutineContext: CoroutineContext
        get() = Job()

    /**
     * Set only in onServiceConnected. Click handlers and updateFromService call it directly, so
     * they depend on the bind having finished; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cubiio2Service: Cubiio2Service
    /**
     * Scoped to the activity, so it outlives this fragment's view; the picked image and the picked
     * drive file reach this screen through its imgBitmap and driveFileSrc, observed at the end of
     * onStart.
     */
    val msgModel: MsgViewModel by activityViewModels()
    /**
     * Activity-scoped store for the canvas layer, both layer lists, the machine config, project
     * and task UUIDs, task name, login token and connection; because the layers live here, onStart
     * can reattach the same layer objects after a stop.
     */
    val uiViewModel: UiViewModel by activityViewModels()
    //Canvas Layer
    var canvasLayer : CanvasLayer? = null

    /////////////////////////////////////
    // top bar items and layer rendering
    private var isUploadDone = false // used to indicate if the upload is done
    /**
     * Files whose progress reached 100 in the current upload; the /upload_progress branch compares
     * it with numToUpload to decide when the upload is done.
     */
    private var uploadedNum = 0
    /**
     * Files handed to the service by uploadLayers, one per call. While it is 0 the done check in
     * /upload_progress is skipped, so progress messages after a reset cannot end an upload.
     */
    private var numToUpload = 0
    /**
     * Name of the last file counted at 100 percent; further 100 messages for the same name are not
     * counted again.
     */
    private var lastUploadedFileName : String? = null

    // 1: go back; 2: goto settings; 3: goto homepage; 4: upload and leave the editor page
    val GO_BACK = 1
    val GOTO_SETTING = 2
    val GOTO_HOME = 3
    val UPLOAD_AND_LEAVE = 4

    /**
     * Screen density, read once in onCreate and passed to CanvasLayer when it is built and
     * whenever the workspace size changes.
     */
    private var density: Float = 1f // the density of the screen

    //////////////////////////////////////////
    // root layout and map layer
    private lateinit var clubHelper : ClubHelper

    //////////////////////////////////////////////
    // edit mode and right recyclerview panels
    private var touchEventHandler: TouchEventHandler? = null
    /**
     * Both helpers are inner classes, so they read and write this fragment's fields (layerToSet,
     * typer, the drawers, the upload counters) directly rather than through parameters.
     */
    val editModeHelper = EditModeHelper()
    val toolModeHelper = ToolModeHelper()
    /**
     * With dialogWidth this fixes the doodle grid's column count in onCreateView: 300 / 70 is
     * about 4.29, so the grid has 4 columns.
     */
    private val itemWidth = 70f  // the item width in dp
    private val dialogWidth = 300f  // the dialog width in dp

    //////////////////////////////////////////////
    // layer selection
    private lateinit var grayscaleRecyclerview: RecyclerView
    private lateinit var vectorRecyclerview: RecyclerView
    private lateinit var cubiio2Recyclerview: RecyclerView
    private lateinit var fontRecyclerview : RecyclerView
    private lateinit var doodleRecyclerview : RecyclerView
    private lateinit var grayscaleViewManager: RecyclerView.LayoutManager
    private lateinit var vectorViewManager: RecyclerView.LayoutManager
    private lateinit var cubiio2ViewManager: RecyclerView.LayoutManager
    private lateinit var fontViewManager: RecyclerView.LayoutManager
    private lateinit var doodleViewManager: GridLayoutManager
    lateinit var grayscaleViewAdapter: LayerRecyclerviewAdaptor
    lateinit var vectorViewAdapter: LayerRecyclerviewAdaptor
    private lateinit var cubiio2RecyclerviewAdaptor: Cubiio2RecyclerviewAdaptor
    private lateinit var fontViewAdapter: FontsRecyclerviewAdaptor
    lateinit var doodleViewAdapter : DoodleRecyclerviewAdaptor
    /**
     * One drag listener shared by the grayscale and vector lists; once a drag ends, afterDrag gets
     * the reordered adapter and rebuilds the workspace order.
     */
    private val dragListener = MyDragListener()
    // text layer
    //TypeMode Variables
    private var typer: Typer? = null
    /**
     * Name of the font last picked in the font list; saveTextToBitmap receives it when the text is
     * committed, while the input only previews the typeface.
     */
    private var typerFontName = "noto_sans"
    /**
     * Holds one of the TextLayer.ALIGN_* values. The align button cycles through them by
     * incrementing this field. It is passed to saveTextToBitmap along with typerFontName.
     */
    private var typerAlign = TextLayer.ALIGN_LEFT
    // scale, rotate, and move layers
    private var hasScaledOrRotated = false

    //////////////////////////////////////////
    // for editing
    // scale rotate and move undo redo group cmd
    //Layer for Set control button
    /**
     * This is the layer edited by the property panel. Handlers dereference it with !!, so it must
     * be set before any of those controls are used.
     * On action up, this layer's position, size and rotation are copied into the edit fields.
     * Null until a layer's "more" action is clicked. convertToVector does nothing while it is
     * null.
     */
    var layerToSet: UserLayer? = null                   // layer(bitmap, texts, shape) that needs to some operation, with popup window
    /**
     * Holds one scale, rotate and move gesture so it can be undone or redone as a single step.
     * Each command captures one edit. After a command is passed to commandInvoker, a fresh
     * instance replaces it.
     */
    private var cmdScaleRotateMoveLayers: CmdScaleRotateMoveLayers? = null
    /**
     * Canvas counterpart for hand-mode gestures. onStart builds it, onActionDown takes its before
     * state, onActionUp records it and builds a new one, and onStop sets it to null.
     */
    private var cmdScaleRotateMoveCanvas: CmdScaleRotateMoveCanvas? = null
    // Command Handler
    // UNDO function related properties
    val commandInvoker = CommandInvoker()
    // adjust tool brightness contrast undo redo
    // for both cmd brightness and contrast
    private var cmdBrightnessContrast: CmdBrightnessContrast? = null
    /**
     * Both values are in 0..1, being the 0..100 field or seek bar value times 0.01, so 75 gives
     * 0.75. They are reloaded from the layer whenever a BitmapLayer's panel opens, and each edit
     * of one sends the other along unchanged.
     */
    private var brightness = 0.5f
    private var contrast = 0.5f

    // binds to the Cubiio2 service and registers this fragment as its listener
    private val cubiio2ServiceConnection = object : ServiceConnection {
        // The binder is cast to the service's LocalBinder, which is the in-process binding
        // pattern. Adding this fragment as listener lets the service push its results into
        // updateFromService.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            cubiio2Service = (service as Cubiio2Service.LocalBinder).getService()
            cubiio2Service.addListener(this@WorkspacePageFragment)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    //Leave actions handled by editModeHelper.onSaveAndLeave
    var PURE_SAVE = 0

    ////////////////////////////////////////
    private var grayscaleDrawer : GrayscaleDrawer? = null
    private var vectorDrawer : VectorDrawer? = null
    var convertedBitmap : Bitmap? = null
    // the lines in order
    var convertedPathsList : LinkedList<LinkedList<Point>>? = null
    var convertedPaths : JSONArray? = null // The converted json

    //////////////////////////////////
    // Life cycle////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        density = requireContext().resources.displayMetrics.density
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // for draw image or text layer items
        grayscaleViewManager = LinearLayoutManager(activity)
        // Each layer adapter gets a copy of the view-model list made with toMutableList, so the
        // adapters are brought in line only through setData from the list observers in onStart or
        // through afterDrag.
        grayscaleViewAdapter = LayerRecyclerviewAdaptor()
        grayscaleViewAdapter.setListener(this)
        grayscaleViewAdapter.setDragListener(dragListener)
        // The !! needs both layer lists in the view model to hold a list, even an empty one,
        // before the view is created.
        val grayscales = uiViewModel.grayscaleLayer.value!!
        grayscaleViewAdapter.setData(grayscales.toMutableList())

        // for doodle and grid items
        vectorViewManager = LinearLayoutManager(activity)
        vectorViewAdapter = LayerRecyclerviewAdaptor()
        vectorViewAdapter.setListener(this)
        vectorViewAdapter.setDragListener(dragListener)
        val vectors = uiViewModel.vectorLayer.value!!
        vectorViewAdapter.setData(vectors.toMutableList())

        // setup cubiio2 view holder
        cubiio2ViewManager = LinearLayoutManager(activity)
        // The machine list starts empty; the scannedCubiio2List observer fills it once scanning
        // reports machines.
        cubiio2RecyclerviewAdaptor = Cubiio2RecyclerviewAdaptor()
        cubiio2RecyclerviewAdaptor.setListener(this)

        // setup font view holder
        fontViewManager = LinearLayoutManager(activity) // a layout manager
        // The font adapter is built from the current id list; onStart later replaces the ids and
        // names by reflection, and the font observers pass them on to this adapter.
        val fonts = uiViewModel.fontId.value!!
        fontViewAdapter = FontsRecyclerviewAdaptor(fonts, this.requireContext())
        fontViewAdapter.setListener(this)

        // for doodle items
        doodleViewAdapter = DoodleRecyclerviewAdaptor()
        doodleViewAdapter.setListener(this)

        // this helper copes with additional logic for cubiio club
        clubHelper = ClubHelper(requireContext())

        // for doodle options
        val numColumns = floor(dialogWidth / itemWidth).roundToInt()
        doodleViewManager = GridLayoutManager(activity, numColumns) // a layout manager

        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_workspace_page, container, false)

        // start recycler view
        val myDataGrayscale = root.findViewById<RecyclerView>(R.id.recyclerviewGrayscale)
        myDataGrayscale.apply {
            // improve performance if changes in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // Specify a layout manager
            layoutManager = grayscaleViewManager
            // specify an viewAdapter
            adapter = grayscaleViewAdapter
        }
        grayscaleRecyclerview = myDataGrayscale


        // start recycler view
        val myDataVector = root.findViewById<RecyclerView>(R.id.recyclerviewVector)
        myDataVector.apply {
            // improve performance if changes in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // Specify a layout manager
            layoutManager = vectorViewManager
            // specify an viewAdapter
            adapter = vectorViewAdapter
        }
        vectorRecyclerview = myDataVector

        // start recycler view for cubiio2 devices
        val myDataCubiio2 = root.findViewById<RecyclerView>(R.id.recyclerviewCubiio2List)
        myDataCubiio2.apply {
            // improve performance if changes in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // Specify a layout manager
            layoutManager = cubiio2ViewManager
            // specify an viewAdapter
            adapter = cubiio2RecyclerviewAdaptor
        }
        cubiio2Recyclerview = myDataCubiio2


        // start recycler view
        val myDataFont = root.findViewById<RecyclerView>(R.id.recyclerviewFonts)
        myDataFont.apply {
            // improve performance if changes in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // Specify a layout manager
            layoutManager = fontViewManager
            // specify an viewAdapter
            adapter = fontViewAdapter
        }
        fontRecyclerview = myDataFont


        // start recycler view for the doodle items
        val myDataDoodle = root.findViewById<RecyclerView>(R.id.recyclerviewDoodles)
        myDataDoodle.apply {
            // improve performance if changes in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // Specify a layout manager
            layoutManager = doodleViewManager
            // specify an viewAdapter
            adapter = doodleViewAdapter
        }
        doodleRecyclerview = myDataDoodle

        // Only adapters and recycler views are set up here; the canvas, the layer views, all
        // listeners and all observers are attached in onStart, which runs after the view exists.
        return root
    }

    /**
     * Rebuilds the whole screen on each start. onStop removes every workspace child, clears the
     * adapters and drops the commands, so this method adds the canvas and layers again from the
     * view model and registers every listener and observer anew.
     */
    override fun onStart() {
        super.onStart()

        //Bind service
        try {
            // BIND_AUTO_CREATE creates the service if needed; the binder only arrives later in
            // onServiceConnected, not during this call.
            val intent = Intent(context, Cubiio2Service::class.java)
            activity?.bindService(intent, cubiio2ServiceConnection, Context.BIND_AUTO_CREATE)
        }catch (e : Exception){
            e.printStackTrace()
        }

        //Set layout
        val orientation = resources.configuration.orientation
        // The right-hand panel with the layer lists and the detail panel is shown only in
        // landscape.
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
            requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams.height = uiViewModel.cubiio2Config.value!!.workspaceHeight * uiViewModel.cubiio2Config.value!!.dpm //workspace height in physical pixel
            // The params are read back as ConstraintLayout params because the frame sits in a
            // ConstraintLayout; the width and height just set are what the new CanvasLayer
            // receives.
            var clLayoutParams = requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams

            // Make a canvasLayer to draw
            canvasLayer = CanvasLayer(requireContext(), clLayoutParams.width, clLayoutParams.height, density, uiViewModel.cubiio2Config.value!!.dpm)
            //Set outer rect size
            //need listener because don't know view's width and height
            requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so it runs on the first layout pass only;
                    // later passes would otherwise set the workspace size again on every layout.
                    requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    canvasLayer!!.setWorkspaceWidthAndHeight(requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).width, requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).height)
                }
            })

            // Stored so that later starts take the reuse branch above instead of building another
            // canvas.
            uiViewModel.canvasLayer.value = canvasLayer!!
        }
        // The canvas is added before any layer, so every layer view is drawn on top of it.
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(canvasLayer!!)

        //If no layer exists yet, load; else re-attach the existing layers
        if (uiViewModel.grayscaleLayer.value!!.size + uiViewModel.vectorLayer.value!!.size == 0) {
            // An empty pair of lists means nothing has been loaded yet: onLoad reads the saved
            // task on the IO dispatcher, attaches the layers itself and hides the loading overlay
            // when done.
            editModeHelper.onLoad()
        } else {
            // Vector layers are added before grayscale layers, so grayscale layers sit above them
            // in the frame. Each layer is first taken from any old parent, since adding a view
            // that still has a parent throws IllegalStateException.
            for(layer in uiViewModel.vectorLayer.value!!){
                if(layer.parent != null)
                    (layer.parent as ViewGroup).removeView(layer)
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
            }
            for(layer in uiViewModel.grayscaleLayer.value!!){
                if(layer.parent != null)
                    (layer.parent as ViewGroup).removeView(layer)
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
            }

            // The layers already exist, so nothing is loading and the overlay is hidden here
            // instead of by onLoad.
            requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.GONE
        }

        //Add touch listener
        touchEventHandler = TouchEventHandler(requireContext())
        touchEventHandler!!.setListener(this)
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).setOnTouchListener(touchEventHandler)

        //Undo redo command pattern
        cmdScaleRotateMoveCanvas = CmdScaleRotateMoveCanvas(canvasLayer!!, uiViewModel)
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
                val fontName = field.name
                // Add the font resource ID and name to the lists
                fontIds.add(fontId)
                fontNames.add(fontName)
            } catch (e: Exception) {
                // Handle the exception if the resource ID cannot be retrieved
                e.printStackTrace()
            }
        }
        // The font observers are registered further down; LiveData delivers the latest value to an
        // observer when it starts observing, so they still receive these lists.
        uiViewModel.fontId.value = fontIds
        uiViewModel.fontName.value = fontNames

        //Task name
        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setText(
            uiViewModel.currentTaskName.value)
        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).onFocusChangeListener =
            object : View.OnFocusChangeListener{
                override fun onFocusChange(p0: View?, p1: Boolean) {
                    // Gaining focus clears the field and opens the keyboard; the name is stored
                    // only when Done is pressed below.
                    if(p1){
                        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setText("")
                        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                        inputMethodManager.showSoftInput(p0, 0)
                    }
                }
            }
        requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                // Done stores the new name in the view model and writes it to the task's saved
                // data under the current project and task UUIDs; any other action returns false so
                // the default handling runs.
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    uiViewModel.currentTaskName.value = requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).text.toString()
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
                // All leave buttons go through onSaveAndLeave, which saves first and passes the
                // leave code on to saveAndLeave.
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
                // Deletion runs as a command, so it can be undone.
                editModeHelper.removeSelectedLayers()
            }
        })
        //Undo
        requireView().findViewById<ImageView>(R.id.imgUndo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Undo and redo replay the commands recorded by commandInvoker, including
                // gestures, panel edits, selections, added layers and deletions.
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
            // Only the icon of the current canvas size is shown. Tapping it calls
            // onWorkingSpaceSizeChanged, which switches to the other size and swaps the two icons.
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
                // A plain save: PURE_SAVE keeps the user on this screen.
                editModeHelper.onSaveAndLeave(PURE_SAVE)
            }
        })

        //Camera
        requireView().findViewById<ImageView>(R.id.imgCamera).setOnClickListener(WorkspacePageFragmentCameraClickSwallower)
        //Grid 2
        requireView().findViewById<ImageView>(R.id.imgGrid2).setOnClickListener(WorkspacePageFragmentGrid2ClickSwallower)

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
                // Shows the choice between gallery and camera; the gallery text, the camera text
                // and a tap on the mask each close it.
                requireView().findViewById<ConstraintLayout>(R.id.layoutChooseImgSrc).visibility = View.VISIBLE
                toolModeHelper.setImageInputMode()
            }
        })
        requireView().findViewById<TextView>(R.id.txtChooseImgFromGallery).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutChooseImgSrc).visibility = View.GONE
                // The activity starts the picker, so the picked file goes back to the activity,
                // not to this fragment.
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
                // Going back to the basic lists keeps layerToSet as it is, so the detail panel's
                // handlers still act on that layer.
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
                    // Done renames layerToSet and refreshes both lists, since the layer can be in
                    // either one.
                    layerToSet!!.layerName = requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).text.toString()
                    grayscaleViewAdapter.notifyChange()
                    vectorViewAdapter.notifyChange()
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
                    inputMethodManager.hideSoftInputFromWindow(p0!!.windowToken, 0)
                    return true
                }
                return false
            }
        })

        requireView().findViewById<android.widget.Button>(R.id.btnLaserPreview).setOnClickListener(UploadPreviewClickListener(this))

        requireView().findViewById<TextView>(R.id.txtSaveLayerName).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Same rename as the Done action above, but the keyboard is left open.
                layerToSet!!.layerName = requireView().findViewById<EditText>(R.id.edtxtLayerNameMore).text.toString()
                grayscaleViewAdapter.notifyChange()
                vectorViewAdapter.notifyChange()
            }
        })

        //Change x
        requireView().findViewById<EditText>(R.id.edtxtX).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                if(p1 == EditorInfo.IME_ACTION_DONE) {
                    // The X, Y, width, height and rotate fields share one pattern: take the before
                    // state, change the layer, take the after state, record the command and start
                    // a new one so the next edit is a separate undo step.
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
                        // Text that does not parse as a float shows a toast and returns true, so
                        // the action is consumed and nothing is recorded; the next edit's
                        // setOriginalState replaces the before state taken above.
                        return true
                    }
                    // The typed value becomes the layer's center X as entered, with no conversion.
                    layerToSet!!.centerPositionX = value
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
                    // The width is set in millimetres; with fixRatio on the height follows, so the
                    // height field is refreshed from the layer after the change.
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
                    // The height is set in millimetres; with fixRatio on the width follows, so the
                    // width field is refreshed from the layer.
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
                    // The panel shows the angle as (360 - rotate) % 360, so a typed value is
                    // stored negated: typing 30 sets rotate to -30, which reads back as (360 + 30)
                    // % 360 = 30.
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
                    // Lowering rotate by 1 raises the shown angle by 1: rotate -30 becomes -31,
                    // shown as (360 + 31) % 360 = 31.
                    layerToSet!!.rotate = layerToSet!!.rotate - 1

                    requireView().findViewById<EditText>(R.id.edtxtRotate).setText(((360f - layerToSet!!.rotate) % 360f).toString())

                    layerToSet!!.invalidate()
            }
        })
        //Change rotate
        requireView().findViewById<TextView>(R.id.txtRotateSubtract).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                    // Raising rotate by 1 lowers the shown angle by 1: rotate 0 becomes 1, shown
                    // as (360 - 1) % 360 = 359.
                    layerToSet!!.rotate = layerToSet!!.rotate + 1

                    requireView().findViewById<EditText>(R.id.edtxtRotate).setText(((360f - layerToSet!!.rotate) % 360f).toString())

                    layerToSet!!.invalidate()
            }
        })

        requireView().findViewById<Switch>(R.id.switchFixRatio).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                // Read by setWidthInMM and setHeightInMM and by the scale gesture, which scale
                // both axes by one factor when it is on.
                layerToSet!!.fixRatio = p1
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.layoutNext).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Saves first; UPLOAD_AND_LEAVE is then handed on to saveAndLeave.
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
                    // The typed percent must lie in 0 to 100 inclusive; 100 maps to a brightness
                    // of 1.0 and 0 to 0.0.
                    if(value > 100 || value < 0){
                        //Show toast
                        var msg = resources.getString(R.string.workspace_number_out_of_0_and_100)
                        Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                        return true
                    }
                    // The current pair is the undo baseline, taken before brightness changes.
                    cmdBrightnessContrast!!.setOriginalState(brightness, contrast)
                    brightness = value*0.01f
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)
                    cmdBrightnessContrast!!.setChangedState(brightness, contrast)
                    commandInvoker.add(cmdBrightnessContrast!!)
                    cmdBrightnessContrast = CmdBrightnessContrast(uiViewModel)

                    (layerToSet as BitmapLayer).setHalftone(requireView().findViewById<Switch>(R.id.switchHalftone).isChecked,
                        requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(), uiViewModel)

                    // Setting progress from code calls onProgressChanged with fromUser false when
                    // the value changes, which rewrites brightness and the text field but not the
                    // bitmap. A typed 75.5 gives brightness 0.755, then 0.75 once the seek bar
                    // writes 75 back.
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
                // Runs for user drags and for progress set from code; only user changes repaint
                // the bitmap, while both rewrite brightness and the text field.
                brightness = p1*0.01f

                if(p2) {
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)
                }

                requireView().findViewById<EditText>(R.id.edtxtBrightness).setText(p1.toString())
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                // A whole drag is one undo step: the state when the touch starts against the state
                // when it ends.
                cmdBrightnessContrast!!.setOriginalState(brightness, contrast)
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                // On release the drag is recorded and the halftone is applied again with the
                // current switch state and size field.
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
                    // The typed percent becomes contrast in 0..1, for example 40 gives 0.4;
                    // brightness is sent along unchanged.
                    contrast = value*0.01f
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)
                    cmdBrightnessContrast!!.setChangedState(brightness, contrast)
                    commandInvoker.add(cmdBrightnessContrast!!)
                    cmdBrightnessContrast = CmdBrightnessContrast(uiViewModel)

                    (layerToSet as BitmapLayer).setHalftone(requireView().findViewById<Switch>(R.id.switchHalftone).isChecked,
                        requireView().findViewById<EditText>(R.id.edtxtHalftone).text.toString().toInt(), uiViewModel)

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
                // Same as the brightness bar: only user changes repaint the bitmap, and both
                // rewrite contrast and the text field.
                contrast = p1*0.01f
                if(p2)
                    //Change
                    (layerToSet as BitmapLayer).updateBitmapContrastBrightness(contrast, brightness)

                requireView().findViewById<EditText>(R.id.edtxtContrast).setText(p1.toString())
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                // A whole contrast drag is one undo step, as for brightness.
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
                // Turning on acts only on a selected BitmapLayer that has no halftone yet and sets
                // halftoneDone to false before the work starts; turning off acts only on one that
                // has a halftone and sets halftoneDone to true. HalftoneDoneObserver reacts to
                // that value.
                if(p1){//true
                    if(layerToSet!!.isUserSelected && layerToSet is BitmapLayer && !(layerToSet!! as BitmapLayer).isHalftone){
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
                    // A new size is applied only while the switch is on and layerToSet is a
                    // selected BitmapLayer; halftoneDone goes false first, as when the switch is
                    // turned on.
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

        requireView().findViewById<ImageView>(R.id.imgConvert).setOnClickListener(BmpToVectorClickListener(this))

        //Flip horizontal
        requireView().findViewById<ImageView>(R.id.imgFlipHorizontal).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Each tap toggles the flag and redraws the layer.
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
                // Opens the type panel on layerToSet, which must be a TextLayer since
                // setTypeSpecificLayerMode casts it.
                toolModeHelper.setTypeSpecificLayerMode()
            }
        })

        // The scan popup starts hidden on each start.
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
                // Stops the scan in the service; the popup closes at once, without waiting for the
                // /stop_scan callback.
                cubiio2Service.stopScanNetwork()

                requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearchInWorkspace).visibility = View.GONE
            }
        })

        //Cancel upload
        requireView().findViewById<ConstraintLayout>(R.id.layoutUpload).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgUploadCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                cubiio2Service.cancelUpload()
                // Resetting sets numToUpload to 0, so a progress message that still arrives cannot
                // mark this upload done.
                editModeHelper.resetUploadCounting()
                requireView().findViewById<ConstraintLayout>(R.id.layoutUpload).visibility = View.GONE
            }
        })

        requireView().findViewById<ImageView>(R.id.imgTypeCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // needPrint false makes refreshState skip adding a new text layer when the mode
                // changes below.
                typer!!.needPrint = false
                toolModeHelper.setLayerSelectorMode()
            }
        })
        requireView().findViewById<ImageView>(R.id.imgTypeDone).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Done only changes the mode; refreshState commits the text on the way.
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
                // Wraps from ALIGN_RIGHT back to ALIGN_LEFT and otherwise steps the int by one;
                // the input and its container take the matching gravity as a preview, and the icon
                // shows the new alignment.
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
                // New shapes start at offset 0 and are added through CmdAddLayer, so adding can be
                // undone; the tool then returns to layer selection and the shape panel closes.
                val circle = PolygonShape(requireContext(), canvasLayer!!, PolygonShape.CIRCLE)
                circle.offsetX = 0f
                circle.offsetY = 0f
                CmdAddLayer(uiViewModel, circle, requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)).let {
                    commandInvoker.execute(it)
                }
                toolModeHelper.setLayerSelectorMode()
                requireView().findViewById<LinearLayout>(R.id.layoutShape).visibility = View.GONE
            }
        })
        requireView().findViewById<ImageView>(R.id.imgRoundRectangle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val rr = PolygonShape(requireContext(), canvasLayer!!, 4)
                rr.offsetX = 0f
                rr.offsetY = 0f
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
                rr.offsetX = 0f
                rr.offsetY = 0f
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
                // rejected, and so is text that is not a number.
                if((requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString().toFloatOrNull()?.roundToInt() ?: 0) < 3){
                    var msg = resources.getString(R.string.workspace_polygon_sides_warning_msg)
                    Toast.makeText(requireContext(),  msg, Toast.LENGTH_SHORT).show()
                }else {
                    val rr = PolygonShape(
                        requireContext(),
                        canvasLayer!!,
                        requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString()
                            .toFloat().roundToInt()
                    )
                    rr.offsetX = 0f
                    rr.offsetY = 0f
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
                    // Same side-count rule as the OK button; with fewer than 3 the toast shows and
                    // false is returned.
                    if((requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString().toFloatOrNull()?.roundToInt() ?: 0) >= 3) {
                        val rr = PolygonShape(
                            requireContext(),
                            canvasLayer!!,
                            requireView().findViewById<EditText>(R.id.edtxtPolygonSides).text.toString()
                                .toFloat().roundToInt()
                        )
                        rr.offsetX = 0f
                        rr.offsetY = 0f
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
                // Each tap flips whether the vector preview is shown and colours the button to
                // match; the flag is kept in editModeHelper.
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
                // Each tap flips whether the bitmap preview is shown and colours the button to
                // match.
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
        requireView().findViewById<ImageView>(R.id.imgToVectorWhiteBlack).setOnClickListener(WhiteBlackToggleClickListener(this))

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
                // Each final move of the range thumbs runs the conversion again.
                editModeHelper.convertToVector()
            }
        })

        requireView().findViewById<LinearLayout>(R.id.layoutToVectorOK).setOnClickListener(ConvertClickListener(this))

        requireView().findViewById<TextView>(R.id.txtFillDialogFill).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Choosing a fill option stores its code (FILL 0, gaps 1 to 3) and runs the
                // conversion again; NO_FILL at -1 turns the button back to black.
                editModeHelper.convertDialogFill = editModeHelper.FILL
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialog1PxGap).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.convertDialogFill = editModeHelper.GAP_1PX
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialog2PxGap).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.convertDialogFill = editModeHelper.GAP_2PX
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialog3PxGap).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.convertDialogFill = editModeHelper.GAP_3PX
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_orange)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })
        requireView().findViewById<TextView>(R.id.txtFillDialogNoFill).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                editModeHelper.convertDialogFill = editModeHelper.NO_FILL
                requireView().findViewById<ImageView>(R.id.imgToVectorFill).setBackgroundResource(R.drawable.to_vector_btn_black)
                requireView().findViewById<ConstraintLayout>(R.id.layoutConvertFill).visibility = View.GONE
                editModeHelper.convertToVector()
            }
        })

        requireView().findViewById<View>(R.id.viewDoodleMask).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.GONE
                // Closing the doodle panel returns to hand mode.
                toolModeHelper.setHandMode()
            }
        })

        requireView().findViewById<SeekBar>(R.id.seekBarGrayscaleDrawStrokeWidth).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // The drawer is null when not drawing, so the call is skipped then.
                grayscaleDrawer?.setPaintStrokeWidth(p1.toFloat())
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {

            }

        })

        requireView().findViewById<TextView>(R.id.txtFinishGrayscaleDraw).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                toolModeHelper.setLayerSelectorMode()
                // refreshState has already committed the drawing and set the drawer to null, so
                // resetting the slider to 10 changes only the slider.
                requireView().findViewById<SeekBar>(R.id.seekBarGrayscaleDrawStrokeWidth).progress = 10
            }
        })

        // Observers are tied to this fragment's lifecycle and registered on each start.
        msgModel.imgBitmap.observe(this, BitmapObserver(this))
        msgModel.driveFileSrc.observe(this, DriveFileObserver(this))
        uiViewModel.connectedCubiio2.observe(this, object : Observer<Cubiio2Service.MachineInfo?> {
            override fun onChanged(info: Cubiio2Service.MachineInfo?) {

                // Null means disconnected: the light icon and the disconnected text are shown;
                // otherwise the green icon and the machine's name.
                cubiio2RecyclerviewAdaptor.setConnectedMachine(info)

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
                    // Only a layer without a name (a new one) is named, by its list position; a
                    // loaded or typed name is kept.
                    if (ly.layerName == null) ly.layerName = resources.getString(R.string.workspace_grayscale_layer_name) + count
                    // count advances for every layer, named or not, so an unnamed layer at index 2
                    // gets the name prefix followed by 2.
                    count++
                }

                // Each change replaces the adapter's data with a copy of the new list.
                grayscaleViewAdapter.setData(list.toMutableList())
            }
        })

        uiViewModel.vectorLayer.observe(this, object : Observer<List<VectorLayer>> {
            override fun onChanged(list: List<VectorLayer>) {

                //Rename
                var count = 0
                for (ly in list){
                    // Same naming rule as the grayscale list, with the vector name prefix.
                    if (ly.layerName == null) ly.layerName = resources.getString(R.string.workspace_vector_layer_name) + count
                    count++
                }

                vectorViewAdapter.setData(list.toMutableList())
            }
        })

        uiViewModel.scannedCubiio2List.observe(this, object : Observer<List<Cubiio2Service.MachineInfo>>{
            override fun onChanged(list : List<Cubiio2Service.MachineInfo>){
                // The /scan branch of updateFromService sets this list with one more machine each
                // time.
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

        uiViewModel.canvasLayer.observe(this, object : Observer<CanvasLayer?>{
            override fun onChanged(canvasLayer: CanvasLayer?) {
                // Keeps the fragment field on the same instance as the view model, for example
                // after onWorkingSpaceSizeChanged sets it.
                if(canvasLayer != null){
                    //Let the canvasLayer follow the instance in viewModel
                    this@WorkspacePageFragment.canvasLayer = canvasLayer
                }
            }
        })

        uiViewModel.currentTaskName.observe(this, object : Observer<String?>{
            override fun onChanged(s: String?) {
                // Also rewrites the field when Done stores a new name.
                requireView().findViewById<EditText>(R.id.edtxtTaskNameInWorkspace).setText(s)
            }
        })

        uiViewModel.halftoneDone.observe(this, HalftoneDoneObserver(this))
    }

    /**
     * Undoes onStart: unregisters and unbinds, strips every child from the workspace so onStart
     * can add them again, clears the adapters and drops the per-start commands. The layers stay in
     * the view model.
     */
    override fun onStop(){
        super.onStop()

        try {
            // In a try because the service may not have connected yet, in which case reading the
            // lateinit field throws.
            cubiio2Service.removeListener(this)
            activity?.unbindService(cubiio2ServiceConnection)
        }catch (e: Exception){
            e.printStackTrace()
        }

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



    /**
     * In hand mode a drag pans the canvas and every layer redraws; in layer-selector mode every
     * layer gets the move; in any other mode the drag is ignored.
     */
    override fun onTranslating(xChange: Float, yChange: Float) {
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            canvasLayer?.onTranslate(xChange, yChange)

            uiViewModel.grayscaleLayer.value?.forEach {
                it.invalidate()
            }

            uiViewModel.vectorLayer.value?.forEach {
                it.invalidate()
            }


        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            uiViewModel.grayscaleLayer.value?.forEach {
                it.onTranslate(xChange, yChange)
            }

            uiViewModel.vectorLayer.value?.forEach {
                it.onTranslate(xChange, yChange)
            }
        }
    }

    override fun onScaling(scaleXChange: Float, scaleYChange: Float, centerX: Float, centerY: Float) {
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            // The canvas always scales by the larger of the two factors, so 1.10 and 1.05 give
            // 1.10 on both axes.
            canvasLayer?.onScale(max(scaleXChange, scaleYChange), max(scaleXChange, scaleYChange), centerX, centerY)

            uiViewModel.grayscaleLayer.value?.forEach {
                it.invalidate()
            }

            uiViewModel.vectorLayer.value?.forEach {
                it.invalidate()
            }


        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            hasScaledOrRotated = true
            uiViewModel.grayscaleLayer.value?.forEach {
                // Fixed-ratio layers take the larger factor on both axes; other layers take each
                // axis as given.
                if (it.fixRatio) {
                    it.onScale(max(scaleXChange, scaleYChange), max(scaleXChange, scaleYChange))
                } else {
                    it.onScale(scaleXChange, scaleYChange)
                }
            }

            uiViewModel.vectorLayer.value?.forEach {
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
            // Rotation only acts in layer-selector mode; hand mode does not rotate the canvas.
            hasScaledOrRotated = true

            uiViewModel.grayscaleLayer.value?.forEach {
                it.onRotate(rotateChange)
            }

            uiViewModel.vectorLayer.value?.forEach {
                it.onRotate(rotateChange)
            }
        }
    }

    override fun onDrawing(x: Float, y: Float) {
        // Either drawer may be null; each one that exists gets the point.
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
        // Takes the before snapshot of a gesture; onActionUp takes the after snapshot and records
        // the pair in the same mode.
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            cmdScaleRotateMoveCanvas!!.setOriginalState()
        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            cmdScaleRotateMoveLayers!!.setOriginalState()
        }
    }

    override fun onActionUp() {
        if (toolModeHelper.getMode() == toolModeHelper.HAND) {
            cmdScaleRotateMoveCanvas!!.setChangedState()
            commandInvoker.add(cmdScaleRotateMoveCanvas!!)
            // The new command gets the current canvasLayer, which may have been replaced since
            // onStart by a size change.
            cmdScaleRotateMoveCanvas = CmdScaleRotateMoveCanvas(canvasLayer, uiViewModel)
        } else if (toolModeHelper.getMode() == toolModeHelper.LAYER_SELECTER) {
            // Recompute the layers' geometry in the background after a scale or rotate gesture
            if (hasScaledOrRotated) {
                // Each layer gets its own coroutine on Dispatchers.Default, so layers are
                // recomputed in parallel with each other. The command below is recorded and the
                // fields are filled before these coroutines finish.
                uiViewModel.grayscaleLayer.value!!.forEach {
                    launch(Dispatchers.Default) {
                        WorkspacePageFragmentGrayscaleBorderUpdate(it).invoke()
                    }
                }

                uiViewModel.vectorLayer.value!!.forEach {
                    launch(Dispatchers.Default) {
                        WorkspacePageFragmentVectorBorderUpdate(it).invoke()
                    }
                }

                hasScaledOrRotated = false
            }
            // The command is recorded on every release in this mode, even a tap that moved
            // nothing.
            cmdScaleRotateMoveLayers!!.setChangedState()
            commandInvoker.add(cmdScaleRotateMoveLayers!!)
            cmdScaleRotateMoveLayers = CmdScaleRotateMoveLayers(uiViewModel)

            // Refreshes the detail panel fields for the chosen layer after the gesture, with the
            // same negated angle display as when the panel opens.
            layerToSet?.let {
                view!!.findViewById<EditText>(R.id.edtxtX).setText(it.centerPositionX.toString())
                view!!.findViewById<EditText>(R.id.edtxtY).setText(it.centerPositionY.toString())
                view!!.findViewById<EditText>(R.id.edtxtWidth).setText(it.widthInMM.toString())
                view!!.findViewById<EditText>(R.id.edtxtHeight).setText(it.heightInMM.toString())
                view!!.findViewById<EditText>(R.id.edtxtRotate).setText(((360f - it.rotate)%360f).toString())
            }

        }
    }

    override fun recyclerviewClick(layer: UserLayer, clickType: Int) {
        // Handles taps from both layer lists; clickType picks the action, and a tap on the name
        // does nothing.
        if (clickType == LayerRecyclerviewAdaptor.CLICK_NAME) {
        } else if (clickType == LayerRecyclerviewAdaptor.CLICK_MORE) {
            // CLICK_MORE makes this layer the one the detail panel edits and, through an undoable
            // command, the only selected layer; its border is computed on Dispatchers.Default
            // while the panel is filled.
            layerToSet = layer
            launch(Dispatchers.Default) {
                layerToSet!!.calculateBorder()
            }
            val cmd = CmdSelectOnlyOneLayer(layerToSet!!, uiViewModel)
            commandInvoker.execute(cmd)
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

            // Each layer type shows its own panel sections: only BitmapLayer gets adjust and image
            // filter, only TextLayer gets the text section. Gcode is tested before Vector, so a
            // layer matching both gets the Gcode sections.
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

                requireView().findViewById<EditText>(R.id.edtxtHalftone).setText(
                    (layerToSet as BitmapLayer).halftoneSize.toString()
                )
                requireView().findViewById<Switch>(R.id.switchHalftone).isChecked =
                    (layerToSet as BitmapLayer).isHalftone
                // The adjust fields start from this layer's own values: they are the undo baseline
                // and the value sent along with each edit of the other one.
                brightness = (layerToSet as BitmapLayer).brightness
                // These values also become the start of the next brightness or contrast edit.
                contrast = (layerToSet as BitmapLayer).contrast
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
            // Visibility toggles and the layer redraws; uploadLayers and checkIfAvailableToUpload
            // skip hidden layers.
            layer.isVisible = !layer.isVisible
            layer.invalidate()
        } else if (clickType == LayerRecyclerviewAdaptor.CLICK_ITEM) {
            // Selection toggles through a command bound to the layer's own list adapter, so undo
            // restores both the layer and its row.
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

    override fun afterDrag(adaptor: RecyclerView.Adapter<LayerRecyclerviewAdaptor.MyViewHolder>) {
        if (adaptor == grayscaleViewAdapter) {
            // Writing the adapter's new order back also fires the list observer, which sets the
            // adapter data again from this list.
            uiViewModel.grayscaleLayer.value = grayscaleViewAdapter.data.toList() as List<GrayscaleLayer>
        } else if (adaptor == vectorViewAdapter) {
            uiViewModel.vectorLayer.value =
                vectorViewAdapter.data.toList() as List<VectorLayer>
        }
        // Rebuild the workspace so the layer views follow the new order
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).removeAllViews()
        requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(canvasLayer)

        for (layer in uiViewModel.vectorLayer.value!!) {
            if (layer.parent != null) {
                (layer.parent as ViewGroup).removeView(layer)
            }
            requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
        }
        for (layer in uiViewModel.grayscaleLayer.value!!) {
            if (layer.parent != null) {
                (layer.parent as ViewGroup).removeView(layer)
            }
            requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(layer)
        }
    }

    override fun recyclerviewClick(cubiio2: Cubiio2Service.MachineInfo) {
        // The chosen machine's IP goes to the service, then the machine is stored as connected,
        // which updates the name and the light through the observer.
        cubiio2Service.useCubiio2(cubiio2.ip)
        uiViewModel.connectedCubiio2.value = cubiio2

        val popup =
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.layoutPopUpSearchInWorkspace)
        popup.visibility = View.GONE

    }

    override fun recyclerviewClick(fontName: String, fontId: Int) {
        // FONT_NOT_DOWNLOADED cancels typing: needPrint false stops refreshState from adding a
        // text layer, and the panel closes in layer-selector mode.
        if (fontId == FontsRecyclerviewAdaptor.FONT_NOT_DOWNLOADED) {
            typer?.needPrint = false
            requireView().findViewById<LinearLayout>(R.id.layoutTypeFont).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewMaskTypeFont).visibility = View.GONE
            toolModeHelper.setLayerSelectorMode()
        } else {
            val edtxtTyper = requireView().findViewById<EditText>(R.id.edtxtType)
            // The input previews the chosen typeface; the name is kept for saveTextToBitmap.
            edtxtTyper.typeface =
                ResourcesCompat.getFont(requireContext(), fontId)
            typerFontName = fontName
            requireView().findViewById<LinearLayout>(R.id.layoutTypeFont).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewMaskTypeFont).visibility = View.GONE
        }
    }

    override fun recyclerviewClickDoodle(doodleUID: String) {
        requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.VISIBLE

        // The token !! needs a login; setCloudMode checks the token before this panel can be
        // shown.
        clubHelper.downloadDoodle(
            uiViewModel.authToken.value!!,
            doodleUID,
            DoodleSuccessCallback(RecyclerviewClickDoodleHandler(this))
        )
    }

    /**
     * Service results arrive as URIs: the path names the event and the URI fragment carries its
     * data. Anything that touches views or LiveData is posted to Dispatchers.Main.
     */
    override fun updateFromService(uri: Uri) {
        // Service return result via here
        System.out.println(uri.path)
        when (val path = uri.path) {
            null -> {
            }
            else -> {
                when (path) {
                    "/scan" -> {
                        launch(Dispatchers.Main) {
                            // The fragment is name and IP separated by a newline. The machine is
                            // added to a copy of the scanned list and the copy is set, so the
                            // observer receives a new list.
                            val name = uri.fragment!!.split("\n")[0]
                            val ip = uri.fragment!!.split("\n")[1]

                            val scannedMachines = ArrayList<Cubiio2Service.MachineInfo>()
                            if (uiViewModel.scannedCubiio2List.value != null)
                                if (uiViewModel.scannedCubiio2List.value!!.isNotEmpty())
                                    scannedMachines.addAll(uiViewModel.scannedCubiio2List.value!!)

                            scannedMachines.add(Cubiio2Service.MachineInfo(name, ip))
                            uiViewModel.scannedCubiio2List.value = scannedMachines
                        }
                    }
                    "/checkCubiio2" -> {
                        // The fragment is firmware and model separated by a slash, so "1.2.0/X"
                        // gives firmware "1.2.0" and model "X"; both are stored on Main before the
                        // upload checks read them.
                        val infos = uri.fragment!!.split("/")
                        launch(Dispatchers.Main) {
                            uiViewModel.cubiio2FwVersion.value = infos[0]
                            uiViewModel.cubiio2Model.value = infos[1]
                            checkIfAvailableToUpload()
                        }
                    }
                    "/stop_scan" -> {
                        launch(Dispatchers.Main) {
                            requireView().findViewById<ProgressBar>(R.id.progressBarSearching)?.setVisibility(View.GONE)
                        }
                    }
                    "/upload_progress" -> {
                        launch(Dispatchers.Main) {
                            // Ignored once isUploadDone is set.
                            if (!isUploadDone) {
                                // The fragment is file name and percent separated by a slash; the
                                // percent goes to the progress bar and its label.
                                val fileName = uri.fragment!!.split("/")[0]
                                val progressStr =  uri.fragment!!.split("/")[1]

                                val uploadingMsg =
                                    resources.getString(R.string.workspace_upload_msg_1)
                                requireView().findViewById<TextView>(R.id.txtUploadStatus).text =
                                    uploadingMsg + " [" + uiViewModel.currentTaskName.value + ": " + fileName + "]"


                                requireView().findViewById<ProgressBar>(R.id.progressBar).progress = progressStr.toInt()
                                requireView().findViewById<TextView>(R.id.txtUploadProgress).text =
                                    progressStr

                                // check whether last layer finished uploading
                                if (progressStr == "100" && fileName != lastUploadedFileName) {
                                    uploadedNum += 1
                                    lastUploadedFileName = fileName
                                }

                                // upload done
                                if (numToUpload != 0) {
                                    // With numToUpload 2: a.bmp at 100 makes uploadedNum 1,
                                    // further 100 messages for a.bmp are skipped, and b.bmp at 100
                                    // makes it 2, which sets isUploadDone.
                                    if (uploadedNum == numToUpload) {
                                        isUploadDone = true
                                    }
                                }

                                System.out.println("upload_progress, fileName:$fileName, progress:$progressStr")
                                System.out.println(
                                    "upload_progress, numToUpload:" + numToUpload + ", uploadedNum:" +
                                            uploadedNum + ", lastUploadedFileName:" + lastUploadedFileName
                                )
                                System.out.println("upload_progress, isUploadDone:$isUploadDone")

                            }
                        }
                    }
                    "/upload" -> {
                        val task = uri.fragment!!
                        // The JSON is parsed on the calling thread, before either post below.
                        val obj = JSONObject(task)

                        // The JSON payload must hold a boolean "success". Navigation needs both
                        // that and every file reported at 100; isUploadDone is set on Main by the
                        // progress posted before this answer, so it is read on Main after it.
                        launch(Dispatchers.Main) {
                        if (isUploadDone && obj.get("success") == true) {

                            // clean up
                            cubiio2Service.clearEngraveData()

                                findNavController().navigate(R.id.action_workSpaceFragment_to_engravingFragment)
                        }
                        }

                        // On failure the counters reset and the upload panel closes.
                        if (obj.get("success") == false) {
                            launch(Dispatchers.Main) {
                                editModeHelper.resetUploadCounting()
                                val btnLayout = requireView().findViewById<ConstraintLayout>(R.id.layoutUpload)
                                btnLayout.visibility = View.GONE
                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * Runs on Main after the service reports firmware and model; the upload starts only if both
     * checks pass, and each failed check shows its own toast.
     */
    fun checkIfAvailableToUpload() {
        // check whether any visible svg layer exists
        var isSvgexist = false
        if (uiViewModel.vectorLayer.value != null) {
            for (vectorLayer in uiViewModel.vectorLayer.value!!) {
                // Only a visible Svg layer calls for the firmware check; other layers do not.
                if (vectorLayer.isVisible && vectorLayer is Svg) {
                    isSvgexist = true
                }
            }

        }

        var check1Result = 1
        if (isSvgexist) {
            // if isSvgexist, check 1: fw vers
            val fwVersion = uiViewModel.cubiio2FwVersion.value!!
            // The second dot-separated part is read as a number: "1.0.5" gives 0, which fails,
            // while "1.2" gives 2, which passes.
            if (fwVersion != "" && fwVersion.split(".")[1].toInt() < 1) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.workspace_fw_ver_too_low),
                    Toast.LENGTH_SHORT
                ).show()
                check1Result = 0
            }
        }

        // layout check
        var check2Result = 1
        val layoutSize = uiViewModel.cubiio2Config.value!!.canvasSize
        val model = uiViewModel.cubiio2Model.value
        // An A3 canvas is allowed only with the one model named here; any other model, or none
        // reported, fails.
        if (layoutSize == "A3" && model != ("PL-02B")) {
            Toast.makeText(
                requireContext(),
                getString(R.string.workspace_model_not_a3),
                Toast.LENGTH_SHORT
            ).show()
            check2Result = 0
        }

        // check 3: show global upload
        val check3Result = check1Result * check2Result
        if (check3Result == 1) {
            requireView().findViewById<ConstraintLayout>(R.id.layoutUpload).visibility =
                View.VISIBLE
            // uploadLayers resets the counters and hands each visible layer to the service.
            editModeHelper.uploadLayers()
        }

    }

    // ---- Save and Load Task related functions

    fun saveTaskIcon() {
        // make task icon
        val finalBitmap =
            Bitmap.createBitmap(
                canvasLayer!!.layerWidth!!.roundToInt(),
                canvasLayer!!.layerHeight!!.roundToInt(),
                Bitmap.Config.ARGB_8888
            )
        // Each layer draws itself onto one bitmap the size of the canvas layer, grayscale layers
        // first and vector layers over them; the thumbnail made from it is stored as the task
        // icon.
        val canvas = Canvas(finalBitmap)
        for (layer in uiViewModel.grayscaleLayer.value!!) {
            layer.drawLayerOnTaskIcon(canvas)
        }
        for (layer in uiViewModel.vectorLayer.value!!) {
            layer.drawLayerOnTaskIcon(canvas)
        }

        // store the thumbnail as the task icon
        SaveLoadHelper.setTaskIcon(
            requireContext(),
            uiViewModel.currentProjectUUID.value!!,
            uiViewModel.currentTaskUUID.value!!,
            BitmapHelper.bmpToThumbnailBmp(finalBitmap)
        )
        // Recycled once the thumbnail call has returned, which frees the full-size pixels at once.
        finalBitmap.recycle()

    }

    /**
     * Lint's Range check is suppressed because getColumnIndex is typed to allow -1 when the column
     * is missing.
     */
    @SuppressLint("Range")
    fun getFileName(uri: Uri): String? {
        var result: String? = null
        // A content URI is asked for its display name, and use closes the cursor. Any other URI,
        // or a content URI with no row, falls back to the last path segment, so "/docs/a/file.svg"
        // gives "file.svg".
        if (uri.scheme.equals("content")) {
            val cursor: Cursor? = requireActivity().contentResolver.query(uri, null, null, null, null)
            cursor.use { cursor ->
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result
    }

    // ---- Edit mode related functions
    /** Edit mode **/
    inner class EditModeHelper {
        /**
         * Fill codes for the convert dialog: FILL at 0 and the gaps at 1 to 3 are fill choices,
         * and NO_FILL at -1 means no fill.
         */
        val FILL = 0
        val NO_FILL = -1
        val GAP_1PX = 1
        val GAP_2PX = 2
        val GAP_3PX = 3
        private val canvasSizeA3 = 1
        private var canvasSizeA4 = 0
        /**
         * Whether the convert dialog shows its vector and bitmap previews; the two toggle buttons
         * flip them.
         */
        var convertDialogShowVectorVisibility = true
        var convertDialogShowBMPVisibility = true
        private val GRID_MODE_NONE = 0
        private val GRID_MODE_GRID1 = 1
        private val GRID_MODE_GRID2 = 2
        /**
         * onCanvasGridModeChanged only ever sets GRID_MODE_NONE or GRID_MODE_GRID1.
         */
        private var gridMode = GRID_MODE_NONE
        var convertDialogWhiteBlack = false
        // for convert dialog
        var convertDialogFill = NO_FILL

        /**
         * The fragment this helper belongs to. The helper files (SaveAndLeave, the convert and
         * size-change helpers) reach the fragment through it.
         */
        val fragment: WorkspacePageFragment
            get() = this@WorkspacePageFragment

        /** All layers Global View */
        fun setGlobalView(){
            // Resets the canvas transform; every layer is invalidated so it redraws under the new
            // view.
            canvasLayer!!.resetMatrix()
            uiViewModel.grayscaleLayer.value!!.forEach {
                it.invalidate()
            }
            uiViewModel.vectorLayer.value!!.forEach {
                it.invalidate()
            }
        }

        /** Set Focus View of the selected layers */
        fun setFocusView(){
            val selectedLayers = mutableListOf<UserLayer>()
            uiViewModel.grayscaleLayer.value!!.forEach {
                if(it.isUserSelected){
                    selectedLayers.add(it)
                }
            }
            uiViewModel.vectorLayer.value!!.forEach {
                if(it.isUserSelected){
                    selectedLayers.add(it)
                }
            }
            // The list holds grayscale then vector selections. With nothing selected there is
            // nothing to fit (focusOn would divide by 0), so the view stays as it is.
            if (selectedLayers.isEmpty()) return
            canvasLayer!!.focusOn(selectedLayers.toList())
            uiViewModel.grayscaleLayer.value!!.forEach {
                it.invalidate()
            }
            uiViewModel.vectorLayer.value!!.forEach {
                it.invalidate()
            }
        }

        /** Set One to One View */
        fun setOneToOne(){
            canvasLayer!!.oneToOne()
            uiViewModel.grayscaleLayer.value!!.forEach {
                it.invalidate()
            }
            uiViewModel.vectorLayer.value!!.forEach {
                it.invalidate()
            }
        }

        /** The canvas handle canvas grid on or off */
        fun onCanvasGridModeChanged() {
            // Any mode other than GRID1 turns the grid on, so the button toggles between grid on
            // and off.
            if (gridMode != GRID_MODE_GRID1) { // grid off -> grid on
                requireView().findViewById<ImageView>(R.id.imgGrid)
                    .setBackgroundColor(Color.rgb(244, 90, 33))
                canvasLayer!!.showGrid = true
                canvasLayer!!.invalidate()
                gridMode = GRID_MODE_GRID1
            } else { // grid on -> grid off
                requireView().findViewById<ImageView>(R.id.imgGrid)
                    .setBackgroundColor(0)
                canvasLayer!!.showGrid = false
                canvasLayer!!.invalidate()
                gridMode = GRID_MODE_NONE
            }
        }

        /**
         * Working Space A4 / A3 size changed
         */
        fun onWorkingSpaceSizeChanged(rerenderLayers: Boolean) {
            // Any size other than A4 switches to A4, so each call toggles between A3 and A4 and
            // swaps the size icons.
            if (uiViewModel.cubiio2Config.value!!.canvasSize == "A4") {
                uiViewModel.cubiio2Config.value = A3()
                requireView().findViewById<ImageView>(R.id.imgA3).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imgA4).visibility = View.GONE
            } else {
                uiViewModel.cubiio2Config.value = A4()
                requireView().findViewById<ImageView>(R.id.imgA3).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imgA4).visibility = View.VISIBLE

            }

            // update
            (requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas)).layoutParams.width =
                uiViewModel.cubiio2Config.value!!.workspaceWidth * uiViewModel.cubiio2Config.value!!.dpm
            (requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas)).layoutParams.height =
                uiViewModel.cubiio2Config.value!!.workspaceHeight * uiViewModel.cubiio2Config.value!!.dpm
            // The new pixel size set just above is read back from the params and passed to the
            // canvas.
            val layoutParams =
                requireView().findViewById<FrameLayout>(R.id.framelayoutCanvas).layoutParams as ConstraintLayout.LayoutParams

            // onLoad passes false because it switches the size before any layer is loaded; the
            // buttons pass true so existing layers are prepared for the new canvas.
            if (rerenderLayers) {
                uiViewModel.grayscaleLayer.value!!.forEach {
                    it.readyToRefreshCanvas()
                }
                uiViewModel.vectorLayer.value!!.forEach {
                    it.readyToRefreshCanvas()
                }
            }
            canvasLayer!!.update(
                layoutParams.width,
                layoutParams.height,
                density,
                uiViewModel.cubiio2Config.value!!.dpm
            )

            // we need to wait for framelayoutWorkspace finishing scroll view computed its position.
            // So that again we need to make rerun RefreshCanvas by OnGlobalLayout()
            val workingSpaceSizeListener =
                WorkspacePageFragmentWorkspaceResizeListener(this, rerenderLayers)
            val workspaceFrameLayout =
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
            workspaceFrameLayout.viewTreeObserver.addOnGlobalLayoutListener(
                workingSpaceSizeListener
            )
            // Publishing fires the canvasLayer observer, which keeps the fragment field on this
            // instance.
            uiViewModel.canvasLayer.value = canvasLayer
        }

        /** Remove selected layers */
        fun removeSelectedLayers(){
            val cmd = CmdRemoveLayers(
                uiViewModel,
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace)
            )
            commandInvoker.execute(cmd)
            // Asks the JVM to collect the removed layers' memory.
            System.gc()
        }

        /** Start loading progress recyclerview and views */
        fun onLoad() {
            // show the loading effect
            val layoutLoading = requireView().findViewById<ConstraintLayout>(R.id.layoutLoading)
            layoutLoading.visibility = View.VISIBLE

            // Everything below runs on the IO dispatcher so the file reads stay off the main
            // thread. Any change to LiveData or views has to switch to Main. The context is taken
            // now, so the load also ends when the user leaves meanwhile; the !! reads need the
            // project UUID, task UUID, config and canvasLayer all set.
            val context = requireContext()
            CoroutineScope(Dispatchers.IO).launch {
                // The saved canvas size is compared with the current config; when they differ, the
                // switch is scheduled on Main while loading goes on here.
                val canvasSize = SaveLoadHelper.getTaskCanvasSize(
                    context,
                    uiViewModel.currentProjectUUID.value!!,
                    uiViewModel.currentTaskUUID.value!!
                )
                if (canvasSize == "A3") {
                    if (uiViewModel.cubiio2Config.value!!.canvasSize != "A3") {
                        launch(Dispatchers.Main){
                            view ?: return@launch
                            editModeHelper.onWorkingSpaceSizeChanged(false)
                        }
                    }
                } else {
                    if (uiViewModel.cubiio2Config.value!!.canvasSize != "A4") {
                        launch(Dispatchers.Main){
                            view ?: return@launch
                            editModeHelper.onWorkingSpaceSizeChanged(false)
                        }
                    }
                }

                //  load grayscale
                val jsonGrayscaleLayer = SaveLoadHelper.loadGrayscaleLayers(
                    context,
                    uiViewModel.currentProjectUUID.value!!,
                    uiViewModel.currentTaskUUID.value!!
                )
                if (jsonGrayscaleLayer != null) {
                    // Each entry holds "type", "layerID", "properties" and an optional
                    // "layerName".
                    for (i in 0 until jsonGrayscaleLayer.length()) {
                        val layer = jsonGrayscaleLayer.get(i) as JSONObject
                        val properties = layer.get("properties") as JSONObject
                        val layerID = layer.get("layerID") as String
                        // optString with a null fallback leaves the name null when it is missing,
                        // so the list observer later names the layer by its position.
                        val layerName = layer.optString("layerName", null)
                        var currentParameterVersion: Int? = null
                        // A missing parameterVersion leaves this null, and the loader is then
                        // chosen by buildFrom below.
                        try {
                            currentParameterVersion = properties.getInt("parameterVersion")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // runBlocking waits until Main has set buildFrom, since LiveData.setValue
                        // must run on the main thread and the when below reads the value right
                        // after.
                        runBlocking(Dispatchers.Main) {
                            uiViewModel.currentProjectBuildFrom.value = properties.getInt("buildFrom")
                        }
                        when (layer.get("type") as String) {
                            "bitmap" -> {
                                // Version 1 uses the version-1 loader. Otherwise buildFrom 0 also
                                // uses it, buildFrom 2 uses the older loader, and any other
                                // buildFrom loads nothing; for example, no version with buildFrom
                                // 2 goes to loadBitmapBeforeParameterVersion1.
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadBitmapParameterVersion1(
                                            context,
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID,
                                            layerName
                                        )
                                    }
                                    else -> {
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadBitmapParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadBitmapBeforeParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            "text" -> {
                                // Same version rule for text layers.
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadTextParameterVersion1(
                                            context,
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID,
                                            layerName
                                        )
                                    }
                                    else -> {
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadTextParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadTextBeforeParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                //  load vector
                val jsonVectorLayer = SaveLoadHelper.loadVectorLayers(
                    context,
                    uiViewModel.currentProjectUUID.value!!,
                    uiViewModel.currentTaskUUID.value!!
                )
                if (jsonVectorLayer != null) {
                    for (i in 0 until jsonVectorLayer.length()) {
                        val layer = jsonVectorLayer.get(i) as JSONObject
                        val properties = layer.get("properties") as JSONObject
                        val layerID = layer.get("layerID") as String
                        val layerName = layer.optString("layerName", null)
                        var currentParameterVersion: Int? = null
                        try {
                            currentParameterVersion = properties.getInt("parameterVersion")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        runBlocking(Dispatchers.Main) {
                            uiViewModel.currentProjectBuildFrom.value = properties.getInt("buildFrom")
                        }
                        when (layer.get("type") as String) {
                            "gcode" -> {
                                // Same version rule for gcode layers.
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadGcodeParameterVersion1(
                                            context,
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID,
                                            layerName
                                        )
                                    }
                                    else -> {
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadGcodeParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadGcodeBeforeParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            "vector" -> {
                                // Same version rule for vector layers.
                                when (currentParameterVersion) {
                                    1 -> {
                                        SaveLoadHelper.loadVectorParameterVersion1(
                                            context,
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID,
                                            layerName
                                        )
                                    }
                                    else -> {
                                        when (uiViewModel.currentProjectBuildFrom.value) {
                                            0 -> {
                                                SaveLoadHelper.loadVectorParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                            2 -> {
                                                SaveLoadHelper.loadVectorBeforeParameterVersion1(
                                                    context,
                                                    canvasLayer!!,
                                                    uiViewModel,
                                                    properties,
                                                    layerID,
                                                    layerName
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            "svg" ->{
                                // svg layers exist only from parameter version 1 on
                                when (currentParameterVersion) {
                                    // Any other version, or none, skips the svg layer.
                                    1 -> {
                                        SaveLoadHelper.loadSvgParameterVersion1(
                                            context,
                                            canvasLayer!!,
                                            uiViewModel,
                                            properties,
                                            layerID,
                                            layerName
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Views are attached only after both lists are loaded, and on Main, because view
                // changes need the main thread. A view left meanwhile gets them on its next start.
                runBlocking(Dispatchers.Main) {
                    view ?: return@runBlocking
                    for (layer in uiViewModel.vectorLayer.value!!) {
                        if (layer.parent != null) {
                            (layer.parent as ViewGroup).removeView(layer)
                        }
                        view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                            .addView(layer)
                    }
                    for (layer in uiViewModel.grayscaleLayer.value!!) {
                        if (layer.parent != null) {
                            (layer.parent as ViewGroup).removeView(layer)
                        }
                        view!!.findViewById<FrameLayout>(R.id.framelayoutWorkspace)
                            .addView(layer)
                        // The halftone is applied again with the saved setting and size once the
                        // layer is attached.
                        if (layer is BitmapLayer) {
                            layer.setHalftone(layer.isHalftone, layer.halftoneSize,uiViewModel)
                        }
                    }

                    // Hidden only after every loaded layer is attached.
                    view!!.findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.GONE
                }
            }
        }

        /**
         * The fast steps run on the calling thread in order: show the saving overlay, prune stored
         * layers not in the current lists, remove the task package JSON, then recreate the task
         * record with its name and canvas size. The rest runs on the IO dispatcher in saveAndLeave
         * with the leave code.
         */
        fun onSaveAndLeave(leaveType: Int) {
            // The saving overlay stays up until saveAndLeave hides it. Only PURE_SAVE and
            // UPLOAD_AND_LEAVE hide it, and both do so on Main.
            view!!.findViewById<ConstraintLayout>(R.id.layoutSaving).visibility = View.VISIBLE
            /** removed layer **/
            val layerUUIDList = mutableListOf<String>()
            // UUIDs of every layer still present, hidden ones included; removeRemovedLayers gets
            // this list.
            for (layer in uiViewModel.vectorLayer.value!!) {
                layerUUIDList.add(layer.layerUUID)
            }
            for (layer in uiViewModel.grayscaleLayer.value!!) {
                layerUUIDList.add(layer.layerUUID)
            }
            SaveLoadHelper.removeRemovedLayers(
                requireContext(),
                uiViewModel.currentProjectUUID.value!!,
                uiViewModel.currentTaskUUID.value!!,
                layerUUIDList.toList()
            )


            SaveLoadHelper.removeTaskPackageJson(
                requireContext(),
                uiViewModel.currentProjectUUID.value!!,
                uiViewModel.currentTaskUUID.value!!
            )

            /** save json info **/
            SaveLoadHelper.createTask(
                requireContext(),
                uiViewModel.currentProjectUUID.value!!,
                uiViewModel.currentTaskUUID.value!!,
                uiViewModel.currentTaskName.value!!,
                uiViewModel.cubiio2Config.value!!.canvasSize
            )


            /** launch coroutine to do the rest of saving tasks **/
            launch(Dispatchers.IO) {
                saveAndLeave(this@EditModeHelper, leaveType)
            }
        }


        fun convertToVector() {
            // A convertDialogFill of 0 or more is a chosen fill gap. A negative value (NO_FILL)
            // converts without fill.
            System.out.println("convertToVector, fill:${convertDialogFill>=0}, fill gap:${convertDialogFill}")

            // launch coroutine to do the time consuming work
            if (layerToSet != null) {
                launch(Dispatchers.Default) {
                    WorkspacePageFragmentConvertToVectorTask(this@EditModeHelper, this@EditModeHelper)(this)
                }
            }
        }


        /**    upload section   **/
        fun uploadLayers() {
            // The counting restarts here, so files sent by a laser preview are not counted.
            resetUploadCounting()

            // vector layer upload section
            uiViewModel.vectorLayer.value?.let { vectorLayers ->

                for (layer in vectorLayers) {
                    // Hidden layers are neither sent nor counted.
                    if (!layer.isVisible)
                        continue

                    // Gcode and Svg are tested before Vector, so they are sent as .txt and .svg
                    // files; any other Vector layer is sent as .cub from getBytes.
                    when (layer) {
                        is Gcode -> {
                            cubiio2Service.httpUploadFile(
                                "${layer.layerName}.txt",
                                layer.gcodeFileBytes!!
                            )
                            // Each file sent adds one to numToUpload; for example, one visible
                            // Gcode, one hidden Svg and two visible bitmaps give 3.
                            numToUpload++
                        }
                        is Svg -> {
                            cubiio2Service.httpUploadFile(
                                "${layer.layerName}.svg",
                                layer.svgFileBytes!!
                            )
                            numToUpload++
                        }
                        is Vector -> {
                            // A Vector layer without paths is skipped and not counted.
                            if (layer.paths == null)
                                continue

                            cubiio2Service.httpUploadFile(
                                "${layer.layerName}.cub",
                                layer.getBytes()
                            )
                            numToUpload++
                        }
                    }
                }
            }

            uiViewModel.grayscaleLayer.value?.let { grayscaleLayers ->

                for (layer in grayscaleLayers) {
                    if (!layer.isVisible)
                        continue

                    // Only a non-halftone BitmapLayer is sent with the flag false; halftone
                    // bitmaps and any other grayscale layer are sent with true.
                    if (layer is BitmapLayer && !layer.isHalftone)
                        cubiio2Service.httpUploadBmp(
                            "${layer.layerName}.bmp",
                            layer.getBitmapToEngrave(requireContext())!!,
                            false
                        )
                    else
                        cubiio2Service.httpUploadBmp(
                            "${layer.layerName}.bmp",
                            layer.getBitmapToEngrave(requireContext())!!,
                            true
                        )
                    numToUpload++

                }
            }

            System.out.println("upload layer")
            System.out.println("upload_progress, numToUpload:${numToUpload}, uploadedNum:${uploadedNum}, lastUploadedFileName:$lastUploadedFileName")
            System.out.println("upload_progress, isUploadDone:$isUploadDone")
        }

        /**
         * This clears all upload progress state.
         */
        fun resetUploadCounting() {
            // Called before each upload, when an upload is cancelled or fails, and on each start.
            numToUpload = 0
            uploadedNum = 0
            lastUploadedFileName = null
            isUploadDone = false

        }


    }

    /** tool mode **/
    // Modes
    // Switches the workspace into grayscale drawing, vector drawing or cloud doodle mode.
    inner class ToolModeHelper {

        /**
         * HAND has a private setter but still holds 0; the other mode codes run from 1 to 9.
         */
        var HAND = 0
            private set
        val LAYER_SELECTER = 1
        val IMAGE = 2
        val DRIVE = 3
        val CLOUD = 4
        val TYPE = 5
        val SHAPE = 6
        val LINE = 7

        val VECTOR_DRAW = 8
        val GRAYSCALE_DRAW = 9
        //Currently selected tool mode
        private var toolMode = -1
        private var isScalingRatioFixed = true

        /**
         * The fragment this helper belongs to; the cloud-mode callback reaches the fragment
         * through it.
         */
        val fragment: WorkspacePageFragment
            get() = this@WorkspacePageFragment

        /**
         * Clears every tool highlight, imgCloud included; each setter must call this before
         * highlighting its own icon.
         */
        private fun refreshState(newMode: Int) {
            // All nine tool icons are cleared before the caller colours its own.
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

            // Entering a draw mode keeps any existing drawer and enables it. Any other mode closes
            // the drawers and the typer, saving their work when there is some.
            if(newMode==GRAYSCALE_DRAW || newMode==VECTOR_DRAW){
                grayscaleDrawer?.enableDrawing()
                vectorDrawer?.enableDrawing()
            }else{
                // Desaparecemos el grayscaleDrawer y, si se estaba un dibujando, se guarda en la lista de capas
                if(grayscaleDrawer!=null){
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
                        // Added through CmdAddLayer, so the new layer can be undone; the drawer
                        // itself becomes the layer.
                        val cmd=CmdAddLayer(uiViewModel, grayscaleDrawer!!, view!!.findViewById(R.id.framelayoutWorkspace))
                        commandInvoker.execute(cmd)
                        grayscaleViewAdapter.notifyChange()
                    }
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
                        // Added through CmdAddLayer as for the grayscale drawer, and the vector
                        // list is refreshed.
                        val cmd=CmdAddLayer(uiViewModel, vectorDrawer!!, view!!.findViewById(R.id.framelayoutWorkspace))
                        commandInvoker.execute(cmd)
                        vectorViewAdapter.notifyChange()
                    }
                    vectorDrawer=null
                }
                //Si se estaba dibujando texto, entonces se guarda el texto en la capa
                if(typer!=null&&typer!!.textLayer==null&&typer!!.needPrint==true){
                    if(view!!.findViewById<EditText>(R.id.edtxtType).text.toString().length>0){ //Esto significa que se escribió algo
                        // saveTextToBitmap renders the input with the chosen font and alignment
                        // into the Typer, which is then added as a layer.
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
                    // Editing an existing TextLayer writes into that layer; the panel text is
                    // refreshed from layerToSet, which must be that TextLayer.
                    typer!!.saveTextToBitmap(
                        view!!.findViewById<EditText>(R.id.edtxtType),
                        typerFontName,
                        typerAlign
                    )
                    view!!.findViewById<TextView>(R.id.txtText).setText((layerToSet as TextLayer).content)
                    layerToSet!!.invalidate() //Force redraw
                }

                // Closing the panel and dropping typer means each type session starts a fresh
                // Typer: tapping the type tool while typing commits the current text first, then
                // setTypeMode creates a new one.
                if(typer!=null){
                    view!!.findViewById<ConstraintLayout>(R.id.layoutType).visibility=View.GONE
                    typer=null
                }

            }
            // The mode is stored last, after the old mode's work is committed.
            toolMode=newMode

        }

        /**
         * Returns -1 until a setter has run; onStart calls setHandMode, so touches then have a
         * mode.
         */
        fun getMode(): Int {
            return toolMode
        }

        fun setHandMode() {
            // Each setter calls refreshState first, which clears every icon, then colours its own.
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
            val pickIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            pickIntent.setType("*/*")
            try {

                getActivity()?.startActivityForResult(pickIntent, MainActivity.REQUEST_IMAGE_OPEN_DOCUMENT_WORKSPACEPAGE)

            } catch (e: ActivityNotFoundException) {

            }
        }

        fun setDriveInputMode() {
            refreshState(DRIVE)
            view!!.findViewById<ImageView>(R.id.imgDrive).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
            val pickIntent =Intent(Intent.ACTION_OPEN_DOCUMENT)
            pickIntent.setType("*/*")
            // Same picker as the gallery path, with its own request code so the activity can tell
            // the two results apart.
            getActivity()?.startActivityForResult(pickIntent, MainActivity.REQUEST_OPEN_DOCUMENT_WORKSPACEPAGE)
        }

        fun setTypeMode() {
            refreshState(TYPE)
            view!!.findViewById<ImageView>(R.id.imgType).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
            view!!.findViewById<ConstraintLayout>(R.id.layoutType).visibility=View.VISIBLE
            // A Typer with no TextLayer, so refreshState later adds its text as a new layer.
            if(typer==null){
                typer=Typer(requireContext(),canvasLayer!!, null)
                typer!!.setUUID(uiViewModel.currentProjectUUID.value!!,uiViewModel.currentTaskUUID.value!!, null)
            }
        }
        fun setTypeSpecificLayerMode() {
            refreshState(TYPE)

            view!!.findViewById<ImageView>(R.id.imgType).setBackgroundColor(
                Color.rgb(244, 90, 33)
            )
            //Poner el texto en el editText
            view!!.findViewById<EditText>(R.id.edtxtType).setText((layerToSet as TextLayer).content)
            //Mostrar el layoutType
            view!!.findViewById<ConstraintLayout>(R.id.layoutType).visibility=View.VISIBLE
            if(typer==null){
                // Bound to the TextLayer, so refreshState writes the text back into that layer
                // instead of adding a new one.
                typer=Typer(requireContext(),canvasLayer!!, layerToSet as TextLayer)
                typer!!.setUUID(uiViewModel.currentProjectUUID.value!!,uiViewModel.currentTaskUUID.value!!, null)
            }
        }
        fun setShapeMode() {
            // The shape tool toggles: a second tap hides the panel and returns to layer selection.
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

        fun setGrayscaleDrawMode() {
            // Only one grayscale drawer at a time; while one exists the tap does nothing.
            // refreshState(GRAYSCALE_DRAW) takes its draw branch, so it keeps the new drawer, and
            // the masks cover the other tools while drawing.
            if (grayscaleDrawer == null) {
                grayscaleDrawer = GrayscaleDrawer(requireContext(), canvasLayer!!)
                grayscaleDrawer!!.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, null)
                grayscaleDrawer!!.enableDrawing()
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(grayscaleDrawer!!)
                refreshState(GRAYSCALE_DRAW)

                requireView().findViewById<FrameLayout>(R.id.layoutRight).visibility = View.GONE

                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskLeftGrayscaleDraw).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskTopDraw).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.imgGrayscaleDraw).setBackgroundColor(Color.rgb(244, 90, 33))
            }
        }

        fun setVectorDrawMode() {
            // Only one vector drawer at a time; the draw branch of refreshState keeps it, and the
            // right panel hides while drawing.
            if (vectorDrawer == null) {
                vectorDrawer = VectorDrawer(requireContext(), canvasLayer!!)
                vectorDrawer!!.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, null)
                vectorDrawer!!.enableDrawing()
                requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace).addView(vectorDrawer!!)
                refreshState(VECTOR_DRAW)

                requireView().findViewById<FrameLayout>(R.id.layoutRight).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskLeftVectorDraw).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layoutMaskTopDraw).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.imgVectorDraw).setBackgroundColor(Color.rgb(244, 90, 33))
            }
        }

        fun setCloudMode() {
            if (uiViewModel.authToken.value == null || uiViewModel.authToken.value == "") {
                Toast.makeText(requireContext(), getString(R.string.workspace_need_login), Toast.LENGTH_SHORT).show()
                return
            }

            refreshState(CLOUD)

            requireView().findViewById<ImageView>(R.id.imgCloud).setBackgroundColor(Color.rgb(244, 90, 33))
            requireView().findViewById<ConstraintLayout>(R.id.layoutDoodle).visibility = View.VISIBLE

            // The token was checked as non-null and non-empty above, so the doodle request is sent
            // only for a logged-in user.
            // Shows the doodles fetched for the logged-in user
            clubHelper.getDoodles(
                uiViewModel.authToken.value!!,
                WorkspacePageFragmentDoodlesLoadedCallback(WorkspacePageFragmentShowUnlockedDoodles(this))
            )
        }
    }
}
