/*
 * Converts stroke drawings between JSON paths (objects holding a "points" array of [x, y] pairs),
 * nested linked lists of integer Points, flat line-segment float arrays and ARGB bitmaps, and
 * hands integer paths to Paths2CubiioSigned for byte output. Most functions first scan every point
 * for the bounding box and then shift coordinates so the smallest x and y land at 0, which keeps
 * drawn output inside a bitmap sized to that box. Segment arrays repeat every inner point so
 * Canvas.drawLines, which reads each four floats as one line, links consecutive points. The
 * functions keep no state between calls and share only the companion constants.
 */
package com.torravik.cubiio2.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import java.util.LinkedList
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PathHelper {
    companion object
    {
        // Seed for the running minimum searches below; any coordinate smaller than this becomes
        // the new minimum.
        val MAX_WIDTH = 1_000_000
        val MAX_HEIGHT = 1_000_000
        // Line width in pixels for both drawing functions, also used as the 3-pixel fallback
        // bitmap side in pathsToBitmap.
        val stroke = 3f

        // Renders every path as connected segments on a bitmap sized to the points' bounding box:
        // the first pass finds the box, and the second draws each point offset by the minimums, so
        // the smallest y sits on row 0 and the smallest x on column 0.
        fun pathsToBitmap(paths:JSONArray): Bitmap {
            var maxWidth = 0.0f
            var maxHeight = 0.0f
            var minWidth = MAX_WIDTH.toFloat()
            var minHeight = MAX_HEIGHT.toFloat()

            for( i in 0 until paths.length())
            {
                val path = paths.get(i) as JSONObject
                val pointsJSON = path.get("points") as JSONArray

                for(j in 0 until pointsJSON.length())
                {
                    val x = (pointsJSON.get(j) as JSONArray).getDouble(0).toFloat()
                    val y = (pointsJSON.get(j) as JSONArray).getDouble(1).toFloat()
                    maxWidth = max(maxWidth, x)
                    minWidth = min(minWidth, x)
                    maxHeight = max(maxHeight, y)
                    minHeight = min(minHeight, y)
                }
            }

            // Example: x from 10.2 to 50.7 gives 40.5, which roundToInt makes 41.
            var width = (maxWidth - minWidth).roundToInt()
            var height = (maxHeight - minHeight).roundToInt()

            // A vertical line or a single point has zero width, and no points at all leave the
            // minimum above the maximum; createBitmap needs a positive size.
            if(width <= 0)
                width = stroke.toInt()

            if(height <= 0)
                height = stroke.toInt()

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.strokeWidth = stroke

            for( i in 0 until paths.length())
            {
                val path = paths.get(i) as JSONObject
                val pointsJSON = path.get("points") as JSONArray

                // Each point after the first is written twice, so points P0, P1, P2 give P0, P1,
                // P1, P2 and drawLines reads the segments P0-P1 and P1-P2.
                val pointsArray = ArrayList<Float>()
                var pastFirstPoint = false
                for(j in 0 until pointsJSON.length())
                {
                    val x = (pointsJSON.get(j) as JSONArray).getDouble(0).toFloat()
                    val y = (pointsJSON.get(j) as JSONArray).getDouble(1).toFloat()

                    pointsArray.add(x - minWidth)
                    pointsArray.add(y - minHeight)
                    if(pastFirstPoint)
                    {
                        pointsArray.add(x - minWidth)
                        pointsArray.add(y - minHeight)
                    }
                    else
                        pastFirstPoint = true
                }

                // Without this the list holds an odd 2n-1 points and the final one has no partner;
                // repeating the end point adds a zero-length segment, and a single-point path
                // becomes the pair P0, P0 instead of nothing.
                if(pointsJSON.length() > 0)
                {
                    val endPoint = pointsJSON.get(pointsJSON.length() - 1) as JSONArray
                    pointsArray.add(endPoint.getDouble(0).toFloat() - minWidth)
                    pointsArray.add(endPoint.getDouble(1).toFloat() - minHeight)
                }
                canvas.drawLines(pointsArray.toFloatArray(), paint)
                pointsArray.clear()
            }

            System.gc()
            return bitmap
        }


        // Returns the bounding-box centre of all points divided by dpm, as [x, y]. Example: x from
        // 10 to 30 with dpm 2 gives (30 + 10) / 2 / 2 = 10.
        fun getRefFromPaths(paths:JSONArray, dpm:Int):FloatArray
        {
            //bounding box of the input paths
            var maxWidth = 0.0f
            var maxHeight = 0.0f
            var minWidth = MAX_WIDTH.toFloat()
            var minHeight = MAX_HEIGHT.toFloat()

            for( i in 0 until paths.length())
            {
                val path = paths.get(i) as JSONObject
                val pointsJSON = path.get("points") as JSONArray

                for(j in 0 until pointsJSON.length())
                {
                    val x = (pointsJSON.get(j) as JSONArray).getDouble(0).toFloat()
                    val y = (pointsJSON.get(j) as JSONArray).getDouble(1).toFloat()
                    maxWidth = max(maxWidth, x)
                    minWidth = min(minWidth, x)
                    maxHeight = max(maxHeight, y)
                    minHeight = min(minHeight, y)
                }
            }

            val widthRef = (maxWidth + minWidth) / dpm.toFloat() / 2f
            val heightRef = (maxHeight + minHeight) / dpm.toFloat() / 2f
            return floatArrayOf(widthRef, heightRef)
        }

        // Scales every point about the bounding-box centre by newWidth / oriWidth horizontally and
        // newHeight / oriHeight vertically, then shifts the result to the origin. Example: centre
        // x 20, point x 30, oriWidth 100 and newWidth 200 give (30 - 20) * 2 + 20 = 40 before the
        // shift.
        fun rescalePaths(oriPaths: JSONArray, oriWidth:Float, oriHeight:Float, newWidth:Float, newHeight:Float, dpm:Int):JSONArray
        {
            val refFromPaths = getRefFromPaths(oriPaths, dpm)
            // Multiplying by dpm undoes the division in getRefFromPaths, so the centre is again in
            // point units.
            val widthRef = refFromPaths[0] * dpm.toFloat()
            val heightRef = refFromPaths[1] * dpm.toFloat()
            val xScale = newWidth / oriWidth
            val yScale = newHeight / oriHeight

            //rescale
            val rePaths = JSONArray()
            for( stroke in 0 until oriPaths.length())
            {
                val oriPointsJSON = (oriPaths.get(stroke) as JSONObject).get("points") as JSONArray
                val rePointsJSON = JSONArray()
                for( point in 0 until oriPointsJSON.length())
                {
                    val oriPt = oriPointsJSON.get(point) as JSONArray
                    val rePt = JSONArray()
                    val x = (oriPt.getDouble(0).toFloat() - widthRef) * xScale + widthRef
                    val y = (oriPt.getDouble(1).toFloat() - heightRef) * yScale + heightRef
                    rePt.put(x)
                    rePt.put(y)
                    rePointsJSON.put(rePt)
                }
                val strokeJSON = JSONObject()
                strokeJSON.put("points", rePointsJSON)
                // Every rebuilt stroke gets stroke 1.0; the input's stroke values are not carried
                // over.
                strokeJSON.put("stroke", 1.0f)
                rePaths.put(strokeJSON)
            }
            // Scaling about the centre can push points below zero when the scale exceeds 1, so the
            // final shift brings the smallest coordinates back to 0.
            return pathsToPositivePaths(rePaths)
        }

        // Expects the flat segment layout of four floats per line, as built by
        // bitmapToPositivePaths; width and height must be positive for createBitmap.
        fun pointsArrayToBitmap(width: Int, height:Int, pointsArray: FloatArray):Bitmap
        {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.strokeWidth = stroke
            canvas.drawLines(pointsArray, paint)
            return bitmap
        }

        // Converts the JSON paths to origin-shifted integer point lists first, then hands them
        // with the given size to Paths2CubiioSigned.
        fun pathsToBytes(paths:JSONArray, width: Int, height:Int): ByteArray
        {
            return Paths2CubiioSigned(pathsToPathsList(paths), width, height).imageToCubiioSign()
        }

        fun pathsListToBytes(pathsList:LinkedList<LinkedList<Point>>, width: Int, height:Int): ByteArray
        {
            return Paths2CubiioSigned(pathsList, width, height).imageToCubiioSign()
        }

        // Turns a bitmap into vector strokes through GrayscaleVectorConverter with the given
        // upper, lower, internalDots and fillGap settings, shifts them to the origin, and returns
        // them in three forms: JSON paths, one flat segment array for drawLines, and the shifted
        // point lists.
        fun bitmapToPositivePaths(bitmap: Bitmap, upper:Int, lower:Int, internalDots:Boolean, fillGap:Int):PathsWithArray
        {
            //bitmap to paths
            val pixels = UByteArray(bitmap.width * bitmap.height)
            val colorInt = IntArray(bitmap.width * bitmap.height)
            // getPixels fills one packed ARGB int per pixel, row by row with stride bitmap.width,
            // matching the index order of pixels.
            bitmap.getPixels(colorInt, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

            // Only the value 0 (fully transparent black) is mapped to 255; every other pixel keeps
            // just its lowest byte, the blue channel, as its gray level, e.g. 0xFF336699 becomes
            // 0x99 = 153.
            for(i in pixels.indices)
            {
                //fully transparent pixels count as white
                if(colorInt[i] == 0)
                    pixels[i] = 255u
                else
                    pixels[i] = (colorInt[i] and 255).toUByte()
            }

            val converter = GrayscaleVectorConverter(pixels.toList(), bitmap.width, bitmap.height, upper, lower, internalDots)
            val vectors = converter.convert(fillGap)

            // The converter's coordinates are shifted so the smallest x and y become 0 before any
            // output is built.
            val positiveVectors = pathsListToPositivePathsList(vectors)
            val paths = JSONArray()
            var pathJSON: JSONObject
            var pointsJSON: JSONArray
            var pointJSON: JSONArray
            var lastPoint: Point
            var pastFirstPoint: Boolean
            // Shared by all strokes and never cleared, so the returned array holds the segments of
            // every stroke in order, each stroke using the same doubling and end-point padding as
            // pathsToBitmap.
            val pointArray = ArrayList<Float>()

            for(v in 0 until positiveVectors.size)
            {
                pointsJSON = JSONArray()
                var point: Point
                pastFirstPoint = false
                for(p in 0 until positiveVectors[v].size)
                {
                    point = positiveVectors[v][p]
                    pointJSON = JSONArray()
                    pointJSON.put(point.x)
                    pointJSON.put(point.y)
                    pointsJSON.put(pointJSON)
                    pointArray.add(point.x.toFloat())
                    pointArray.add(point.y.toFloat())
                    if(pastFirstPoint)
                    {
                        pointArray.add(point.x.toFloat())
                        pointArray.add(point.y.toFloat())
                    }
                    else
                        pastFirstPoint = true
                }

                if(positiveVectors[v].size > 0)
                {
                    lastPoint = positiveVectors[v].last()
                    pointArray.add(lastPoint.x.toFloat())
                    pointArray.add(lastPoint.y.toFloat())
                }


                pathJSON = JSONObject()
                pathJSON.put("points", pointsJSON)
                pathJSON.put("stroke", 1.0f)
                paths.put(pathJSON)
            }
            return PathsWithArray(paths, pointArray.toFloatArray(), positiveVectors)
        }

        // Converts JSON paths into integer point lists shifted so the smallest x and y become 0;
        // only the minimums from the first pass feed the shift.
        fun pathsToPathsList(paths:JSONArray):LinkedList<LinkedList<Point>>
        {
            var maxWidth = 0.0f
            var maxHeight = 0.0f
            var minWidth = MAX_WIDTH.toFloat()
            var minHeight = MAX_HEIGHT.toFloat()

            for( i in 0 until paths.length())
            {
                val path = paths.get(i) as JSONObject
                val pointsJSON = path.get("points") as JSONArray

                for(j in 0 until pointsJSON.length())
                {
                    val x = (pointsJSON.get(j) as JSONArray).getDouble(0).toFloat()
                    val y = (pointsJSON.get(j) as JSONArray).getDouble(1).toFloat()
                    maxWidth = max(maxWidth, x)
                    minWidth = min(minWidth, x)
                    maxHeight = max(maxHeight, y)
                    minHeight = min(minHeight, y)
                }
            }

            val vectors = LinkedList<LinkedList<Point>>()

            for( stroke in 0 until paths.length())
            {
                val oriPointsJSON = (paths.get(stroke) as JSONObject).get("points") as JSONArray
                val vector = LinkedList<Point>()
                for( point in 0 until oriPointsJSON.length())
                {
                    val oriPt = oriPointsJSON.get(point) as JSONArray
                    // Rounding follows the shift, e.g. minimum x 2.4 and point x 5.0 give 2.6,
                    // stored as 3.
                    val x = (oriPt.getDouble(0).toFloat() - minWidth).roundToInt()
                    val y = (oriPt.getDouble(1).toFloat() - minHeight).roundToInt()
                    val p = Point()
                    p.x = x
                    p.y = y
                    vector.add(p)
                }
                vectors.add(vector)
            }
            return vectors
        }

        // Shifts integer point lists so the smallest x and y over all strokes become 0, building
        // new Point objects for the result.
        fun pathsListToPositivePathsList(oriPathsList:LinkedList<LinkedList<Point>>):LinkedList<LinkedList<Point>>
        {
            var minX = MAX_WIDTH
            var minY = MAX_HEIGHT

            for(vector in oriPathsList)
            {
                for(point in vector)
                {
                    minX = min(minX,point.x)
                    minY = min(minY,point.y)
                }
            }

            // When both minimums are already 0 the input list itself is returned, so the caller
            // then shares it with the result; an empty input leaves the minimums at the seeds and
            // yields a new empty list.
            if(minX == 0 && minY == 0)
                return oriPathsList

            val vectors = LinkedList<LinkedList<Point>>()

            for(vector in oriPathsList)
            {
                val v = LinkedList<Point>()
                for(point in vector)
                {
                    val p = Point(point.x - minX, point.y - minY)
                    v.add(p)
                }
                vectors.add(v)
            }
            return vectors
        }

        // JSON-path counterpart of pathsListToPositivePathsList: subtracts the minimum x and y
        // from every float coordinate and always builds a new array, setting each stroke's stroke
        // to 1.0. org.json's get throws JSONException when a path lacks "points".
        @Throws(JSONException::class)
        fun pathsToPositivePaths(oriPaths:JSONArray):JSONArray
        {
            //find the minimum coordinates of the input paths
            var minWidth = MAX_WIDTH.toFloat()
            var minHeight = MAX_HEIGHT.toFloat()

            for( i in 0 until oriPaths.length())
            {
                val path = oriPaths.get(i) as JSONObject
                val pointsJSON = path.get("points") as JSONArray

                for(j in 0 until pointsJSON.length())
                {
                    val pointJSON = (pointsJSON.get(j) as JSONArray)
                    val x = pointJSON.getDouble(0).toFloat()
                    val y = pointJSON.getDouble(1).toFloat()
                    minWidth = min(minWidth, x)
                    minHeight = min(minHeight, y)

                    // Reaching (0, 0) stops scanning the rest of this stroke only; the outer loop
                    // still visits every later stroke.
                    if(minWidth == 0.0f && minHeight == 0.0f)
                        break
                }
            }

            //shift so the minimum lies at the origin
            val rePaths = JSONArray()
            for( stroke in 0 until oriPaths.length())
            {
                val oriPointsJSON = (oriPaths.get(stroke) as JSONObject).get("points") as JSONArray
                val rePointsJSON = JSONArray()
                for( point in 0 until oriPointsJSON.length())
                {
                    val oriPt = oriPointsJSON.get(point) as JSONArray
                    val rePt = JSONArray()
                    rePt.put(oriPt.getDouble(0).toFloat() - minWidth)
                    rePt.put(oriPt.getDouble(1).toFloat() - minHeight)
                    rePointsJSON.put(rePt)
                }
                val strokeJSON = JSONObject()
                strokeJSON.put("points", rePointsJSON)
                strokeJSON.put("stroke", 1.0f)
                rePaths.put(strokeJSON)
            }
            return rePaths
        }
    }
}
