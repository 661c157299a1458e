/*
 * Drives the whole app through AppDriver text actions to check the club features: login with a
 * wrong and then the right password, sign-up and forgotten-password requests, the club WebView's
 * address and token hand-off, project download and upload, logout from home or from the page, and
 * the doodle tool's list per tier. Before each test the StandIns are started and the app is
 * launched, and after each test they are stopped. Assertions compare the app's screens, toasts,
 * shared preferences and project folders with what the club object recorded: sessions, email
 * requests, uploads and requests. Helpers such as logIn, downloadSample and openNewTask replay a
 * user's clicks so that a test can start signed in or inside the editor.
 */
package com.torravik.cubiio2.club

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.torravik.cubiio2.R
import com.torravik.cubiio2.WorkspacePageFragment
import com.torravik.cubiio2.editor.crashesDuring
import com.torravik.cubiio2.start.AppDriver
import com.torravik.cubiio2.start.StandIns
import com.torravik.cubiio2.start.StandIns.Companion.CLUB_PASSWORD
import com.torravik.cubiio2.start.StandIns.Companion.CLUB_PROJECT
import com.torravik.cubiio2.start.StandIns.Companion.CLUB_USER
import com.torravik.cubiio2.start.launchApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.club.ClubStandIn
import java.io.File

/** The club's jobs, through the app as MainActivity shows it, against the club stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClubTest {
    private lateinit var standIns: StandIns
    private lateinit var d: AppDriver
    /**
     * These are getters, so they read the current test's objects on every use. projects lists the
     * directories under Projects except temp, and the !! fails the test if that folder is missing.
     */
    private val club get() = standIns.club
    private val prefs get() = d.activity.getSharedPreferences("club", Context.MODE_PRIVATE)
    private val projects get() = File(d.activity.filesDir, "Projects").listFiles()!!.filter { it.isDirectory && it.name != "temp" }

    @Before
    fun setUp() {
        standIns = StandIns.start()
        d = AppDriver(launchApp().get())
    }

    @After
    fun tearDown() = standIns.stop()

    /**
     * Each action is followed by settle(100) so that posted work can run before the next step. The
     * test that depends on tight timing calls d.act directly instead.
     */
    private fun act(line: String) = d.act(line).also { d.settle(100) }
    /**
     * Views without a resource entry make the lookup throw, and this turns that into an empty
     * name, so texts and screen can compare names without handling the failure.
     */
    private fun name(id: Int) = try { d.activity.resources.getResourceEntryName(id) } catch (e: Exception) { "" }
    /**
     * Gives the texts of the visible TextViews whose id has this entry name, in the order
     * visibleViews returns them. An empty list means no such view is shown.
     */
    private fun texts(id: String) = d.visibleViews().filterIsInstance<TextView>().filter { name(it.id) == id }.map { it.text.toString() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Gives the entry name of the current destination of the first NavHostFragment, for example
     * "entrancePageFragment". The !! fails if nothing has been navigated to yet.
     */
    private fun screen() = (d.activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<NavHostFragment>()
        .first().navController.currentDestination!!.id.let(::name)
    private val webView get() = d.visibleViews().filterIsInstance<WebView>().first()

    /**
     * Signs in from home and waits for the club web page. By default it uses the account constants
     * from StandIns.
     */
    private fun logIn(user: String = CLUB_USER, password: String = CLUB_PASSWORD) {
        act("click imgClub")
        act("type edtxtClubEmail $user")
        act("type edtxtClubPassword $password")
        act("click btnClubLogin")
        d.waitUntil { d.shown("webviewClub") }
    }

    /** A new project and a new task in it, opened in the editor, as a user makes them. */
    private fun openNewTask(): WorkspacePageFragment {
        // Position 0 of each list is clicked to make the new item, and position 1 to open it,
        // because the tests elsewhere treat position 1 as the first project (see
        // uploadFirstProject).
        act("click recyclerviewProjects#0/imgProjectBg")
        act("click recyclerviewProjects#1/imgProjectBg")
        act("click recyclerviewTasks#0/imgTaskBg")
        act("click recyclerviewTasks#1/imgTaskBg")
        // Waits for the workspace with its cloud button and without the loading overlay, so the
        // fragment returned below has finished opening the task.
        d.waitUntil { screen() == "workSpaceFragment" && d.shown("imgCloud") && !d.shown("layoutLoading") }
        // Finds the editor among the NavHostFragment's child fragments. first() throws if it is
        // not there.
        return (d.activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<NavHostFragment>()
            .first().childFragmentManager.fragments.filterIsInstance<WorkspacePageFragment>().first()
    }

    @Test
    fun logIn_wrongPasswordShowsMessage_thenTokenKeptAndHomeShowsClubMenu() {
        act("click imgClub")
        act("type edtxtClubEmail $CLUB_USER")
        act("type edtxtClubPassword wrong")
        act("click btnClubLogin")
        // After the failure toast the login button must still be visible, which shows that the
        // form stayed open.
        d.waitUntil { toast() == d.activity.getString(R.string.club_auth_fail) }
        assertTrue(d.shown("btnClubLogin"))

        act("type edtxtClubPassword $CLUB_PASSWORD")
        act("click btnClubLogin")
        d.waitUntil { d.shown("webviewClub") }
        // After the right password the club holds exactly one session, and the app stored its key
        // as the token. single() would also fail if the wrong password had opened a session.
        assertEquals(club.sessions.keys.single(), prefs.getString("token", ""))
        assertEquals("member", prefs.getString("username", ""))
        // The -1 default makes the check fail if membership was never stored.
        assertEquals(0, prefs.getInt("membership", -1))

        // Because the token is kept, tapping the club icon again stays on home and shows the Enter
        // and Logout menu instead of the login form.
        act("click txtClubWebviewLeave")
        act("click imgClub")
        assertEquals("entrancePageFragment", screen())
        assertTrue(d.shown("txtClubEnter") && d.shown("txtClubLogout"))
    }

    @Test
    fun logIn_answerArrivingAfterTheScreenIsLeftIsDropped() {
        act("click imgClub")
        act("type edtxtClubEmail $CLUB_USER")
        act("type edtxtClubPassword $CLUB_PASSWORD")
        // There is no settle between the login click and back, so the club's answer arrives after
        // the login screen is gone. crashesDuring collects anything thrown during that time, and
        // the list must be empty.
        val crashes = crashesDuring { d.act("click btnClubLogin"); d.act("back"); d.settle(1000) }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun signUpAndForgottenPassword_sendTheirRequests_malformedAddressShowsMessage() {
        act("click imgClub")
        act("click txtClubGoToSignUp")
        // A well-formed address makes the sign-up request and moves on to the next page.
        act("type edtxtClubEmail new@club.test")
        act("click btnClubSignUpOK")
        d.waitUntil { d.shown("layoutClubSignUpNext") }
        act("click txtClubSignUpDone")

        act("click txtClubForgetPassword")
        // "member@club" is the malformed address here. The format toast appears and the next page
        // stays hidden, yet the club still records the request, with false where the sign-up
        // request has true.
        act("type edtxtClubEmail member@club")
        act("click btnClubSignUpOK")
        d.waitUntil { toast() == d.activity.getString(R.string.club_sign_up_email_format_err) }
        assertFalse(d.shown("layoutClubSignUpNext"))
        // Both requests must be recorded in this order: sign-up first, then forgotten password.
        assertEquals(
            listOf(ClubStandIn.EmailRequest(ClubStandIn.EmailKind.SIGN_UP, "new@club.test", true),
                ClubStandIn.EmailRequest(ClubStandIn.EmailKind.FORGET_PASSWORD, "member@club", false)),
            club.emailRequests)
    }

    @Test
    fun clubPage_loadsTheClubAddress_andOnlyItGetsTheToken() {
        logIn()
        val clubUrl = "https://${club.domain}"
        // The page loaded after login is the club's https address.
        assertEquals(clubUrl, shadowOf(webView).lastLoadedUrl)
        // The host's part: the WebView finishes loading a page (Robolectric's runs no page).
        val client = shadowOf(webView).webViewClient
        // A finished page on another host must make the app load nothing, so the last loaded URL
        // is still the club address.
        client.onPageFinished(webView, "https://evil.test/")
        assertEquals(clubUrl, shadowOf(webView).lastLoadedUrl)
        // Only when the club page itself finishes does the app run javascript that passes the
        // single session key to loginFromApp.
        client.onPageFinished(webView, "$clubUrl/")
        assertEquals("javascript:window.loginFromApp(\"${club.sessions.keys.single()}\")", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun downloadProject_fromTheClubPage_isImportedAndShownOnHome() {
        logIn()
        // The bridge action makes the downloadProject call with the club's sample project, as the
        // page would.
        act("bridge downloadProject $CLUB_PROJECT")
        d.waitUntil { texts("txtClubWebviewDownloadStatus") == listOf(d.activity.getString(R.string.club_download_success)) }
        act("click txtClubWebviewLeave")
        // Back on home, the downloaded project is shown under the name it had on the club, and it
        // is the only project folder on disk.
        d.waitUntil { texts("txtProjectNameInEntrance") == listOf("Club sample") }
        assertEquals(1, projects.size)
        // Opening that project lists its single task, Badge.
        act("click recyclerviewProjects#1/imgProjectBg")
        d.waitUntil { texts("txtTaskNameInEntrance") == listOf("Badge") }
    }

    @Test
    fun logOut_fromTheHomeMenu_endsSignedOut() {
        logIn()
        act("click txtClubWebviewLeave")
        act("click imgClub")
        act("click txtClubLogout")
        // The logout ends the club's session. The token is read with a null default, so the key
        // must still exist with an empty value.
        d.waitUntil { toast() == d.activity.getString(R.string.club_logout_success) }
        assertTrue(club.sessions.isEmpty())
        assertEquals("", prefs.getString("token", null))
        act("click imgClub")
        // Without a token, the club icon opens the login screen again.
        assertEquals("clubFragment", screen())
        assertTrue(d.shown("btnClubLogin"))
    }

    @Test
    fun logOut_fromTheClubPage_endsSignedOut() {
        logIn()
        // A logout requested by the page returns to home and empties both the token and the
        // username.
        act("bridge logout")
        d.waitUntil { screen() == "entrancePageFragment" }
        assertTrue(club.sessions.isEmpty())
        assertEquals("", prefs.getString("token", null))
        assertEquals("", prefs.getString("username", null))
        act("click imgClub")
        assertTrue(d.shown("btnClubLogin"))
    }

    /** Signed in, the club's sample project downloaded and home shown: the project's folder. */
    private fun downloadSample(): File {
        // Waits only until some project name appears. The single() below then requires exactly one
        // project folder.
        logIn()
        act("bridge downloadProject $CLUB_PROJECT")
        act("click txtClubWebviewLeave")
        d.waitUntil { texts("txtProjectNameInEntrance").isNotEmpty() }
        return projects.single()
    }

    /** Uploads the project of home's first tile from its see-more panel. */
    private fun uploadFirstProject() {
        // Position 1 is the first project tile. The success toast marks the end of the upload.
        act("click recyclerviewProjects#1/imgProjectSeeMore")
        act("click txtUploadProject")
        d.waitUntil { toast() == d.activity.getString(R.string.entrance_upload_success) }
    }

    @Test
    fun uploadProject_fromItsSeeMorePanel_sendsTasksIconsAndFiles() {
        val project = downloadSample()
        // The sample project has exactly one task folder.
        val task = project.listFiles()!!.single { it.isDirectory }
        // A picture layer's file beside the task's icon: only the icon is the task's image.
        File(task, "0f0f0f0f-layer.png").writeBytes(byteArrayOf(1, 2, 3))

        // The club must hold exactly one upload. It carries the user, the project name, the
        // project's package.json text as task_json, and a single task image.
        uploadFirstProject()
        val upload = club.uploads.single()
        assertEquals(CLUB_USER, upload.user)
        assertEquals("Club sample", upload.projectName)
        assertEquals(File(project, "package.json").readText(), upload.part("task_json")!!.text)
        val image = upload.parts("task_images[]").single()
        // The task image is named after its task folder plus "_task.png" and carries task.png's
        // bytes, not those of the added layer file.
        assertEquals("${task.name}_task.png", image.fileName)
        assertTrue(File(task, "task.png").readBytes().contentEquals(image.bytes))
        // The project_image part must have content.
        assertTrue(upload.part("project_image")!!.bytes.isNotEmpty())
        // Every file in the task folder, including the added layer file, is uploaded under
        // "taskFolder/fileName" with identical bytes.
        for (f in task.listFiles()!!) assertTrue(f.name, upload.files["${task.name}/${f.name}"]!!.contentEquals(f.readBytes()))
        // No temp folder may remain under Projects after the upload.
        assertFalse(File(File(d.activity.filesDir, "Projects"), "temp").exists())
    }

    @Test
    fun uploadProject_keepsACoverNamedAfterTheProject() {
        val project = downloadSample()
        // The project.png cover is replaced by an 8×8 JPEG, written at quality 90 and named after
        // the project folder. The upload must leave that file in place.
        File(project, "project.png").delete()
        val cover = File(project, "${project.name}.jpg")
        cover.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        uploadFirstProject()
        assertTrue(cover.exists())
    }

    @Test
    fun doodleTool_listsTheDoodlesOfTheMembersTier_andAddsOneAsLayer() {
        logIn()
        act("click txtClubWebviewLeave")
        val editor = openNewTask()
        // Records the vector layer count before adding, so the wait below can detect exactly one
        // new layer.
        val layers = editor.uiViewModel.vectorLayer.value!!.size
        act("click imgCloud")
        d.waitUntil { texts("txtDoodle").isNotEmpty() }
        // The default account sees only the Star doodle.
        assertEquals(listOf("Star"), texts("txtDoodle"))
        act("click recyclerviewDoodles#0")
        // Waits until the count grows by one and the loading overlay is gone. The club must also
        // have received a GET under the doodle download path.
        d.waitUntil { editor.uiViewModel.vectorLayer.value!!.size == layers + 1 && !d.shown("layoutLoading") }
        assertTrue(club.requests.any { it.startsWith("GET /api/v0/cd/download/") })
        // The added doodle is stored in the new task's folder as a .txt file whose text contains
        // the expected G1 move.
        val task = projects.single().listFiles()!!.single { it.isDirectory }
        assertTrue(task.listFiles()!!.any { it.name.endsWith(".txt") && it.readText().contains("G1 X13 Y9") })
    }

    @Test
    fun doodleTool_aGoldenMemberSeesEveryTier() {
        // An account added at the GOLDEN tier sees both doodles, listed as Star then Dragon.
        club.addAccount("gold@club.test", "pw", ClubStandIn.Tier.GOLDEN)
        logIn("gold@club.test", "pw")
        act("click txtClubWebviewLeave")
        openNewTask()
        act("click imgCloud")
        d.waitUntil { texts("txtDoodle").size == 2 }
        assertEquals(listOf("Star", "Dragon"), texts("txtDoodle"))
    }
}
