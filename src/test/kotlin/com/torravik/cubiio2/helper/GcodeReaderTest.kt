package com.torravik.cubiio2.helper

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GcodeReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun readsTheSizeAndCentreOfTheLaserPath() {
        val file = folder.newFile("square.nc")
        file.writeText("G21\nG90\nG0 X5 Y5\nM03 S255\nG1 X25 Y5\nG1 X25 Y15\nG1 X5 Y15\nG1 X5 Y5\nM05\n")
        val reader = GcodeReader(file, 10)
        reader.updateSizeAndCenter()
        assertEquals(20f, reader.gcodeWidth, 0.01f)
        assertEquals(10f, reader.gcodeHeight, 0.01f)
        assertEquals(15f, reader.gcodeCenterX, 0.01f)
        assertEquals(10f, reader.gcodeCenterY, 0.01f)
    }

    @Test
    fun readsTheLastValueOfAFileWithoutAFinalNewline() {
        val file = folder.newFile("open.nc")
        file.writeText("G0 X5 Y5\nM03 S255\nG1 X25 Y15")
        val reader = GcodeReader(file, 10)
        reader.updateSizeAndCenter()
        assertEquals(20f, reader.gcodeWidth, 0.01f)
        assertEquals(10f, reader.gcodeHeight, 0.01f)
    }
}
