package stubs.club

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The burned lines of a G-code text in millimetres, read with the words the app's G-code reader knows
 * (G0/G1/G2/G3, G20/G21, G90/G91, M3/M4/M5, X Y I J): a G1/G2/G3 move draws while the laser is on
 * (M3/M4), or always when the text never turns it on. Arcs are cut into short lines.
 * Used for the doodle pictures the list links to, and for the size of a seeded project's G-code layer.
 */
internal class GcodeOutline(gcode: String) {
    val lines = ArrayList<DoubleArray>()
    var minX = 0.0
    var minY = 0.0
    var maxX = 0.0
    var maxY = 0.0

    init {
        val usesLaserWords = Regex("(?i)M0*[34](?![0-9])").containsMatchIn(stripComments(gcode))
        var x = 0.0
        var y = 0.0
        var motion = 0
        var inches = false
        var incremental = false
        var laserOn = !usesLaserWords
        for (rawLine in gcode.lines()) {
            val words = Regex("([A-Za-z])\\s*([-+]?[0-9]*\\.?[0-9]+)").findAll(stripComments(rawLine))
                .map { it.groupValues[1].uppercase()[0] to it.groupValues[2].toDouble() }.toList()
            var newX: Double? = null
            var newY: Double? = null
            var i = 0.0
            var j = 0.0
            for ((letter, value) in words) {
                when (letter) {
                    'G' -> when (value.toInt()) {
                        0, 1, 2, 3 -> motion = value.toInt()
                        20 -> inches = true
                        21 -> inches = false
                        90 -> incremental = false
                        91 -> incremental = true
                    }
                    'M' -> when (value.toInt()) {
                        // The S word is not read, so M3 S0 counts as the laser on here, while a
                        // Grbl-style laser mode fires at zero power.
                        3, 4 -> laserOn = true
                        5 -> laserOn = false
                    }
                    'X' -> newX = value
                    'Y' -> newY = value
                    'I' -> i = value
                    'J' -> j = value
                }
            }
            if (newX == null && newY == null) continue
            val unit = if (inches) 25.4 else 1.0
            val endX = newX?.let { if (incremental) x + it * unit else it * unit } ?: x
            val endY = newY?.let { if (incremental) y + it * unit else it * unit } ?: y
            if (motion != 0 && laserOn) {
                if (motion == 1 || (i == 0.0 && j == 0.0)) {
                    lines.add(doubleArrayOf(x, y, endX, endY))
                } else {
                    addArc(x, y, endX, endY, x + i * unit, y + j * unit, motion == 2)
                }
            }
            x = endX
            y = endY
        }
        if (lines.isNotEmpty()) {
            minX = lines.minOf { min(it[0], it[2]) }
            minY = lines.minOf { min(it[1], it[3]) }
            maxX = lines.maxOf { max(it[0], it[2]) }
            maxY = lines.maxOf { max(it[1], it[3]) }
        }
    }

    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY

    private fun stripComments(text: String) = text.replace(Regex("\\([^)]*\\)"), "").substringBefore(';')

    private fun addArc(x0: Double, y0: Double, x1: Double, y1: Double, cx: Double, cy: Double, clockwise: Boolean) {
        val radius = hypot(x0 - cx, y0 - cy)
        val start = atan2(y0 - cy, x0 - cx)
        var sweep = atan2(y1 - cy, x1 - cx) - start
        if (clockwise && sweep >= 0) sweep -= 2 * PI
        if (!clockwise && sweep <= 0) sweep += 2 * PI
        val steps = max(4, ceil(abs(sweep) * radius).toInt()).coerceAtMost(360)
        var px = x0
        var py = y0
        for (step in 1..steps) {
            val a = start + sweep * step / steps
            val nx = if (step == steps) x1 else cx + radius * cos(a)
            val ny = if (step == steps) y1 else cy + radius * sin(a)
            lines.add(doubleArrayOf(px, py, nx, ny))
            px = nx
            py = ny
        }
    }

    /**
     * The lines in black on white, fitted into a size x size grey PNG (G-code grows upwards, the
     * picture downwards). Drawn and encoded by hand, so no display or AWT is needed.
     */
    fun toPng(size: Int = 256): ByteArray {
        val pixels = ByteArray(size * size) { 0xFF.toByte() }
        val margin = size / 16.0
        val scale = (size - 2 * margin) / max(max(width, height), 1e-9)
        val offsetX = margin + ((size - 2 * margin) - width * scale) / 2
        val offsetY = margin + ((size - 2 * margin) - height * scale) / 2
        for (l in lines) {
            val x0 = offsetX + (l[0] - minX) * scale
            val y0 = size - offsetY - (l[1] - minY) * scale
            val x1 = offsetX + (l[2] - minX) * scale
            val y1 = size - offsetY - (l[3] - minY) * scale
            val steps = max(1, ceil(max(abs(x1 - x0), abs(y1 - y0))).toInt())
            for (step in 0..steps) {
                val x = (x0 + (x1 - x0) * step / steps).toInt()
                val y = (y0 + (y1 - y0) * step / steps).toInt()
                for (dy in 0..1) for (dx in 0..1) {
                    val px = x + dx
                    val py = y + dy
                    if (px in 0 until size && py in 0 until size) pixels[py * size + px] = 0
                }
            }
        }
        val raw = ByteArrayOutputStream()
        for (row in 0 until size) {
            raw.write(0)
            raw.write(pixels, row * size, size)
        }
        val idat = ByteArrayOutputStream()
        DeflaterOutputStream(idat).use { it.write(raw.toByteArray()) }
        val header = ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(0).put(0).put(0).put(0).array()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", header)
        chunk(out, "IDAT", idat.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(typeBytes)
        out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
}
