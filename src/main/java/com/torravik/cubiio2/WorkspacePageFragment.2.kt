package com.torravik.cubiio2

import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.commandPattern.CmdBrightnessContrast
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveCanvas
import com.torravik.cubiio2.commandPattern.CmdScaleRotateMoveLayers
import com.torravik.cubiio2.commandPattern.CommandInvoker
import com.torravik.cubiio2.helper.ClubHelper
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
import com.torravik.cubiio2.recyclerViewAdaptors.MyDragListener
import com.torravik.cubiio2.viewModels.MsgViewModel
import com.torravik.cubiio2.viewModels.UiViewModel
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONArray

/**
 * Fragment for the workspace page.
 */
class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener, Cubiio2Service.Cubiio2ServiceListener,
    CoroutineScope, LayerRecyclerviewAdaptor.OnClickListener, Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener, DoodleRecyclerviewAdaptor.OnClickListener {

    /**
     * Each read of this getter builds a new Job with no dispatcher, so coroutines launched from
     * this fragment share no parent job and run on the default dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Job()

    lateinit var cubiio2Service: Cubiio2Service
    private val msgModel: MsgViewModel by activityViewModels()
    val uiViewModel: UiViewModel by activityViewModels()
    var canvasLayer : CanvasLayer? = null

    /////////////////////////////////////
    // top bar items and layer rendering
    private var isUploadDone = false // used to indicate if the upload is done
    private var uploadedNum = 0
    private var numToUpload = 0
    private var lastUploadedFileName : String? = null

    // 1: go back; 2: goto settings; 3: goto homepage; 4: upload and leave the editor page
    val GO_BACK = 1
    val GOTO_SETTING = 2
    val GOTO_HOME = 3
    val UPLOAD_AND_LEAVE = 4

    /**
     * Pixels per dp, used with itemWidth and dialogWidth, which are in dp.
     */
    private var density: Float = 1f // the density of the screen

    //////////////////////////////////////////
    // root layout and map layer
    private lateinit var clubHelper : ClubHelper

    //////////////////////////////////////////////
    // edit mode and right recyclerview panels
    private var touchEventHandler: TouchEventHandler? = null
    val editModeHelper = EditModeHelper()
    val toolModeHelper = ToolModeHelper()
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
    private val dragListener = MyDragListener()
    // text layer
    private lateinit var typer: Typer
    private var typerFontName = "noto_sans"
    private var typerAlign = TextLayer.ALIGN_CENTER
    // scale, rotate, and move layers
    private var hasScaledOrRotated = false

    //////////////////////////////////////////
    // for editing
    // scale rotate and move undo redo group cmd
    lateinit var layerToSet: UserLayer
    /**
     * Holds one scale, rotate and move gesture so it can be undone or redone as a single step.
     */
    private var cmdScaleRotateMoveLayers: CmdScaleRotateMoveLayers? = null
    private var cmdScaleRotateMoveCanvas: CmdScaleRotateMoveCanvas? = null
    val commandInvoker = CommandInvoker()
    // adjust tool brightness contrast undo redo
    // for both cmd brightness and contrast
    private var cmdBrightnessContrast: CmdBrightnessContrast? = null
    private var brightness = 0.5f
    private var contrast = 0.5f

    // binds to the Cubiio2 service and registers this fragment as its listener
    private val cubiio2ServiceConnection = object : ServiceConnection {
        // The cast holds only for the in-process LocalBinder. Until this runs, reading
        // cubiio2Service throws because it is lateinit.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as Cubiio2Service.LocalBinder
            cubiio2Service = binder.getService()
            cubiio2Service.addListener(this@WorkspacePageFragment)
        }

        // Leaves cubiio2Service and its listener registration as they were.
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    var PURE_SAVE = 0

    ////////////////////////////////////////
    private lateinit var grayscaleDrawer : GrayscaleDrawer
    private lateinit var vectorDrawer : VectorDrawer
    var convertedBitmap : Bitmap? = null
    // the lines in order
    var convertedPathsList : LinkedList<LinkedList<Point>>? = null
    var convertedPaths : JSONArray? = null // The converted json

    //////////////////////////////////
    // Life cycle////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is attached by onCreate, so requireContext succeeds here. Until then
        // density stays at 1f.
        density = requireContext().resources.displayMetrics.density
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // for draw image or text layer items
        grayscaleViewManager = LinearLayoutManager(activity)
        grayscaleViewAdapter = LayerRecyclerviewAdaptor()
        grayscaleViewAdapter.setListener(this)
        // The same drag listener instance goes to both layer adapters.
        grayscaleViewAdapter.setDragListener(dragListener)
        // Throws if the view model has not set the grayscale layers before the view is created.
        // The adapter gets a new list, so reordering or removing items there leaves the LiveData
        // list as it was.
        val grayscales = uiViewModel.grayscaleLayer.value!!
        grayscaleViewAdapter.setData(grayscales.toMutableList())

        // for doodle and grid items
        vectorViewManager = LinearLayoutManager(activity)
        vectorViewAdapter = LayerRecyclerviewAdaptor()
        vectorViewAdapter.setListener(this)
        vectorViewAdapter.setDragListener(dragListener)
        // Throws if the vector layers are unset; the adapter gets its own copy, as with the
        // grayscale list.
        val vectors = uiViewModel.vectorLayer.value!!
        vectorViewAdapter.setData(vectors.toMutableList())

        // setup cubiio2 view holder
        cubiio2ViewManager = LinearLayoutManager(activity)
        cubiio2RecyclerviewAdaptor = Cubiio2RecyclerviewAdaptor()
        cubiio2RecyclerviewAdaptor.setListener(this)

        // setup font view holder
        fontViewManager = LinearLayoutManager(activity) // a layout manager
        // Throws if no font ids are set. The adapter takes this list when it is built, not through
        // setData.
        val fonts = uiViewModel.fontId.value!!
        fontViewAdapter = FontsRecyclerviewAdaptor(fonts, this.requireContext())
        fontViewAdapter.setListener(this)

        // for doodle items
        doodleViewAdapter = DoodleRecyclerviewAdaptor()
        // The doodle adapter starts without data, unlike the layer adapters.
        doodleViewAdapter.setListener(this)

        // this helper copes with additional logic for cubiio club
        clubHelper = ClubHelper(requireContext())

        // for doodle options
        val numColumns = floor(dialogWidth / itemWidth).toFloat().roundToInt()
        // Uses numColumns as the span count, so the doodle grid matches the dialog width.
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
        // The recyclerview and adapter fields are set only in onCreateView, so reading them before
        // the view exists throws.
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

        // The returned view becomes the fragment's view.
        return root
    }

}
