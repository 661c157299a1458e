package com.torravik.cubiio2.start

import stubs.club.ClubStandIn
import stubs.engraver.EngraverStandIn
import stubs.engraver.FirmwareServerStandIn
import java.net.URL

/**
 * Starts the stand-ins of stubs/ on loopback addresses and sets the settings that point the app at them
 * (the app's own defaults name the real hosts). Used by the start and by the tests.
 */
class StandIns private constructor(val engraver: EngraverStandIn, val firmwareServer: FirmwareServerStandIn, val club: ClubStandIn) {

    fun stop() {
        engraver.stop()
        firmwareServer.stop()
        club.stop()
    }

    companion object {
        /** The loopback /24 the stand-ins take (env STANDIN_NET, so that runs side by side need not share one). */
        private val NET = System.getenv("STANDIN_NET") ?: "127.0.0"
        val ENGRAVER_ADDRESS = "$NET.2"
        val FIRMWARE_ADDRESS = "$NET.3"
        val CLUB_ADDRESS = "$NET.4"
        /** The club account the start offers (free tier: no start or stand-in gives a paid one). */
        const val CLUB_USER = "member@club.test"
        const val CLUB_PASSWORD = "secret"
        /** The id of the project the club offers for download (`bridge downloadProject club-sample`). */
        const val CLUB_PROJECT = "club-sample"
        /** The address whose /24 the network scan walks: loopback, never the machine's real network. */
        val SCAN_ADDRESS = "$NET.254"

        fun start(msPerWork: Long = 3000L): StandIns {
            System.setProperty("cubiio2.engraver", ENGRAVER_ADDRESS)
            System.setProperty("cubiio2.scanAddress", SCAN_ADDRESS)
            System.setProperty("cubiio2.firmwareHost", FIRMWARE_ADDRESS)
            val engraver = EngraverStandIn(ENGRAVER_ADDRESS, msPerWork = msPerWork).apply { start() }
            val firmwareServer = FirmwareServerStandIn(FIRMWARE_ADDRESS).apply { start() }
            // A first answer is slow while the JVM loads the servers' classes, and the scan waits 500 ms an address.
            URL("http://$ENGRAVER_ADDRESS/info").readText()
            URL("http://$FIRMWARE_ADDRESS/latest.json").readText()
            val club = ClubStandIn(CLUB_ADDRESS).apply {
                start()
                addAccount(CLUB_USER, CLUB_PASSWORD)
                addDoodle("Star", ClubStandIn.Tier.FREE, "G21\nG90\nG0 X10 Y0\nM3 S255\nG1 X13 Y9\nG1 X20 Y10\nG1 X14 Y15\nG1 X16 Y23\nG1 X10 Y18\nG1 X4 Y23\nG1 X6 Y15\nG1 X0 Y10\nG1 X7 Y9\nG1 X10 Y0\nM5\n")
                addDoodle("Dragon", ClubStandIn.Tier.GOLDEN, "G21\nG90\nG0 X0 Y0\nM3 S255\nG1 X20 Y0\nG1 X20 Y20\nG1 X0 Y0\nM5\n")
                addProject("Club sample", listOf("Badge"), "G21\nG90\nG0 X0 Y0\nM3 S255\nG1 X30 Y0\nG1 X30 Y30\nG1 X0 Y30\nG1 X0 Y0\nM5\n", id = CLUB_PROJECT)
            }
            System.setProperty("cubiio2.clubDomain", club.domain)
            System.setProperty("cubiio2.clubCertificate", club.certificateFile.path)
            return StandIns(engraver, firmwareServer, club)
        }
    }
}
