/*
 * Parses a G-code text file into laser-on line segments and arcs, then draws them into a grayscale
 * bitmap. parseOneLine reads one line of words into shared mutable state: the current position,
 * the modal G/M settings and the arc offsets. It then converts inch and incremental values and
 * stores a segment or arc together with its S power, widening the min/max bounds as it goes.
 * getBitmap and updateSizeAndCenter both read until endOfFile. The size and center getters read
 * those bounds, so they describe the file only after one of these two methods has run.
 */
package com.torravik.cubiio2.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Every coordinate, offset and radius is multiplied by dpm as it is read, so stored geometry is in
 * file units times dpm; the size getters divide by dpm again. The file is opened in the
 * constructor and read only once, so after endOfFile later calls parse nothing new.
 */
class GcodeReader(file: File, private val dpm: Int) {
    private val LINEAR = 2
    /**
     * The arc constants are signs: parseOneLine multiplies motionMode by R to pick the side of the
     * chord that holds the arc center.
     */
    private val CW_ARC = -1
    private val CCW_ARC = 1
    private val TRAVEL = 0
    private val NONE = 4
    /**
     * These three are bit positions in the xyWords and rijWords masks, not values.
     */
    private val X_AXIS = 0
    private val Y_AXIS = 1
    private val R_ARC = 2

    private val UNIT_INCH = 20
    private val UNIT_MM = 21
    private val MM_PER_INCH = 25.4

    private val ABSOLUTE = 90
    private val INCREMENTAL = 91

    private val LASER_ENABLE = 3        // M03, M04
    private val LASER_DISABLE = 5       // M05

    private val SUPPORT_CODES = "GMXYIJFS"

    /**
     * Modal state carries over from line to line, so a G1 or M3 stays in force until another word
     * replaces it.
     */
    private var motionMode = NONE
    private var laserMode = LASER_DISABLE
    private var line = ""
    private var laserEnabled = false
    /**
     * The S value is rounded when a shape is stored; getBitmap draws it as gray 255 minus power,
     * so S255 is black and S0 is white.
     */
    private var laserPower = 1.0
    private var unitMode = UNIT_MM
    private var distanceMode = ABSOLUTE

    /**
     * Positions are already scaled by dpm and converted to millimetres; at the start of every line
     * startX/startY take the previous end.
     */
    private var startX = 0.0
    private var startY = 0.0
    private var endX = 0.0
    private var endY = 0.0
    private var arcRadius = 0.0
    private var arcSweep = 0.0
    private var pArc = 0.0
    private var centerOffsetI = 0.0
    private var centerOffsetJ = 0.0
    private var thetaN = 0.0
    private var dthetaN = 0.0

    private var endOfFile = false

    /**
     * Flat list with four floats per segment (x1, y1, x2, y2), so segment i starts at i*4 and its
     * power is powersForLines[i]; arcs and powersForArcs pair up by index in the same way.
     */
    private val points: MutableList<Float> = mutableListOf()
    private val arcs: MutableList<Arc> = mutableListOf()
    private val powersForLines: MutableList<Int> = mutableListOf()
    private val powersForArcs: MutableList<Int> = mutableListOf()
    private var br: BufferedReader = BufferedReader(FileReader(file))
    private var maxX = 0.0
    private var maxY = 0.0
    /**
     * The minimums start at 1E7 so the first stored point replaces them, while the maximums start
     * at 0, so maxX and maxY never fall below 0.
     */
    private var minX = 1E7
    private var minY = 1E7

    /**
     * Lookahead character; it starts as a space so the first ignoreSpaces call reads the file's
     * first character.
     */
    private var headChar = ' '

    /**
     * Bit masks of the words seen on the current line, cleared per line; only the values flagged
     * here get inch conversion or an incremental offset.
     */
    private var xyWords: UByte = 0u
    private var rijWords: UByte = 0u
    private var mWord: UByte = 0u
    private var fWord: UByte = 0u
    private var sWord: UByte = 0u

    /**
     * Set by an R word and cleared only when an arc uses it, so it is not reset at each line.
     */
    private var usingRtoParseAnArc = false
    private var parsingAnArc = false

    /**
     * Reads the whole file so the bounds and getters are filled without drawing; a later getBitmap
     * reuses the stored shapes because its loop finds endOfFile.
     */
    fun updateSizeAndCenter() {

        while (!endOfFile)
            parseOneLine()
    }

    fun getBitmap(): Bitmap {
        while (!endOfFile)
            parseOneLine()


        // With no laser-on moves the width is 0 - 1E7, so coerceAtLeast(1) yields a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(
            (maxX - minX).roundToInt().coerceAtLeast(1),
            (maxY - minY).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        var paint = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = PathHelper.stroke
        // Example: with a bitmap height of 100 and minY 0, a G-code y of 10 lands on row 90.
        for (i in powersForLines.indices) {
            paint.color = Color.rgb(
                255 - powersForLines[i],
                255 - powersForLines[i],
                255 - powersForLines[i]
            )
            // the y axis is flipped: G-code grows upwards, the bitmap downwards
            canvas.drawLine(
                points[i * 4] - minX.toFloat(),
                bitmap.height.toFloat()-(points[i * 4 + 1] - minY.toFloat()),
                points[i * 4 + 2] - minX.toFloat(),
                bitmap.height.toFloat()-(points[i * 4 + 3] - minY.toFloat()),
                paint
            )
        }
        for (i in powersForArcs.indices) {
            paint.color = Color.rgb(
                255 - powersForArcs[i],
                255 - powersForArcs[i],
                255 - powersForArcs[i]
            )
            // oval.top was built as centerY + r, so after the flip it maps to the smaller row and
            // the rectangle has top < bottom in bitmap space.
            canvas.drawArc(
                RectF(
                    arcs[i].oval.left - minX.toFloat(),
                    bitmap.height.toFloat()-(arcs[i].oval.top - minY.toFloat()),
                    arcs[i].oval.right - minX.toFloat(),
                    bitmap.height.toFloat()-(arcs[i].oval.bottom - minY.toFloat())
                ),
                arcs[i].startAngle,
                arcs[i].sweepAngle,
                false,
                paint
            )
        }
        paint.color = Color.rgb(0,0,0)
        return bitmap
    }

    /**
     * Example: with dpm 10, minX 0 and maxX 200, the center X is 10.0 in file units.
     */
    val gcodeCenterX: Float
        get() {
        return ((maxX + minX) / 2 / dpm).toFloat()
    }
    val gcodeCenterY: Float
        get() {
        return ((maxY + minY) / 2 / dpm).toFloat()
    }

    val gcodeWidth: Float
        get() {
        return ((maxX - minX) / dpm).toFloat()
    }
    val gcodeHeight: Float
        get() {
        return ((maxY - minY) / dpm).toFloat()
    }

    /**
     * The steps run in order: skip blank lines, reset per-line state, scan words up to the
     * newline, convert inches, resolve incremental values, then record geometry. Conversion must
     * precede the incremental step so the added start is in the same units. The newline stays in
     * headChar for the next call to consume. The result (whether X or Y was given) is ignored by
     * the callers shown.
     */
    private fun parseOneLine(): Boolean {
        ignoreEmptyLines()

        // Axes missing from this line keep their previous end, so a line without X/Y has start
        // equal to end.
        startX = endX
        startY = endY
        xyWords = 0u
        rijWords = 0u
        mWord = 0u
        fWord = 0u
        sWord = 0u
        line = ""

        centerOffsetI = 0.0
        centerOffsetJ = 0.0

        var xGiven = false
        var yGiven = false

        // Every branch must advance headChar or this loop would never end; unknown letters and the
        // closing ')' fall to the else branch and are stepped over.
        while (!endOfFile && headChar != '\n'){
            when (headChar) {
                ';', ':' -> ignoreTheRestOfTheLine()
                '(' -> while (!endOfFile && headChar != ')' && headChar != '\n') moveToNextChar()
                'X' -> {
                    moveToNextChar()
                    // Example: with dpm 10, X1.5 gives endX 15.0, which a later G20 conversion
                    // multiplies by 25.4.
                    endX = readValue() * dpm
                    xyWords = xyWords or (1.shl(X_AXIS)).toUByte()
                    xGiven = true
                }
                'Y' -> {
                    moveToNextChar()
                    endY = readValue() * dpm
                    xyWords = xyWords or (1.shl(Y_AXIS)).toUByte()
                    yGiven = true
                }
                'S' -> {
                    moveToNextChar()
                    laserPower = readValue()
                    sWord = (sWord + 1u).toUByte()
                }
                'M' -> {
                    moveToNextChar()
                    // M3 and M4 both enable the laser and M5 disables it; other M numbers are
                    // ignored. Because shapes are stored after the scan, an M word affects the
                    // move on its own line.
                    when (readValue().toInt()) {
                        5 -> {
                            laserMode = LASER_DISABLE
                            laserEnabled = false
                        }
                        3 -> {
                            laserMode = LASER_ENABLE
                            laserEnabled = true
                        }
                        4 -> {
                            laserMode = LASER_ENABLE
                            laserEnabled = true
                        }
                    }

                }
                'R' -> {
                    // The sign of R is kept here because the arc code uses it to choose the
                    // center.
                    moveToNextChar()
                    arcRadius = readValue() * dpm
                    rijWords = rijWords or (1.shl(R_ARC)).toUByte()
                    usingRtoParseAnArc = true
                }
                'I' -> {
                    moveToNextChar()
                    centerOffsetI = readValue() * dpm
                    rijWords = rijWords or (1.shl(X_AXIS)).toUByte()
                }
                'J' -> {
                    moveToNextChar()
                    centerOffsetJ = readValue() * dpm
                    rijWords = rijWords or (1.shl(Y_AXIS)).toUByte()
                }
                'G' -> {
                    moveToNextChar()
                    // toInt truncates the number, and unlisted G numbers change nothing; when one
                    // line holds several motion codes, the last one wins.
                    when (readValue().toInt()) {
                        0 -> motionMode = TRAVEL
                        1 -> motionMode = LINEAR
                        2 -> motionMode = CW_ARC
                        3 -> motionMode = CCW_ARC
                        20 -> unitMode = UNIT_INCH
                        21 -> unitMode = UNIT_MM
                        90 -> distanceMode = ABSOLUTE
                        91 -> distanceMode = INCREMENTAL
                    }
                }
                else -> moveToNextChar()
            }
        }

        // Example: G20 X1 with dpm 10 gives 10, then 254. Unflagged axes keep an end that was
        // already converted on an earlier line.
        if(unitMode == UNIT_INCH){
            if(xyWords and (1.shl(X_AXIS)).toUByte() != 0.toUByte())
                endX *= MM_PER_INCH
            if(xyWords and (1.shl(Y_AXIS)).toUByte() != 0.toUByte())
                endY *= MM_PER_INCH
            if(rijWords and (1.shl(X_AXIS)).toUByte() != 0.toUByte())
                centerOffsetI *= MM_PER_INCH
            if(rijWords and (1.shl(Y_AXIS)).toUByte() != 0.toUByte())
                centerOffsetJ *= MM_PER_INCH
            if(rijWords and (1.shl(R_ARC)).toUByte() != 0.toUByte())
                arcRadius *= MM_PER_INCH
        }
        // Only axes given on this line get the offset, so an omitted axis stays where it was.
        if(distanceMode == INCREMENTAL){
            if(xyWords and (1.shl(X_AXIS)).toUByte() != 0.toUByte())
                endX += startX
            if(xyWords and (1.shl(Y_AXIS)).toUByte() != 0.toUByte())
                endY += startY
        }

        // Nothing is stored while the laser is off or in G0, but endX/endY still advance, so the
        // next move starts from there.
        if(laserMode == LASER_ENABLE){
            when(motionMode){
                LINEAR -> {
                    points.add(startX.toFloat())
                    points.add(startY.toFloat())
                    points.add(endX.toFloat())
                    points.add(endY.toFloat())
                    minX = min(startX, minX)
                    minX = min(endX, minX)
                    minY = min(startY, minY)
                    minY = min(endY, minY)
                    maxX = max(startX, maxX)
                    maxX = max(endX, maxX)
                    maxY = max(startY, maxY)
                    maxY = max(endY, maxY)
                    powersForLines.add(laserPower.roundToInt())
                }
                CW_ARC, CCW_ARC -> {

                    var centerX = 0.0
                    var centerY = 0.0

                    // case1 holds for G3 with positive R or G2 with negative R, and
                    // inSameDirection then picks which perpendicular of the chord the center is
                    // on. Example: start (0,0), end (2,0), R about 1.414, G3 gives sqrt(2-1)=1 and
                    // a center of (1,1).
                    if(usingRtoParseAnArc){
                        usingRtoParseAnArc = false
                        var case1 = motionMode * arcRadius > 0
                        var inSameDirection = if(case1) 1 else 0
                        var chordLength = sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY))
                        var halfChordLength = chordLength / 2
                        if(arcRadius < 0)
                            arcRadius *= -1

                        // A half chord equal to R gives a semicircle centered on the chord's
                        // midpoint.
                        if(halfChordLength == arcRadius) {
                            centerX = (startX + endX) / 2
                            centerY = (startY + endY) / 2
                        }else if(halfChordLength < arcRadius){
                            centerX = (startX + endX) / 2 + (inSameDirection*(startY-endY)+(1-inSameDirection)*(endY-startY))*sqrt(arcRadius * arcRadius-halfChordLength * halfChordLength)/chordLength
                            centerY = (startY + endY) / 2 +inSameDirection*(endX-startX)*sqrt(arcRadius * arcRadius-halfChordLength * halfChordLength)/chordLength+(1-inSameDirection)*(startX-endX)*sqrt(arcRadius * arcRadius-halfChordLength * halfChordLength)/chordLength
                        }else{
                            // Here R is shorter than half the chord, and the center is placed R
                            // along the chord from the start.
                            centerX = startX + (endX - startX)*arcRadius / chordLength
                            centerY = startY + (endY - startY)*arcRadius / chordLength
                        }

                    }else{
                        centerX = startX + centerOffsetI
                        centerY = startY + centerOffsetJ
                        arcRadius = (centerOffsetI * centerOffsetI + centerOffsetJ * centerOffsetJ).pow(0.5)
                    }
                    var startXfromCenter = startX - centerX
                    var startYfromCenter = startY - centerY
                    var endXfromCenter = endX - centerX
                    var endYfromCenter = endY - centerY

                    // atan2 returns values in (-π, π]; adding 2π below moves the start into [0,
                    // 2π).
                    var startAngleInRadians = atan2(startYfromCenter, startXfromCenter)
                    var sweepAngleInRadians = 2*Math.PI

                    if(startAngleInRadians < 0)
                        startAngleInRadians += 2*Math.PI
                    // A start equal to the end means a full circle, with a negative sweep for
                    // clockwise.
                    if(startX == endX && startY == endY){
                        if(motionMode == CW_ARC)
                            sweepAngleInRadians *= -1
                    }else{
                        // After the end angle is normalized, the sweep is its difference from the
                        // start, then forced negative for G2 and positive for G3. Example: start
                        // 3π/2, end 0 gives -3π/2, which G3 turns into +π/2.
                        sweepAngleInRadians = atan2(endYfromCenter,endXfromCenter)
                        if(sweepAngleInRadians < 0)
                            sweepAngleInRadians += 2*Math.PI

                        sweepAngleInRadians -= startAngleInRadians

                        if(motionMode == CW_ARC && sweepAngleInRadians > 0)
                            sweepAngleInRadians -= 2*Math.PI
                        else if(motionMode == CCW_ARC && sweepAngleInRadians < 0)
                            sweepAngleInRadians += 2*Math.PI
                    }

                    // Canvas angles are in degrees and run the other way round
                    var startAngle = -startAngleInRadians/Math.PI*180
                    var sweepAngle = -sweepAngleInRadians/Math.PI*180
                    // top is the mathematically upper edge (centerY + r); getBitmap flips it into
                    // bitmap rows.
                    var myOval = RectF((centerX-arcRadius).toFloat(), (centerY+arcRadius).toFloat(), (centerX+arcRadius).toFloat(), (centerY-arcRadius).toFloat())

                    minX = min(startX, minX)
                    minX = min(endX, minX)
                    minY = min(startY, minY)
                    minY = min(endY, minY)
                    maxX = max(startX, maxX)
                    maxX = max(endX, maxX)
                    maxY = max(startY, maxY)
                    maxY = max(endY, maxY)

                    // widen the bounds where the arc crosses an axis
                    if(motionMode == CCW_ARC){
                        // A CCW sweep is positive from a start in [0, 2π), so the arc passes 0
                        // when start + sweep exceeds 2π, and passes π/2, π or 3π/2 either directly
                        // or one turn later. Example: start 3π/2 with sweep π reaches 5π/2 and
                        // widens maxX to centerX + r.
                        if(startAngleInRadians + sweepAngleInRadians > Math.PI*2)
                            maxX = Math.max(arcRadius+centerX, maxX)
                        if(startAngleInRadians < Math.PI/2 && startAngleInRadians + sweepAngleInRadians > Math.PI/2 || startAngleInRadians + sweepAngleInRadians > Math.PI*2.5)
                            maxY = Math.max(centerY + arcRadius, maxY)
                        if(startAngleInRadians < Math.PI && startAngleInRadians + sweepAngleInRadians > Math.PI || startAngleInRadians + sweepAngleInRadians > Math.PI*3)
                            minX = Math.min(centerX - arcRadius, minX)
                        if(startAngleInRadians < Math.PI*1.5 && startAngleInRadians + sweepAngleInRadians > Math.PI*1.5 || startAngleInRadians + sweepAngleInRadians > Math.PI*3.5)
                            minY = Math.min(centerY - arcRadius, minY)
                    }else{
                        // A CW sweep is negative, so each crossing is detected going downward,
                        // including crossings below zero. Example: start π/4 with sweep -π/2 ends
                        // at -π/4 and widens maxX.
                        if(startAngleInRadians > 0 && startAngleInRadians + sweepAngleInRadians < 0)
                            maxX = Math.max(arcRadius+centerX, maxX)
                        if(startAngleInRadians > Math.PI/2 && startAngleInRadians + sweepAngleInRadians < Math.PI/2 || startAngleInRadians + sweepAngleInRadians < -Math.PI*1.5)
                            maxY = Math.max(centerY + arcRadius, maxY)
                        if(startAngleInRadians > Math.PI && startAngleInRadians + sweepAngleInRadians < Math.PI || startAngleInRadians + sweepAngleInRadians < -Math.PI)
                            minX = Math.min(centerX - arcRadius, minX)
                        if(startAngleInRadians > Math.PI*1.5 && startAngleInRadians + sweepAngleInRadians < Math.PI*1.5 || startAngleInRadians + sweepAngleInRadians < -Math.PI/2)
                            minY = Math.min(centerY - arcRadius, minY)
                    }

                    var arc = Arc(myOval, startAngle.toFloat(), sweepAngle.toFloat())
                    arcs.add(arc)
                    // The power list shares its index with arcs.
                    powersForArcs.add(laserPower.roundToInt())
                }
            }
        }
        return xGiven || yGiven
    }

    /**
     * Skips the spaces and newlines that come before a line; other control characters never reach
     * headChar because moveToNextChar drops them.
     */
    private fun ignoreEmptyLines(){
        ignoreSpaces()
        while (!endOfFile && headChar == '\n'){
            moveToNextChar()
            ignoreSpaces()
        }
    }

    private fun ignoreSpaces(){
        while (!endOfFile && headChar == ' '){
            moveToNextChar()
        }
    }

    private fun ignoreTheRestOfTheLine(){
        while (!endOfFile && headChar != '\n')
            moveToNextChar()
    }

    // skips every character that is neither a newline nor printable ASCII
    private fun moveToNextChar(){
        // end of file is set when read returns -1, or when a dropped character has nothing more
        // ready; otherwise it recurses once per dropped character. Example: "\r\n" drops the \r
        // and sets headChar to '\n'.
        val char = br.read()
        if(char == 10 || (32 <= char && 126 >= char)) {
            headChar = char.toChar()
        }else if(!br.ready() || char == -1)
            endOfFile = true
        else
            moveToNextChar()
    }

    private fun readValue():Double{
        ignoreSpaces()
        var num = ""
        while ((headChar.isDigit() || headChar == '.' || headChar == '-')) {
            num += headChar
            moveToNextChar()
            if(endOfFile)
                break
        }
        return num.toDouble()
    }
}
