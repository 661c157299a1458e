/*
 * Collects finger-drawn strokes that fall inside the visible canvas layer, draws them live with
 * rounded joints, and can turn them into a cropped bitmap or a JSON list of point paths. Touch
 * events feed onDrawPenDown, onDrawing and onDrawPenUp in that order, building the in-progress
 * points list, which is copied into lines with its width on pen up. disableDrawingAndShiftPoints
 * then rewrites every stored coordinate from screen space into layer space and shifts it to the
 * content's origin, and disableDrawingAndGetBitmap relies on that step.
 */
package com.torravik.cubiio2.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.torravik.cubiio2.layers.CanvasLayer
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class Drawer(val canvasLayer: CanvasLayer) {
    /**
     * In-progress stroke as flat x,y floats; each interior vertex is stored twice so that every
     * four floats form one segment for Canvas.drawLines.
     */
    val points: MutableList<Float> = mutableListOf()
    val lines = mutableListOf<MutableList<Float>>()
    /**
     * Parallel to lines: entry i is the stroke width that lines[i] was drawn with.
     */
    val paintStrokeWidths = mutableListOf<Float>()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val paintCorner = Paint(Paint.ANTI_ALIAS_FLAG)
    var currentPaintStrokeWidth: Float = 0f
    var paintStrokeWidthMax: Float = 0f
    /**
     * Screen rectangle of the layer after scaling about its centre and translating, e.g.
     * layerWidth 1000, scale 0.5, translateX 0 gives left 250 and right 750.
     */
    var drawingLeftLimit = canvasLayer.layerWidth!! * (1 - canvasLayer.scale[0])/2 + canvasLayer.translateX
    var drawingTopLimit = canvasLayer.layerHeight!! * (1 - canvasLayer.scale[0])/2 + canvasLayer.translateY
    var drawingRightLimit = drawingLeftLimit + canvasLayer.layerWidth!! * canvasLayer.scale[0]
    var drawingBottomLimit = drawingTopLimit + canvasLayer.layerHeight!! * canvasLayer.scale[0]
    /**
     * True once the current touch has a point inside the canvas, so the next inside point
     * continues a segment instead of starting one.
     */
    var penDownCorrectly = false
    var contentMaxX: Float = 0f
    var contentMinX: Float = 0f
    var contentMaxY: Float = 0f
    var contentMinY: Float = 0f
    var contentWidth: Float = 0f
    var contentHeight: Float = 0f
    var contentTranslateX: Float = 0f
    var contentTranslateY: Float = 0f

    init {
        paint.color = Color.rgb(0, 0, 0)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = currentPaintStrokeWidth
        paintCorner.color = Color.rgb(0, 0, 0)
        paintCorner.style = Paint.Style.FILL
    }

    fun onDraw(canvas: Canvas) {
        for(i in lines.indices) {
            paint.strokeWidth = paintStrokeWidths[i]
            // A filled circle of half the width at every endpoint rounds the joints between
            // segments.
            paintCorner.strokeWidth = paintStrokeWidths[i] / 2
            canvas.drawLines(lines[i].toFloatArray(), paint)
            for (j in 0..<lines[i].size step(2)) {
                canvas.drawCircle(lines[i][j], lines[i][j+1], paintCorner.strokeWidth, paintCorner)
            }
        }
        if(points.isNotEmpty()) {
            paint.strokeWidth = currentPaintStrokeWidth
            canvas.drawLines(points.toFloatArray(), paint)
            paintCorner.strokeWidth = currentPaintStrokeWidth / 2
            for (j in 0..<points.size step(2)) {
                canvas.drawCircle(points[j], points[j+1], paintCorner.strokeWidth, paintCorner)
            }
        }
    }

    fun onDrawPenDown(x: Float, y: Float) {
        if (checkInsideCanvas(x, y)) {
            points.add(x)
            points.add(y)
            penDownCorrectly = true
        } else {
            penDownCorrectly = false
        }
    }

    fun onDrawPenUp(x: Float, y: Float) {
        if (checkInsideCanvas(x, y)) {
            points.add(x)
            points.add(y)
        } else {
            // Pen up outside the canvas drops the dangling segment start added by the last inside
            // move, keeping the list a whole number of segments.
            points.removeLastOrNull()
            points.removeLastOrNull()
        }
        // A touch that left no point inside the canvas stores no line.
        if (points.isNotEmpty()) {
            lines.add(points.toMutableList())  // copy, since points is cleared below
            paintStrokeWidths.add(currentPaintStrokeWidth)
            paintStrokeWidthMax = max(paintStrokeWidthMax, currentPaintStrokeWidth)
        }
        points.clear()
    }

    fun onDrawing(x: Float, y: Float) {
        if (checkInsideCanvas(x, y)) {
            // The point ends the open segment and also starts the next one, hence it is added
            // twice.
            if (penDownCorrectly) {
                points.add(x)
                points.add(y)
                points.add(x)
                points.add(y)
            } else {
                points.add(x)
                points.add(y)
                penDownCorrectly = true
            }
        }
    }

    fun disableDrawingAndGetBitmap(): Bitmap? {
        // Returns null when no line has been stored.
        if(!disableDrawingAndShiftPoints()) {
            return null
        }
        // draw to bitmap
        val bitmap = Bitmap.createBitmap(contentWidth.roundToInt(), contentHeight.roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for(i in lines.indices) {
            // Widths are divided by the scale here and kept, matching the layer coordinates that
            // the shift step produced.
            paintStrokeWidths[i] /= canvasLayer.scale[0]
            paint.strokeWidth = paintStrokeWidths[i]
            canvas.drawLines(lines[i].toFloatArray(), paint)
            val paintCorner = Paint()
            paintCorner.style = Paint.Style.FILL
            paintCorner.strokeWidth = paintStrokeWidths[i] / 2
            for (j in 0..<lines[i].size step(2)) {
                canvas.drawCircle(lines[i][j], lines[i][j+1], paintCorner.strokeWidth, paintCorner)
            }
        }
        return bitmap
    }

    fun disableDrawingAndShiftPoints(): Boolean {

        if (lines.size == 0) { // nothing has been drawn
            return false
        }

        contentMaxX = 0.0f
        contentMaxY = 0.0f
        // Start values for the minimum fold; each coordinate found lower replaces them.
        contentMinX = canvasLayer.marginStart + canvasLayer.layerWidth!!
        contentMinY = canvasLayer.marginTop + canvasLayer.layerWidth!!
        // min is at most the view edge
        // calculate max and min x y

        // scale the stroke width back to layer coordinates
        paintStrokeWidthMax /= canvasLayer.scale[0]

        // Screen to layer: with left 250 and scale 0.5, x 300 becomes (300 - 250) / 0.5 = 100.
        for(i in lines.indices) {
            for (j in lines[i].indices) {
                if(j%2 == 0) {
                    lines[i][j] = (lines[i][j] - drawingLeftLimit) / canvasLayer.scale[0] // lines[i][j] is x
                    contentMaxX = max(contentMaxX, lines[i][j])
                    contentMinX = min(contentMinX, lines[i][j])
                } else {
                    lines[i][j] = (lines[i][j] - drawingTopLimit) / canvasLayer.scale[0] // lines[i][j] is y
                    contentMaxY = max(contentMaxY, lines[i][j])
                    contentMinY = min(contentMinY, lines[i][j])
                }
            }
        }

        // shift to origin
        for(i in lines.indices) {
            for (j in lines[i].indices) {
                if(j%2 == 0) {
                    // Moves the leftmost point to half the widest stroke, so thick strokes are not
                    // cut at the bitmap edge; minX 100 and width 20 map 100 to 10.
                    lines[i][j] = lines[i][j] - contentMinX + paintStrokeWidthMax/2
                } else {
                    lines[i][j] = lines[i][j] - contentMinY + paintStrokeWidthMax/2
                }
            }
        }

        // E.g. x from 100 to 400 with max width 20 gives a 320 pixel wide bitmap.
        contentWidth = contentMaxX - contentMinX + paintStrokeWidthMax
        contentHeight = contentMaxY - contentMinY + paintStrokeWidthMax
        // Layer position of the bitmap's top-left corner, to place the result back where it was
        // drawn.
        contentTranslateX = contentMinX - paintStrokeWidthMax / 2
        contentTranslateY = contentMinY - paintStrokeWidthMax / 2
        return true
    }

    /**
     * Edges count as inside.
     */
    private fun checkInsideCanvas(x: Float, y: Float): Boolean {
        return x >= drawingLeftLimit && x <= drawingRightLimit && y >= drawingTopLimit && y <= drawingBottomLimit
    }

    fun getPaths(): JSONArray {
        val jsons = JSONArray()

        for (line in lines) {
            val jsonPoints = JSONArray()

            val jsonPoint0 = JSONArray()
            jsonPoint0.put(line[0])
            jsonPoint0.put(line[1])
            jsonPoints.put(jsonPoint0)

            // Starting at index 2 with step 4 reads each duplicated interior vertex once;
            // [x0,y0,x1,y1,x1,y1,x2,y2] yields (x1,y1) here and (x2,y2) below.
            for (i in 2..<line.size-2 step (4)) {
                val jsonPoint = JSONArray()
                jsonPoint.put(line[i])
                jsonPoint.put(line[i + 1])
                jsonPoints.put(jsonPoint)
            }

            val jsonPointN = JSONArray()
            jsonPointN.put(line[line.size - 2])
            jsonPointN.put(line[line.size - 1])
            jsonPoints.put(jsonPointN)

            val jsonPath = JSONObject()
            jsonPath.put("points", jsonPoints)
            // Every path gets the stroke value from PathHelper, not its own entry in
            // paintStrokeWidths.
            jsonPath.put("stroke", PathHelper.stroke)
            jsons.put(jsonPath)
        }

        return jsons
    }


    /**
     * Empties the stroke lists; paintStrokeWidthMax and the content bounds keep their values.
     */
    fun clear() {
        points.clear()
        lines.clear()
        paintStrokeWidths.clear()
    }

}
