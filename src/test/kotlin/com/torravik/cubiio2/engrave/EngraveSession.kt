package com.torravik.cubiio2.engrave

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.torravik.cubiio2.Cubiio2Service
import com.torravik.cubiio2.MainActivity
import com.torravik.cubiio2.R
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.start.AppDriver
import com.torravik.cubiio2.start.StandIns
import com.torravik.cubiio2.start.launchApp
import com.torravik.cubiio2.viewModels.UiViewModel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app on the engraving screen, reached as a user does: a task opened in the editor, shapes added with the
 * editor's buttons, the machine picked, Next (the editor saves and uploads the layers to the engraver stand-in).
 * Once every file is on the engraver the editor opens the engraving screen. It also plays the host's part for the foreground service: a
 * startForegroundService request is delivered to the running service's onStartCommand, as Android does.
 */
class EngraveSession(msPerWork: Long = 400L) {
    val standIns: StandIns = StandIns.start(msPerWork)
    var controller: ActivityController<MainActivity> = launchApp()
    val driver get() = AppDriver(controller.get())
    val ui get() = ViewModelProvider(controller.get())[UiViewModel::class.java]
    val nav: NavController
        get() = (controller.get() as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<NavHostFragment>().first().navController
    val engraver get() = standIns.engraver
    lateinit var service: Cubiio2Service
    val notifications = mutableListOf<String>()
    /** What would have crashed the app: exceptions left uncaught on the main thread (e.g. in its coroutines). */
    val crashes = mutableListOf<Throwable>()
    private val mainThread = Thread.currentThread()
    private val handler = mainThread.uncaughtExceptionHandler

    init {
        mainThread.setUncaughtExceptionHandler { _, e -> crashes += e; e.printStackTrace() }
        val app = RuntimeEnvironment.getApplication()
        app.bindService(Intent(app, Cubiio2Service::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = (binder as Cubiio2Service.LocalBinder).getService()
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        settle(200)
    }

    /** Opens task "T" of a new project in the editor, adds the shapes (editor button ids) and goes on to engrave. */
    fun openEngraving(vararg shapes: String = arrayOf("imgRoundRectangle", "imgCircle")) {
        val activity = controller.get()
        val project = SaveLoadHelper.createProject(activity, null, "P")
        ui.currentProjectUUID.value = project
        ui.currentTaskUUID.value = SaveLoadHelper.createTask(activity, project, null, "T", "A4")
        ui.currentTaskName.value = "T"
        nav.navigate(R.id.action_entrancePageFragment_to_workSpaceFragment)
        settle(300)
        for (shape in shapes) {
            act("click imgShape")
            act("click $shape")
        }
        ui.connectedCubiio2.value = Cubiio2Service.MachineInfo(StandIns.ENGRAVER_ADDRESS, "Cubiio2")
        act("click layoutNext")
        until(8000) { nav.currentDestination?.id == R.id.engravingFragment }
    }

    fun act(line: String) {
        driver.act(line)
        settle(100)
    }

    fun text(id: String) = (driver.target(id) as TextView).text.toString()

    fun shown(id: String) = driver.shown(id)

    /** Runs the app (and the host) until [done] holds, failing after [ms]. */
    fun until(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            settle(50)
        }
    }

    fun settle(ms: Long) {
        AppDriver(controller.get()).settle(ms)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
        val manager = app.getSystemService(NotificationManager::class.java)
        shadowOf(manager).allNotifications.forEach {
            val text = it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            if (notifications.lastOrNull() != text) notifications.add(text)
        }
    }

    /** Leaves the app (the activity is destroyed, the service stays) for a moment and opens it again from the launcher. */
    fun reopen() {
        controller.pause().stop().destroy()
        settle(1500)
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        settle(300)
    }

    fun stop() {
        standIns.stop()
        mainThread.uncaughtExceptionHandler = handler
    }
}
