/*
 * Builds a vector layer for a preset shape. The constructor's `type` picks a circle, a line, a
 * square (4) or a regular n-gon. Each builder returns a JSON array holding one shape object with
 * "points" and "stroke", passed through `PathHelper.pathsToPositivePaths`. During construction the
 * paths are rendered to a bitmap and installed. A reference point is then computed from the paths
 * and the canvas `dpm` and stored in `layerRefX`/`layerRefY`. The layer reports `GCODE_LAYER` as
 * its type.
 */
package com.torravik.cubiio2.layers

import android.content.Context

import com.torravik.cubiio2.helper.PathHelper

import kotlin.coroutines.CoroutineContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.json.JSONArray
import org.json.JSONObject

class PolygonShape(context: Context, canvasLayer: CanvasLayer, private val type: Int): Vector(context, canvasLayer), CoroutineScope
{
    // Every read creates a fresh `Job`, so coroutines launched in this scope share no parent job.
    override val coroutineContext: CoroutineContext
        get() = Job()

    override fun getType(): Int
    {
        return VectorLayer.GCODE_LAYER
    }

    companion object
    {
        val CIRCLE: Int = 0

        val LINE: Int = 1
    }

    // The circle and n-gons are centred at (250, 250) with this radius, and so span 0–500. The
    // square and line use it as their side length.
    private val radius = 250.0f

    init
    {
        var paths = getPolygonPaths()
        val bm = PathHelper.pathsToBitmap(paths)
        setBitmap(bm, false, true)
        val ref = PathHelper.getRefFromPaths(paths, canvasLayer.dpm)

        layerRefX = ref[0]
        layerRefY = ref[1]
    }

    fun getPolygonPaths(): JSONArray
    {
        lateinit var paths: JSONArray

        // Type codes: 0 is a circle, 1 a line, 2 gives an empty path list, 4 an axis-aligned
        // square, and any other value an n-gon with that many vertices, such as 3 for a triangle
        // or 6 for a hexagon.
        when(type)
        {
            CIRCLE -> paths = getCircle()
            LINE -> paths = getLine()
            2 -> {
                println("type can't be 2, invalid type")
                paths = JSONArray()
            }
            4 -> paths = getRectangle()
            else -> paths = getPolygons(type)
        }

        // The result is also stored in the inherited `paths` field before being returned.
        this.paths = paths
        return this.paths!!
    }

    private fun getCircle(): JSONArray
    {
        var paths = JSONArray()
        var points = JSONArray()
        // Takes 1800 samples, one every 0.2°. For example, i = 450 gives 450/5 = 90°, which yields
        // the point (250, 500). The last sample is at 359.8°, and the first point is not repeated
        // at the end.
        val circlePrecision = 360.0f * 5.0f // x * degree
        val centerX = radius
        val centerY = radius

        for (i in 0 until circlePrecision.toInt())
        {
            val radians = i * 1.0 / (circlePrecision / 360) * (PI / 180)
            val xy = JSONArray()
            xy.put(centerX + radius * cos(radians).toFloat())
            xy.put(centerY + radius * sin(radians).toFloat())
            points.put(xy)
        }

        val shape = JSONObject()
        shape.put("points", points)
        shape.put("stroke", PathHelper.stroke)
        paths.put(shape)

        return PathHelper.pathsToPositivePaths(paths)
    }

    private fun getRectangle(): JSONArray
    {
        var paths = JSONArray()
        var points = JSONArray()

        // Corners run (0,0), (r,0), (r,r), (0,r), then back to (0,0) to close the outline.
        var xy = JSONArray()
        xy.put(0); xy.put(0)
        points.put(xy)

        xy = JSONArray()
        xy.put(radius); xy.put(0)
        points.put(xy)

        xy = JSONArray()
        xy.put(radius); xy.put(radius)
        points.put(xy)

        xy = JSONArray()
        xy.put(0); xy.put(radius)
        points.put(xy)

        xy = JSONArray()
        xy.put(0); xy.put(0)
        points.put(xy)

        val shape = JSONObject()
        shape.put("points", points)
        shape.put("stroke", PathHelper.stroke)
        paths.put(shape)

        return PathHelper.pathsToPositivePaths(paths)
    }

    // A single horizontal segment from (0,0) to (250,0).
    private fun getLine(): JSONArray
    {
        var paths = JSONArray()
        var points = JSONArray()

        var xy = JSONArray()
        xy.put(0); xy.put(0)
        points.put(xy)

        xy = JSONArray()
        xy.put(radius); xy.put(0)
        points.put(xy)

        val shape = JSONObject()
        shape.put("points", points)
        shape.put("stroke", PathHelper.stroke)
        paths.put(shape)

        return PathHelper.pathsToPositivePaths(paths)
    }

    @Suppress("LocalVariableName", "SameParameterValue")
    private fun getPolygons(n: Int): JSONArray
    {
        var paths = JSONArray()
        var points = JSONArray()
        // For n = 6, angle = π/3. Vertex 0 is (500, 250) and vertex 1 is (250 + 250·cos60°, 250 +
        // 250·sin60°) ≈ (375, 466.5).
        val angle = 2 * PI / n.toDouble()
        val centerX = radius
        val centerY = radius

        for (i in 0 until n)
        {
            val x = centerX + radius * cos(i * angle)
            val y = centerY + radius * sin(i * angle)
            val xy = JSONArray()
            xy.put(x)
            xy.put(y)
            points.put(xy)
        }

        // add the first point again to close the shape
        run {
            val x = centerX + radius * cos(0 * angle)
            val y = centerY + radius * sin(0 * angle)
            val xy = JSONArray()
            xy.put(x)
            xy.put(y)
            points.put(xy)
        }

        val shape = JSONObject()
        shape.put("points", points)
        shape.put("stroke", PathHelper.stroke)
        paths.put(shape)

        return PathHelper.pathsToPositivePaths(paths)
    }
}
