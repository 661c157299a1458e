/*
 * Runs the engraving screen: it lists the visible vector and grayscale layers with per-layer
 * power, speed and repeat, keeps named material presets in the "materials" SharedPreferences file,
 * and drives a job on the machine through the bound Cubiio2Service. A start begins with an HTTP
 * POST that creates the task. Each reply reaches updateFromService, where a "/task" create reply
 * PUTs layer 0, every 200 "/put" reply PUTs the next layer until all are sent, and a GET on
 * "/task" then starts the run. The fields layerToPut, donePostTask, donePutWorks and isEngraving
 * carry this sequence between callbacks and are cleared on stop, on a "done" progress report and
 * in onStop. Progress and the current work arrive through updateStatusFromService and are drawn on
 * the main thread.
 */
package com.torravik.cubiio2

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.Svg
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.Vector
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.EngraveRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.MaterialRecyclerviewAdaptor
import com.torravik.cubiio2.viewModels.MsgViewModel
import com.torravik.cubiio2.viewModels.UiViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Acts as the listener for both service callbacks and both list adapters, and as its own
 * CoroutineScope. Because coroutineContext hands out a fresh Job, launched blocks are not
 * cancelled when the view goes away, which is why several of them first check view for null.
 */
class EngravingFragment : RootFragment(),
    Cubiio2Service.Cubiio2ServiceListener,
    Cubiio2Service.Cubiio2ServiceEngraveStatusListener,
    EngraveRecyclerviewAdaptor.OnClickListener,
    MaterialRecyclerviewAdaptor.OnClickListener,
    CoroutineScope {

    private lateinit var engraveRecyclerview: RecyclerView
    /**
     * Holds the combined work list, with vector layers first and grayscale layers after. A
     * position in this adapter is the work index used by putEngraveWorkToTask, by status.params
     * and by the service's currentWorkId.
     */
    internal lateinit var engraveViewAdapter: EngraveRecyclerviewAdaptor
    private lateinit var engraveViewManager: RecyclerView.LayoutManager

    private lateinit var materialRecyclerview: RecyclerView
    private lateinit var materialViewAdapter: MaterialRecyclerviewAdaptor
    private lateinit var materialViewManager: RecyclerView.LayoutManager

    private val msgViewModel: MsgViewModel by activityViewModels()
    internal val uiViewModel: UiViewModel by activityViewModels()

    /**
     * Only layers with isVisible set are kept here. Both lists are stored separately so either
     * observer can rebuild the combined list when just one source changes.
     */
    internal var grayscaleLayerList: List<GrayscaleLayer> = emptyList()
    internal var vectorLayerList: List<VectorLayer> = emptyList()

    /**
     * Material names parsed from the "materials" preference. Position i here matches entry i of
     * the "materialParams" preference, which is stored as "power,speed" pairs joined by "/".
     */
    private var materialList: MutableList<String> = mutableListOf()

    /**
     * Set after the first work is PUT in answer to a task-create reply, so a second create reply
     * does not PUT layer 0 again.
     */
    private var donePostTask = false
    /**
     * Set once layerToPut reaches the adapter size and the start request has been issued.
     */
    private var donePutWorks = false

    /**
     * Index of the next layer to PUT, which is also the count already sent. It is reset to 0 by
     * stop, by a "done" progress report and by onStop.
     */
    private var layerToPut: Int = 0

    /**
     * Null until the service connection sets it. Every call goes through ?., so requests made
     * while unbound are skipped without error.
     */
    internal var cubiio2Service: Cubiio2Service? = null

    /**
     * Becomes true only when the device replies "Start to run task". While true, Start and Again
     * resume instead of posting a new task, and back, home and settings navigation are refused.
     */
    internal var isEngraving = false

    /**
     * First step of a run. The reply arrives as a "/task" uri in updateFromService, which then
     * begins the PUT chain. currentTaskName must be non-null or the !! throws.
     */
    private fun postEngraveTask() {
        val taskName: String = uiViewModel.currentTaskName.value!!
        cubiio2Service?.httpPOST(path = "/task?task_name=$taskName", body = "")
    }

    /**
     * Builds and sends one work's PUT for the adapter item at index. The file extension, scale and
     * reference point depend on the layer's type.
     */
    private fun putEngraveWorkToTask(index: Int) {
        val layer: UserLayer = engraveViewAdapter.getData(index)

        val taskName = uiViewModel.currentTaskName.value!!
        val name: String
        var scale: Float = 1f
        var rotate: Float = 0f
        var offsetX: Float = layer.offsetX
        var offsetY: Float = layer.offsetY
        var rx: Float = layer.layerRefX
        var ry: Float = layer.layerRefY

        // The checks run in the order GrayscaleLayer, Gcode, Svg, Vector, and the first match
        // wins. Grayscale keeps scale 1 and the layer's ref point. Gcode and Svg send scale[0].
        // Vector adds its cub-file compensation to the offsets and sends ref 0,0. Any other type
        // is sent with an empty name.
        if (layer is GrayscaleLayer) {
            name = layer.layerName + ".bmp"
        } else if (layer is Gcode) {
            name = layer.layerName + ".txt"
            scale = layer.scale[0]
        } else if (layer is Svg) {
            name = layer.layerName + ".svg"
            scale = layer.scale[0]
        } else if (layer is Vector) {
            name = layer.layerName + ".cub"
            offsetX += layer.vectorCubFileCompensateX
            offsetY += layer.vectorCubFileCompensateY
            rx = 0f
            ry = 0f
        } else name = ""

        // A layer with no params entry falls back to power "30", speed "30" and repeat "1". The
        // height always comes from the view model's text, and a null there throws.
        val power: String = status.params[index]?.power ?: "30"
        val speed: String = status.params[index]?.speed ?: "30"
        val height: String = uiViewModel.materialHeight.value!!
        val repeat: String = status.params[index]?.repeat ?: "1"

        // Sends the rotation in the opposite direction, kept within one turn. For example, 90
        // becomes (360-90)%360 = 270 and 0 becomes 360%360 = 0. Kotlin's % keeps the sign, so a
        // layer rotate of 450 gives -90.
        rotate = (360f - layer.rotate) % 360

        // Every parameter travels in the query string and the body is empty. The device's answer
        // comes back as a "/put" uri.
        cubiio2Service?.httpPUT(
            path = "/task?task_name=$taskName&work_name=${layer.layerName}" +
                    "&name=$name&rs=$speed&rp=$power&height=$height&repeat=$repeat" +
                    "&dz=0&scale=$scale&rotate=$rotate&offset_x=$offsetX&offset_y=$offsetY" +
                    "&ref_x=$rx&ref_y=$ry",
            body = ""
        )
    }

    /**
     * Two cases. When no run is active, GET "/task" with redo= starts the created task and the
     * local progress is zeroed. When paused mid-run, GET "/resume" continues it. In both cases the
     * service is told startEngrave afterwards.
     */
    private fun startEngraveTask() {
        if (!isEngraving) {
            val taskName = uiViewModel.currentTaskName.value!!
            cubiio2Service?.httpGET(
                path = "/task",
                param = "?task_name=$taskName&redo="
            )
            // Runs on the main thread because it touches the adapter and LiveData. It zeroes each
            // progress value, passes the status to the service's engraveStatus via resetStatus,
            // redraws the rows and posts a start message on the shared MsgViewModel.
            launch(Dispatchers.Main) {
                status.progresses.forEach { (key: Int, value: Int) ->
                    status.progresses[key] = 0
                }
                cubiio2Service?.engraveStatus?.resetStatus(status)
                engraveViewAdapter.updateStatus(status)
                msgViewModel.msg.value =
                    Uri.parse("msg://engrave_fragment/start")
            }
        } else {
            cubiio2Service?.httpGET(
                path = "/resume",
                param = ""
            )
        }
        cubiio2Service?.startEngrave()
    }

    /**
     * Leaves isEngraving true, so the next Start press goes through startEngraveTask's resume
     * branch instead of posting a new task.
     */
    private fun pauseEngraveTask() {
        cubiio2Service?.httpGET(
            path = "/pause",
            param = ""
        )
        cubiio2Service?.pauseEngrave()
    }

    /**
     * Stops the run and deletes the task on the device, then clears all sequencing state so the
     * next Start or Again posts a fresh task and PUTs from layer 0.
     */
    private fun stopEngraveTask() {
        val taskName = uiViewModel.currentTaskName.value!!
        cubiio2Service?.httpGET(
            path = "/stop",
            param = ""
        )
        cubiio2Service?.httpDELETE(
            path = "/task?task_name=$taskName",
            body = ""
        )
        this.layerToPut = 0
        isEngraving = false
        donePostTask = false
        donePutWorks = false
        cubiio2Service?.doneEngrave()
    }

    /**
     * Per-position params (power, speed, repeat, material), progress values and engrave height.
     * The same instance is handed to the engrave adapter, and updateStatusFromService refreshes it
     * in place.
     */
    internal var status: EngraveStatus = EngraveStatus()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        println("EngravingFragment onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        println("EngravingFragment onCreateView")
        engraveViewManager = LinearLayoutManager(activity)
        // Vector layers are added before grayscale ones here and in both observers, so adapter
        // positions stay in the same order whichever list changed.
        grayscaleLayerList = uiViewModel.grayscaleLayer.value!!.filter { it.isVisible }
        vectorLayerList = uiViewModel.vectorLayer.value!!.filter { it.isVisible }
        val layerToEngrave = mutableListOf<UserLayer>()
        layerToEngrave.addAll(vectorLayerList)
        layerToEngrave.addAll(grayscaleLayerList)
        engraveViewAdapter = EngraveRecyclerviewAdaptor(
            myDataset = layerToEngrave,
            status = this.status
        )
        engraveViewAdapter.setListener(this)

        // Splitting on "/" turns "Wood/Acrylic" into ["Wood", "Acrylic"]. An empty preference
        // yields a single empty name [""], so an entry still exists at position 0.
        materialList = requireContext().getSharedPreferences(
            "materials", Context.MODE_PRIVATE
        ).getString("materials", "")!!.split("/").toMutableList()
        materialViewManager = LinearLayoutManager(activity)
        materialViewAdapter = MaterialRecyclerviewAdaptor(myDataset = materialList)
        materialViewAdapter.setListener(this)

        val v = inflater.inflate(R.layout.fragment_engraving, container, false)
        engraveRecyclerview = v.findViewById<RecyclerView>(R.id.recyclerviewLayerToEngrave).apply {
            setHasFixedSize(true)
            layoutManager = engraveViewManager
            adapter = engraveViewAdapter
        }
        materialRecyclerview = v.findViewById<RecyclerView>(R.id.recyclerViewMaterial).apply {
            setHasFixedSize(true)
            layoutManager = materialViewManager
            adapter = materialViewAdapter
        }

        // First access creates the lazy ItemTouchHelper, which enables drag and drop on the
        // engrave list.
        itemTouchHelper.attachToRecyclerView(engraveRecyclerview)

        return v
    }

    override fun onStart() {
        super.onStart()
        println("EngravingFragment onStart")

        //  bind to Cubiio2Service until onStop
        try {
            // The service stays bound until onStop unbinds it. Registering this fragment as a
            // listener is left to the connection object.
            Intent(context, Cubiio2Service::class.java).also { intent ->
                activity?.bindService(intent, cubiio2ServiceConnection, Context.BIND_AUTO_CREATE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        requireView().findViewById<ImageView>(R.id.imgGoBackInEngrave).setOnClickListener {
            if (!isEngraving) {
                findNavController().popBackStack()
            } else {
                Toast.makeText(
                    requireContext(), "Can't go back while engraving",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Previews the first vector layer, or else the first grayscale one, which is the item at
        // adapter position 0.
        var initLayer: UserLayer? = null
        if (vectorLayerList.isNotEmpty()) initLayer = vectorLayerList.first()
        else if (grayscaleLayerList.isNotEmpty()) initLayer = grayscaleLayerList.first()
        initLayer?.let {
            requireView().findViewById<View>(R.id.viewCurrentLayerPreview).background =
                BitmapDrawable(
                    it.context.resources, it.bitmap
                )
        }

        // Applies the material height only on the IME Done action. Text that does not parse shows
        // a warning and still consumes the event, leaving the earlier height in place. Returning
        // false for other actions lets the default handling run.
        requireView()
            .findViewById<EditText>(R.id.edtxtMaterialHeight)
            .setOnEditorActionListener(
                fun(v: TextView, actionId: Int, _: KeyEvent?): Boolean {

                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        var height: Float = 0f
                        try {
                            height =
                                requireView().findViewById<EditText>(R.id.edtxtMaterialHeight).text.toString()
                                    .toFloat()
                        } catch (e: Exception) {
                            e.printStackTrace()

                            val warning = resources.getString(
                                R.string.workspace_float_warning_msg
                            )
                            Toast.makeText(requireContext(), warning, Toast.LENGTH_SHORT)
                                .show()
                            return true
                        }

                        // Two copies are kept: the raw text goes to the view model, where
                        // putEngraveWorkToTask reads it, and the parsed float goes to
                        // status.engraveHeight.
                        uiViewModel.materialHeight.value =
                            requireView().findViewById<EditText>(R.id.edtxtMaterialHeight).text.toString()
                        status.engraveHeight = height

                        val imm: InputMethodManager =
                            activity?.getSystemService(Activity.INPUT_METHOD_SERVICE)
                                    as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                        return true
                    }

                    return false
                }
            )

        // Initial controls: only Start is shown, and Pause, Stop, Again and Home are hidden.
        requireView().findViewById<ImageView>(R.id.imgStartEngrave)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imgPauseEngrave)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgStopEngrave)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgAgainEngrave)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imgHomeEngrave)?.visibility = View.GONE

        // When no run is active this begins the whole POST, PUT and start sequence. When paused it
        // resumes. Either way the controls switch to Pause and Stop.
        requireView().findViewById<ImageView>(R.id.imgStartEngrave).setOnClickListener {
            if (!isEngraving) {
                this.postEngraveTask()
            } else {
                this.startEngraveTask()
            }
            requireView().findViewById<ImageView>(R.id.imgStartEngrave).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgPauseEngrave).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgStopEngrave).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgAgainEngrave)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgHomeEngrave)?.visibility = View.GONE
        }

        // Pausing shows Start again, which resumes because isEngraving stays true.
        requireView().findViewById<ImageView>(R.id.imgPauseEngrave).setOnClickListener {
            this.pauseEngraveTask()
            requireView().findViewById<ImageView>(R.id.imgStartEngrave).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgPauseEngrave)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgStopEngrave)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgAgainEngrave)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgHomeEngrave)?.visibility = View.GONE
        }

        // After a stop only Again and Home are offered, and Start stays hidden.
        requireView().findViewById<ImageView>(R.id.imgStopEngrave).setOnClickListener {
            this.stopEngraveTask()
            requireView().findViewById<ImageView>(R.id.imgStartEngrave).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgPauseEngrave)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgStopEngrave)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgAgainEngrave)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgHomeEngrave)?.visibility = View.VISIBLE
        }

        // Behaves exactly like Start. Since stop and "done" both clear isEngraving, Again normally
        // posts a new task.
        requireView().findViewById<ImageView>(R.id.imgAgainEngrave).setOnClickListener {
            if (!isEngraving) {
                this.postEngraveTask()
            } else {
                this.startEngraveTask()
            }
            requireView().findViewById<ImageView>(R.id.imgStartEngrave).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgPauseEngrave)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgStopEngrave)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imgAgainEngrave)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgHomeEngrave)?.visibility = View.GONE
        }

        requireView().findViewById<ImageView>(R.id.imgHomeEngrave).setOnClickListener {
            findNavController().navigate(R.id.action_engravingFragment_to_entrancePageFragment)
        }

        requireView().findViewById<TextView>(R.id.txtMachineNameInEngrave).setOnClickListener {
            if (!isEngraving) {
                findNavController().navigate(R.id.action_engravingFragment_to_settingPageFragment)
            } else {
                Toast.makeText(
                    requireContext(), "Can't goto WiFi setting while engraving",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        requireView().findViewById<ImageView>(R.id.imgHomeInEngrave).setOnClickListener {
            if (!isEngraving) {
                findNavController().navigate(R.id.action_engravingFragment_to_entrancePageFragment)
            } else {
                Toast.makeText(
                    requireContext(), "Can't goto home page setting while engraving",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Toggles the material preset menu open and closed.
        requireView().findViewById<FrameLayout>(R.id.layoutMaterial).setOnClickListener {
            if (requireView().findViewById<LinearLayout>(R.id.layoutMaterialMenu).visibility == View.GONE) {
                requireView().findViewById<LinearLayout>(R.id.layoutMaterialMenu).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.layoutMaterialMenu).visibility =
                    View.GONE
            }
        }

        // Opens the add-material popup with default values. The OK handler below saves it.
        requireView().findViewById<TextView>(R.id.txtAddMaterial).setOnClickListener {
            requireView().findViewById<EditText>(R.id.edtxtMaterialName).setText("New Material")
            requireView().findViewById<EditText>(R.id.edtxtMaterialPower).setText("30.0")
            requireView().findViewById<EditText>(R.id.edtxtMaterialSpeed).setText("30.0")
            requireView().findViewById<EditText>(R.id.edtxtMaterialRepeats).setText("1")
            requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpAddMaterial).apply {
                visibility = View.VISIBLE
            }
        }

        // Saves the popup. A name already in materialList replaces that entry's params, while a
        // new name is appended to both preferences. Power and speed must parse as floats, or a
        // warning is shown and nothing is saved.
        requireView().findViewById<ConstraintLayout>(R.id.layoutAddMaterialOk).setOnClickListener {
            val index: Int = materialList.indexOf(
                requireView().findViewById<EditText>(R.id.edtxtMaterialName).text.toString()
            )

            var power: Float
            var speed: Float
            try {
                power = requireView().findViewById<EditText>(R.id.edtxtMaterialPower).text
                    .toString().toFloat()
                speed = requireView().findViewById<EditText>(R.id.edtxtMaterialSpeed).text
                    .toString().toFloat()
            } catch (e: Exception) {
                e.printStackTrace()

                val warning = resources
                    .getString(R.string.engrave_params_format_incorrect)
                Toast.makeText(requireContext(), warning, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val sharedPreferences = requireContext().getSharedPreferences(
                "materials", Context.MODE_PRIVATE
            )
            // Rewrites only the matching pair. With "30.0,30.0/50.0,20.0", index 1, power 40 and
            // speed 10, the loop adds "30.0,30.0", then "/" since i is not last, then "40.0,10.0",
            // giving "30.0,30.0/40.0,10.0". The names list is unchanged, so the adapter is not
            // refreshed.
            if (index != -1) {
                var params = ""
                sharedPreferences.getString("materialParams", "")!!.split("/")
                    .forEachIndexed { i, param ->
                        if (i != index) params += param
                        else params += ("$power,$speed")
                        if (i != sharedPreferences.getString("materialParams", "")!!
                                .split("/").size - 1)
                            params += "/"
                    }
                val edit = sharedPreferences.edit()
                edit.putString("materialParams", params)
                // commit writes synchronously, so later reads in this fragment see the new value.
                edit.commit()
            } else {
                // Appends with a leading "/". Starting from empty preferences, a material "Oak"
                // with power 30 and speed 30 gives "/Oak" and "/30.0,30.0", and both split to a
                // leading empty entry, so positions in the two lists still line up.
                var materials =
                    sharedPreferences.getString("materials", "")
                var params =
                    sharedPreferences.getString("materialParams", "")

                materials += ("/" +
                        requireView().findViewById<EditText>(R.id.edtxtMaterialName).text.toString())
                params += "/$power,$speed"

                val edit = sharedPreferences.edit()
                edit.putString("materials", materials)
                edit.putString("materialParams", params)
                edit.commit()

                // Re-reads the names from the saved string, so the list shown matches what is now
                // stored.
                materialList = materials.split("/").toMutableList()
                materialViewAdapter.updateData(materialList)
            }
            requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpAddMaterial).apply {
                visibility = View.GONE
            }
        }

        // Tapping the mask closes the popup without saving.
        requireView().findViewById<View>(R.id.viewPopUpAddMaterialMask).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpAddMaterial).apply {
                visibility = View.GONE
            }
        }

        // A null MachineInfo means no machine: the light and name show a disconnected state, and
        // otherwise the green light and the machine's name are shown.
        val connectedCubiio2Observer: Observer<Cubiio2Service.MachineInfo?> =
            object : Observer<Cubiio2Service.MachineInfo?> {

                override fun onChanged(cubiio2Machine: Cubiio2Service.MachineInfo?) {
                    if (cubiio2Machine == null) {
                        requireView().findViewById<ImageView>(R.id.imgMachineLightInEngrave)
                            .setBackgroundResource(R.drawable.cubiio2_light)
                        requireView().findViewById<TextView>(R.id.txtMachineNameInEngrave).text =
                            "disconnected"
                    } else {
                        requireView().findViewById<ImageView>(R.id.imgMachineLightInEngrave)
                            .setBackgroundResource(R.drawable.green_light)
                        requireView().findViewById<TextView>(R.id.txtMachineNameInEngrave).text =
                            cubiio2Machine.name
                    }
                }
            }
        // The fragment itself is the lifecycle owner, so updates are delivered only while it is
        // started.
        uiViewModel.connectedCubiio2.observe(this, connectedCubiio2Observer)

        uiViewModel.grayscaleLayer.observe(
            this,
            object : Observer<List<GrayscaleLayer>> {

                // An empty list is ignored, so the current rows stay. Otherwise the visible
                // grayscale layers are rebuilt after the current vector layers.
                override fun onChanged(grayscaleLayerList: List<GrayscaleLayer>) {
                    if (grayscaleLayerList.isNotEmpty()) {
                        this@EngravingFragment.grayscaleLayerList =
                            grayscaleLayerList.filter { it.isVisible }
                        val layerToEngrave = mutableListOf<UserLayer>()
                        layerToEngrave.addAll(vectorLayerList)
                        layerToEngrave.addAll(this@EngravingFragment.grayscaleLayerList)
                        engraveViewAdapter.updateData(layerToEngrave)
                    }
                }
            }
        )

        uiViewModel.vectorLayer.observe(
            this,
            object : Observer<List<VectorLayer>> {

                // Same as the grayscale observer, with vector layers placed first.
                override fun onChanged(vectorLayerList: List<VectorLayer>) {
                    if (vectorLayerList.isNotEmpty()) {
                        this@EngravingFragment.vectorLayerList = vectorLayerList.filter {
                            it.isVisible
                        }
                        val layerToEngrave = mutableListOf<UserLayer>()
                        layerToEngrave.addAll(this@EngravingFragment.vectorLayerList)
                        layerToEngrave.addAll(grayscaleLayerList)
                        engraveViewAdapter.updateData(layerToEngrave)
                    }
                }
            }
        )
    }

    /**
     * Hands the task name, the connection and the current layer lists to the service and detaches
     * both listeners before unbinding. Only then are the local fields reset. Reassigning the lists
     * afterwards does not change the lists already passed to the service. Any exception is only
     * printed, so the local reset still runs.
     */
    override fun onStop() {
        try {
            cubiio2Service?.engraveStatus?.resetStatus(status)
            cubiio2Service?.let {
                it.currentTaskName = uiViewModel.currentTaskName.value!!
                it.connectedCubiio2 = uiViewModel.connectedCubiio2.value
                it.grayscaleLayerList = grayscaleLayerList
                it.vectorLayerList = vectorLayerList
                it.removeListener(this)
                it.setEngraveStatusListener(null)
            }
            activity?.unbindService(cubiio2ServiceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        layerToPut = 0
        isEngraving = false
        donePostTask = false
        donePutWorks = false

        grayscaleLayerList = listOf()
        vectorLayerList = listOf()
        engraveViewAdapter.clear()

        super.onStop()
    }

    /**
     * Called by the service with the latest status. Comparing currentWorkId before resetStatus
     * detects a change of work, and in that case the preview switches to that work's bitmap on the
     * main thread. Ids outside 0 until itemCount leave the preview as it was.
     */
    override fun updateStatusFromService(status: EngraveStatus) {
        if (this.status.currentWorkId != status.currentWorkId) {
            launch(Dispatchers.Main) {
                view ?: return@launch
                if (status.currentWorkId >= 0 && status.currentWorkId < engraveViewAdapter.itemCount) {
                    val userLayer: UserLayer = engraveViewAdapter.getData(status.currentWorkId)
                    requireView().findViewById<View>(R.id.viewCurrentLayerPreview)
                        ?.background = BitmapDrawable(
                        userLayer.context.resources,
                        userLayer.bitmap
                    )
                }
            }
        }

        // The local copy is updated after the comparison above. Drawing is posted to the main
        // thread and skipped when the view is gone.
        this.status.resetStatus(status)
        launch(Dispatchers.Main) {
            view ?: return@launch
            requireView()
                .findViewById<TextView>(R.id.txtEngraveProgressTotal)?.text =
                "${status.totalProgress}%"
            requireView()
                .findViewById<ProgressBar>(R.id.progressBarEngraveTotal)
                ?.progress = status.totalProgress
            engraveViewAdapter.updateStatus(status)
        }
    }

    //  event callback from Cubiio2Service when event update from Cubiio2
    override fun updateFromService(uri: Uri) {
        println(uri)
        // uri.path names the request being answered. The uri fragment carries "status/body", for
        // example "200/{...}", and each branch splits it on "/".
        when (uri.path) {
            "/task" -> {
                // A fragment with no "/" has no status and body pair. The user is told the machine
                // is not ready and the sequence stops here.
                if (!uri.fragment!!.contains("/")) {
                    launch(Dispatchers.Main) {
                        Toast.makeText(
                            requireContext(), "Cubiio2 is not ready, please try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }

                val responseStatus: String = uri.fragment!!.split("/")[0]
                if (responseStatus != "200") {
                    launch(Dispatchers.Main) {
                        Toast.makeText(
                            requireContext(), "Cubiio2 is not ready, please try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }

                // A body that reports "success":false ends handling with no message and no state
                // change.
                if (uri.fragment!!.contains("\"success\":false")) return

                val msg: String = uri.fragment!!.split("/")[1]
                val obj: JSONObject = JSONObject(msg)
                // The info text decides the step. A create reply leads to the first PUT, and a run
                // reply marks the job as engraving. A reply matching neither does nothing.
                val isCreateDone: Boolean = (obj.get("info") as String).contains("Sucessfully created")
                val isRunDone: Boolean = (obj.get("info") as String).contains("Start to run task")

                if (isCreateDone) {
                    // Sends work 0 after a 100 ms pause. runBlocking holds the calling thread for
                    // the delay and the request. donePostTask keeps a repeated create reply from
                    // sending work 0 twice.
                    if (!donePostTask) {
                        runBlocking(Dispatchers.IO) {
                            delay(timeMillis = 100)
                            putEngraveWorkToTask(index = layerToPut)
                        }
                        layerToPut++
                        donePostTask = true
                    }
                }

                if (isRunDone) {
                    // This is the only place isEngraving becomes true. Polling started here is
                    // what feeds later "/progress", "/total_progress" and "/total_time" callbacks.
                    isEngraving = true
                    cubiio2Service?.startProgressPollingLoop()
                }
            }
            "/put" -> {
                if (!uri.fragment!!.contains("/")) {
                    launch(Dispatchers.Main) {
                        Toast.makeText(
                            requireContext(),
                            "Connection unstable, please go back and try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }

                // Each 200 reply to a PUT moves the chain forward. Any other status stops it
                // without a retry.
                val responseStatus = uri.fragment!!.split("/")[0]
                if (responseStatus != "200") return

                // With three layers: the create reply puts 0 and sets layerToPut to 1, then two
                // "/put" replies put 1 and 2, leaving it at 3. The third "/put" reply fails this
                // test and reaches the start below.
                if (layerToPut < engraveViewAdapter.dataSize && !donePutWorks) {
                    runBlocking(Dispatchers.IO) {
                        delay(100)
                        putEngraveWorkToTask(layerToPut)
                    }

                    layerToPut++
                    return
                }

                // All works are sent. startEngraveTask runs with isEngraving still false, so it
                // takes the GET "/task" branch, and that reply's "Start to run task" then sets
                // isEngraving.
                if (layerToPut == engraveViewAdapter.dataSize) {
                    donePutWorks = true
                    runBlocking(Dispatchers.IO) {
                        delay(100)
                        startEngraveTask()
                    }
                }
            }
            "/progress" -> {
                // The first segment is a state word rather than an HTTP code. "done" clears the
                // sequence and offers Again and Home, "failed" does nothing, and
                // "connection_not_stable" shows a warning.
                when (val responseStatus: String = uri.fragment!!.split("/")[0]) {
                    "done" -> {
                        isEngraving = false
                        layerToPut = 0
                        donePostTask = false
                        donePutWorks = false
                        launch(Dispatchers.Main) {
                            view ?: return@launch
                            requireView().findViewById<ImageView>(R.id.imgPauseEngrave)?.visibility =
                                View.GONE
                            requireView().findViewById<ImageView>(R.id.imgStopEngrave)?.visibility =
                                View.GONE
                            requireView().findViewById<ImageView>(R.id.imgAgainEngrave)?.visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.imgHomeEngrave)?.visibility =
                                View.VISIBLE
                        }
                    }
                    "failed" -> {

                    }
                    "connection_not_stable" -> {
                        launch(Dispatchers.Main) {
                            Toast.makeText(
                                requireContext(),
                                "Connection unstable, please go back and try again.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
            "/total_progress" -> {
                launch(Dispatchers.Main) {
                    view ?: return@launch
                    // The first segment is an integer percent. Any other text makes toInt throw
                    // inside the coroutine.
                    val progress: String = uri.fragment!!.split("/")[0]
                    requireView()
                        .findViewById<TextView>(R.id.txtEngraveProgressTotal).text =
                        "$progress%"
                    requireView().findViewById<ProgressBar>(R.id.progressBarEngraveTotal)
                        .progress = progress.toInt()
                }
            }
            "/total_time" -> {
                launch(Dispatchers.Main) {
                    view ?: return@launch
                    // Seconds are shown as minutes and seconds, with no hours: 125 gives "02:05"
                    // and 3725 gives "62:05".
                    var time: Int = uri.fragment!!.split("/")[0].toInt()
                    val min = (time / 60).toString().padStart(2, '0')
                    val sec = (time % 60).toString().padStart(2, '0')
                    requireView().findViewById<TextView>(R.id.txtEngraveTimeTotal)?.text =
                        "$min:$sec"
                }
            }
        }
    }

    override fun recyclerviewUpdateParams(
        position: Int,
        power: String,
        speed: String,
        repeat: String,
        material: String
    ) {
        // Stores what the user typed for that row in the shared status, which is where
        // putEngraveWorkToTask reads power, speed and repeat.
        this.status.setParams(position, power, speed, repeat, material)
    }

    //  event callback from custom listener in recyclerview, position means recyclerview item position
    override fun recyclerviewClick(
        position: Int,
        viewId: Int,
        clickType: Int
    ) {
        val holder = engraveRecyclerview.findViewHolderForAdapterPosition(position)
                as EngraveRecyclerviewAdaptor.MyViewHolder
        when (clickType) {
            // When a power or speed field gains focus it is cleared, so a new value can be typed,
            // and the soft keyboard is shown.
            EngraveRecyclerviewAdaptor.EDTXT_FOCUS -> {
                if (viewId == EngraveRecyclerviewAdaptor.VIEW_POWER) {
                    holder.edtxtPower.setText("")
                } else if (viewId == EngraveRecyclerviewAdaptor.VIEW_SPEED) {
                    holder.edtxtSpeed.setText("")
                }

                val imm: InputMethodManager =
                    activity?.getSystemService(Activity.INPUT_METHOD_SERVICE)
                            as InputMethodManager
                imm.showSoftInput(requireView(), 0)
            }
            EngraveRecyclerviewAdaptor.EDTXT_DONE -> {
                // Typed values no longer match a saved preset, so the material label switches to
                // "Customized" and the rows are redrawn from status.
                requireView().findViewById<TextView>(R.id.txtMaterialSelectedName).text =
                    "Customized"
                this.engraveViewAdapter.updateStatus(status)

                val imm: InputMethodManager =
                    activity?.getSystemService(Activity.INPUT_METHOD_SERVICE)
                            as InputMethodManager
                imm.hideSoftInputFromWindow(holder.edtxtPower.windowToken, 0)
            }
            EngraveRecyclerviewAdaptor.CLICK -> {
                // Shows the material stored for the clicked row. The !! requires a params entry at
                // that position.
                requireView().findViewById<TextView>(R.id.txtMaterialSelectedName).text =
                    status.params[position]!!.material
            }
        }
    }

    //  event callback from custom listener in recyclerview, position means recyclerview item position
    override fun recyclerviewClick(position: Int, clickType: Int) {
        // Position refers to materialList and to the same index in "materialParams". For SELECT
        // with params "30.0,30.0/50.0,20.0" and position 1, the selected layer gets power "50.0"
        // and speed "20.0", keeps its own repeat and takes the preset's name.
        when (clickType) {
            MaterialRecyclerviewAdaptor.SELECT -> {
                requireView().findViewById<TextView>(R.id.txtMaterialSelectedName).text =
                    materialList[position]

                val sharedPreferences: SharedPreferences = requireContext()
                    .getSharedPreferences("materials", Context.MODE_PRIVATE)
                val params: List<String> = sharedPreferences
                    .getString("materialParams", "")!!
                    .split("/")

                this.status.setParams(
                    engraveViewAdapter.selectedLayer,
                    params[position].split(",")[0],
                    params[position].split(",")[1],
                    status.params[engraveViewAdapter.selectedLayer]!!.repeat,
                    materialList[position]
                )
                engraveViewAdapter.updateStatus(this.status)

                requireView().findViewById<LinearLayout>(R.id.layoutMaterialMenu).visibility =
                    View.GONE
            }
            // Opens the popup filled from the preset. Saving under the same name updates that
            // preset's params in place, while a changed name is saved as a new preset and the old
            // one remains.
            MaterialRecyclerviewAdaptor.EDIT -> {
                val sharedPreferences = requireContext()
                    .getSharedPreferences("materials", Context.MODE_PRIVATE)
                val params = sharedPreferences.getString("materialParams", "")!!.split("/")
                val power = params[position].split(",")[0].toFloat()
                val speed = params[position].split(",")[1].toFloat()

                requireView().findViewById<EditText>(R.id.edtxtMaterialName).setText(
                    materialList[position]
                )
                requireView().findViewById<EditText>(R.id.edtxtMaterialPower).setText(power.toString())
                requireView().findViewById<EditText>(R.id.edtxtMaterialSpeed).setText(speed.toString())
                requireView().findViewById<EditText>(R.id.edtxtMaterialRepeats).setText("1")
                requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpAddMaterial)
                    .apply {
                        visibility = View.VISIBLE
                    }

            }
            // Rebuilds both strings without the entry at position, so the two lists stay aligned.
            // For example, "Wood/Acrylic/Paper" with position 1 becomes "Wood/Paper", and the
            // matching params entry is dropped. The trailing "/" is removed after the loop.
            MaterialRecyclerviewAdaptor.DELETE -> {
                val sharedPreferences: SharedPreferences = requireContext()
                    .getSharedPreferences("materials", Context.MODE_PRIVATE)
                var materials: List<String> = sharedPreferences
                    .getString("materials", "")!!.split("/")
                var params: List<String> = sharedPreferences
                    .getString("materialParams", "")!!.split("/")

                println("original materials: $materials")

                var newMaterials = ""
                var newParams = ""
                for (i in 0 until materials.size) {
                    if (i != position) {
                        newMaterials += ("${materials[i]}" + "/")
                        newParams += ("${params[i]}" + "/")
                    }
                }
                newMaterials = newMaterials.removeSuffix("/")
                newParams = newParams.removeSuffix("/")

                //  save data to SharedPreference
                val edit = sharedPreferences.edit()
                edit.putString("materials", newMaterials)
                edit.putString("materialParams", newParams)
                edit.commit()

                println("new materials: $newMaterials")

                // Re-reads the names from the saved string. Deleting the last preset leaves "",
                // which splits to a single empty name.
                materialList = newMaterials.split("/").toMutableList()
                materialViewAdapter.updateData(materialList)
            }
        }
    }

    //  ServiceConnection that registers this fragment as listener
    //  when Cubiio2Service is bound
    private val cubiio2ServiceConnection: ServiceConnection = EngravingFragmentCubiio2ServiceConnection(this)

    //  a new Job is created on each access
    override val coroutineContext: CoroutineContext
        get() = Job()

    //  item touch helper, for recyclerview item drag and drop
    private val itemTouchHelper: ItemTouchHelper by lazy(EngravingFragmentItemTouchHelperProvider(this))
}
