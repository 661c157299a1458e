/*
 * Writes point paths as G-code: each path starts with a G0 move to its first point with the laser
 * off, then turns the laser on and makes a G1 move to each remaining point. Coordinates are scaled
 * by 0.1 and Y is flipped against height.
 */
package com.torravik.cubiio2.helper

import android.graphics.Point
import java.io.FileOutputStream
import java.util.LinkedList
import java.util.Locale

class GcodeWriter(private val outputStream: FileOutputStream) {
    fun positiveVector2Gcode(height: Int, paths: LinkedList<LinkedList<Point>>) {

        saveLine("S255 F6000 M05\n")

        for (p in paths) {
            // pop removes the first point from the caller's list; an empty path throws.
            var start = p.pop()
            saveLine(String.format(Locale.US, "G0 X%.2f Y%.2f\n", start.x * 0.1f, (height - start.y) * 0.1f))
            saveLine("G90 G21 M03\n")
            for (next in p) {
                saveLine(String.format(Locale.US, "G1 X%.2f Y%.2f\n", next.x * 0.1f, (height - next.y) * 0.1f))
            }
            saveLine("S255 F6000 M05\n")
        }
        saveLine("M05\n")
    }

    private fun saveLine(line: String) {
        outputStream.write(line.toByteArray(Charsets.US_ASCII))
    }

}
