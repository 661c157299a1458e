package com.torravik.cubiio2.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the real app in Robolectric as Android would. It starts the stand-ins of stubs/ on loopback,
 * points the app at them, launches MainActivity with the launcher intent and plays the user's (and the host's)
 * part from the action file named by -Dactions=FILE (and the network's: `engraver off` stops the engraver
 * stand-in), printing the screen after each action and writing a PNG of it into target/screens. After each action
 * it hands the service the intents the app started it with, as Android does, and a system drag that the app starts
 * goes on as the drag's events. Run it as the README says; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ServiceStarts::class, SystemDrag::class])
class StartApp {
    @Test
    fun run() {
        val standIns = StandIns.start()
        try {
            val driver = AppDriver(launchApp().get())
            driver.settle(300)
            startServices()
            driver.printScreen("start")
            val actions = System.getProperty("actions")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() } ?: emptyList()
            for (line in actions.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                if (line == "engraver off") standIns.engraver.stop() else driver.act(line)
                driver.settle(200)
                startServices()
                driver.printScreen(line)
            }
        } finally {
            standIns.stop()
        }
    }
}
