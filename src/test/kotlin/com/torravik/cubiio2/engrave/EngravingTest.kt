package com.torravik.cubiio2.engrave

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.torravik.cubiio2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The engraving screen's jobs, against the engraver stand-in (see EngraveSession for how the screen is reached). */
@RunWith(RobolectricTestRunner::class)
class EngravingTest {
    private var session: EngraveSession? = null

    /**
     * The session is stored before openEngraving runs, so tearDown still stops it if reaching the
     * screen fails.
     */
    private fun open(msPerWork: Long = 400L) = EngraveSession(msPerWork).also { session = it; it.openEngraving() }

    @After
    fun tearDown() {
        session?.stop()
        // Exceptions that would have crashed the app fail the test here, even when its own asserts
        // passed.
        assertEquals(emptyList<Throwable>(), session?.crashes.orEmpty())
    }

    private fun EngraveSession.works() = engraver.tasks["T"].orEmpty()
    private fun EngraveSession.field(spec: String) = (driver.target(spec) as EditText).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun startCreatesTheTaskAddsOneWorkPerLayerWithItsParametersAndRunsIt() {
        val s = open()
        s.act("click imgStartEngrave")
        s.until(5000) { s.engraver.engravedWorks.size == 2 }
        assertTrue(s.engraver.requests.contains("POST /task?task_name=T"))
        // Each work is listed as name, file, power, speed, repeat and height; 30, 30, 1 and 0 are
        // the defaults when nothing was edited.
        assertEquals(listOf("Vector_0 Vector_0.cub 30 30 1 0", "Vector_1 Vector_1.cub 30 30 1 0"),
            s.works().map { "${it.workName} ${it.file} ${it.power} ${it.speed} ${it.repeat} ${it.height}" })
    }

    @Test
    fun progressAndElapsedTimeShowOnTheScreenAndInTheNotificationToTheEnd() {
        // At 1200 ms per work the two works take about 2.4 s, which leaves progress values between
        // 0% and 100% to catch.
        val s = open(1200)
        s.act("click imgStartEngrave")
        val progress = mutableSetOf<String>()
        s.until(8000) { progress += s.text("txtEngraveProgressTotal"); s.shown("imgAgainEngrave") }
        // At least one reading between the start and the end, from 1% to 99%, must have been
        // shown.
        assertTrue(progress.toString(), progress.any { it.removeSuffix("%").toInt() in 1..99 })
        assertTrue(s.text("txtEngraveTimeTotal"), s.text("txtEngraveTimeTotal").matches(Regex("00:0[1-3]")))
        // The pattern [1-9][0-9]?% matches 1% to 99%.
        assertTrue(s.notifications.toString(), s.notifications.any { it.matches(Regex("[1-9][0-9]?%")) })
        s.until(2000) { s.notifications.last() == "Task complete" }
        val notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The notification's tap intent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable)
    }

    @Test
    fun pauseResumeAndStopReachTheEngraverAndStopDeletesTheTask() {
        // At 3000 ms per work the run is still going while pause, resume and stop are sent.
        val s = open(3000)
        s.act("click imgStartEngrave")
        s.until(4000) { s.engraver.runningTask == "T" }
        s.act("click imgPauseEngrave")
        s.until(2000) { s.engraver.isPaused }
        // While paused, the start button resumes the run.
        s.act("click imgStartEngrave")
        s.until(2000) { !s.engraver.isPaused }
        s.act("click imgStopEngrave")
        s.until(2000) { s.engraver.runningTask == null && "T" !in s.engraver.tasks }
        assertTrue(s.shown("imgAgainEngrave") && s.shown("imgHomeEngrave") && !s.shown("imgPauseEngrave"))
        // Stop arrives before the first 3 s work ends, so nothing gets engraved.
        assertEquals(0, s.engraver.engravedWorks.size)
    }

    @Test
    fun engraveAgainAfterARunHasEndedAddsTheWorksAndRunsAgain() {
        val s = open()
        s.act("click imgStartEngrave")
        s.until(5000) { s.shown("imgAgainEngrave") }
        s.act("click imgAgainEngrave")
        s.until(5000) { s.engraver.engravedWorks.size == 4 }
        assertEquals(2, s.works().size)
    }

    @Test
    fun powerSpeedAndRepeatAreKeptPerLayerAndSentWithItsWork() {
        val s = open()
        s.act("type recyclerviewLayerToEngrave#0/edtxtEngravePower 55")
        s.act("type recyclerviewLayerToEngrave#1/edtxtEngraveSpeed 12")
        s.act("click recyclerviewLayerToEngrave#1/imgRepeatAdd")
        s.act("type recyclerviewLayerToEngrave#1/edtxtEngravePower abc")
        // Row 0 is already at repeat 1, so subtracting leaves it at 1. The non-numeric power on
        // row 1 also keeps its 30, which gives "55 30 1" and "30 12 2".
        s.act("click recyclerviewLayerToEngrave#0/imgRepeatSubtract") // stays at 1
        assertEquals("55", s.field("recyclerviewLayerToEngrave#0/edtxtEngravePower"))
        s.act("click imgStartEngrave")
        s.until(5000) { s.works().size == 2 }
        assertEquals(listOf("55 30 1", "30 12 2"), s.works().map { "${it.power} ${it.speed} ${it.repeat}" })
    }

    @Test
    fun materialsArePickedAddedEditedAndDeletedAndTheHeightIsSent() {
        val s = open()
        // The materials are stored as slash-joined names under "materials" and matching
        // "power,speed" pairs under "materialParams".
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("materials", Context.MODE_PRIVATE)
        s.act("click layoutMaterial")
        s.act("click recyclerViewMaterial#1")
        assertEquals("iPad", s.text("txtMaterialSelectedName"))
        // Picking iPad sets power 90 on layer 0.
        assertEquals("90", s.field("recyclerviewLayerToEngrave#0/edtxtEngravePower"))
        s.act("click layoutMaterial")
        s.act("click txtAddMaterial")
        s.act("type edtxtMaterialName Wood")
        s.act("type edtxtMaterialPower 40")
        s.act("type edtxtMaterialSpeed 20")
        s.act("click layoutAddMaterialOk")
        assertTrue(prefs.getString("materials", "")!!.endsWith("/Fiberboard/Wood"))
        // Index 6 follows the six built-in materials, so it is the new Wood entry.
        s.act("click recyclerViewMaterial#6/txtMaterialEdit")
        // The fields show power and speed back as floats, such as 40.0.
        assertEquals("Wood 40.0 20.0", listOf("edtxtMaterialName", "edtxtMaterialPower", "edtxtMaterialSpeed").joinToString(" ") { s.field(it) })
        s.act("type edtxtMaterialSpeed fast")
        s.act("click layoutAddMaterialOk")
        // A non-numeric speed is refused with a toast and nothing is saved.
        assertEquals(string(R.string.engrave_params_format_incorrect), toast())
        s.act("type edtxtMaterialSpeed 25")
        s.act("click layoutAddMaterialOk")
        // Saving the edit replaces Wood's pair with 40.0,25.0, after Fiberboard's 30,30.
        assertTrue(prefs.getString("materialParams", "")!!.endsWith("/30,30/40.0,25.0"))
        s.act("click recyclerViewMaterial#6/txtMaterialDelete")
        assertEquals("Cubiio2 Tour/iPad/Birthday Card/Paper Cut/Paper Engrave/Fiberboard", prefs.getString("materials", ""))
        // After the delete, names and pairs line up one to one again for the six built-in entries.
        assertEquals("90,5/90,5/45,15/70,10/45,15/30,30", prefs.getString("materialParams", ""))
        s.act("type edtxtMaterialHeight high")
        assertEquals(string(R.string.workspace_float_warning_msg), toast())
        s.act("type edtxtMaterialHeight 3.5")
        s.act("click imgStartEngrave")
        s.until(5000) { s.works().size == 2 }
        // Layer 0 keeps iPad's 90/5, layer 1 keeps the defaults 30/30, and both works carry the
        // height 3.5.
        assertEquals(listOf("90 5 3.5", "30 30 3.5"), s.works().map { "${it.power} ${it.speed} ${it.height}" })
    }

    @Test
    fun draggingALayerChangesTheEngraveOrderAndItsParametersGoWithIt() {
        val s = open()
        s.act("type recyclerviewLayerToEngrave#0/edtxtEngravePower 55")
        val (from, to) = (0..1).map { s.driver.target("recyclerviewLayerToEngrave#$it") }
        val x = from.left + from.width / 2f
        val y0 = from.top + from.height / 2f
        // The drop point is 90% of the way down the second row, past its middle, so the two rows
        // swap.
        val y1 = to.top + to.height * 0.9f
        s.act("longdrag recyclerviewLayerToEngrave $x $y0 $x $y1")
        s.settle(300)
        s.act("type recyclerviewLayerToEngrave#0/edtxtEngraveSpeed 12")
        s.act("click imgStartEngrave")
        s.until(5000) { s.works().size == 2 }
        // Row 0 is Vector_1 after the drag, so it gets speed 12, while Vector_0 keeps the power 55
        // it was given before the move.
        assertEquals(listOf("Vector_1 30 12", "Vector_0 55 30"), s.works().map { "${it.workName} ${it.power} ${it.speed}" })
    }

    @Test
    fun reopeningTheAppWhileEngravingReturnsToTheEngravingScreen() {
        val s = open(3000)
        s.act("click imgStartEngrave")
        // Waiting until one second has elapsed makes sure the run is under way before the app is
        // left.
        s.until(4000) { s.text("txtEngraveTimeTotal") == "00:01" }
        val bound = shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size
        s.reopen()
        s.until(3000) { s.nav.currentDestination?.id == R.id.engravingFragment }
        s.settle(300)
        // After the reopen, the number of bound service connections is the same as before.
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size) // the old activity's went with it
        assertEquals(2, (s.driver.target("recyclerviewLayerToEngrave") as RecyclerView).adapter!!.itemCount)
        assertTrue(s.shown("imgPauseEngrave"))
        // The run started before the reopen carries on to its end, and both works get engraved.
        s.until(9000) { s.shown("imgAgainEngrave") }
        assertEquals(2, s.engraver.engravedWorks.size)
    }

    @Test
    fun anUpdateQueuedAsTheScreenIsLeftMidRunIsDroppedWithTheView() {
        val s = open(3000)
        s.act("click imgStartEngrave")
        s.until(4000) { s.text("txtEngraveTimeTotal") == "00:01" }
        // A total-time update is sent just before the screen is left. The test has no asserts of
        // its own: the crash check in tearDown is what judges it.
        s.service.notify(Uri.parse("msg://cubiio2_service/total_time#5"))
        s.driver.act("back")
        s.settle(300)
    }

    @Test
    fun losingTheEngraverMidRunShowsConnectionLostAndClearsTheMachine() {
        val s = open(3000)
        s.act("click imgStartEngrave")
        s.until(4000) { s.engraver.runningTask == "T" }
        s.standIns.stop()
        s.until(4000) { toast() == "connection lost" }
        assertNull(s.ui.connectedCubiio2.value)
        // The connected machine is cleared and its label reads "disconnected".
        assertEquals("disconnected", s.text("txtMachineNameInEngrave"))
    }
}
