package com.torravik.cubiio2.settings

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torravik.cubiio2.editor.crashesDuring
import com.torravik.cubiio2.start.AppDriver
import com.torravik.cubiio2.start.StandIns
import com.torravik.cubiio2.start.appService
import com.torravik.cubiio2.start.launchApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.engraver.EngraverStandIn
import stubs.engraver.FirmwareServerStandIn

/** The machine settings screen, reached from the home screen's settings icon, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingPageTest {
    private lateinit var standIns: StandIns
    private lateinit var driver: AppDriver
    /**
     * Only homingAndClearingTheCache sets this; stop shuts it down whenever it is set.
     */
    private var notEngraver: FirmwareServerStandIn? = null

    @Before
    fun openSettings() {
        standIns = StandIns.start(200)
        driver = AppDriver(launchApp().get())
        // Lets the launched screen lay out, because target only finds views that are shown.
        driver.settle(100)
        driver.act("click imgSetting")
        driver.act("click imgMachine")
        driver.settle(100)
    }

    @After
    fun stop() {
        notEngraver?.stop()
        standIns.stop()
        // System properties outlive a test, and scanWithNothingToFindOrNoAddress blanks this one,
        // so it is put back here.
        System.setProperty("cubiio2.scanAddress", StandIns.SCAN_ADDRESS)
    }

    private fun text(id: String) = (driver.target(id) as TextView).text.toString()
    /**
     * Counts the list adapter's items; the !! throws if the list has no adapter yet.
     */
    private fun rows() = (driver.target("recyclerviewSettingCubiio2s") as RecyclerView).adapter!!.itemCount

    private fun refreshing() = (driver.target("swipeRefreshLayout") as SwipeRefreshLayout).isRefreshing

    /** Pulls to refresh until the scan finds the engravers (on a loaded machine a probe may miss the 500 ms limit). */
    private fun scan(engravers: Int = 1) {
        // Makes up to three pulls, each polling every 50 ms for up to 3 s, and stops at an exact
        // match. Zero rows after one pull leads to a second pull, and too many rows fail the
        // assertion below.
        for (pull in 1..3) {
            driver.act("pull swipeRefreshLayout")
            val end = System.currentTimeMillis() + 3000
            while (rows() < engravers && System.currentTimeMillis() < end) driver.settle(50)
            if (rows() == engravers) break
        }
        assertEquals(engravers, rows())
    }

    private fun connect() {
        scan()
        driver.act("click recyclerviewSettingCubiio2s#0")
        // A firmware line other than "Firmware: -" shows that the firmware check has answered as
        // well as the info request.
        driver.waitUntil(15_000) { driver.shown("txtWifiInfoSerialNumber") && text("txtWifiUpdate") != "Firmware: -" }
    }

    @Test
    fun scanFindsTheEngraver() {
        scan()
        assertEquals("Cubiio2", text("recyclerviewSettingCubiio2s#0/txtCubiio2ItemName"))
        assertFalse(refreshing())
    }

    @Test
    fun scanWithNothingToFindOrNoAddress() {
        // With the engraver stopped, the scan should end with the spinner off and an empty list.
        standIns.engraver.stop()
        driver.act("pull swipeRefreshLayout")
        driver.waitUntil(15_000) { !refreshing() }
        assertEquals(0, rows())
        // Wi-Fi has no address (0) and none is set: the scan walks nothing and says so.
        System.setProperty("cubiio2.scanAddress", "")
        driver.act("pull swipeRefreshLayout")
        driver.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Cannot get the phone's IP address." }
    }

    @Test
    fun choosingAScannedEngraverShowsItsInformation() {
        connect()
        assertEquals(listOf("1.1.0", "Cubiio2", "PL-02B", "C2000001", "LM-5W", "30.0", "(0.0,0.0)", "Update firmware"),
            listOf("txtWifiInfoFirmware", "txtWifiInfoName", "txtWifiInfoModel", "txtWifiInfoSerialNumber",
                "txtWifiInfoLaserModule", "txtWifiInfoHeightRef", "txtWifiInfoOriginCalib", "txtWifiUpdate").map { text(it) })
    }

    @Test
    fun joiningTheAccessPointBySerialNumber() {
        val wifi = driver.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // While Wi-Fi is off, the add button only shows a toast and keeps the search pop-up
        // closed.
        wifi.isWifiEnabled = false
        driver.act("click layoutAddCubiio2")
        assertEquals("Please turn on Wi-Fi.", ShadowToast.getTextOfLatestToast())
        assertFalse(driver.shown("layoutPopUpSearch"))
        wifi.isWifiEnabled = true
        driver.act("click layoutAddCubiio2")
        driver.act("type edtxtSerialNumber C2000001")
        driver.act("click txtSerialNumberConfirm")
        // Answers the app's pending network request as the host would once the user accepts.
        driver.act("network")
        driver.waitUntil(15_000) { driver.shown("txtWifiInfoSerialNumber") && text("txtWifiInfoSerialNumber") == "C2000001" }
        // The list row is named after the access point, which is "cubiio2-" followed by the serial
        // number.
        assertEquals("cubiio2-C2000001", text("recyclerviewSettingCubiio2s#0/txtCubiio2ItemName"))
        assertFalse(driver.shown("layoutPopUpSearch"))
    }

    @Test
    fun joiningTheAccessPointAfterChoosingAnotherEngraverDrivesTheJoinedOne() {
        val other = EngraverStandIn(StandIns.SCAN_ADDRESS.replaceAfterLast('.', "5"), name = "Other").apply { start() }
        try {
            scan(2)
            // Looks up the row named "Other", since the test does not fix the order of the rows.
            driver.act("click recyclerviewSettingCubiio2s#" + (0..1).first { text("recyclerviewSettingCubiio2s#$it/txtCubiio2ItemName") == "Other" })
            driver.waitUntil(15_000) { driver.shown("txtWifiInfoName") && text("txtWifiInfoName") == "Other" }
            driver.act("click layoutAddCubiio2")
            driver.act("type edtxtSerialNumber C2000001")
            driver.act("click txtSerialNumberConfirm")
            driver.act("network")
            driver.waitUntil(15_000) { text("txtWifiInfoName") == "Cubiio2" }
            driver.act("click layoutGoHome")
            driver.waitUntil(15_000) { standIns.engraver.homingCount + other.homingCount > 0 }
            // Checks that homing reached only the engraver joined by serial number and not the one
            // chosen before.
            assertEquals(listOf(1, 0), listOf(standIns.engraver.homingCount, other.homingCount))
        } finally {
            other.stop()
        }
    }

    @Test
    fun scanAfterLeavingAndReopeningSettings() {
        // crashesDuring collects the throwables raised in the block, and the test expects an empty
        // list.
        val crashes = crashesDuring {
            driver.act("click imgSettingGoBack")
            driver.settle(100)
            driver.act("click imgSetting")
            driver.act("click imgMachine")
            driver.settle(100)
            scan()
            driver.settle(200)
            driver.act("click imgSettingGoBack")
            // Sends a stop_scan event to the service just as the page goes away.
            appService.notify(Uri.parse("msg://cubiio2_service/stop_scan")) // an event as the page is left
            driver.settle(200)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun givingTheEngraverWifiCredentialsAndAName() {
        connect()
        driver.act("click layoutWifiSettings")
        driver.act("type edtxtWifiSSID Home&Net")
        driver.act("type edtxtWifiPasswd pa#ss+1")
        driver.act("type edtxtCubiio2Name Work shop")
        driver.act("click layoutSetWifiOk")
        driver.waitUntil(15_000) { standIns.engraver.wifiSsid != null }
        assertEquals(listOf("Home&Net", "pa#ss+1", "Work shop"),
            listOf(standIns.engraver.wifiSsid, standIns.engraver.wifiPassword, standIns.engraver.name))
        // After the engraver is given the credentials, the scanned list is expected to be empty.
        assertEquals(0, rows())
    }

    @Test
    fun homingAndClearingTheCache() {
        connect()
        driver.act("click layoutGoHome")
        driver.waitUntil(15_000) { standIns.engraver.homingCount == 1 }
        driver.act("click layoutClearCache")
        driver.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Machine cache cleared." }
        // A device at the engraver's address that does not know the request answers 404.
        standIns.engraver.stop()
        // Keeping this server in notEngraver lets stop() shut it down even if the test fails.
        notEngraver = FirmwareServerStandIn(StandIns.ENGRAVER_ADDRESS).apply { start() }
        driver.act("click layoutClearCache")
        driver.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Clearing the machine cache failed." }
    }

    @Test
    fun firmwareUpToDateThenUpdated() {
        // This matches the engraver's reported 1.1.0, so the button reads "up to date".
        standIns.firmwareServer.version = "1.1.0"
        connect()
        assertEquals("Firmware is up to date", text("txtWifiUpdate"))
        standIns.firmwareServer.version = "1.2.0"
        // Choosing the row again re-reads the engraver and checks the server's new latest version.
        driver.act("click recyclerviewSettingCubiio2s#0")
        driver.waitUntil(15_000) { text("txtWifiUpdate") == "Update firmware" }
        driver.act("click txtWifiUpdate")
        driver.waitUntil(15_000) { text("txtWifiInfoFirmware") == "1.2.0" }
        assertEquals("Firmware is up to date", text("txtWifiUpdate"))
        assertEquals("Firmware updated. Please wait a moment before using the machine.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1.2.0"), standIns.engraver.appliedFirmware)
        // The firmware is expected to reach the engraver through POST /upload.
        assertTrue(standIns.engraver.requests.contains("POST /upload"))
    }
}
