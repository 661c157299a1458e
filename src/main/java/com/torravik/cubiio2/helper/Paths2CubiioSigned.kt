/*
 * Turns drawn point paths into a byte array: a text header, four 2-byte extents, a 4-byte path
 * count, a 2-byte point count per path, then a 2-byte x and y per point. Each point is moved so
 * the view centre is the origin, its y is flipped to point up, and it is scaled by ten. The
 * extents live in fields, so call imageToCubiioSign before getRefXY.
 */
package com.torravik.cubiio2.helper

import android.graphics.Point
import java.util.LinkedList
import kotlin.math.roundToInt

class Paths2CubiioSigned(
    private val paths: LinkedList<LinkedList<Point>>,
    private val width: Int,
    private val height: Int
    ) {

    private val formatDenote = "CUBIIOSIGN"
    private lateinit var finalSketch: Array<Byte>
    private var finalBytesToExtra: ByteArray? = null
    private var xMax = 0
    private var xMin = 0
    private var yMax= 0
    private var yMin = 0

    fun imageToCubiioSign(): ByteArray {

        val buffer = ArrayList<Byte>()

        //////////////////formatDenote/////////////////////
        val formatDenote2Byte: ByteArray = formatDenote.toByteArray()
        addArrayToList(formatDenote2Byte, buffer)
        ///////////////////////////////////////////////////


        val userViewHalfWidth = (width * 0.5f).roundToInt()

        val userViewHalfHeight = (height * 0.5f).roundToInt()

        // All paths' points go into one flat list; pathSize keeps each path's length so the points
        // can be split apart again.
        val signPointsList = ArrayList<Point>()
        val pathSize = ArrayList<Int>()
        val lineToPoint = 10f

        var isFirstPoint = true

        paths.forEach { it ->
            pathSize.add(it.size)
            it.forEach { it ->
                val sx = ((it.x - userViewHalfWidth) * lineToPoint).roundToInt()
                // Screen y grows downward, so the sign is negated. With height 800, y 390 becomes
                // -(390 - 400) * 10 = 100.
                val sy = (-(it.y - userViewHalfHeight) * lineToPoint).roundToInt()
                signPointsList.add(Point(sx, sy))
                // The first point sets all four extents, so the else-if below cannot miss a value.
                // With no points, the extents keep their earlier values, which are 0 before any
                // call.
                if(isFirstPoint) {
                    xMax = sx
                    xMin = sx
                    yMax = sy
                    yMin = sy
                    isFirstPoint = false
                }else {
                    if(sx > xMax)
                        xMax = sx
                    else if(sx < xMin)
                        xMin = sx
                    if(sy > yMax)
                        yMax = sy
                    else if(sy < yMin)
                        yMin = sy
                }
            }
        }

        // Each value keeps only its low 16 bits, so scaled coordinates outside -32768..32767 wrap
        // around.
        addArrayToList(intToByteArrayForCubiioSign(xMax, 2), buffer)
        addArrayToList(intToByteArrayForCubiioSign(xMin, 2), buffer)
        addArrayToList(intToByteArrayForCubiioSign(yMax, 2), buffer)
        addArrayToList(intToByteArrayForCubiioSign(yMin, 2), buffer)

        //////////////任意數量(size = paths的數量)以4 byte2進制顯示，如果沒那麼多數量，其數量向量前面補0//////
        addArrayToList(intToByteArrayForCubiioSign(paths.size, 4), buffer)
        ///////////////////////////////////////////////////////////////////////////////////////////////

        pathSize.forEach{
            addArrayToList(intToByteArrayForCubiioSign(it, 2), buffer)
        }

        signPointsList.forEach { point ->
            addArrayToList(intToByteArrayForCubiioSign(point.x, 2), buffer)
            addArrayToList(intToByteArrayForCubiioSign(point.y, 2), buffer)
        }

        // The boxed list is copied into a primitive ByteArray, which is also kept in
        // finalBytesToExtra.
        finalSketch = buffer.toTypedArray()

        val byteArray = ByteArray(finalSketch.size)

        for(i in finalSketch.indices) {
            byteArray[i] = finalSketch[i]
        }

        finalBytesToExtra = byteArray

        return byteArray
    }

    fun getRefXY(): FloatArray {
        val refXY = FloatArray(2)
        // Centre of the bounding box in scaled units. For example, xMax 120 and xMin -40 give 40.
        refXY[0] = (xMax + xMin).toFloat() / 2
        refXY[1] = (yMax + yMin).toFloat() / 2
        return refXY
    }

    private fun addArrayToList(bytes: ByteArray, buffer: ArrayList<Byte>) {
        for(byte in bytes)
            buffer.add(byte)
    }

    private fun intToByteArrayForCubiioSign(number: Int, sizeOfByte: Int): ByteArray {
        val byteArray = ByteArray(sizeOfByte)

        for(i in 0 until sizeOfByte )
            // Writes the number big-endian: byte i from the low end goes i places from the end.
            // For example, 300 with size 2 gives 0x01, 0x2C, and -5 gives 0xFF, 0xFB.
            byteArray[sizeOfByte - 1 - i] = ((number and (255 shl (i * 8))) shr (i * 8)).toByte()

        return byteArray
    }

}
