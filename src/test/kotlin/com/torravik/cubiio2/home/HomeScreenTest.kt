/*
 * Drives MainActivity through AppDriver text commands such as "click id", "type id text" and "pick
 * path", where "list#position/part" addresses a view inside a grid tile. Projects and tasks are
 * seeded on disk through SaveLoadHelper before launch. Results are checked both in the tiles on
 * screen and in the store under filesDir/Projects. Lists fill asynchronously, so checks of what is
 * shown go through eventually(), which polls while settling the app. StandIns.start() runs before
 * each test and stop() after it.
 */
package com.torravik.cubiio2.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.A4
import com.torravik.cubiio2.EntrancePageFragment
import com.torravik.cubiio2.MainActivity
import com.torravik.cubiio2.R
import com.torravik.cubiio2.editor.crashesDuring
import com.torravik.cubiio2.helper.SaveLoadHelper
import com.torravik.cubiio2.start.AppDriver
import com.torravik.cubiio2.start.StandIns
import com.torravik.cubiio2.start.launchApp
import com.torravik.cubiio2.viewModels.UiViewModel
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The home screen's jobs, each driven through MainActivity as the user (and the file picker) would.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path is rebuilt from filesDir on each use. It is the store root whose
     * package.json files the tests read.
     */
    private val root get() = File(app.filesDir, "Projects")
    private lateinit var standIns: StandIns
    private lateinit var activity: MainActivity
    private lateinit var driver: AppDriver

    @Before fun startStandIns() { standIns = StandIns.start() }
    @After fun stopStandIns() { standIns.stop() }

    private fun launch() {
        // launchApp() gives the started activity. The driver then settles once so the first list
        // load can run before any test acts.
        activity = launchApp().get()
        driver = AppDriver(activity).apply { settle(300) }
    }

    private fun seedProject(name: String): String {
        // The root must exist before a project can be added. The project's UUID is returned for
        // checks against disk.
        SaveLoadHelper.createRoot(app)
        return SaveLoadHelper.createProject(app, null, name)
    }

    /**
     * Tasks default to the "A4" canvas unless a test passes another, as the rename test does with
     * "A3".
     */
    private fun seedTask(project: String, name: String, canvas: String = "A4") = SaveLoadHelper.createTask(app, project, null, name, canvas)

    /** The names the grid shows (project or task tiles), in screen order. */
    private fun shown(nameId: Int) = driver.visibleViews().filterIsInstance<TextView>().filter { it.id == nameId }.map { it.text.toString() }
    /**
     * Tiles use separate name view ids for projects and tasks, so each grid is read by its own id.
     */
    private fun projects() = shown(R.id.txtProjectNameInEntrance)
    private fun tasks() = shown(R.id.txtTaskNameInEntrance)

    /** Clicks [part] in the tile of [list] named [name]. */
    private fun clickIn(list: String, name: String, part: String) {
        // Only tiles attached on screen are searched. If no shown tile has the name, first()
        // throws and the test fails.
        val rv = driver.target(list) as RecyclerView
        // Any list other than the project grid is treated as the task grid.
        val nameId = if (list == "recyclerviewProjects") R.id.txtProjectNameInEntrance else R.id.txtTaskNameInEntrance
        val tile = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(nameId).text.toString() == name }
        // Clicks by adapter position, for example "click
        // recyclerviewProjects#2/imgProjectSeeMore", since position 0 is the add tile.
        driver.act("click $list#${rv.getChildAdapterPosition(tile)}/$part")
    }

    /**
     * Gives null when the position has no bound holder or the icon's background is not a
     * BitmapDrawable.
     */
    private fun iconSize(rv: RecyclerView, position: Int) =
        (rv.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.imgProjectMain)?.background as? BitmapDrawable)
            ?.bitmap?.let { it.width to it.height }

    private fun <T> eventually(expected: T, actual: () -> T) {
        // Polls for up to 5000 ms of wall time, settling 50 between tries. The final assert
        // reports the last value seen if it never matches.
        val end = System.currentTimeMillis() + 5000
        while (actual() != expected && System.currentTimeMillis() < end) driver.settle(50)
        assertEquals(expected, actual())
    }

    private fun openProject(name: String) {
        // The tile's background opens the project, while its see-more part opens the panel.
        clickIn("recyclerviewProjects", name, "imgProjectBg")
        driver.settle(100)
    }

    @Test
    fun aListLoadThatEndsAfterHomeIsLeftIsDropped() {
        launch()
        // The home fragment is the only child of the primary navigation fragment. It is taken
        // before leaving home so a late load can be sent to it afterwards.
        val home = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.single() as EntrancePageFragment
        // Going to the machine page through settings leaves the home screen.
        driver.act("click imgSetting"); driver.act("click imgMachine")
        driver.settle(300)
        // crashesDuring collects any throwable raised while the block runs, so a late list update
        // that touches views no longer present is caught.
        val crashes = crashesDuring {
            home.updateProjects() // as onStart's load does when it ends after the user has left
            driver.settle(500)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun startUpAsksPermissionsBindsServiceMakesStoreAndRestoresTheUser() {
        // The signed-in user is stored in the "club" preferences before launch, with membership 2,
        // for start-up to restore.
        app.getSharedPreferences("club", Context.MODE_PRIVATE).edit()
            .putString("username", "ann").putString("token", "t0k").putInt("membership", 2).commit()
        launch()
        val asked = shadowOf(activity).lastRequestedPermission
        // Camera is expected to be the only permission asked for at start-up.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.isNotEmpty())
        // Start-up creates the store root with an empty projects index.
        assertEquals("{\"projects\":{}}", File(root, "package.json").readText())
        assertTrue(app.getSharedPreferences("materials", Context.MODE_PRIVATE).getString("materials", "")!!.startsWith("Cubiio2 Tour/"))
        val ui = ViewModelProvider(activity)[UiViewModel::class.java]
        // Name, token and membership must reach the activity's UiViewModel exactly as stored.
        assertEquals(listOf("ann", "t0k", 2), listOf(ui.userName.value, ui.authToken.value, ui.membership.value))
        assertTrue(ui.cubiio2Config.value is A4)
        // The signed-in user gets the upload entry in a project's panel.
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.txtUploadProject).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun browseShowsProjectsWithIconsAndSearchFiltersByName() {
        // Only Garden sign gets an icon file, a 40 × 30 PNG. Mug is seeded second and has none.
        val garden = seedProject("Garden sign")
        seedProject("Mug")
        File(root, "$garden/project.png").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        launch()
        // Mug, the later seed, is expected before Garden sign.
        eventually(listOf("Mug", "Garden sign")) { projects() }
        val rv = driver.target("recyclerviewProjects") as RecyclerView
        // Positions 1 and 2 are the two project tiles, after the add tile at 0. Only Garden sign's
        // icon is expected at its file's 40 × 30 size.
        val icons = (1..2).map { iconSize(rv, it) }
        assertTrue(icons[0] != 40 to 30)
        assertEquals(40 to 30, icons[1])

        // "gARD" must match "Garden sign" whatever the case.
        driver.act("type edtxtSearchBar gARD")
        driver.settle(50)
        assertEquals(listOf("Garden sign"), projects())
        assertEquals(2, rv.adapter!!.itemCount) // the add tile stays
        // Typing nothing clears the search, and both projects return in the same order.
        driver.act("type edtxtSearchBar")
        driver.settle(50)
        assertEquals(listOf("Mug", "Garden sign"), projects())
    }

    @Test
    fun addTileCreatesAProjectOnDisk() {
        launch()
        // Position 0 is the add tile. Clicking its background creates a project named "New
        // Project".
        driver.act("click recyclerviewProjects#0/imgProjectBg")
        eventually(listOf("New Project")) { projects() }
        val uuid = SaveLoadHelper.listProjects(app)!!.keys.single()
        // A new project's folder gets an index with no tasks.
        assertEquals("{\"tasks\":{}}", File(root, "$uuid/package.json").readText())
    }

    @Test
    fun renameProjectFromItsPanel() {
        val mug = seedProject("Mug")
        launch()
        clickIn("recyclerviewProjects", "Mug", "imgProjectSeeMore")
        driver.act("click txtRenameProject")
        driver.act("type edtxtRenameProject Cup")
        driver.act("click txtConfirmRenameProject")
        eventually(listOf("Cup")) { projects() }
        // The new name must reach the store, not just the tile, and the panel closes after
        // confirming.
        assertEquals("Cup", SaveLoadHelper.getProjectName(app, mug))
        assertFalse(activity.findViewById<View>(R.id.layoutProjectSeeMore).isShown)
    }

    @Test
    fun aNameWithQuotesIsListed() {
        // Quotes in the name must survive the JSON index and show unchanged.
        seedProject("The \"best\" mug")
        launch()
        eventually(listOf("The \"best\" mug")) { projects() }
    }

    @Test
    fun copyProjectCopiesItsTasks() {
        val mug = seedProject("Mug")
        val lid = seedTask(mug, "Lid")
        launch()
        clickIn("recyclerviewProjects", "Mug", "imgProjectSeeMore")
        driver.act("click txtCopyProject")
        // The copy keeps the name, so two tiles read Mug.
        eventually(listOf("Mug", "Mug")) { projects() }
        val copy = SaveLoadHelper.listProjects(app)!!.keys.single { it != mug }
        // The copied project lists the same task UUID and name, and that task's folder with its
        // package.json is copied too.
        assertEquals(mapOf(lid to "Lid"), SaveLoadHelper.listTasks(app, copy))
        assertTrue(File(root, "$copy/$lid/package.json").exists())
    }

    @Test
    fun deleteProjectRemovesEntryAndFolder() {
        val mug = seedProject("Mug")
        seedProject("Cup")
        launch()
        clickIn("recyclerviewProjects", "Mug", "imgProjectSeeMore")
        driver.act("click txtDeleteProject")
        eventually(listOf("Cup")) { projects() }
        // Deleting removes the project's folder as well as its tile.
        assertFalse(File(root, mug).exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun changeIconFromAPickedImage() {
        val mug = seedProject("Mug")
        // A 1600 × 1200 blue PNG is given to the file picker through "pick". Scaled into 800 × 600
        // it halves exactly, since both are 4:3.
        val picked = File(app.cacheDir, "photo.png")
        picked.outputStream().use {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        launch()
        clickIn("recyclerviewProjects", "Mug", "imgProjectSeeMore")
        driver.act("click txtChangeIconProject")
        driver.act("pick ${picked.path}")
        val icon = File(root, "$mug/project.jpg")
        // The picked image is scaled into 800 x 600, stored and shown.
        eventually(800 to 600) { iconSize(driver.target("recyclerviewProjects") as RecyclerView, 1) }
        // The stored project.jpg must itself be 800 × 600, not only the icon shown.
        val stored = icon.inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(800 to 600, stored.width to stored.height)
        // The progress bar shown during the change must be hidden once it ends.
        assertFalse(activity.findViewById<View>(R.id.progressBarInEntrance).isShown)
    }

    @Test
    fun openProjectListsItsTasks() {
        val mug = seedProject("Mug")
        seedTask(mug, "Lid")
        seedTask(mug, "Base")
        launch()
        openProject("Mug")
        // Base, the later seed, is expected before Lid, and the task layout must be showing.
        eventually(listOf("Base", "Lid")) { tasks() }
        assertTrue(activity.findViewById<View>(R.id.layoutTasks).isShown)
    }

    @Test
    fun addTileCreatesATaskOfTheCanvasSize() {
        val mug = seedProject("Mug")
        launch()
        openProject("Mug")
        // Position 0 of the task grid is its add tile.
        driver.act("click recyclerviewTasks#0/imgTaskBg")
        eventually(listOf("New Task")) { tasks() }
        val task = SaveLoadHelper.listTasks(app, mug).keys.single()
        // The new task's canvas size is stored as "A4", and its index holds empty vector and
        // bitmap layer lists.
        assertEquals("A4", SaveLoadHelper.getTaskCanvasSize(app, mug, task))
        assertEquals("{\"vectorLayers\":[],\"bitmapLayers\":[]}", File(root, "$mug/$task/package.json").readText())
    }

    @Test
    fun renameTaskKeepsItsCanvasSize() {
        val mug = seedProject("Mug")
        val lid = seedTask(mug, "Lid", "A3")
        launch()
        openProject("Mug")
        clickIn("recyclerviewTasks", "Lid", "imgTaskSeeMore")
        driver.act("click txtRenameTask")
        driver.act("type edtxtRenameTask Cap")
        driver.act("click txtConfirmRenameTask")
        eventually(listOf("Cap")) { tasks() }
        // Renaming must not touch the canvas size of "A3" stored with the task.
        assertEquals(listOf("Cap", "A3"), listOf(SaveLoadHelper.getTaskName(app, mug, lid), SaveLoadHelper.getTaskCanvasSize(app, mug, lid)))
    }

    @Test
    fun copyTaskCopiesItsFiles() {
        val mug = seedProject("Mug")
        val lid = seedTask(mug, "Lid")
        // A file in the task folder checks that copying a task copies the files beside its index.
        File(root, "$mug/$lid/layer1.png").writeText("png")
        launch()
        openProject("Mug")
        clickIn("recyclerviewTasks", "Lid", "imgTaskSeeMore")
        driver.act("click txtCopyTask")
        eventually(listOf("Lid", "Lid")) { tasks() }
        val copy = SaveLoadHelper.listTasks(app, mug).keys.single { it != lid }
        // The copy gets a new task UUID in the same project, and its folder holds the same file
        // contents.
        assertEquals("png", File(root, "$mug/$copy/layer1.png").readText())
    }

    @Test
    fun deleteTaskRemovesEntryAndFolder() {
        val mug = seedProject("Mug")
        val lid = seedTask(mug, "Lid")
        seedTask(mug, "Base")
        launch()
        openProject("Mug")
        clickIn("recyclerviewTasks", "Lid", "imgTaskSeeMore")
        driver.act("click txtDeleteTask")
        eventually(listOf("Base")) { tasks() }
        // Deleting a task removes its folder, and only the other task's tile is left.
        assertFalse(File(root, "$mug/$lid").exists())
    }

    @Test
    fun tutorialEntriesOpenTheVideos() {
        launch()
        driver.act("click imgSetting")
        driver.act("click imgTutorial")
        driver.act("click txtTutorialUnbox")
        val video = shadowOf(activity).nextStartedActivity
        // The unbox entry starts a VIEW intent with a fixed URI, and the tutorial panel closes
        // afterwards.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("vnd.youtube:u_RNPbgu3sA"), video.action to video.data)
        assertFalse(activity.findViewById<View>(R.id.layoutTutorial).isShown)
        driver.act("click imgSetting")
        driver.act("click imgTutorial")
        driver.act("click txtTutorialFullVideoList")
        // The full-list entry starts an intent whose URI path is /playlist.
        assertEquals("/playlist", shadowOf(activity).nextStartedActivity.data!!.path)
        // With activity checking on, Robolectric fails a start when no activity can take the
        // intent. The last clicks pass only if that failure is handled without crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app that plays the video: nothing opens
        driver.act("click imgSetting"); driver.act("click imgTutorial"); driver.act("click txtTutorialUnbox")
    }

    /** A tile scrolled in may reuse the add tile's views: it must still show its see-more button. */
    @Test
    fun scrolledTilesKeepTheirSeeMoreButton() {
        // Forty projects are more than fit on screen, so scrolling binds tiles into reused views,
        // possibly the add tile's.
        repeat(40) { seedProject("P$it") }
        launch()
        val rv = driver.target("recyclerviewProjects") as RecyclerView
        // Ten scrolls of 100 pixels, settling after each so new tiles are bound.
        repeat(10) { rv.scrollBy(0, 100); driver.settle(20) }
        // Position 0 is the add tile, which is left out of the check.
        val tiles = (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) > 0 }
        assertTrue(tiles.isNotEmpty())
        assertTrue(tiles.all { it.findViewById<View>(R.id.imgProjectSeeMore).visibility == View.VISIBLE })
    }
}
