/*
 * Hosts the app's screen in full-screen immersive mode, requests storage and camera permissions,
 * and links Cubiio2Service with two view models. onCreate binds the service. Once connected, the
 * activity registers as its listener, so updateFromService can clear connection state on the main
 * thread. An engrave fragment message on msgViewModel starts the service in the foreground, which
 * lets it outlive the binding. Picker and camera results pass through onActivityResult into
 * msgViewModel, with picked uris filtered by checkDuplicate, and onDestroy stops the service only
 * when it reports it is not engraving.
 */
package com.torravik.cubiio2

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.helper.SharedPrefHelper
import com.torravik.cubiio2.viewModels.MsgViewModel
import com.torravik.cubiio2.viewModels.UiViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), CoroutineScope, Cubiio2Service.Cubiio2ServiceListener {
    private lateinit var sharedPrefHelper: SharedPrefHelper
    private val msgViewModel: MsgViewModel by viewModels()
    private val uiViewModel: UiViewModel by viewModels()
    /**
     * Window in milliseconds within which checkDuplicate treats a repeated uri as a duplicate.
     */
    private val CHECK_DUPLICATE_TIME: Long = 1000
    /**
     * Set in onServiceConnected and null until the binding completes, so callers reach it through
     * safe calls.
     */
    private var cubiio2Service: Cubiio2Service? = null

    companion object {
        // Storage Permissions
        const val PERMISSION_READ_EXTERNAL_STORAGE = 0
        const val PERMISSION_CAMERA = 1
        /**
         * onActivityResult matches these request codes, 0 to 3. The PERMISSION_ codes reuse 0 and 1
         * but arrive through a different callback.
         */
        const val REQUEST_IMAGE_OPEN_DOCUMENT_WORKSPACEPAGE = 0
        const val REQUEST_IMAGE_CAPTURE_WORKSPACEPAGE = 1
        const val REQUEST_OPEN_DOCUMENT_WORKSPACEPAGE = 2
        const val REQUEST_IMAGE_OPEN_DOCUMENT_ENTRANCEPAGE = 3
    }
    /**
     * The last accepted uri and the time of the latest check, read and written only by
     * checkDuplicate.
     */
    private var lastLoadedUri: Uri? = null
    private var lastLoadUriTime: Long = 0

    private var uploadFileName: String = ""

    /**
     * The getter builds a new Job on every access, so each launch runs under its own fresh job
     * rather than one held by the activity.
     */
    override val coroutineContext: CoroutineContext
        get() = Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPrefHelper = SharedPrefHelper(this)
        // Window features must be requested before setContentView adds content, so this call and
        // the flags come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_main)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request goes out only when no rationale is due; after a denial that calls for a
            // rationale, nothing is asked and no explanation is shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_READ_EXTERNAL_STORAGE)
        } else {
            println("Permission has already been granted")
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        } else {
            println("Permission has already been granted")
        }

        try {
            val intent = Intent(this,Cubiio2Service::class.java)
            // BIND_AUTO_CREATE creates the service if needed, but binding alone keeps it alive
            // only while bound, which is why startService is separate.
            bindService(intent, cubiio2ServiceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        SaveLoadHelper.createRoot(this)

        sharedPrefHelper.initMaterials()
        sharedPrefHelper.initClubUser(uiViewModel)

        uiViewModel.cubiio2Config.value = A4()
        // Only authority engrave_fragment with path /start triggers an action; every other message
        // is ignored here.
        msgViewModel.msg.observe(this, Observer {
            when (it.authority) {
                "engrave_fragment" -> {
                    when (it.path) {
                        "/start" -> { startService() }
                    }
                }
            }
        })
    }

    private fun startService() {
        ContextCompat.startForegroundService(this, Intent(this, Cubiio2Service::class.java))
    }
    private val cubiio2ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast requires the service's LocalBinder; any other IBinder would throw
            // ClassCastException.
            val binder = service as Cubiio2Service.LocalBinder
            cubiio2Service = binder.getService()
            // Registering makes this activity receive updateFromService callbacks until onDestroy
            // removes it.
            cubiio2Service!!.addListener(this@MainActivity)
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }
    private fun terminateService() {
        // Both steps are needed: a started service keeps running after unbind, and a bound one
        // survives stopService.
        unbindService(cubiio2ServiceConnection)
        stopService(Intent(this, Cubiio2Service::class.java))
    }
    private fun stopForeground() {
        // Passing false keeps the foreground notification while leaving the foreground state.
        cubiio2Service?.stopForeground(false)
    }

    // Drops a uri that arrives again within CHECK_DUPLICATE_TIME
    private fun checkDuplicate(uri: Uri): Uri? {
        // Returns null when the previous call, with the same uri, was at most CHECK_DUPLICATE_TIME
        // ms ago. The first call (lastLoadUriTime 0) always passes. The time is refreshed on both
        // branches, so the same uri 600 ms apart keeps being dropped.
        val currentUriTime = System.currentTimeMillis()
        if(uri == lastLoadedUri && currentUriTime - lastLoadUriTime <= CHECK_DUPLICATE_TIME && lastLoadUriTime != 0L) {
            lastLoadUriTime = currentUriTime
            return null
        }
        else {
            lastLoadUriTime = currentUriTime
            lastLoadedUri = uri
            return lastLoadedUri
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without an Intent are dropped for every request code before any branch runs.
        if(data == null) {
            return
        }
        // Both workspace pickers feed driveFileSrc, and these branches act on any result code as
        // long as a uri came back.
        if (requestCode == REQUEST_IMAGE_OPEN_DOCUMENT_WORKSPACEPAGE || requestCode == REQUEST_OPEN_DOCUMENT_WORKSPACEPAGE) {
            if (data.data != null) {
                val imgUri = data.data!!
                val uri = checkDuplicate(imgUri)
                if(uri != null){
                    msgViewModel.driveFileSrc.value = uri
                }
            }

        } else if (requestCode == REQUEST_IMAGE_CAPTURE_WORKSPACEPAGE) {
            System.out.println("get REQUEST_IMAGE_CAPTURE_WORKSPACEPAGE")
            if (resultCode == Activity.RESULT_OK) {
                if (data.extras != null) {
                    // The extras must hold a Bitmap under data; a missing or other value makes
                    // this cast throw.
                    val inputImg = data.extras!!.get("data") as Bitmap
                    msgViewModel.imgBitmap.value = inputImg
                }
            }
        }
        else if (requestCode == REQUEST_IMAGE_OPEN_DOCUMENT_ENTRANCEPAGE) {
            // This branch shares checkDuplicate state with the workspace branch: picking the same
            // uri here 500 ms after a workspace pick drops it, and iconFileSrc is not updated.
            if (data.data != null) {
                val imgUri = data.data!!
                val uri = checkDuplicate(imgUri)
                if(uri != null){
                    msgViewModel.iconFileSrc.value = uri
                }
            }
        }
    }

    override fun updateFromService(uri: Uri) {
        // Only the /connection_lost path is handled; other paths are ignored.
        when(uri.path) {
            "/connection_lost" -> {
                // LiveData values must be set on the main thread, so the reset and the toast run
                // on Dispatchers.Main.
                launch(Dispatchers.Main) {
                    uiViewModel.connectedCubiio2.value = null
                    uiViewModel.scannedCubiio2List.value = mutableListOf()
                    Toast.makeText(applicationContext, "connection lost", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener first stops service callbacks from reaching this destroyed
        // activity.
        cubiio2Service?.removeListener(this)
        // An unbound service (null) or one still engraving is left running; the latter is unbound.
        if (cubiio2Service?.isEngraving() == false)
            terminateService()
        else if (cubiio2Service != null)
            unbindService(cubiio2ServiceConnection)
    }
}
