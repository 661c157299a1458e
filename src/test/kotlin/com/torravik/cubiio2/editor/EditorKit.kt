package com.torravik.cubiio2.editor

import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.torravik.cubiio2.WorkspacePageFragment
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.start.AppDriver
import com.torravik.cubiio2.start.launchApp
import org.robolectric.shadows.ShadowToast

/** Opens the home screen and, as a user does, a new project and a new task in it: the editor. */
fun openFreshTask(): AppDriver = AppDriver(launchApp().get()).apply {
    act("click recyclerviewProjects#0/imgProjectBg")
    act("click recyclerviewProjects#1/imgProjectBg")
    act("click recyclerviewTasks#0/imgTaskBg")
    openTask()
}

/** From the home screen with the new project's tasks shown: opens its first task. */
fun AppDriver.openTask() {
    act("click recyclerviewTasks#1/imgTaskBg")
    waitUntil { editorShown() }
}

fun AppDriver.screen(): String {
    val host = (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().first()
    return activity.resources.getResourceEntryName(host.navController.currentDestination!!.id)
}

val AppDriver.editor: WorkspacePageFragment
    get() = (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<NavHostFragment>()
        .first().childFragmentManager.fragments.filterIsInstance<WorkspacePageFragment>().first()

/** The editor is on screen, started, with its task loaded. */
fun AppDriver.editorShown(): Boolean = screen() == "workSpaceFragment" && shown("imgShape") && !shown("layoutLoading")

val AppDriver.grayscale: List<UserLayer> get() = editor.uiViewModel.grayscaleLayer.value!!
val AppDriver.vectors: List<UserLayer> get() = editor.uiViewModel.vectorLayer.value!!

fun AppDriver.lastToast(): String? = ShadowToast.getTextOfLatestToast()
fun AppDriver.text(id: Int): String = activity.getString(id)

/** Imports a 60×40 picture (a dark half, a white half) through the file picker as a bitmap layer. */
fun AppDriver.addPicture(file: java.io.File) {
    val bm = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)
    android.graphics.Canvas(bm).apply { drawColor(android.graphics.Color.WHITE); drawRect(0f, 0f, 30f, 40f, android.graphics.Paint()) }
    file.outputStream().use { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    val before = grayscale.size
    act("click imgImage"); act("click txtChooseImgFromGallery"); pick(file)
    waitUntil { grayscale.size == before + 1 }
}

/** Answers the file picker; MainActivity drops a pick of the same file within 1 s of the last one (checkDuplicate), so it waits that out. */
fun AppDriver.pick(file: java.io.File) {
    settle(1000)
    act("pick ${file.path}")
}

/** What reaches the main thread's uncaught-exception handler (a crash on a device) while [block] runs. */
fun crashesDuring(block: () -> Unit): List<Throwable> {
    val thread = Thread.currentThread()
    val handler = thread.uncaughtExceptionHandler
    val crashes = mutableListOf<Throwable>()
    thread.setUncaughtExceptionHandler { _, e -> crashes += e }
    try { block() } finally { thread.uncaughtExceptionHandler = handler }
    return crashes
}
