/*
 * Reads an SVG file one character at a time, turns its drawable shapes into straight segments that
 * each carry a power value, and draws those segments as gray lines on a bitmap. All the small
 * readers share one cursor, headChar: each one advances the BufferedReader and leaves headChar on
 * the first character it did not use, so the order of calls decides what gets read. parseOneTag
 * recognises a tag and its needed attributes, then either fills one of the reused shape objects or
 * raises a parsing flag. On later turns of its loop, parseOneFile drains that shape's points or
 * reads polyline and path data. Every point passes through addAPoint, which applies the Transform
 * built from the constructor's offset, scale, rotation and reference, and then either moves
 * without drawing or closes a segment.
 */
package com.torravik.cubiio2.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The file is opened when the object is built and is only read forward. ratioPower becomes the
 * power of every drawn segment, dpm is the divisor of the size getters, and offset, scale, rotate
 * and reference configure the Transform applied to each point.
 */
class SvgReader(
    private val file: File,
    private val dpm: Int,
    private val ratioSpeed: Double = 1.0,
    private val ratioPower: Double = 1.0,
    private val offset: SvgVector = SvgVector(),
    private val scale: Double = 1.0,
    private val rotate: Double = 0.0,
    private val reference: SvgVector = SvgVector(),
    private val mirrorAxisX: Float = 0f,
    private val mirrorAxisY: Float = 0f
) {
    /**
     * Shared by every reader below. Nothing here rewinds it, so one parse consumes the file.
     */
    private val br = BufferedReader(FileReader(file))

    /**
     * Result of determineShape. SVG is the root tag; NOT_A_SVG_SHAPE covers every tag it does not
     * match, closing tags included.
     */
    enum class BASIC_SVG_SHAPES {
        SVG, SVG_RECT, SVG_CIRCLE, SVG_ELLIPSE, SVG_LINE, SVG_POLYLINE, SVG_POLYGON, SVG_PATH, NOT_A_SVG_SHAPE
    }

    companion object {
        val TAG_START = '<'
        fun isTagStart(c: Char) = c == TAG_START

        val TAG_END = '/'
        fun isTagEnd(c: Char) = c == TAG_END

        val TAG_CLOSING = '>'
        fun isTagClosing(c: Char) = c == TAG_CLOSING

        /**
         * '+' is not a number head, so the search in readDoubleValue skips it and "+5" reads as 5.
         */
        fun isNumberHead(c: Char) = c == '-' || c == '.' || c.isDigit()

        /**
         * Only double quotes bound an attribute value; a value in single quotes is not found by
         * the attribute readers.
         */
        val TAG_ATTR_BOUND = '"'
        fun isAttrBound(c: Char) = c == TAG_ATTR_BOUND

        val TAG_ATTR_ASSIGN = '='
        fun isAssigning(c: Char) = c == TAG_ATTR_ASSIGN

        val TAG_SVG = "svg"
        val TAG_G = "g"
        val TAG_RECT = "rect"
        val TAG_CIRCLE = "circle"
        val TAG_ELLIPSE = "ellipse"
        val TAG_LINE = "line"
        val TAG_POLYLINE = "polyline"
        val TAG_POLYGON = "polygon"
        val TAG_PATH = "path"

        val CCW = 1
        val CW = -1
        val SMALL_ARC = 1
        val LARGE_ARC = -1

        /**
         * Turns the arc's x-axis rotation from degrees into radians, e.g. 90 * D2R ≈ 1.5708.
         */
        val D2R = PI / 180.0

        /**
         * Uses Char.isWhitespace, so tabs and line breaks count as spaces here, unlike the plain '
         * ' test in ignoreWhiteSpaces.
         */
        fun isSpace(c: Char) = c.isWhitespace()

        val R2D = 180.0 / PI
        val M2_PI = 2.0 * PI
        val M3_2PI = 3.0 * PI / 2.0

        /**
         * Sentinel power meaning "move without drawing". addAPoint compares against it with ==,
         * and it is never stored in powersForPoints.
         */
        val LASER_MIN = -1f
    }

    /**
     * Stay 0 until an svg tag supplies width and height or a viewBox; the bitmap size and the size
     * getters all read them.
     */
    private var svgHeight = 0f
    private var svgWidth = 0f
    /**
     * The parse cursor: the last character taken from br. moveToNextChar leaves it unchanged at
     * the end of input.
     */
    private var headChar: Char = ' '

    /**
     * Set by parseOneTag for both polyline and polygon, so that the first coordinate pair becomes
     * the laser-off start and is kept in firstPolygonPoint.
     */
    private var isFirstPolylinePoint: Boolean = false
    private var parsingPolyline: Boolean = false
    private var parsingPolygon: Boolean = false
    private var parsingPath: Boolean = false

    private var firstPolygonPoint = SvgVector()

    private var svgMinPoint = SvgVector()

    /**
     * One instance per shape kind, reused for every tag of that kind. parseOneFile drains
     * whichever one reports hasNext before it reads further text.
     */
    private var parsedEllipse = SvgEllipse()
    private var parsedLine = SvgLine()
    private var parsedRect = SvgRect()
    private var parsedCC = SvgCubicCurve()
    private var parsedQC = SvgQuadraticCurve()
    private var parsedArc = SvgArc()

    /**
     * pCurrent is the position that relative path commands add to, pLast is the position before
     * it, and pPathHead is the start of the current subpath, which z returns to.
     */
    private var pCurrent = SvgVector()
    private var pLast = SvgVector()
    private var pPathHead = SvgVector()

    private var speed = 1f
    private var k = 0.01f

    /**
     * Applied to each point in addAPoint; the svg width and height used for the bitmap size are
     * not transformed.
     */
    private var t = Transform().also { it.offset = offset; it.scale = scale; it.setRotation(rotate); it.reference = reference }

    /**
     * Flat x,y pairs laid out so that segment i is points[4i..4i+3]; powersForPoints has one entry
     * per segment.
     */
    private val points = mutableListOf<Double>()
    private val powersForPoints = mutableListOf<Float>()

    /**
     * Clears the previous result, parses the file, then draws one line per segment. Because br has
     * already been read, a second call draws what the rest of the reader yields.
     */
    fun getBitmap(): Bitmap {
        points.clear()
        powersForPoints.clear()
        parseOneFile()
        // Sized by the parsed svg width and height. If no svg tag set them, both are 0, and
        // Bitmap.createBitmap rejects sizes below 1.
        val bm = Bitmap.createBitmap(svgWidth.roundToInt(), svgHeight.roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = PathHelper.stroke
        // The gray level falls as power rises. Power 1 gives rgb(0,0,0); power 0.5 gives 255 -
        // round(127.5) = 127 for each channel.
        repeat(powersForPoints.size) { i ->
            paint.color = Color.rgb(
                255-(255 * powersForPoints[i]).roundToInt(),
                255-(255 * powersForPoints[i]).roundToInt(),
                255-(255 * powersForPoints[i]).roundToInt()
            )
            // Segment i runs from (points[4i], points[4i+1]) to (points[4i+2], points[4i+3]). This
            // pairing lines up when the first point added was a laser-off one.
            canvas.drawLine(
                points[i*4].toFloat(),
                points[i*4+1].toFloat(),
                points[i*4+2].toFloat(),
                points[i*4+3].toFloat(),
                paint
            )
        }
        return bm
    }

    /**
     * Sizes in SVG units divided by dpm, using float division. With svgWidth 200 and dpm 10, the
     * width is 20 and the center x is 10. Before getBitmap has parsed, these are 0.
     */
    fun getSvgCenterX() = (svgWidth / 2) / dpm
    fun getSvgCenterY() = (svgHeight / 2) / dpm
    fun getSvgWidth() = svgWidth / dpm
    fun getSvgHeight() = svgHeight / dpm

    private var isHeadPoint = true
    /**
     * The last path command letter, with M stored as L and m as l, so that bare coordinates after
     * a move are drawn as lines.
     */
    private var pathCommand = ' '

    /**
     * Runs while br has characters. Each turn first drains any pending generated points and only
     * then reads more text, so a curve, arc or shape is fully emitted before the next path command
     * or tag is read.
     */
    private fun parseOneFile() {
        while (br.ready()) {
            when {
                // Curves come first because a path's c/s/q/t command only loads parsedCC or
                // parsedQC; the points are produced here on the next turn, before the following
                // command is read.
                parsedCC.hasNext() || parsedQC.hasNext() -> {
                    while (parsedCC.hasNext() || parsedQC.hasNext()) {
                        val p = if (parsedCC.hasNext()) parsedCC.nextPoint() else parsedQC.nextPoint()
                        // skip points closer than 0.05 to the current one
                        if ((p.x - pCurrent.x).pow(2) + (p.y - pCurrent.y).pow(2) >= 0.0025) {
                            // pCurrent follows each kept point, so after draining it holds the
                            // last point kept, and the next relative command starts from there.
                            pLast.x = pCurrent.x
                            pLast.y = pCurrent.y
                            pCurrent.x = p.x
                            pCurrent.y = p.y
                            addAPoint(p, ratioPower.toFloat())
                        }
                    }
                }
                // Same draining as for curves, for the arc loaded by a path's a/A command.
                parsedArc.hasNext() -> {
                    while (parsedArc.hasNext()) {
                        val p = parsedArc.nextPoint()
                        if ((p.x - pCurrent.x).pow(2) + (p.y - pCurrent.y).pow(2) >= 0.0025) {
                            pLast.x = pCurrent.x
                            pLast.y = pCurrent.y
                            pCurrent.x = p.x
                            pCurrent.y = p.y
                            addAPoint(p, ratioPower.toFloat())
                        }
                    }
                }
                // headChar sits just inside the points value. Coordinate pairs are read until the
                // closing quote, and the search in readDoubleValue steps over commas and spaces.
                // Points here skip the 0.05 filter and do not move pCurrent.
                parsingPolyline || parsingPolygon -> {
                    val inc = SvgVector()
                    while (true) {
                        if (isAttrBound(headChar)) break
                        if (isNumberHead(headChar)) {
                            // inc is reused for every pair; addAPoint copies it, so earlier points
                            // are unaffected. A missing value keeps the previous coordinate.
                            inc.x = readDoubleValue() ?: inc.x
                            inc.y = readDoubleValue() ?: inc.y
                            if (isFirstPolylinePoint) {
                                firstPolygonPoint.x = inc.x
                                firstPolygonPoint.y = inc.y
                                isFirstPolylinePoint = false
                                addAPoint(inc, LASER_MIN)
                            } else {
                                addAPoint(inc, ratioPower.toFloat())
                            }
                        }
                        else
                            moveToNextChar()
                    }
                    // Both flags are cleared after the value ends, so the main loop goes back to
                    // looking for tags.
                    parsingPolyline = false
                    if (parsingPolygon) {
                        parsingPolygon = false
                        // Closes a polygon by drawing back to its first point. For points="0,0
                        // 10,0 10,10" that gives a move to (0,0) and then three segments ending at
                        // (10,0), (10,10) and (0,0).
                        addAPoint(firstPolygonPoint, ratioPower.toFloat())
                    }
                }
                // Drains the line, rect or ellipse whose reset was called in parseOneTag. The
                // first point that passes the distance check is a laser-off move and the rest are
                // drawn.
                parsedLine.hasNext() || parsedRect.hasNext() || parsedEllipse.hasNext() -> {
                    // Taken from whichever generator is active, in the same line, rect, ellipse
                    // order that the draining loop uses.
                    var isHead = when {
                        parsedLine.hasNext() -> parsedLine.isFirstPoint()
                        parsedRect.hasNext() -> parsedRect.isFirstPoint()
                        else -> parsedEllipse.isFirstPoint()
                    }
                    while (parsedLine.hasNext() || parsedRect.hasNext() || parsedEllipse.hasNext()) {
                        val p = SvgVector()
                        when {
                            parsedLine.hasNext() -> p.copy(parsedLine.nextPoint())
                            parsedRect.hasNext() -> p.copy(parsedRect.nextPoint())
                            else -> p.copy(parsedEllipse.nextPoint())
                        }
                        if ((p.x - pCurrent.x).pow(2) + (p.y - pCurrent.y).pow(2) >= 0.0025) {
                            pLast.x = pCurrent.x
                            pLast.y = pCurrent.y
                            pCurrent.x = p.x
                            pCurrent.y = p.y
                            if (isHead) {
                                isHead = false
                                addAPoint(p, LASER_MIN)
                            }
                            else
                                addAPoint(p, ratioPower.toFloat())
                        }
                    }
                }
                parsingPath -> {
                    val p = SvgVector()
                    // the command letter, or the last one again when more values follow it (a move
                    // goes on as lines); reading its values moves the field on
                    val headChar = if (isNumberHead(this.headChar)) pathCommand else this.headChar
                    // Example: "M10 20 30 40" moves to (10,20). The space is then skipped by the
                    // else branch, and '3' is a number head, so the stored L draws a line to
                    // (30,40).
                    if (headChar.isLetter()) pathCommand = if (headChar == 'm') 'l' else if (headChar == 'M') 'L' else headChar
                    // The command letter is not consumed here: the search in readDoubleValue steps
                    // over it to the first number. After reading, headChar is the character
                    // following the last value.
                    when (headChar) {
                        'm', 'M', 'l', 'L' -> {
                            pLast.x = pCurrent.x
                            pLast.y = pCurrent.y
                            // For the relative form, the values are offsets. From (10,20), "l 5
                            // -3" ends at (15,17).
                            pCurrent.x = readDoubleValue() ?: pCurrent.x
                            pCurrent.y = readDoubleValue() ?: pCurrent.y
                            if (headChar.isLowerCase()) {
                                pCurrent.x += pLast.x
                                pCurrent.y += pLast.y
                            }
                            // A move records pPathHead for z and travels laser-off; a line draws
                            // from the previous point.
                            when (headChar.uppercaseChar()) {
                                'L' -> addAPoint(pCurrent, ratioPower.toFloat())
                                else -> {
                                    pPathHead.x = pCurrent.x
                                    pPathHead.y = pCurrent.y
                                    addAPoint(pCurrent, LASER_MIN)
                                }
                            }
                        }
                        'h', 'H' -> {
                            // Only x changes; y stays as pCurrent.y. h adds the value to the old
                            // x.
                            pLast.x = pCurrent.x
                            pCurrent.x = readDoubleValue() ?: pCurrent.x
                            if (headChar.isLowerCase()) {
                                pCurrent.x += pLast.x
                            }
                            p.x = pCurrent.x
                            p.y = pCurrent.y
                            addAPoint(p, ratioPower.toFloat())
                        }
                        'v', 'V' -> {
                            pLast.y = pCurrent.y
                            pCurrent.y = readDoubleValue() ?: pCurrent.y
                            if (headChar.isLowerCase()) {
                                pCurrent.y += pLast.y
                            }
                            p.x = pCurrent.x
                            p.y = pCurrent.y
                            addAPoint(p, ratioPower.toFloat())
                        }
                        'z', 'Z' -> {
                            // Returns to the subpath start recorded by the last M/m, drawing the
                            // closing edge.
                            pLast.x = pCurrent.x
                            pLast.y = pCurrent.y
                            pCurrent.x = pPathHead.x
                            pCurrent.y = pPathHead.y
                            p.x = pCurrent.x
                            p.y = pCurrent.y
                            addAPoint(p, ratioPower.toFloat())
                            // z reads no value, so without this step headChar would still be 'z'
                            // and the same command would repeat on every turn.
                            moveToNextChar()
                        }
                        'c', 'C' -> {
                            // p0 is the current point. In the relative form, every control point
                            // and the end point are offsets from that same start, not from one
                            // another.
                            parsedCC.reset()
                            parsedCC.apply {
                                p0.x = pCurrent.x; p0.y = pCurrent.y
                                p1.x = readDoubleValue() ?: p1.x; p1.y = readDoubleValue() ?: p1.y
                                p2.x = readDoubleValue() ?: p2.x; p2.y = readDoubleValue() ?: p2.y
                                p3.x = readDoubleValue() ?: p3.x; p3.y = readDoubleValue() ?: p3.y
                                if (headChar.isLowerCase()) {
                                    p1.x += pCurrent.x; p1.y += pCurrent.y
                                    p2.x += pCurrent.x; p2.y += pCurrent.y
                                    p3.x += pCurrent.x; p3.y += pCurrent.y
                                }
                            }
                        }
                        's', 'S' -> {
                            parsedCC.reset()
                            parsedCC.apply {
                                p0.x = pCurrent.x; p0.y = pCurrent.y
                                // The first control point mirrors the p2 that parsedCC holds about
                                // its p3, so it must be computed before the next lines overwrite
                                // them. With p2 (8,10) and p3 (10,10), p1 becomes (12,10).
                                p1.x = p3.x + (p3.x - p2.x); p1.y = p3.y + (p3.y - p2.y)
                                p2.x = readDoubleValue() ?: p2.x; p2.y = readDoubleValue() ?: p2.y
                                p3.x = readDoubleValue() ?: p3.x; p3.y = readDoubleValue() ?: p3.y
                                if (headChar.isLowerCase()) {
                                    p2.x += pCurrent.x; p2.y += pCurrent.y
                                    p3.x += pCurrent.x; p3.y += pCurrent.y
                                }
                            }
                        }
                        'q', 'Q' -> {
                            // Quadratic curve from the current point through control p1 to end p2.
                            // Relative values are offsets from the start point.
                            parsedQC.reset()
                            parsedQC.apply {
                                p0.x = pCurrent.x; p0.y = pCurrent.y
                                p1.x = readDoubleValue() ?: p1.x; p1.y = readDoubleValue() ?: p1.y
                                p2.x = readDoubleValue() ?: p2.x; p2.y = readDoubleValue() ?: p2.y
                                if (headChar.isLowerCase()) {
                                    p1.x += pCurrent.x; p1.y += pCurrent.y
                                    p2.x += pCurrent.x; p2.y += pCurrent.y
                                }
                            }
                        }
                        't', 'T' -> {
                            parsedQC.reset()
                            parsedQC.apply {
                                p0.x = pCurrent.x; p0.y = pCurrent.y
                                // The control point mirrors the p1 that parsedQC holds about its
                                // p2, computed before p2 is replaced. With p1 (5,0) and p2 (10,5),
                                // the new p1 is (15,10).
                                p1.x = p2.x + (p2.x - p1.x); p1.y = p2.y + (p2.y - p1.y)
                                p2.x = readDoubleValue() ?: p2.x; p2.y = readDoubleValue() ?: p2.y
                                if (headChar.isLowerCase()) {
                                    p2.x += pCurrent.x; p2.y += pCurrent.y
                                }
                            }
                        }
                        'a', 'A' -> {
                            // Values in SVG order: the two radii, the rotation, the large-arc and
                            // sweep flags, and then the end point. Each value keeps its last
                            // setting when none can be read.
                            parsedArc.rx = readFloatValue() ?: parsedArc.rx
                            parsedArc.ry = readFloatValue() ?: parsedArc.ry
                            parsedArc.xAxisRotation = readFloatValue() ?: parsedArc.xAxisRotation
                            // Flags go through readDoubleValue and are truncated by toInt, so "1"
                            // gives 1 and "0" gives 0.
                            parsedArc.largeArcFlag = readIntValue() ?: parsedArc.largeArcFlag
                            parsedArc.sweepFlag = readIntValue() ?: parsedArc.sweepFlag
                            parsedArc.x = readFloatValue() ?: parsedArc.x
                            parsedArc.y = readFloatValue() ?: parsedArc.y
                            // The arc starts at the current point. Only the end point is shifted
                            // for the relative form; radii and rotation are never offsets.
                            parsedArc.xCurrent = pCurrent.x.toFloat()
                            parsedArc.yCurrent = pCurrent.y.toFloat()
                            if (headChar.isLowerCase()) {
                                parsedArc.x += pCurrent.x.toFloat()
                                parsedArc.y += pCurrent.y.toFloat()
                            }
                            // Converted after reading, so parsedArc holds radians by the time
                            // reset runs on the next line.
                            parsedArc.xAxisRotation *= D2R.toFloat()
                            parsedArc.reset()
                        }
                        TAG_ATTR_BOUND -> {
                            // The closing quote of d ends the path. The quote stays in headChar,
                            // and parseOneTag then searches on to the next '<'.
                            parsingPath = false
                        }
                        else -> moveToNextChar()
                    }
                }
                else -> parseOneTag()
            }
        }
    }

    // A laser-off point replaces the open end of the last segment so the next segment starts there;
    // a powered point ends one segment and opens the next.
    private fun addAPoint(p: SvgVector, power: Float) {
        // Works on a copy so that the Transform never changes the caller's vector, such as
        // pCurrent, inc or firstPolygonPoint.
        val point = SvgVector().apply {
            x = p.x
            y = p.y
        }
        t.transform(point)
        if (power == LASER_MIN) {
            // At the very start there is no open point to replace, so the first laser-off point is
            // simply appended.
            if (points.size >= 2) {
                points.removeLast()
                points.removeLast()
            }
            points += point.x
            points += point.y
        }
        else {
            // The point is added twice: once as the end of the open segment and once as the start
            // of the next. Starting from [a], adding b gives [a, b, b], with segment 0 = a→b and b
            // left open.
            points += point.x
            points += point.y
            points += point.x
            points += point.y
            powersForPoints += power
        }
    }

            /**
             * Copies x and y into the receiver in place. The draining loop uses it so that each
             * generated point is held in a fresh vector.
             */
            private fun SvgVector.copy(p: SvgVector) {
                x = p.x
                y = p.y
            }
    /**
     * Returns null, leaving headChar unchanged, when br is not ready or read gives -1. The loops
     * in the readers below stop on that null.
     */
    private fun moveToNextChar(): Char? {
        var result: Char? = null
        if (br.ready()) {
            val i: Int = br.read()
            if (i != -1) {
                result = i.toChar()
                headChar = result
            }
        }
        return result
    }
    /**
     * Skips only the ' ' character, not tabs or line breaks.
     */
    private fun ignoreWhiteSpaces() {
        if (headChar != ' ') return
        while (true) {
            moveToNextChar() ?: return
            if (headChar != ' ') return
        }
    }
    /**
     * Steps off a run of any whitespace, but only if the cursor is on whitespace now.
     */
    private fun ignoreEmptyLines() {
        if (!isSpace(headChar)) return
        moveToNextNonSpaceChar()
    }
    private fun readIntValue(search: Boolean = true): Int? = readDoubleValue(search)?.toInt()
    private fun readFloatValue(search: Boolean = true): Float? = readDoubleValue(search)?.toFloat()
    /**
     * Parses digits with at most one decimal point, plus an optional leading '-'. There is no
     * exponent form. It stops on the first other character and leaves that character in headChar,
     * which lets "-5-3" read as -5 and then -3.
     */
    private fun readDoubleValue(search: Boolean = true): Double? {
        when {
            search -> {
                readUntilNumberHead()
            }
            // With search off, one run of whitespace, then a single comma with whitespace around
            // it, is stepped over before the number.
            isSpace(headChar) -> {
                moveToNextNonSpaceChar()
                if (headChar == ',') {
                    moveToNextNonSpaceChar()
                }
            }
            headChar == ',' -> {
                moveToNextNonSpaceChar()
            }
        }
        if (isNumberHead(headChar)) {
            // A leading dot reads as a fraction: ".5" gives 0.5.
            if (headChar == '.') {
                var ret = "0."
                while (true) {
                    moveToNextChar() ?: return ret.toDouble()
                    if (headChar.isDigit()) ret += headChar else return ret.toDouble()
                }
            }
            else {
                var ret = ""
                // "-.5" gives -0.5. A '-' that is followed by neither a digit nor a dot yields
                // 0.0.
                if (headChar == '-') {
                    moveToNextChar() ?: return 0.0
                    if (headChar == '.') {
                        ret = "-0."
                        while (true) {
                            moveToNextChar() ?: return ret.toDouble()
                            if (headChar.isDigit()) ret += headChar else return ret.toDouble()
                        }
                    }
                    if (!headChar.isDigit()) return 0.0
                    ret = "-"
                }
                else if (!headChar.isDigit()) return 0.0
                ret += "$headChar"
                // The first loop takes the integer digits and stops after the first '.'. The
                // second takes only digits, so a later dot ends the number: "12.5.3" reads 12.5,
                // then .3 on the next call.
                while (true) {
                    moveToNextChar() ?: return ret.toDouble()
                    if (headChar.isDigit() || headChar == '.') ret += headChar else return ret.toDouble()
                    if (headChar == '.') break
                }
                while (true) {
                    moveToNextChar() ?: return ret.toDouble()
                    if (headChar.isDigit()) ret += headChar else return ret.toDouble()
                }
            }
        }
        // Reached when the search hit the end of input without finding a number head.
        return null
    }
    private fun readUntilTagClose() {
        if (!isTagClosing(headChar)) return
        while (true) {
            moveToNextChar() ?: return
            if (isTagClosing(headChar)) return
        }
    }
    /**
     * True when headChar is on '<', either already or after advancing. False when the input ran
     * out first.
     */
    private fun readUntilTagStart(): Boolean {
        if (isTagStart(headChar)) return true
        while (true) {
            moveToNextChar() ?: break
            if (isTagStart(headChar)) return true
        }
        return isTagStart(headChar)
    }
    /**
     * Moves to the whitespace that ends a tag name, e.g. past "ircle" in "<circle cx=...".
     */
    private fun readUntilSpace() {
        if (isSpace(headChar)) return
        while (true) {
            moveToNextChar() ?: return
            if (isSpace(headChar)) return
        }
    }
    /**
     * Stays put if headChar is already a digit, '-' or '.'.
     */
    private fun readUntilNumberHead() {
        if (isNumberHead(headChar)) return
        while (true) {
            moveToNextChar() ?: return
            if (isNumberHead(headChar)) return
        }
    }
    /**
     * Unlike moveToNextAttrBound, this keeps a quote the cursor is already on. After a value has
     * been read, the cursor is usually on the closing quote, so the following
     * moveToNextNonSpaceChar lands on the next attribute.
     */
    private fun readUntilAttrBound() {
        if (isAttrBound(headChar)) return
        moveToNextAttrBound()
    }
    /**
     * Always advances at least one character before testing, so it can step from one quote to the
     * next.
     */
    private fun moveToNextAttrBound() {
        while (true) {
            moveToNextChar() ?: return
            if (isAttrBound(headChar)) return
        }
    }
    private fun moveToNextNonSpaceChar() {
        while (true) {
            moveToNextChar() ?: return
            if (!isSpace(headChar)) return
        }
    }
    /**
     * Skips the rest of the attribute name, then an optional '=' and its double-quoted value, and
     * ends on the next non-space character. For class="a b", the cursor ends on the first letter
     * of the following attribute.
     */
    private fun ignoreAnAttribute() {
        ignoreEmptyLines()
        while (true) {
            moveToNextChar() ?: break
            if (isSpace(headChar) || isAssigning(headChar)) break
        }
        if (isSpace(headChar)) moveToNextNonSpaceChar()
        if (isAssigning(headChar)) {
            moveToNextAttrBound()   // enters the attribute
            moveToNextAttrBound()   // exits the attribute
            moveToNextNonSpaceChar()// moves to a char not space
        }
    }
    /**
     * Advances one character and reports whether it is c. It is used to match name prefixes such
     * as "wid" and "hei".
     */
    private fun moveToNextAndEquals(c: Char): Boolean = moveToNextChar() != null && headChar == c
    /**
     * Finds the next '<' and classifies the tag name. For a recognised shape, the cursor is left
     * on the first letter of its first attribute. Other tags are passed over, and the next call
     * searches for the following '<'.
     */
    private fun parseOneTag() {
        if (!readUntilTagStart()) return
        moveToNextChar()
        val tag =  determineShape()
        if (tag != BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE) {
            readUntilSpace()
            ignoreEmptyLines()
        }
        when (tag) {
            BASIC_SVG_SHAPES.SVG -> {
                parseSvgTag()
            }
            BASIC_SVG_SHAPES.SVG_RECT -> {
                parseRectTag()
            }
            BASIC_SVG_SHAPES.SVG_CIRCLE -> {
                // The ellipse generator is reset only when cx, cy and r were all read, so an
                // incomplete circle yields no points.
                val ok = parseCircleTag()
                if (ok) {
                    parsedEllipse.reset()
                }
            }
            BASIC_SVG_SHAPES.SVG_ELLIPSE -> {
                val ok = parseEllipseTag()
                if (ok) {
                    parsedEllipse.reset()
                }
            }
            BASIC_SVG_SHAPES.SVG_LINE -> {
                val ok = parseLineTag()
                if (ok) {
                    parsedLine.reset()
                }
            }
            BASIC_SVG_SHAPES.SVG_POLYLINE -> {
                // The flag is raised only when a points attribute was found. The cursor is then
                // inside its value for the branch in parseOneFile.
                parsingPolyline = parsePolylineTag()
                isFirstPolylinePoint = true
            }
            BASIC_SVG_SHAPES.SVG_POLYGON -> {
                parsingPolygon = parsePolylineTag()
                isFirstPolylinePoint = true
            }
            BASIC_SVG_SHAPES.SVG_PATH -> {
                parsingPath  = parsePathTag()
            }
            else -> {}
        }
    }
    /**
     * Reads attributes until cx, cy and r are all found or a '/' is met. Attributes after the last
     * needed one are left unread and are skipped by the next search for '<'.
     */
    private fun parseCircleTag(): Boolean {
        var cX = false
        var cY = false
        var cR = false
        while (!cX || !cY || !cR) {
            if (isTagEnd(headChar)) break
            when (headChar.lowercaseChar()) {
                'c' -> { // cx, cy
                    moveToNextChar()
                    // The letter after the x or y must be whitespace or '=' to count as cx/cy. For
                    // "class", the 'l' falls into ignoreAnAttribute.
                    when (val axis = headChar.lowercaseChar()) {
                        'x', 'y' -> {
                            moveToNextChar()
                            if (isSpace(headChar) || isAssigning(headChar)) {
                                when (axis) {
                                    'x' -> {
                                        parsedEllipse.cx = readFloatValue() ?: parsedEllipse.cx
                                        cX = true
                                    }
                                    'y' -> {
                                        parsedEllipse.cy = readFloatValue() ?: parsedEllipse.cy
                                        cY = true
                                    }
                                }
                            }
                            readUntilAttrBound()
                            moveToNextNonSpaceChar()
                        }
                        else -> {
                            ignoreAnAttribute()
                        }
                    }
                }
                'r' -> { // r
                    moveToNextChar()
                    if (isSpace(headChar) || isAssigning(headChar)) {
                        parsedEllipse.rx = readFloatValue() ?: parsedEllipse.rx
                        // A circle is an ellipse with equal radii.
                        parsedEllipse.ry = parsedEllipse.rx
                        cR = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                    }
                    else ignoreAnAttribute()
                }
                else -> {
                    ignoreAnAttribute()
                }
            }
        }
        return cX && cY && cR
    }
    /**
     * Like parseCircleTag, but it needs rx and ry separately. It returns true only when all four
     * values were read.
     */
    private fun parseEllipseTag(): Boolean {
        var cX = false
        var cY = false
        var cRX = false
        var cRY = false
        while (!cX || !cY || !cRX || !cRY) {
            if (isTagEnd(headChar)) break
            when (headChar.lowercaseChar()) {
                'c' -> { // c
                    moveToNextChar()
                    when (val axis = headChar.lowercaseChar()) {
                        'x', 'y' -> {
                            moveToNextChar()
                            if (isSpace(headChar) || isAssigning(headChar)) {
                                when (axis) {
                                    'x' -> {
                                        parsedEllipse.cx = readFloatValue() ?: parsedEllipse.cx
                                        cX = true
                                    }
                                    'y' -> {
                                        parsedEllipse.cy = readFloatValue() ?: parsedEllipse.cy
                                        cY = true
                                    }
                                }
                                readUntilAttrBound()
                                moveToNextNonSpaceChar()
                            }
                            else ignoreAnAttribute()
                        }
                        else -> {
                            ignoreAnAttribute()
                        }
                    }
                }
                'r' -> { // rx, ry
                    moveToNextChar()
                    when (val axis = headChar.lowercaseChar()) {
                        'x', 'y' -> {
                            moveToNextChar()
                            if (isSpace(headChar) || isAssigning(headChar)) {
                                when (axis) {
                                    'x' -> {
                                        parsedEllipse.rx = readFloatValue() ?: parsedEllipse.rx
                                        cRX = true
                                    }
                                    'y' -> {
                                        parsedEllipse.ry = readFloatValue() ?: parsedEllipse.ry
                                        cRY = true
                                    }
                                }
                                readUntilAttrBound()
                                moveToNextNonSpaceChar()
                            }
                            else ignoreAnAttribute()
                        }
                        else -> {
                            ignoreAnAttribute()
                        }
                    }
                }
                else -> {
                    ignoreAnAttribute()
                }
            }
        }
        return cX && cY && cRX && cRY
    }
    /**
     * Matches width and height by their first three letters and x and y by a single letter
     * followed by whitespace or '='. The stored rect is reset before its fields are read.
     */
    private fun parseRectTag(): Boolean {
        parsedRect.reset()
        var cX = false
        var cY = false
        var cW = false
        var cH = false
        while (!cX || !cY || !cW || !cH) {
            if (isTagEnd(headChar)) break
            when (headChar.lowercaseChar()) {
                'w' -> { // w
                    // After the 'd' of "wid", the search in readFloatValue skips "th=\"" and lands
                    // on the digits.
                    if (moveToNextAndEquals('i') && moveToNextAndEquals('d')) {
                        parsedRect.width = readFloatValue() ?: parsedRect.width
                        cW = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                    }
                    else ignoreAnAttribute()
                }
                'h' -> { // h
                    if (moveToNextAndEquals('e') && moveToNextAndEquals('i')) {
                        parsedRect.height = readFloatValue() ?: parsedRect.height
                        cH = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                    }
                    else ignoreAnAttribute()
                }
                'x' -> { // x
                    moveToNextChar()
                    if (isSpace(headChar) || isAssigning(headChar)) {
                        parsedRect.x = readFloatValue() ?: parsedRect.x
                        cX = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                    }
                    else ignoreAnAttribute()
                }
                'y' -> { // y
                    moveToNextChar()
                    if (isSpace(headChar) || isAssigning(headChar)) {
                        parsedRect.y = readFloatValue() ?: parsedRect.y
                        cY = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                    }
                    else ignoreAnAttribute()
                }
                else -> {
                    ignoreAnAttribute()
                }
            }
        }
        return cX && cY && cW && cH
    }
    /**
     * Reads x1, y1, x2 and y2, each a letter and a digit followed by whitespace or '='. It returns
     * true only when all four were found.
     */
    private fun parseLineTag(): Boolean {
        var cX1 = false
        var cY1 = false
        var cX2 = false
        var cY2 = false
        while (!cX1 || !cY1 || !cX2 || !cY2) {
            if (isTagEnd(headChar)) break
            when (headChar.lowercaseChar()) {
                'x' -> { // x1, x2
                    moveToNextChar()
                    when (val index = headChar.lowercaseChar()) {
                        '1', '2' -> {
                            moveToNextChar()
                            if (isSpace(headChar) || isAssigning(headChar)) {
                                when (index) {
                                    '1' -> {
                                        parsedLine.x1 = readFloatValue() ?: parsedLine.x1
                                        cX1 = true
                                    }
                                    '2' -> {
                                        parsedLine.x2 = readFloatValue() ?: parsedLine.x2
                                        cX2 = true
                                    }
                                }
                                readUntilAttrBound()
                                moveToNextNonSpaceChar()
                            }
                            else ignoreAnAttribute()
                        }
                        else -> {
                            ignoreAnAttribute()
                        }
                    }
                }
                'y' -> { // y1, y2
                    moveToNextChar()
                    when (val index = headChar.lowercaseChar()) {
                        '1', '2' -> {
                            moveToNextChar()
                            if (isSpace(headChar) || isAssigning(headChar)) {
                                when (index) {
                                    '1' -> {
                                        parsedLine.y1 = readFloatValue() ?: parsedLine.y1
                                        cY1 = true
                                    }
                                    '2' -> {
                                        parsedLine.y2 = readFloatValue() ?: parsedLine.y2
                                        cY2 = true
                                    }
                                }
                                readUntilAttrBound()
                                moveToNextNonSpaceChar()
                            }
                            else ignoreAnAttribute()
                        }
                        else -> {
                            ignoreAnAttribute()
                        }
                    }
                }
                else -> {
                    ignoreAnAttribute()
                }
            }
        }
        return cX1 && cY1 && cX2 && cY2
    }
    /**
     * Looks for the d attribute up to a '/'. On success the cursor is on the first non-space
     * character of its value, usually the first command letter.
     */
    private fun parsePathTag(): Boolean {
        while (!isTagEnd(headChar)) {
            when (headChar) {
                'd' -> {
                    moveToNextNonSpaceChar()
                    if (isAssigning(headChar)) {
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                        return true
                    }
                }
                else -> ignoreAnAttribute()
            }
        }
        return false
    }
    /**
     * Returns true once readAttrPoint has placed the cursor inside a points value.
     */
    private fun parsePolylineTag(): Boolean {
        while (!isTagEnd(headChar)) {
            if (readAttrPoint()) return true
        }
        return false
    }
    private fun parsePolygonTag(): Boolean {
        return true
    }
    /**
     * Unlike the shape parsers, this matches attribute letters case-sensitively and also stops at
     * '>'. A unit suffix is skipped: width="100mm" stores 100 and then moves past "mm" to the
     * closing quote.
     */
    private fun parseSvgTag(): Boolean {
        var cW = false
        var cH = false
        while (!isTagClosing(headChar)) {
            if (isTagEnd(headChar)) break
            when (headChar) {
                'w' -> {
                    if (moveToNextAndEquals('i') && moveToNextAndEquals('d')) {
                        svgWidth = readFloatValue() ?: svgWidth
                        cW = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                    }
                    else ignoreAnAttribute()
                }
                'h' -> {
                    if (moveToNextAndEquals('e') && moveToNextAndEquals('i')) {
                        svgHeight = readFloatValue() ?: svgHeight
                        cH = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                    }
                    else ignoreAnAttribute()
                }
                'v' -> {
                    // Matches "viewB". The four viewBox numbers are min x, min y, width and
                    // height, in that order.
                    if (
                        moveToNextAndEquals('i') && moveToNextAndEquals('e') &&
                        moveToNextAndEquals('w') && moveToNextAndEquals('B')
                    ) {
                        svgMinPoint.x = readDoubleValue() ?: svgMinPoint.x
                        svgMinPoint.y = readDoubleValue() ?: svgMinPoint.y
                        svgWidth = readFloatValue() ?: svgWidth
                        svgHeight = readFloatValue() ?: svgHeight
                        cW = true
                        cH = true
                        readUntilAttrBound()
                        moveToNextNonSpaceChar()
                        // the viewBox's size is the drawing's, whatever width and height say
                        break
                    }
                    else ignoreAnAttribute()
                }
                else -> ignoreAnAttribute()
            }
        }
        return cW && cH
    }
    /**
     * Recognises points by "poi". It leaves the cursor on the first character after the opening
     * quote.
     */
    private fun readAttrPoint(): Boolean {
        when (headChar.lowercaseChar()) {
            'p' -> { // points
                if (moveToNextAndEquals('o') && moveToNextAndEquals('i')) {
                    readUntilAttrBound()
                    moveToNextChar()
                    return true
                }
                else {
                    ignoreAnAttribute()
                }
            }
            else -> {
                ignoreAnAttribute()
            }
        }
        return false
    }
    /**
     * Matches the start of the tag name: svg, rec, cir, ell, line, pat, and poly followed by l or
     * g. Anything else, including a '/' of a closing tag, is NOT_A_SVG_SHAPE.
     */
    private fun determineShape(): BASIC_SVG_SHAPES {
        if (isSpace(headChar)) ignoreEmptyLines()
        return when (headChar.lowercaseChar()) {
            's' -> {
                when {
                    moveToNextAndEquals('v') && moveToNextAndEquals('g') -> {
                        BASIC_SVG_SHAPES.SVG
                    }
                    else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
                }
            }
            'r' -> {
                when {
                    moveToNextAndEquals('e') && moveToNextAndEquals('c') -> {
                        BASIC_SVG_SHAPES.SVG_RECT
                    }
                    else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
                }
            }
            'c' -> {
                when {
                    moveToNextAndEquals('i') && moveToNextAndEquals('r') -> {
                        BASIC_SVG_SHAPES.SVG_CIRCLE
                    }
                    else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
                }
            }
            'e' -> {
                when {
                    moveToNextAndEquals('l') && moveToNextAndEquals('l') -> {
                        BASIC_SVG_SHAPES.SVG_ELLIPSE
                    }
                    else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
                }
            }
            'l' -> {
                when {
                    // "line" must be followed by whitespace, so a name such as linearGradient
                    // fails at the 'a'.
                    moveToNextAndEquals('i') && moveToNextAndEquals('n') && moveToNextAndEquals('e') && moveToNextChar()?.let(::isSpace) == true -> {
                        BASIC_SVG_SHAPES.SVG_LINE
                    }
                    else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
                }
            }
            'p' -> {
                when {
                    moveToNextAndEquals('a') && moveToNextAndEquals('t') -> { // a
                        BASIC_SVG_SHAPES.SVG_PATH
                    }
                    // "polygon" fails the 'a' test with headChar on 'o', matches "ly", and then
                    // fails the third letter on 'g', which selects SVG_POLYGON. "polyline" matches
                    // 'l' and gives SVG_POLYLINE.
                    headChar == 'o' -> { // o
                        when {
                            moveToNextAndEquals('l') && moveToNextAndEquals('y') && moveToNextAndEquals('l') -> {
                                BASIC_SVG_SHAPES.SVG_POLYLINE
                            }
                            headChar == 'g' -> {
                                BASIC_SVG_SHAPES.SVG_POLYGON
                            }
                            else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
                        }
                    }
                    else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
                }
            }
            else -> BASIC_SVG_SHAPES.NOT_A_SVG_SHAPE
        }
    }
}
