package com.torravik.cubiio2.helper

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SvgReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun inked(bm: Bitmap, x: Int, y: Int) = bm.getPixel(x, y) != 0

    @Test
    fun drawsRectCircleAndPathOutlinesWithoutTheMovesBetweenThem() {
        val file = folder.newFile("shapes.svg")
        file.writeText(
            "<svg width=\"100\" height=\"60\">\n" +
            "<rect x=\"10\" y=\"10\" width=\"30\" height=\"20\"/>\n" +
            "<circle cx=\"70\" cy=\"30\" r=\"15\"/>\n" +
            "<path d=\"M 10 50 L 90 50\"/>\n" +
            "</svg>\n"
        )
        val reader = SvgReader(file, 10)
        val bm = reader.getBitmap()

        assertEquals(100, bm.width)
        assertEquals(60, bm.height)
        assertEquals(10f, reader.getSvgWidth(), 0.001f)
        assertEquals(3f, reader.getSvgCenterY(), 0.001f)
        // the rect's four sides, closed back to its first corner, and nothing inside it
        for ((x, y) in listOf(25 to 10, 40 to 20, 25 to 30, 10 to 20)) assertEquals("rect at $x,$y", true, inked(bm, x, y))
        assertEquals(false, inked(bm, 25, 20))
        // the circle's rim at its four quarters, and not its centre
        for ((x, y) in listOf(85 to 30, 70 to 45, 55 to 30, 70 to 15)) assertEquals("circle at $x,$y", true, inked(bm, x, y))
        assertEquals(false, inked(bm, 70, 30))
        // the path's line
        assertEquals(true, inked(bm, 50, 50))
        // the laser-off moves (rect end to circle start, circle end to path start) leave no line
        assertEquals(false, inked(bm, 48, 20))
        assertEquals(false, inked(bm, 47, 40))
    }

    private fun svg(body: String, size: String = "width=\"100\" height=\"60\"") =
        folder.newFile().apply { writeText("<svg $size>\n$body\n</svg>\n") }
    private fun draw(body: String) = SvgReader(svg(body), 10).getBitmap()
    // whether the drawing is inked at each point, in order
    private fun inked(bm: Bitmap, vararg at: Pair<Int, Int>) = at.map { (x, y) -> inked(bm, x, y) }

    @Test
    fun aSecondBitmapOfTheSameReaderDoesNotFail() {
        val reader = SvgReader(svg("<path d=\"M 10 50 L 90 50\"/>"), 10)
        reader.getBitmap()
        assertEquals(100, reader.getBitmap().width)
    }

    @Test
    fun drawsAtTheGivenOffset() {
        val bm = SvgReader(svg("<path d=\"M 10 50 L 30 50\"/>"), 10, offset = SvgVector().apply { x = 20.0 }).getBitmap()
        assertEquals(listOf(true, false), inked(bm, 45 to 50, 15 to 50))
    }

    @Test
    fun aGradientIsNotALine() {
        assertEquals(false, inked(draw("<defs><linearGradient id=\"g\" x1=\"0\" y1=\"30\" x2=\"100\" y2=\"30\"/></defs>"), 50, 30))
    }

    @Test
    fun pairsAfterAMoveAreLines() {
        assertEquals(true, inked(draw("<path d=\"M 10 50 90 50\"/>"), 50, 50))
    }

    @Test
    fun theViewBoxSizesTheDrawingWhenItFollowsWidthAndHeight() {
        assertEquals(100, SvgReader(svg("", "width=\"10mm\" height=\"6mm\" viewBox=\"0 0 100 60\""), 10).getBitmap().width)
    }

    @Test
    fun aSemicircleWithSweepZeroTurnsTheNegativeWay() {
        assertEquals(listOf(true, false), inked(draw("<path d=\"M 50 30 A 20 20 0 0 0 10 30\"/>"), 30 to 10, 30 to 50))
    }

    @Test
    fun aHorizontalArcEndsAtItsEndPoints() {
        // radius 10 over a chord of 10: a low arc, not a half circle around the chord's middle
        assertEquals(listOf(true, false, false), inked(draw("<path d=\"M 10 30 A 10 10 0 0 1 20 30\"/>"), 15 to 28, 15 to 20, 15 to 40))
    }
}
