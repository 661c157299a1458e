package com.torravik.cubiio2

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PatternMatcher
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri
import com.torravik.cubiio2.helper.BitmapHelper
import com.torravik.cubiio2.helper.IpHelper
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.VectorLayer
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Implements ProgressRequestBody.Listener so the upload bodies built with this@Cubiio2Service
 * report their sending progress back through onProgress.
 */
class Cubiio2Service : Service(), CoroutineScope, ProgressRequestBody.Listener {
    /**
     * A SupervisorJob parent lets one failed request coroutine end without cancelling its
     * siblings, and cancelling it in onDestroy ends every job launched here, including lazy jobs
     * the queue has not started. No dispatcher is set, so each launch names its own.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob()

    private val CHANNEL_ID = "Cubiio2"
    private val channelName = "Cubiio2 channel"
    private val channelDescription = "Cubiio2 channel description"
    private val NOTIFICATION_ID = 1

    private val binder = LocalBinder()

    private var isScanning = false
    /**
     * Upper bound, in milliseconds, for the pre-Q loop that waits for the phone to report the
     * access point's SSID before probing the machine anyway.
     */
    private val apConnectTimeout = 5000L

    private var notificationManager: NotificationManagerCompat? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    private val PROGRESS_MAX = 100

    /**
     * Copy-on-write so notify can iterate from IO threads while the UI adds or removes listeners,
     * without a ConcurrentModificationException.
     */
    private val listenerList = CopyOnWriteArrayList<Cubiio2ServiceListener>()
    var currentTaskName = ""
    var connectedCubiio2: MachineInfo? = null
    var grayscaleLayerList: List<GrayscaleLayer> = listOf()
    var vectorLayerList: List<VectorLayer> = listOf()

    private var engraveStatusListener: Cubiio2ServiceEngraveStatusListener? = null
    /**
     * Replaced wholesale by clearEngraveData, so code holding an older reference keeps the old
     * object; the progress poll mutates the current one from IO threads.
     */
    var engraveStatus = EngraveStatus()

    // Queue for the lazily started network jobs
    private val taskQueue = TaskQueue(coroutineContext)

    /**
     * Set only by the two httpUploadBmp methods around execute(), so cancelUpload can abort just
     * those uploads; other requests never store their Call here.
     */
    private var currentCall: Call? = null


    /**
     * Returns the same LocalBinder for every bind, giving clients in the same process direct
     * access to the service instance.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, channelName, importance).apply {
                description = channelDescription
            }
            // Register the channel with the system.
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists leaves it in place and only updates its
            // name and description, so this can run on every start command.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Each start rebuilds notificationBuilder and notificationManager, which doneEngrave and
     * setEngraveProgress later reuse to update the same notification id; both stay null until this
     * has run. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        createNotificationChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        notificationBuilder = NotificationCompat.Builder(
            this, CHANNEL_ID
        )

        // Change the notification text
        notificationBuilder!!.setContentTitle("Cubiio2")
            .setContentText("0%")
            .setSmallIcon(R.drawable.small_icon)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)

        notificationManager = NotificationManagerCompat.from(this)
        startForeground(NOTIFICATION_ID, notificationBuilder!!.build())

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineContext.cancel()
    }

    inner class LocalBinder : Binder() {
        fun getService(): Cubiio2Service {
            return this@Cubiio2Service
        }
    }

    /**
     * Holds a single engrave status listener; setting another replaces it, and passing null stops
     * updates from setEngraveProgress.
     */
    fun setEngraveStatusListener(listener: Cubiio2ServiceEngraveStatusListener?) {
        engraveStatusListener = listener
    }

    interface Cubiio2ServiceListener {
        fun updateFromService(uri: Uri)
    }

    fun addListener(listener: Cubiio2ServiceListener) {
        listenerList.add(listener)
    }

    fun removeListener(listener: Cubiio2ServiceListener) {
        listenerList.remove(listener)
    }

    /**
     * Calls each listener on whatever thread called notify, which for request results is an IO or
     * Default dispatcher thread, so listeners must switch to the main thread themselves for UI
     * work.
     */
    internal fun notify(uri: Uri) {
        for (listener in listenerList) {
            listener.updateFromService(uri)
        }
    }

    /**
     * Builds the URL by plain concatenation of cubiio2Domain, path and param, so param must
     * already carry its own separator and encoding. The /progress path is handled specially: its
     * JSON drives engraveStatus, the notification and doneEngrave, while every other path posts
     * "<path>#<status>/<body>" to listeners. Any exception is reported as connection_lost.
     */
    fun httpGET(path: String, param: String) {
        // Started lazily so the request runs only when taskQueue starts the job, not at the moment
        // of the call.
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val url = cubiio2Domain + path + param
            val request = Request.Builder().url(url).build()

            try {
                val response = okHttpClient.newCall(request).execute()

                val statusCode = response.code
                val responseStr = response.body!!.string()
                if (path == "/progress") {
                    // A slash anywhere in the progress body triggers a connection_not_stable
                    // notice; evaluation continues, so the same response can also be reported as
                    // failed or parsed.
                    if (responseStr.contains("/")) {
                        notify("msg://cubiio2_service/progress#connection_not_stable".toUri())
                    }
                    // A non-200 code or a body containing "success":false counts as failure and
                    // leaves engraveStatus untouched.
                    if (statusCode != 200 || responseStr.contains("\"success\":false")) {
                        notify("msg://cubiio2_service/progress#failed".toUri())
                    } else {
                        // A body that is not JSON or lacks a value object ends the job after
                        // printing the stack trace, so listeners hear nothing for that poll.
                        val responseJson = try {
                            JSONObject(responseStr).getJSONObject("value")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return@launch
                        }
                        // progress is a fraction scaled to a percent and capped: 0.456 becomes 46,
                        // and anything above 1.0 becomes 100.
                        val progress = min(100, (responseJson["progress"] as Double * 100).roundToInt())
                        val isWorking = responseJson["isWorking"] as Boolean
                        if (isWorking) {
                            val workName = responseJson["work-name"] as String
                            engraveStatus.isEngraving = true
                            // Subtracting one makes works-performed a zero-based index: a value of
                            // 2 gives currentWorkId 1, which setEngraveProgress uses as the slot
                            // in progresses and as the count of works taken as fully done.
                            engraveStatus.currentWorkId = responseJson["works-performed"] as Int - 1
                            setEngraveProgress(engraveStatus.currentWorkId, progress)
                        } else {
                            // Once the machine reports it is not working, isEngraving turns false
                            // here, which is the signal that ends startProgressPollingLoop, and
                            // doneEngrave resets the counters and the notification.
                            engraveStatus.isEngraving = false
                            notify("msg://cubiio2_service/progress#done".toUri())
                            doneEngrave()
                        }
                    }
                } else {
                    // Non-progress replies are forwarded raw; the response body becomes part of
                    // the URI fragment, so listeners parse status and body from it.
                    notify("msg://cubiio2_service${path}#$statusCode/$responseStr".toUri())
                }
                response.body?.close()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
        }
        taskQueue.add(job)
    }

    /**
     * Sends body as JSON and reports "<path>#<code>/<body>"; like the other request methods it
     * only enqueues a lazy job and returns at once.
     */
    fun httpPOST(path: String, body: String) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val url = cubiio2Domain + path
            val JSON = "application/json; charset=utf-8".toMediaType()
            val requestBody = body.toRequestBody(JSON)
            val request = Request.Builder().url(url).post(requestBody).build()
            try {
                val response = okHttpClient.newCall(request).execute()
                notify("msg://cubiio2_service${path}#${response.code}/${response.body?.string()}".toUri())
                response.body?.close()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
        }
        taskQueue.add(job)
    }

    /**
     * Unlike POST and DELETE, the result topic is the fixed /put rather than the request path, so
     * listeners cannot tell PUT replies for different paths apart by topic.
     */
    fun httpPUT(path: String, body: String) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val url = cubiio2Domain + path
            val JSON = "application/json; charset=utf-8".toMediaType()
            val requestBody = body.toRequestBody(JSON)
            val request = Request.Builder().url(url).put(requestBody).build()
            try {
                val response = okHttpClient.newCall(request).execute()
                notify("msg://cubiio2_service/put#${response.code}/${response.body?.string()}".toUri())
                response.body?.close()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
        }
        taskQueue.add(job)
    }

    /**
     * OkHttp allows a request body on DELETE; this one always sends body as JSON.
     */
    fun httpDELETE(path: String, body: String) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val url = cubiio2Domain + path
            val JSON = "application/json; charset=utf-8".toMediaType()
            val requestBody = body.toRequestBody(JSON)
            val request = Request.Builder().url(url).delete(requestBody).build()
            try {
                val response = okHttpClient.newCall(request).execute()
                notify("msg://cubiio2_service${path}#${response.code}/${response.body?.string()}".toUri())
                response.body?.close()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
        }
        taskQueue.add(job)
    }

    /**
     * Copies the stream into a cache file, then posts it as the multipart field "file" under
     * fileName to /upload, reporting the server reply as upload#<body>. The use blocks close
     * fileInput and the output file even if copying throws. No progress body is attached, so this
     * variant emits no upload_progress notices.
     */
    fun httpUploadFile(fileName: String, fileInput: InputStream) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            // The temp file is named by the string Environment.getExternalStorageState() returns,
            // inside cacheDir; every upload method here writes to this same path.
            val tempFile = File(cacheDir, Environment.getExternalStorageState())

            fileInput.use { input ->
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(4 * 1024) // adjust buffer size to your needs
                    // Reads in 4 KiB chunks until read returns -1 at end of stream.
                    while (true) {
                        val byteCount = input.read(buffer)
                        if (byteCount < 0) break
                        output.write(buffer, 0, byteCount)
                    }
                    output.flush()
                }
            }

            val url = cubiio2Domain + "/upload"

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file", fileName, tempFile.asRequestBody("multipart/form-data".toMediaType())
                )
                .build()

            val request: Request = Request.Builder().url(url).post(requestBody).build()

            try {
                val response = okHttpClient.newCall(request).execute()
                notify("msg://cubiio2_service/upload#${response.body?.string()}".toUri())
                response.body?.close()
                // The temp file is deleted only after a completed exchange; after an exception it
                // stays in cacheDir until the next upload writes the same path.
                tempFile.delete()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
            // Runs after the request whether it succeeded or not, keeping this job active for a
            // further 100 ms.
            delay(100)
        }
        taskQueue.add(job)
    }

    /**
     * Same upload as the stream variant, but the body is wrapped in ProgressRequestBody tagged
     * with fileName, so onProgress posts upload_progress#<fileName>/<progress> while bytes are
     * sent.
     */
    fun httpUploadFile(fileName: String, bytes: ByteArray) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val tempFile = File(cacheDir, Environment.getExternalStorageState())
            tempFile.writeBytes(bytes)

            val url = cubiio2Domain + "/upload"

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file", fileName, tempFile.asRequestBody("multipart/form-data".toMediaType())
                )
                .build()

            val progressRequestBody = ProgressRequestBody(
                requestBody,
                this@Cubiio2Service,
                fileName
            )

            val request: Request = Request.Builder().url(url).post(progressRequestBody).build()

            try {
                val response = okHttpClient.newCall(request).execute()
                notify("msg://cubiio2_service/upload#${response.body?.string()}".toUri())
                response.body?.close()
                tempFile.delete()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
            delay(100)
        }
        taskQueue.add(job)
    }

    /**
     * Takes the still-open download response from getLatestFwFileAndUpload and finishes it inside
     * a queued job: the body is streamed to the cache file and closed, downloadLatestFwDone is
     * posted, and the file is posted to the machine's /upload as firmware.bin with progress tagged
     * "firmware". On success the temp file is deleted and updateLatestFw queues the follow-up
     * step; any exception during the upload becomes uploadLatestFwFailed.
     */
    private fun httpUploadFwFile(response: Response) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val tempFile = File(cacheDir, Environment.getExternalStorageState())

            // Save the fw to device
            response.body!!.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(4 * 1024) // adjust buffer size to your needs
                    while (true) {
                        val byteCount = input.read(buffer)
                        if (byteCount < 0) break
                        output.write(buffer, 0, byteCount)
                    }
                    output.flush()
                }
            }

            // The download body is consumed and closed before the upload starts, releasing that
            // connection first.
            response.body!!.close()
            notify("msg://cubiio2_service/downloadLatestFwDone".toUri())

            // Start upload fw
            val url = cubiio2Domain + "/upload"
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "firmware.bin",
                    tempFile.asRequestBody("multipart/form-data".toMediaType())
                )
                .build()

            val progressRequestBody = ProgressRequestBody(
                requestBody,
                this@Cubiio2Service,
                "firmware"
            )

            val request = Request.Builder()
                .url(url).post(progressRequestBody).build()

            try {
                val uploadResponse = okHttpClient.newCall(request).execute()
                uploadResponse.body?.close()
                tempFile.delete()
                // Reached whenever execute returns, whatever the HTTP status, because the upload's
                // response code is not checked.
                updateLatestFw()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/uploadLatestFwFailed".toUri())
                e.printStackTrace()
            }
            delay(100)
        }
        taskQueue.add(job)
    }

    /**
     * Loads the image from uri, converts it with BitmapHelper.argb8888ToAlpha8Bmp and uploads the
     * result; if loading yields null the job ends without any notice. The call is stored in
     * currentCall so cancelUpload can abort it, which then surfaces as connection_lost.
     */
    fun httpUploadBmp(fileName: String, uri: Uri) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val bitmap = BitmapHelper.loadBitmapFromUri(uri) ?: return@launch
            val tempFile = File(cacheDir, Environment.getExternalStorageState())

            // Save the bitmap to device
            val stream = FileOutputStream(tempFile)
            stream.write(BitmapHelper.argb8888ToAlpha8Bmp(bitmap))
            stream.close()
            // The bitmap loaded here is freed once its bytes are on disk.
            bitmap.recycle()

            val url = cubiio2Domain + "/upload"

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    tempFile.asRequestBody("multipart/form-data".toMediaType())
                )
                .build()

            val request = Request.Builder()
                .url(url).post(requestBody).build()

            try {
                currentCall = okHttpClient.newCall(request)

                val response = currentCall!!.execute()
                // Cleared after execute returns so a later cancelUpload does not act on a finished
                // call.
                currentCall = null
                notify("msg://cubiio2_service/upload#${response.body?.string()}".toUri())
                response.body?.close()
                tempFile.delete()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
            delay(100)
        }
        taskQueue.add(job)
    }

    /**
     * The caller's bitmap is recycled inside the job, so the caller must not draw or reuse it
     * after passing it in. This variant also wraps the body in ProgressRequestBody for
     * upload_progress notices and stores the call for cancelUpload.
     */
    fun httpUploadBmp(fileName: String, bitmap: Bitmap, isOneBitBMP: Boolean) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val tempFile = File(cacheDir, Environment.getExternalStorageState())

            // Save the bitmap to device
            val stream = FileOutputStream(tempFile)
            stream.write(BitmapHelper.argb8888ToAlpha8Bmp(bitmap))
            stream.close()
            bitmap.recycle()

            val url = cubiio2Domain + "/upload"

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    tempFile.asRequestBody("multipart/form-data".toMediaType())
                )
                .build()

            val progressRequestBody = ProgressRequestBody(
                requestBody,
                this@Cubiio2Service,
                fileName
            )

            val request = Request.Builder()
                .url(url).post(progressRequestBody).build()

            try {
                currentCall = okHttpClient.newCall(request)

                val response = currentCall!!.execute()
                currentCall = null
                notify("msg://cubiio2_service/upload#${response.body?.string()}".toUri())
                response.body?.close()
                tempFile.delete()
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
            delay(100)
        }
        taskQueue.add(job)
    }

    /**
     * The outer job only enqueues: httpUploadFile adds the upload job, and afterUpload is then
     * added as its own lazy job behind it, so afterUpload enters the queue after the upload
     * instead of running at once.
     */
    fun httpUploadPreviewFile(
        layerName: String, bytes: ByteArray, afterUpload: () -> Unit
    ) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            httpUploadFile("${layerName}_pre.cub", bytes)
            taskQueue.add(this@Cubiio2Service.launch(Dispatchers.IO, CoroutineStart.LAZY) { afterUpload() })
        }
        taskQueue.add(job)
    }

    /**
     * Enqueues a job whose only work is to enqueue the preview GET, so the command lands behind
     * whatever the queue held when this job ran. It refers to the "<layerName>_pre.cub" name that
     * httpUploadPreviewFile uploads.
     */
    fun startLaserPreview(layer: UserLayer, height: String) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val fileName = "${layer.layerName}_pre.cub"
            val offsetX = layer.centerPositionX
            val offsetY = layer.centerPositionY
            // Reverses the rotation direction: 90 becomes 270, and 0 stays 0 because 360 % 360 is
            // 0.
            val rotate = (360.0f - layer.rotate) % 360.0f

            // The whole query string goes in as httpGET's path with an empty param, so listeners
            // receive the reply under this long path as its topic.
            val url =
                "/g-v?" + "&name=$fileName&rs=20&rp=1&height=$height&repeat=1&dz=0&scale=${1.0f}" + "&rotate=$rotate&offset_x=$offsetX&offset_y=$offsetY&ref_x=0&ref_y=0"
            httpGET(url, "")
        }
        taskQueue.add(job)
    }

    /**
     * Only affects a call saved by httpUploadBmp; with nothing saved it does nothing.
     */
    fun cancelUpload() {
        currentCall?.cancel()
    }

    /**
     * Probes every host in the phone's /24 network for a machine, one coroutine per address, and
     * reports hits as scan#<ip>\n<name>. The address comes from the cubiio2.scanAddress system
     * property, then IpHelper, then WifiManager as a last resort. stop_scan is posted 5 s after
     * the call however many probes are still running.
     */
    fun scanNetwork(wifiMan: WifiManager) {
        var ip = System.getProperty("cubiio2.scanAddress") ?: IpHelper.getIPAddress(true)

        if (ip == "") {
            val wifiInfo = wifiMan.connectionInfo
            val ipInt = wifiInfo.ipAddress
            // 0 is Wi-Fi's "no address"
            if (ipInt != 0) ip = String.format(
                "%d.%d.%d.%d", ipInt and 0xff, ipInt shr 8 and 0xff, ipInt shr 16 and 0xff,
                ipInt shr 24 and 0xff
            )
        }

        println("ipAddress: $ip")
        if (ip != "") {
            val split = ip.split(".")
            // Keeps the first three octets, e.g. "192.168.4." from 192.168.4.23.
            val ipPrefix = split[0] + "." + split[1] + "." + split[2] + "."
            for (i in 0 until 256) {
                // Skips the phone's own address, so 255 probes are launched: 0 through 255 except
                // the last octet of ip.
                if (i == split[3].toInt()) continue
                checkAndAddCubiio2(ipPrefix + i)
            }
        } else {
            notify("msg://cubiio2_service/cant_get_ip".toUri())
        }

        // A fixed timer rather than waiting for the probes; hits that arrive later still reach
        // listeners after stop_scan.
        launch(Dispatchers.Main) {
            delay(5000)
            notify("msg://cubiio2_service/stop_scan".toUri())
        }
    }

    /**
     * Launched immediately, not through taskQueue, so all probes of a scan run in parallel. Each
     * uses its own short-timeout client (1 s connect, 500 ms read and write) so dead addresses
     * fail fast. A host counts as a machine only when /info returns JSON whose info field equals
     * "System information".
     */
    private fun checkAndAddCubiio2(ip: String) {
        val url = "http:/${ip}/info"

        launch(Dispatchers.IO) {
            // Addresses longer than 16 characters are dropped before any request.
            if (ip.length > 16) return@launch
            val request = Request.Builder().url(url).build()
            try {
                val okHttpClient =
                    OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS).readTimeout(500, TimeUnit.MILLISECONDS)
                        .writeTimeout(500, TimeUnit.MILLISECONDS).build()
                val response = okHttpClient.newCall(request).execute()

                val responseStr = response.body!!.string()
                response.body?.close()

                val responseJson = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@launch
                }

                if (responseJson["info"] == "System information") {
                    println("url: $url")
                    println("responseJson[info]")
                    println(responseJson)
                    val responseValue = responseJson["value"] as JSONObject
                    val machineName = responseValue["name"] as String
                    notify("msg://cubiio2_service/scan#$ip\n$machineName".toUri())
                }

            } catch (e: Exception) {
                // Unreachable hosts are skipped while scanning
            }
        }
    }


    fun stopScanNetwork() {
    }

    /**
     * Joins the machine's own access point, whose SSID and passphrase are both
     * "cubiio2-<serialNumber>", then calls checkCubiio2AP to confirm a machine answers there.
     * Below Android Q it adds a WifiConfiguration and switches to it through WifiManager; from Q
     * on it asks ConnectivityManager for a Wi-Fi network whose SSID starts with that name. The
     * older path reaches checkCubiio2AP even after its wait times out, while the newer one posts
     * wifi_ap_false from onUnavailable.
     */
    fun connectToCubiio2AP(activity: Activity, serialNumber: String) {
        val ssid = "cubiio2-$serialNumber"
        val pass = "cubiio2-$serialNumber" //Preset as serial number
        val wMan = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val wifiConfig = WifiConfiguration()
            // WifiConfiguration expects text SSIDs and keys wrapped in double quotes.
            wifiConfig.SSID = "\"" + ssid + "\""
            wifiConfig.preSharedKey = "\"" + pass + "\""
            wifiConfig.status = WifiConfiguration.Status.ENABLED
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)

            if (!wMan.isWifiEnabled) {
                // The toast is posted on Main because Toast needs a Looper thread.
                wMan.isWifiEnabled = true
                launch(Dispatchers.Main) {
                    Toast.makeText(applicationContext, "Enable WiFi", Toast.LENGTH_SHORT).show()
                }
            }
            wMan.addNetwork(wifiConfig)

            // The permission request is fired from activity with request code 1 and not awaited;
            // configuredNetworks is read right after, whatever the answer.
            if (ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1
                )
            } else {
                println("Fine location permission already granted.")
            }

            val connectedNetworks = wMan.configuredNetworks
            for (wifi in connectedNetworks) {
                // The saved SSID carries the quotes added above, so the comparison includes them.
                if (wifi.SSID != null && wifi.SSID == "\"" + ssid + "\"") {
                    // Disconnect from the current network
                    wMan.disconnect()
                    // Enable it so that your app can automatically connects to it.
                    wMan.enableNetwork(wifi.networkId, true)
                    wMan.reconnect()

                    // Wait until the network is joined or the timeout passes, then check the machine
                    launch(Dispatchers.Default) {
                        // Polls the current SSID every 100 ms; once apConnectTimeout (5000 ms) has
                        // passed it stops waiting and probes the machine anyway.
                        val startTime = System.currentTimeMillis()
                        while (true) {
                            val wifiInfo = wMan.connectionInfo

                            if (wifiInfo.ssid == ssid) {
                                break
                            }
                            delay(100)
                            // Check if timeout
                            if (System.currentTimeMillis() - startTime > apConnectTimeout) {
                                break
                            }
                        }
                        checkCubiio2AP(ssid)
                    }
                    // Only the first matching saved network is used.
                    break
                }
            }
        } else {
            // For android Q newer
            if (!wMan.isWifiEnabled) {
                // From Q on this branch does not turn Wi-Fi on itself; it warns the user and
                // reports wifi_ap_false.
                val msgText = resources.getString(R.string.setting_open_wifi_warning)
                Toast.makeText(applicationContext, msgText, Toast.LENGTH_SHORT).show()
                notify("msg://cubiio2_service/wifi_ap_false".toUri())
                return
            }

            // PATTERN_PREFIX lets any SSID starting with "cubiio2-<serialNumber>" match.
            val specifier =
                WifiNetworkSpecifier.Builder().setSsidPattern(PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                    .setWpa2Passphrase(pass).build()

            // Removing NET_CAPABILITY_INTERNET lets the request match an access point that has no
            // internet uplink.
            val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(specifier).build()

            val cManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cManager.requestNetwork(
                request,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        // Binding the process routes later sockets, including the OkHttp requests
                        // here, through the access point network until the binding is changed.
                        cManager.bindProcessToNetwork(network)
                        checkCubiio2AP(ssid)
                    }

                    override fun onUnavailable() {
                        notify("msg://cubiio2_service/wifi_ap_false".toUri())
                    }
                },
            )
        }
    }

    private fun checkCubiio2AP(ssid: String) {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val url = "http://${System.getProperty("cubiio2.engraver", "192.168.4.1")}/info"
            val request = Request.Builder().url(url).build()
            try {
                val response = okHttpClient.newCall(request).execute()
                val responseStr = response.body!!.string()
                response.body?.close()

                val responseJson = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@launch
                }

                if (responseJson["info"] == "System information") {
                    println(responseJson)
                    // later commands go to the joined machine, not to one chosen before
                    cubiio2Domain = "http://${System.getProperty("cubiio2.engraver", "192.168.4.1")}"
                    // value is reparsed from its string form for each field; a missing fw-ver or
                    // model makes the lookup throw, which is reported as connection_lost.
                    val fw = JSONObject(responseJson["value"].toString())["fw-ver"]
                    val model = JSONObject(responseJson["value"].toString())["model"]
                    notify("msg://cubiio2_service/wifi_ap_true#$ssid".toUri())
                    notify("msg://cubiio2_service/checkCubiio2#$fw/$model".toUri())
                    notify("msg://cubiio2_service/wifi_info_value#${responseJson["value"]}".toUri())
                } else {
                    notify("msg://cubiio2_service/wifi_ap_false".toUri())
                }
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
        }
        taskQueue.add(job)
    }

    // Use the new cubiio2 machine
    internal var cubiio2Domain = "http://${System.getProperty("cubiio2.engraver", "192.168.4.1")}"

    /**
     * Shared client for machine commands, uploads and firmware lookups; only the scan probes build
     * their own.
     */
    internal val okHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS).writeTimeout(6, TimeUnit.SECONDS).build()

    /**
     * Switches cubiio2Domain to ip before checking it, so commands go to the new address even if
     * the /info check fails. On success it posts checkCubiio2 and wifi_info_value like
     * checkCubiio2AP, then looks up the latest firmware version. Runs at once, not through
     * taskQueue.
     */
    fun useCubiio2(ip: String) {
        cubiio2Domain = "http:/${ip}"

        launch(Dispatchers.IO) {
            val url = "$cubiio2Domain/info"
            if (ip.length > 16) return@launch
            val request = Request.Builder().url(url).build()
            try {
                val response = okHttpClient.newCall(request).execute()

                val responseStr = response.body!!.string()
                response.body?.close()

                val responseJson = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@launch
                }

                if (responseJson["info"] == "System information") {
                    println(responseJson)
                    val fw = JSONObject(responseJson["value"].toString())["fw-ver"]
                    val model = JSONObject(responseJson["value"].toString())["model"]
                    notify("msg://cubiio2_service/checkCubiio2#$fw/$model".toUri())
                    notify("msg://cubiio2_service/wifi_info_value#${responseJson["value"]}".toUri())

                    getLatestFwVersion()
                }
            } catch (e: Exception) {
                notify("msg://cubiio2_service/connection_lost".toUri())
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads latest.json from the firmware host (cubiio2.firmwareHost property, else its default)
     * and posts its name field as latestFw; failures are only printed, so listeners hear nothing.
     */
    private fun getLatestFwVersion() {
        launch(Dispatchers.IO) {
            val url = "http://${System.getProperty("cubiio2.firmwareHost", "download.vendor.example")}/latest.json"
            val request = Request.Builder().url(url).build()
            try {
                val response = okHttpClient.newCall(request).execute()

                val responseStr = response.body!!.string()
                response.body?.close()

                val responseJson = try {
                    JSONObject(responseStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@launch
                }
                notify("msg://cubiio2_service/latestFw#${responseJson["name"]}".toUri())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Downloads from the firmware host and, on HTTP 200, hands the open response to
     * httpUploadFwFile, which reads and closes it inside its queued job. A non-200 reply posts
     * nothing; exceptions before the hand-off post downloadLatestFwFailed.
     */
    fun getLatestFwFileAndUpload() {
        launch(Dispatchers.IO) {
            val url = "http://${System.getProperty("cubiio2.firmwareHost", "download.vendor.example")}/device/fw/latest"
            val request = Request.Builder().url(url).build()
            try {
                val response = okHttpClient.newCall(request).execute()

                if (response.code == 200 && response.body != null) {
                    notify("msg://cubiio2_service/downloadLatestFwStart".toUri())
                    httpUploadFwFile(response)
                }
            } catch (e: Exception) {
                notify("msg://cubiio2_service/downloadLatestFwFailed".toUri())
                e.printStackTrace()
            }
        }
    }

    /**
     * Queues updateLatestFwJob so it runs as a taskQueue job like the other requests.
     */
    private fun updateLatestFw() {
        val job = launch(Dispatchers.IO, CoroutineStart.LAZY) {
            updateLatestFwJob(this@Cubiio2Service)
        }
        taskQueue.add(job)
    }

    // Engrave job important methods
    fun isEngraving(): Boolean {
        // Reflects the last value set by startEngrave, the progress poll or doneEngrave.
        return engraveStatus.isEngraving
    }

    /**
     * Marks engraving and stamps the start time that the poll loop uses for total_time; call it
     * before startProgressPollingLoop, which exits at once while isEngraving is false.
     */
    fun startEngrave() {
        engraveStatus.isEngraving = true
        engraveStatus.engravingStartTime = System.currentTimeMillis()
    }

    fun pauseEngrave() {
        // Adds the time since the last start to engravingTimePrevious while isEngraving stays
        // true; a later startEngrave restamps the start so that stretch is not counted twice.
        // Example: 30 s before a pause plus 10 s after the next start gives total_time 40.
        engraveStatus.engravingTimePrevious += System.currentTimeMillis() - engraveStatus.engravingStartTime
    }

    fun clearEngraveData() {
        // A fresh EngraveStatus replaces the old object instead of resetting its fields, so a
        // listener holding the old status sees no further changes.
        engraveStatus = EngraveStatus()
        grayscaleLayerList = listOf()
        vectorLayerList = listOf()
    }

    /**
     * Called from the progress poll when the machine stops working. Resets the work count and
     * accumulated time, shows "Task complete" with the progress bar removed, and leaves the
     * foreground state while keeping the notification shown.
     */
    fun doneEngrave() {
        engraveStatus.isEngraving = false
        engraveStatus.totalWorkNum = 0
        engraveStatus.engravingTimePrevious = 0

        launch(Dispatchers.Default) {
            notificationBuilder?.setContentText("Task complete")?.setProgress(0, 0, false)
            notificationManager?.notify(NOTIFICATION_ID, notificationBuilder!!.build())
        }

        stopForeground(false)
    }

    /**
     * Polls /progress about once a second while isEngraving is true, and each round posts
     * total_time in whole seconds: now minus engravingStartTime plus engravingTimePrevious. Each
     * GET is only enqueued, so isEngraving is flipped later by that job and the loop notices on a
     * following round.
     */
    fun startProgressPollingLoop() {
        launch(Dispatchers.Default) {
            if (!engraveStatus.isEngraving) return@launch

            httpGET("/progress", "")
            delay(1000)
            while (true) {
                val totalTime = (System.currentTimeMillis() - engraveStatus.engravingStartTime + engraveStatus.engravingTimePrevious) / 1000
                notify("msg://cubiio2_service/total_time#$totalTime".toUri())

                // Checked after posting total_time, so the final elapsed time is reported before
                // the loop exits.
                if (!engraveStatus.isEngraving) break

                httpGET("/progress", "")
                delay(1000)
            }
        }
    }


    /**
     * @param workId the current work id
     * @param progress current grayscale progress, is should be from 0 - 100
     */
    private fun setEngraveProgress(workId: Int, progress: Int) {
        // With totalWorkNum still 0 the overall percentage would divide by zero, so the whole
        // update is skipped, including the listener call.
        if (engraveStatus.totalWorkNum == 0) return
        engraveStatus.progresses[workId] = progress

        // Treats workId earlier works as fully done: with 3 works, workId 1 and progress 50 this
        // gives (50 + 100) / 3 = 50.
        engraveStatus.totalProgress = ((progress * 1.0f + workId * 100.0f) / engraveStatus.totalWorkNum).roundToInt()
        // update holistic progress
        if (engraveStatusListener != null) {
            engraveStatusListener!!.updateStatusFromService(engraveStatus)
        }

        // Notification updates are posted on Default and only while isEngraving is true.
        if (engraveStatus.isEngraving) {
            launch(Dispatchers.Default) {
                // update notification progress
                notificationBuilder?.setProgress(PROGRESS_MAX, engraveStatus.totalProgress, false)
                notificationBuilder?.setContentText("${engraveStatus.totalProgress}%")
                notificationManager?.notify(NOTIFICATION_ID, notificationBuilder!!.build())
            }
        }
    }

    /**
     * Called by ProgressRequestBody during upload; fileName is the tag given when the body was
     * built, such as "firmware" for firmware uploads.
     */
    override fun onProgress(fileName: String, progress: Int) {
        notify("msg://cubiio2_service/upload_progress#$fileName/$progress".toUri())
    }

    data class MachineInfo(val ip: String, val name: String)

    interface Cubiio2ServiceEngraveStatusListener {
        fun updateStatusFromService(status: EngraveStatus)
    }
}
