/*
 * Runs a settings page for machines reached over Wi-Fi. onCreate binds Cubiio2Service and
 * registers this fragment as its listener, and onDestroy undoes both. Taps wired in onStart call
 * service methods: connect to an access point, HTTP GETs, a network scan or a firmware upload. The
 * service answers through updateFromService with a Uri whose path names the event and whose
 * fragment carries the payload. Those handlers switch to the main thread, update views and the
 * shared UiViewModel, and observers started in onStart push its connected machine and scanned list
 * into the recycler adaptor.
 */
package com.torravik.cubiio2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.viewModels.MsgViewModel
import com.torravik.cubiio2.viewModels.UiViewModel

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Serves as its own coroutine scope so that service callbacks can launch main-thread work. It also
 * receives service events and the adaptor's row clicks.
 */
class SettingPageFragment : RootFragment(), CoroutineScope,
    Cubiio2Service.Cubiio2ServiceListener, Cubiio2RecyclerviewAdaptor.OnClickListener {

    /**
     * The fragment's lifecycle scope: what is launched below is cancelled once the page is
     * destroyed.
     */
    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext

    private val msgModel: MsgViewModel by activityViewModels()

    /**
     * Activity-scoped, so the connected machine, scanned list, firmware version and model outlive
     * this page and are still there when it is shown again.
     */
    private val uiViewModel: UiViewModel by activityViewModels()

    /**
     * Assigned only in onServiceConnected. Any click or callback that reads it before binding
     * finishes throws UninitializedPropertyAccessException.
     */
    private lateinit var cubiio2Service: Cubiio2Service
    /**
     * Receives the asynchronous result of the bindService call in onCreate.
     */
    private val cubiio2ServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast requires the service to hand back its LocalBinder; any other binder type
            // throws ClassCastException here.
            val binder = service as Cubiio2Service.LocalBinder
            cubiio2Service = binder.getService()
            //開始監聽service內發生的event
            cubiio2Service.addListener(this@SettingPageFragment)
            println("onServiceConnected")
        }

        // Only logs. cubiio2Service keeps pointing at the last bound instance.
        override fun onServiceDisconnected(name: ComponentName) {
            println("onServiceDisconnected")
        }
    }

    // layout manager for the cubiio2 recyclerview
    private lateinit var cubiio2ViewManager: RecyclerView.LayoutManager
    // adaptor for the cubiio2 recyclerview
    private lateinit var cubiio2RecyclerviewAdaptor: Cubiio2RecyclerviewAdaptor
    /**
     * Holds the list view inflated in onCreateView.
     */
    private var cubiio2Recyclerview: RecyclerView? = null

    // for showing connect result
    private val fadeIn = AlphaAnimation(0.0f, 1.0f)
    /**
     * Paired with fadeIn for the connect-result popup; both are configured in onCreate.
     */
    private val fadeOut = AlphaAnimation(1.0f, 0.0f)

    /**
     * Empty until a /latestFw event arrives. /updateLatestFwDone later writes it into the view
     * model and the firmware text.
     */
    private var latestFwVersion = ""

    /**
     * Built once per fragment instance, with a 5-second connect timeout and 2-second read and
     * write timeouts.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.SECONDS)
        .build()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //service for communication with cubiio2
        try {
            val intent = Intent(this.context, Cubiio2Service::class.java)
            // BIND_AUTO_CREATE starts the service if it is not running. Binding goes through the
            // activity, so unbinding in onDestroy must use the activity too.
            activity?.bindService(intent, cubiio2ServiceConnection, Context.BIND_AUTO_CREATE)

        } catch (e: Exception){
            // A failed bind is only printed; the page still opens without a service.
            e.printStackTrace()
        }

        // fadeIn takes 200 ms, and fillAfter keeps it at full opacity when it ends.
        fadeIn.duration = 200
        fadeIn.fillAfter = true

        fadeOut.duration = 400
        fadeOut.fillAfter = true
        // fadeIn's start offset is left at its default of 0, so fadeOut waits 1000 ms, then fades
        // over 400 ms. fillAfter leaves the view transparent afterwards.
        fadeOut.startOffset = 1000 + fadeIn.startOffset
    }

    override fun onDestroy() {
        super.onDestroy()
        // Bound in onCreate: a page that is gone no longer hears the service's events.
        try {
            // The listener is removed before unbinding, so no events reach a destroyed page.
            cubiio2Service.removeListener(this)
            activity?.unbindService(cubiio2ServiceConnection)
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Builds a fresh adaptor and layout manager every time the view is created, with this fragment
     * as the row-click listener.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        // for connected cubiio2 list
        cubiio2ViewManager = LinearLayoutManager(activity)
        cubiio2RecyclerviewAdaptor = Cubiio2RecyclerviewAdaptor()
        cubiio2RecyclerviewAdaptor.setListener(this)


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_setting_page, container, false)

        //for connected cubiio2 list
        view.findViewById<RecyclerView>(R.id.recyclerviewSettingCubiio2s).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = cubiio2ViewManager

            // specify an viewAdapter
            adapter = cubiio2RecyclerviewAdaptor

            // Keeps a reference to the list view configured in this block.
            cubiio2Recyclerview = this
        }

        return view
    }

    /**
     * Click, focus and refresh listeners are set again on each start. Each setter replaces the
     * previous listener, so handlers do not pile up.
     */
    override fun onStart() {
        super.onStart()

        // go back
        requireView().findViewById<ImageView>(R.id.imgSettingGoBack).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View) {
                // Returns to the previous destination on the navigation back stack.
                findNavController().popBackStack()
            }
        })

        // add cubiio2
        requireView().findViewById<ConstraintLayout>(R.id.layoutAddCubiio2).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View) {
                //check if need to open wifi
                val wifiManager:WifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // With Wi-Fi off, only a toast is shown and the search popup stays closed.
                if (!wifiManager.isWifiEnabled){
                    Toast.makeText(requireContext(), resources.getString(R.string.setting_open_wifi_warning), Toast.LENGTH_SHORT).show()
                } else {
                    // Clears the connected machine before a new connection attempt, so the adaptor
                    // marks no row as connected.
                    uiViewModel.connectedCubiio2.value = null
                    requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearch).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.layoutSerialNumber).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.viewSerialNumberMask).visibility = View.VISIBLE
                }
            }

        })

        // cancel input serial number to connected to cubiio2
        requireView().findViewById<TextView>(R.id.txtSerialNumberCancel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // Hides only the outer popup. The serial-number panel and mask inside it keep
                // their visibility and are set visible again on the next open.
                requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearch).visibility = View.GONE
            }

        })

        requireView().findViewById<TextView>(R.id.txtSerialNumberConfirm).setOnClickListener(object: View.OnClickListener {
            // The serial-number panel and mask are hidden, but layoutPopUpSearch stays up as the
            // connecting display. It closes on /wifi_ap_true, /wifi_ap_false, /connection_lost or
            // /stop_scan.
            override fun onClick(p0: View?) {
                //hide the serial number, and show the leading 'connecting animation'

                //connect to cubiio2
                requireView().findViewById<LinearLayout>(R.id.layoutSerialNumber).visibility = View.GONE
                requireView().findViewById<View>(R.id.viewSerialNumberMask).visibility = View.GONE

                // Sends the field's raw text. The outcome comes back later through
                // updateFromService.
                cubiio2Service.connectToCubiio2AP(requireActivity(), requireView().findViewById<EditText>(R.id.edtxtSerialNumber).text.toString())
            }

        })

        // wifi settings
        requireView().findViewById<ConstraintLayout>(R.id.layoutWifiSettings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // set wifi
                requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSetWifi).visibility = View.VISIBLE
            }

        })

        // go home
        requireView().findViewById<ConstraintLayout>(R.id.layoutGoHome).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                //go home
                cubiio2Service.httpGET("/motor-init", "")
            }

        })

        // hide the keyboard when tapping the wifi setting area
        requireView().findViewById<ConstraintLayout>(R.id.layoutSetWifi).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                //hide the keyboard input
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Uses the window token of the tapped view to close the soft keyboard.
                imm.hideSoftInputFromWindow(p0.windowToken, 0)
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.layoutClearCache).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view:View) {
                // The reply arrives as a /delete-uploads event whose payload starts with a status
                // code.
                cubiio2Service.httpGET("/delete-uploads", "")
            }

        })

        requireView().findViewById<ConstraintLayout>(R.id.layoutUpdateFirmware).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The download and update stages are reported back as /downloadLatestFwStart,
                // /downloadLatestFwDone and /updateLatestFwDone, which relabel txtWifiUpdate.
                cubiio2Service.getLatestFwFileAndUpload()
            }

        })

        // hide the wifi credentials editor
        requireView().findViewById<View>(R.id.viewPopUpSetWifiBg).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Tapping the dimmed background closes the Wi-Fi popup and the keyboard together.
                requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSetWifi).visibility = View.GONE

                //hide the keyboard input
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })

        requireView().findViewById<EditText>(R.id.edtxtWifiSSID).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus){
                    // The field is emptied each time it gains focus, so earlier text is lost even
                    // when focus merely returns to it.
                    requireView().findViewById<EditText>(R.id.edtxtWifiSSID).setText("")
                }
            }
        })

        requireView().findViewById<EditText>(R.id.edtxtWifiPasswd).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus){
                    // Same rule as the SSID field: focus clears the password.
                    requireView().findViewById<EditText>(R.id.edtxtWifiPasswd).setText("")
                }
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.layoutSetWifiOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val ssid = requireView().findViewById<EditText>(R.id.edtxtWifiSSID)
                // These are Editable values; the string templates below turn them into plain
                // strings before encoding.
                val SSIDString = ssid.text
                val pw = requireView().findViewById<EditText>(R.id.edtxtWifiPasswd)
                val PWString = pw.text
                val cubiio2Name = requireView().findViewById<EditText>(R.id.edtxtCubiio2Name)
                val cubiio2NameString = cubiio2Name.text
                // The three fields are sent as query parameters of one GET to /wifi, in the order
                // ssid, pw, name, each percent-encoded.
                cubiio2Service.httpGET("/wifi", "?ssid=${Uri.encode("$SSIDString")}&pw=${Uri.encode("$PWString")}&name=${Uri.encode("$cubiio2NameString")}")
                //hide setting bubble
                requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSetWifi).visibility = View.GONE

                //refresh scanned cubiio2 list
                uiViewModel.connectedCubiio2.value = null
                // After new credentials the old connection and list are treated as stale. The
                // empty list makes the observer empty the adaptor until scans refill it.
                uiViewModel.scannedCubiio2List.value = ArrayList()
            }

        })

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // clear old scanned cubiio2 list, then request to scan again
                uiViewModel.scannedCubiio2List.value = listOf()

                //scan
                val wifiManager: WifiManager = requireContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                // Unlike the add-machine check, this takes the WifiManager from the fragment's
                // context rather than the application context.
                cubiio2Service.scanNetwork(wifiManager)
            }

        })

        requireView().findViewById<TextView>(R.id.txtWifiUpdate).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // when cubiio2 fw not up to date
                if (requireView().findViewById<TextView>(R.id.txtWifiUpdate).text == getString(R.string.setting_fw_updatable)){
                    // download fw file and upload it to cubiio2
                    cubiio2Service.getLatestFwFileAndUpload()
                }
            }

        })


        //refresh ui
        uiViewModel.connectedCubiio2.observe(this, Observer {
            // Called on every change, including null, which means no machine is connected.
            cubiio2RecyclerviewAdaptor.setConnectedMachine(it)
        })

        // connect results of cubiio2 scanned
        uiViewModel.scannedCubiio2List.observe(this, Observer {
            // A mutable copy is handed over, so the adaptor does not share the view model's list.
            cubiio2RecyclerviewAdaptor.setData(it.toMutableList())
        })
    }

    /**
     * Dispatches on the Uri path; the payload is in the Uri fragment. View work runs inside
     * launch(Dispatchers.Main) on the lifecycle scope, so it is cancelled once the fragment is
     * destroyed. Branches guarded by isResumed drop events that arrive while the page is not in
     * the foreground.
     */
    override fun updateFromService(uri: Uri) {
        when (uri.path) {
            "/scan" -> {
                // 在此更新連線的cubiio2清單
                // get cubiio2 ap ip
                launch(Dispatchers.Main) {
                    // The payload holds two lines, "ip\nsn". A null fragment throws, and so does a
                    // payload with fewer than two lines.
                    val apIp = uri.fragment!!.split("\n")[0]

                    val serialNumber = uri.fragment!!.split("\n")[1]
                    // Rebuilds the list without any entry that has the same IP, then appends the
                    // new one. Each IP therefore appears once, and a re-found machine moves to the
                    // end. For example, [A(ip1), B(ip2)] plus an event for ip1 gives [B, A'].
                    val scannedList = ArrayList<Cubiio2Service.MachineInfo>()

                    uiViewModel.scannedCubiio2List.value?.let{
                        for (cubiio2 in it) {
                            if (cubiio2.ip != apIp) {
                                scannedList.add(cubiio2)
                            }
                        }
                    }

                    scannedList.add(Cubiio2Service.MachineInfo(apIp, serialNumber))

                    // Assigning a new list fires the observer, which hands it to the adaptor.
                    uiViewModel.scannedCubiio2List.value = scannedList

                    //stop refreshing
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                }
            }

            "/checkCubiio2" -> {
                // fwAndModel = [fw,model]
                val fwAndModel: List<String> = uri.fragment!!.split("/")

                launch(Dispatchers.Main) {
                    // The payload is "fw/model" split on "/". For example, "1.2/X" gives version
                    // "1.2" and model "X". The split runs on the caller's thread, before the
                    // launch.
                    uiViewModel.cubiio2FwVersion.value = fwAndModel[0]

                    uiViewModel.cubiio2Model.value = fwAndModel[1]
                }
            }

            "/stop_scan" -> {
                // cubiio2 scan停止
                launch(Dispatchers.Main) {
                    // Ends both the connecting popup and the pull-to-refresh spinner.
                    requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearch)?.visibility = View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                }
            }

            "/wifi_ap_true" -> {
                // For this event the whole payload is the machine name.
                val cubiio2Name = uri.fragment!!
                // Checked on the caller's thread when the event is delivered, not inside the
                // coroutine.
                if (isResumed) {
                    launch(Dispatchers.Main) {
                        // The address comes from the system property "cubiio2.engraver", with the
                        // literal shown as the default. The list entry and connected machine
                        // change only when that address is not already connected, so repeated
                        // events while connected add nothing.
                        if (uiViewModel.connectedCubiio2.value?.ip != System.getProperty("cubiio2.engraver", "192.168.4.1")){
                            // Tells activity-level observers of msgModel that a connection was
                            // made from this page.
                            msgModel.msg.value = Uri.parse("msg://setting_page/connected")

                            //when scan serial number
                            var scannedCubiio = ArrayList<Cubiio2Service.MachineInfo>()
                            uiViewModel.scannedCubiio2List.value?.apply {
                                if (this.isNotEmpty()){
                                    scannedCubiio.addAll(this)
                                }
                            }

                            // The new entry takes the property address as its IP and the reported
                            // name in the serial-number slot.
                            val newCubiio2 = Cubiio2Service.MachineInfo(System.getProperty("cubiio2.engraver", "192.168.4.1"), cubiio2Name)

                            scannedCubiio.add(newCubiio2)

                            uiViewModel.connectedCubiio2.value = newCubiio2
                            uiViewModel.scannedCubiio2List.value = scannedCubiio

                        }

                        //show connect result
                        requireView().findViewById<ImageView>(R.id.imgConnectResult)?.setImageResource(R.drawable.successed)
                        // Hides the connecting popup and shows the result popup. The second
                        // startAnimation replaces the first, so the popup stays opaque for
                        // fadeOut's 1000 ms offset, fades over 400 ms, then stays transparent.
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearch)?.visibility = View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.visibility = View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.startAnimation(fadeIn)
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.startAnimation(fadeOut)


                        // switch to connected setting display
                        requireView().findViewById<ConstraintLayout>(R.id.layoutSettingsAfterConnected)?.visibility = View.VISIBLE
                    }
                }
            }

            "/wifi_ap_false" -> {
                if (isResumed) {
                    launch(Dispatchers.Main) {
                        // Failure clears the connected machine, shows the failed icon with the
                        // same fade sequence, and hides the connected-only settings.
                        uiViewModel.connectedCubiio2.value = null

                        //show connect result
                        requireView().findViewById<ImageView>(R.id.imgConnectResult)?.setImageResource(R.drawable.failed)
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearch)?.visibility = View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.visibility = View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.startAnimation(fadeIn)
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.startAnimation(fadeOut)

                        // switch to connect setting display
                        requireView().findViewById<ConstraintLayout>(R.id.layoutSettingsAfterConnected)?.visibility = View.GONE
                    }
                }
            }

            "/connection_lost" -> {
                if (isResumed) {
                    launch(Dispatchers.Main) {
                        // A lost connection gets the same screen as a failed connect: no machine,
                        // failed icon, and the connected-only settings hidden.
                        uiViewModel.connectedCubiio2.value = null
                        requireView().findViewById<ImageView>(R.id.imgConnectResult)
                            ?.setImageResource(R.drawable.failed)
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpSearch)?.visibility =
                            View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)
                            ?.visibility = View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)
                            ?.startAnimation(fadeIn)
                        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)
                            ?.startAnimation(fadeOut)

                        // switch to connect setting display
                        requireView().findViewById<ConstraintLayout>(R.id.layoutSettingsAfterConnected)?.visibility =
                            View.GONE

                    }
                }
            }

            "/cant_get_ip" -> {
                launch(Dispatchers.Main) {
                    // Shown whether or not the page is resumed.
                    Toast.makeText(requireContext(), getString(R.string.setting_cant_get_ip), Toast.LENGTH_SHORT).show()
                }
            }

            "/wifi_info_value" -> {
                // Parsing happens on the caller's thread, before the isResumed check and outside
                // the try below. Only the key lookups are guarded.
                val wifiInfoValue = JSONObject(uri.fragment)
                // show the machine info
                if (isResumed) {
                    launch(Dispatchers.Main) {
                        try {
                            // get throws on a missing key. The catch then stops at the first
                            // missing field, and the views after it keep their old text.
                            requireView().findViewById<TextView>(R.id.txtWifiInfoFirmware)?.text = wifiInfoValue.get("fw-ver").toString()
                            requireView().findViewById<TextView>(R.id.txtWifiInfoName)?.text = wifiInfoValue.get("name").toString()
                            requireView().findViewById<TextView>(R.id.txtWifiInfoModel)?.text = wifiInfoValue.get("model").toString()
                            requireView().findViewById<TextView>(R.id.txtWifiInfoSerialNumber)?.text = wifiInfoValue.get("SN").toString()
                            requireView().findViewById<TextView>(R.id.txtWifiInfoLaserModule)?.text = wifiInfoValue.get("laser-model").toString()
                            // getDouble accepts a JSON number or a numeric string, and the result
                            // is shown in Double form, for example 12 becomes "12.0".
                            requireView().findViewById<TextView>(R.id.txtWifiInfoHeightRef)?.text = wifiInfoValue.getDouble("cali-f-base").toString()
                            // cali-xy must be a nested object; any other type makes the cast throw
                            // into the catch.
                            val caliXy = wifiInfoValue.get("cali-xy") as JSONObject
                            // For example, {"x":1.5,"y":-2} is shown as "(1.5,-2.0)".
                            requireView().findViewById<TextView>(R.id.txtWifiInfoOriginCalib)?.text = "(" + caliXy.getDouble("x") + "," + caliXy.getDouble("y") + ")"
                        } catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }

            "/delete-uploads" -> {
                // Only the part before the first "/" is checked, and only exactly "200" counts as
                // success. For example, "200/x" shows success, while "500/x" or "" shows failure.
                val resCode = uri.fragment!!.split("/")[0]
                if (resCode == "200"){
                    launch (Dispatchers.Main) {
                        try{
                            // Here an IllegalStateException from requireContext on a detached
                            // fragment is swallowed.
                            Toast.makeText(requireContext(), getString(R.string.setting_clear_cache_success), Toast.LENGTH_SHORT).show()
                        } catch (e: Exception){}
                    }
                } else {
                    launch (Dispatchers.Main) {
                        Toast.makeText(requireContext(), getString(R.string.setting_clear_cache_fail), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            "/latestFw" -> {
                val fwVersion = uri.fragment!!
                // Stored on the caller's thread, so /updateLatestFwDone can reuse it later.
                latestFwVersion = fwVersion
                // Exact string match. Any difference, including a null model value, marks the
                // firmware as updatable. Compared on the main thread, after /checkCubiio2 has set the
                // machine's version there.
                launch(Dispatchers.Main) {
                // For example, a machine on "1.2" with latest "1.3" gets the updatable label,
                // which also enables the txtWifiUpdate tap.
                if (uiViewModel.cubiio2FwVersion.value == latestFwVersion){
                        requireView().findViewById<TextView>(R.id.txtWifiUpdate)?.text = getString(R.string.setting_fw_up_to_date)
                } else {
                        requireView().findViewById<TextView>(R.id.txtWifiUpdate)?.text = getString(R.string.setting_fw_updatable)
                }
                }
            }

            "/downloadLatestFwStart" -> {
                launch(Dispatchers.Main) {
                    // The service has started fetching the firmware file.
                    requireView().findViewById<TextView>(R.id.txtWifiUpdate)?.text = getString(R.string.setting_fw_downloading)
                }
            }

            "/downloadLatestFwDone" -> {
                launch(Dispatchers.Main) {
                    // The download is finished and the machine is being updated.
                    requireView().findViewById<TextView>(R.id.txtWifiUpdate)?.text = getString(R.string.setting_fw_updating)
                }
            }

            "/updateLatestFwDone" -> {
                launch(Dispatchers.Main) {
                    // Treats the machine as running latestFwVersion from now on, updating the view
                    // model, the info text and the label together.
                    uiViewModel.cubiio2FwVersion.value = latestFwVersion
                    requireView().findViewById<TextView>(R.id.txtWifiInfoFirmware)?.text = latestFwVersion
                    requireView().findViewById<TextView>(R.id.txtWifiUpdate)?.text = getString(R.string.setting_fw_up_to_date)
                    Toast.makeText(requireContext(), getString(R.string.setting_fw_please_operate_later), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Runs on the main thread from the adaptor. It selects the machine with the service and shows
     * the success popup at once, without waiting for a service event.
     */
    override fun recyclerviewClick(cubiio2: Cubiio2Service.MachineInfo){
        // connected
        cubiio2Service.useCubiio2(cubiio2.ip)
        // Setting this fires the observer, so the adaptor marks the tapped row as connected.
        uiViewModel.connectedCubiio2.value = cubiio2

        requireView().findViewById<ImageView>(R.id.imgConnectResult).setImageResource(R.drawable.successed)
        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.startAnimation(fadeIn)
        requireView().findViewById<ConstraintLayout>(R.id.layoutPopUpConnectResult)?.startAnimation(fadeOut)
        // switch to connected setting display
        requireView().findViewById<ConstraintLayout>(R.id.layoutSettingsAfterConnected)?.visibility = View.VISIBLE
    }

}
