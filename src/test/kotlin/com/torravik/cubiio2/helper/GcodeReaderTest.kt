/*
 * Checks that GcodeReader, built on a small temporary G-code file with a second argument of 10,
 * measures the extent of the moves once updateSizeAndCenter() has run. It also checks the width of
 * the bitmap it draws. Each case is sized so that a wrong reading shows as a different width or
 * height, including arcs whose sides bulge past both of their end points.
 */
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
        // The last move has no newline after it. X still spans 5 to 25 and Y spans 5 to 15 only if
        // that move is read.
        file.writeText("G0 X5 Y5\nM03 S255\nG1 X25 Y15")
        val reader = GcodeReader(file, 10)
        reader.updateSizeAndCenter()
        assertEquals(20f, reader.gcodeWidth, 0.01f)
        assertEquals(10f, reader.gcodeHeight, 0.01f)
    }

    private fun read(gcode: String) = GcodeReader(folder.newFile().apply { writeText(gcode) }, 10)
    private fun sized(gcode: String) = read(gcode).apply { updateSizeAndCenter() }

    @Test
    fun skipsParenthesisComments() {
        // The comment holds the bare letters X and Y. Reading them as coordinates would change the
        // bounds, so the expected width of 20 (X from 5 to 25) shows they are skipped.
        assertEquals(20f, sized("(outline X Y)\nG0 X5 Y5\nM03 S255\nG1 X25 Y15\n").gcodeWidth, 0.01f)
    }

    @Test
    fun drawsAStraightLineOnAOnePixelHighBitmap() {
        // A 20-unit line with the reader's 10 is expected to give 200 pixels across (20 × 10).
        assertEquals(200, read("G0 X5 Y5\nM03 S255\nG1 X25 Y5\n").getBitmap().width)
    }

    @Test
    fun widensTheBoundsForACounterClockwiseArcThroughZeroDegrees() {
        // The center is (20, 20) with radius 10. Going counter-clockwise from (20, 10) to (20, 30)
        // passes (30, 20). The end points alone give width 0, so the expected 10 comes from that
        // bulge.
        assertEquals(10f, sized("G0 X20 Y10\nM03 S255\nG3 X20 Y30 I0 J10\n").gcodeWidth, 0.01f)
    }

    @Test
    fun widensTheBoundsForAClockwiseArcThroughTwoHundredSeventyDegrees() {
        // The center is (20, 20). Going clockwise from (30, 20) to (10, 20) passes (20, 10), so Y
        // spans 10 to 20 (height 10) although both end points share Y 20.
        assertEquals(10f, sized("G0 X30 Y20\nM03 S255\nG2 X10 Y20 I-10 J0\n").gcodeHeight, 0.01f)
    }
}
