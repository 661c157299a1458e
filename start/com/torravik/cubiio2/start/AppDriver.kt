package com.torravik.cubiio2.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.DragEvent
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.internal.view.IDragAndDropPermissions
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/**
 * Plays the user's part (and the host's: file picker, camera, the club page's script) on the running app, one
 * action a line, as the README's start describes them; prints the screen and writes a PNG of it. Used by the
 * start and the tests.
 */
class AppDriver(val activity: Activity, private val screens: File = File("target/screens")) {
    private var shot = 0
    private var toasts = ShadowToast.shownToastCount()
    private var notifications = listOf<String>()

    init {
        screens.mkdirs()
    }

    fun act(line: String) {
        val words = line.split(" ")
        val args = words.drop(1)
        when (words[0]) {
            "click" -> target(args[0]).performClick()
            "longclick" -> target(args[0]).performLongClick()
            "type" -> (target(args[0]) as EditText).apply {
                setText(args.drop(1).joinToString(" "))
                onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            "drag" -> gesture(target(args[0]), args.drop(1).map { it.toFloat() })
            "longdrag" -> gesture(target(args[0]), args.drop(1).map { it.toFloat() }, ViewConfiguration.getLongPressTimeout() + 100L)
            "pinch" -> pinch(target(args[0]), args[1].toFloat(), args[2].toFloat())
            "pull" -> pull(target(args[0]) as SwipeRefreshLayout)
            "pick" -> pick(File(args[0]))
            "network" -> network()
            "bridge" -> bridge(args[0], args.drop(1))
            "back" -> activity.onBackPressed()
            "wait" -> settle(args[0].toLong())
            else -> println("  ! unknown action: $line")
        }
    }

    /** ID, ID#N (item N of that list) or ID#N/ID2 (the view ID2 inside item N). */
    fun target(spec: String): View {
        val (name, item) = spec.split("#").let { it[0] to it.getOrNull(1) }
        val view = visibleViews().firstOrNull { it.id != View.NO_ID && idName(it.id) == name }
            ?: error("no visible view '$name'")
        if (item == null) return view
        val position = item.substringBefore("/").toInt()
        val list = view as RecyclerView
        list.scrollToPosition(position)
        settle(50)
        val itemView = list.findViewHolderForAdapterPosition(position)?.itemView ?: error("no item $position in '$name'")
        val inner = item.substringAfter("/", "")
        if (inner.isEmpty()) return itemView
        return itemView.findViewById(activity.resources.getIdentifier(inner, "id", activity.packageName))
            ?: error("no '$inner' in item $position of '$name'")
    }

    /**
     * One finger from (x1, y1) to (x2, y2) in the view; it first rests for [hold] ms with the main looper running.
     * If the app starts a system drag meanwhile (SystemDrag), Android takes the finger over: the view's touch is
     * cancelled and the rest of the gesture goes to the window as that drag's events.
     */
    private fun gesture(view: View, xy: List<Float>, hold: Long = 0) {
        SystemDrag.started = false
        val points = (0..10).map { step -> xy[0] + (xy[2] - xy[0]) * step / 10 to xy[1] + (xy[3] - xy[1]) * step / 10 }
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0))
        if (hold > 0) settle(hold)
        val start = SystemClock.uptimeMillis()
        if (SystemDrag.started) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, start, MotionEvent.ACTION_CANCEL, xy[0], xy[1], 0))
            return systemDrag(view, points)
        }
        for (step in 1..10) {
            val (x, y) = points[step]
            view.dispatchTouchEvent(MotionEvent.obtain(down, start + step * 20L, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, start + 220, MotionEvent.ACTION_UP, xy[2], xy[3], 0))
    }

    /** The system drag's events, through the window's root view: started, the finger's moves, the drop where it lifts, ended. */
    private fun systemDrag(view: View, points: List<Pair<Float, Float>>) {
        val root = activity.window.decorView
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        fun send(action: Int, step: Int, result: Boolean = false) =
            root.dispatchDragEvent(dragEvent(action, at[0] + points[step].first, at[1] + points[step].second, SystemDrag.localState, result))
        send(DragEvent.ACTION_DRAG_STARTED, 0)
        for (step in 1..10) send(DragEvent.ACTION_DRAG_LOCATION, step)
        val dropped = send(DragEvent.ACTION_DROP, 10)
        send(DragEvent.ACTION_DRAG_ENDED, 10, dropped)
    }

    /** Two fingers about the view's centre, spreading by [scale] and turning by [degrees]. */
    private fun pinch(view: View, scale: Float, degrees: Float) {
        val cx = view.width / 2f
        val cy = view.height / 2f
        val r = minOf(cx, cy) / 3
        val down = SystemClock.uptimeMillis()
        fun event(time: Long, action: Int, step: Float, count: Int): MotionEvent {
            val angle = Math.toRadians((degrees * step).toDouble())
            val radius = r * (1 + (scale - 1) * step)
            val ids = IntArray(count) { it }
            val coords = Array(count) { i ->
                MotionEvent.PointerCoords().apply {
                    val a = angle + i * Math.PI
                    x = cx + (radius * Math.cos(a)).toFloat()
                    y = cy + (radius * Math.sin(a)).toFloat()
                    pressure = 1f
                    size = 1f
                }
            }
            val props = Array(count) { i -> MotionEvent.PointerProperties().apply { id = ids[i]; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 0f, 1))
        view.dispatchTouchEvent(event(down + 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f, 2))
        for (step in 1..10) view.dispatchTouchEvent(event(down + 10 + step * 20L, MotionEvent.ACTION_MOVE, step / 10f, 2))
        view.dispatchTouchEvent(event(down + 240, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1f, 2))
        view.dispatchTouchEvent(event(down + 250, MotionEvent.ACTION_UP, 1f, 1))
    }

    /** The host's part: answers the pending file picker with [file], or the camera with [file] as the photo. */
    private fun pick(file: File) {
        val pending = shadowOf(activity).nextStartedActivityForResult ?: error("no pending request")
        val data = if (pending.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            Intent().putExtra("data", BitmapFactory.decodeFile(file.path))
        } else {
            Intent().setData(Uri.fromFile(file.absoluteFile))
        }
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, data)
    }

    /** Pull to refresh as the gesture ends: the spinner shows and the layout calls its listener. */
    private fun pull(layout: SwipeRefreshLayout) {
        layout.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** The host's part in a pending network request (joining an access point): the user accepts, the network is up. */
    private fun network() {
        val callbacks = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks - answered
        answered.addAll(callbacks)
        val thread = Thread { for (c in callbacks) c.onAvailable(ShadowNetwork.newInstance(answered.size)) }
        thread.start()
        thread.join()
    }

    /** The club page's script: calls the WebView's JavaScript bridge, on a thread of its own as a page would. */
    private fun bridge(method: String, args: List<String>) {
        val webView = visibleViews().filterIsInstance<WebView>().first()
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") ?: error("no bridge")
        val m = bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        val thread = Thread { m.invoke(bridge, *args.toTypedArray()) }
        thread.start()
        thread.join()
    }

    /** A drag event as the system makes it (DragEvent.obtain is hidden). */
    private fun dragEvent(action: Int, x: Float, y: Float, local: Any?, result: Boolean): DragEvent = ReflectionHelpers.callStaticMethod(
        DragEvent::class.java, "obtain",
        ClassParameter.from(Int::class.javaPrimitiveType, action),
        ClassParameter.from(Float::class.javaPrimitiveType, x), ClassParameter.from(Float::class.javaPrimitiveType, y),
        ClassParameter.from(Float::class.javaPrimitiveType, 0f), ClassParameter.from(Float::class.javaPrimitiveType, 0f),
        ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Any::class.java, local),
        ClassParameter.from(ClipDescription::class.java, null), ClassParameter.from(ClipData::class.java, null),
        ClassParameter.from(SurfaceControl::class.java, null),
        ClassParameter.from(IDragAndDropPermissions::class.java, null),
        ClassParameter.from(Boolean::class.javaPrimitiveType, result))

    /** Runs the main looper and lets the background work go on for [ms] milliseconds. */
    fun settle(ms: Long) {
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            Thread.sleep(minOf(left, 50))
            left -= 50
        } while (left > 0)
    }

    /** Settles in small steps until [cond] holds; fails after [ms]. */
    fun waitUntil(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
            settle(50)
        }
    }

    /** Whether a view with that id name is on the screen. */
    fun shown(id: String) = visibleViews().any { it.id != View.NO_ID && idName(it.id) == id }

    fun visibleViews(): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            if (!v.isShown) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun idName(id: Int) = try { activity.resources.getResourceEntryName(id) } catch (e: Exception) { "#$id" }

    fun printScreen(after: String) {
        val host = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<NavHostFragment>().firstOrNull()
        val destination = host?.navController?.currentDestination?.id?.let { idName(it) } ?: "?"
        println("== after: $after")
        println("screen: $destination")
        for (v in visibleViews()) {
            if (v is TextView && v.text.isNotBlank()) {
                val name = if (v.id != View.NO_ID) idName(v.id) else "-"
                println("  $name: ${v.text.toString().replace("\n", " / ")}")
            }
        }
        while (true) { // what the app asked Android to open (a video, a web page, a picker)
            val started = shadowOf(activity).nextStartedActivity ?: break
            println("  started: ${started.action} ${started.data ?: started.type ?: ""}")
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.map {
            val progress = it.extras.getInt(Notification.EXTRA_PROGRESS_MAX).let { max -> if (max > 0) " (${it.extras.getInt(Notification.EXTRA_PROGRESS)}/$max)" else "" }
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}$progress"
        }
        for (n in posted - notifications.toSet()) println("  notification: $n") // the app's, new or changed
        notifications = posted
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(screens, "%02d.png".format(shot++))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  png: ${png.path}")
        }
    }
}
