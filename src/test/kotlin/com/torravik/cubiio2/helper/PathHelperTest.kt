/*
 * Checks PathHelper's byte and bitmap output for JSON stroke lists, and one fill case of
 * GrayscaleVectorConverter. path() builds the {"points": [[x, y], ...]} objects that both
 * PathHelper calls read.
 */
package com.torravik.cubiio2.helper

import android.graphics.Point
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PathHelperTest {
    private fun path(vararg points: Pair<Int, Int>) =
        JSONObject().put("points", JSONArray(points.map { JSONArray().put(it.first).put(it.second) }))

    @Test
    fun cubFileHoldsBoundsPathSizesThenPointsAboutTheCentreWithYUp() {
        // The first path has three points and the second has one. The expected header therefore
        // lists the sizes 3 and 1 after the path count 2.
        val paths = JSONArray().put(path(0 to 0, 20 to 0, 20 to 10)).put(path(5 to 5))

        // With width 20 and height 10 the centre is (10, 5). The point (20, 10) becomes (10, -5) ×
        // 10 = (100, -50), and the bounds come out as ±100 and ±50.
        val bytes = PathHelper.pathsToBytes(paths, 20, 10)

        // points are (x - 10, -(y - 5)) times 10, in 16-bit big-endian words
        val expected = ByteBuffer.allocate(10 + 4 * 2 + 4 + 2 * 2 + 4 * 4)
            .put("CUBIIOSIGN".toByteArray())
            .putShort(100).putShort(-100).putShort(50).putShort(-50)
            .putInt(2)
            .putShort(3).putShort(1)
            .putShort(-100).putShort(50).putShort(100).putShort(50).putShort(100).putShort(-50)
            .putShort(-50).putShort(0)
            .array()
        assertArrayEquals(expected, bytes)
    }

    @Test
    fun aStrokeWithoutPointsGivesTheSmallestBitmap() {
        // A single stroke with an empty points array still yields a 3 × 3 bitmap rather than
        // failing or giving zero size.
        val bitmap = PathHelper.pathsToBitmap(JSONArray().put(path()))
        assertEquals(3 to 3, bitmap.width to bitmap.height)
    }

    @Test
    fun fillRowsKeepTheGapWhereASpanStartsBelowAnEdge() {
        val rows = listOf("......", ".###..", "..###.", ".####.", ".####.", "......")
        // Row-major values, one per cell, for the 6 × 6 grid: '#' becomes 0 and '.' becomes 255.
        val pixels = rows.flatMap { row -> row.map { (if (it == '#') 0 else 255).toUByte() } }
        // Gap 1 fills every other row: row 2 is skipped, so row 3 is drawn.
        val fill = GrayscaleVectorConverter(pixels, 6, 6, 50, 0, true).convert(1).first()
        // The first fill result is expected to be a single span on row 3 from x = 2 to x = 3,
        // inside that row's dark run at columns 1 to 4.
        assertEquals(listOf(Point(2, 3), Point(3, 3)), fill)
    }
}
