package com.torravik.cubiio2.start

import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.view.View
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.torravik.cubiio2.Cubiio2Service
import com.torravik.cubiio2.MainActivity
import com.torravik.cubiio2.helper.ClubHelper
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowView

/** The service that launchApp created: Android's one instance, which the screens bind and the app starts. */
lateinit var appService: Cubiio2Service
    private set
private var startId = 0

/**
 * The host's part in starting the app, as Android does it: the content provider the merged manifest would
 * declare (Picasso's, which gives it its context) is installed, the service that the screens bind is created and
 * handed to them, then MainActivity is launched with the launcher intent. Used by the start and the tests.
 * When cubiio2.clubCertificate is set, Picasso gets a client that trusts that certificate, as the club's clients do.
 */
fun launchApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    if (System.getProperty("cubiio2.clubCertificate") != null) {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null) // set by an earlier launch (tests launch anew)
        val client = ClubHelper.trustClubCertificate(OkHttpClient.Builder()).build()
        Picasso.setSingletonInstance(Picasso.Builder(app).downloader(OkHttp3Downloader(client)).build())
    }
    val service = Robolectric.buildService(Cubiio2Service::class.java).create().get().also { appService = it }
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, Cubiio2Service::class.java), service.onBind(Intent(app, Cubiio2Service::class.java)))
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
}

/** Android's part once the app starts the service (startForegroundService): each such intent goes to its onStartCommand. */
fun startServices() {
    while (ServiceStarts.intents.isNotEmpty()) appService.onStartCommand(ServiceStarts.intents.removeAt(0), 0, ++startId)
}

/**
 * Keeps the intents the app starts the service with, for startServices (Robolectric's list of started services
 * holds every bindService intent too, which Android does not start the service with). The start installs it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ServiceStarts : ShadowContextImpl() {
    @Implementation(minSdk = Build.VERSION_CODES.O)
    override fun startForegroundService(service: Intent): ComponentName? = super.startForegroundService(service).also { intents += service }

    companion object {
        val intents = mutableListOf<Intent>()
    }
}

/**
 * Android's drag system as far as the start plays it: a View.startDragAndDrop is recorded (its local state) and
 * reported started; AppDriver then sends the drag's events. Static, so that it serves every view whatever its own
 * shadow. The start installs it.
 */
@Implements(View::class)
class SystemDrag : ShadowView() {
    companion object {
        var started = false
        var localState: Any? = null

        @JvmStatic
        @Implementation(minSdk = Build.VERSION_CODES.N)
        fun startDragAndDrop(data: ClipData?, shadowBuilder: View.DragShadowBuilder?, myLocalState: Any?, flags: Int): Boolean {
            localState = myLocalState
            started = true
            return true
        }
    }
}
