package com.torravik.cubiio2.start

import stubs.engraver.EngraverStandIn
import stubs.engraver.FirmwareServerStandIn

/**
 * Starts the stand-ins of stubs/ on loopback addresses and sets the settings that point the app at them
 * (the app's own defaults name the real hosts). Used by the start and by the tests.
 */
class StandIns private constructor(val engraver: EngraverStandIn, val firmwareServer: FirmwareServerStandIn) {

    fun stop() {
        engraver.stop()
        firmwareServer.stop()
    }

    companion object {
        /** The loopback /24 the stand-ins take (env STANDIN_NET, so that runs side by side need not share one). */
        private val NET = System.getenv("STANDIN_NET") ?: "127.0.0"
        val ENGRAVER_ADDRESS = "$NET.2"
        val FIRMWARE_ADDRESS = "$NET.3"
        /** The address whose /24 the network scan walks: loopback, never the machine's real network. */
        val SCAN_ADDRESS = "$NET.254"

        fun start(msPerWork: Long = 3000L): StandIns {
            System.setProperty("cubiio2.engraver", ENGRAVER_ADDRESS)
            System.setProperty("cubiio2.scanAddress", SCAN_ADDRESS)
            System.setProperty("cubiio2.firmwareHost", FIRMWARE_ADDRESS)
            val engraver = EngraverStandIn(ENGRAVER_ADDRESS, msPerWork = msPerWork).apply { start() }
            val firmwareServer = FirmwareServerStandIn(FIRMWARE_ADDRESS).apply { start() }
            return StandIns(engraver, firmwareServer)
        }
    }
}
