/*
 * Bundles a JSONArray, a FloatArray and nested point lists as one value, but the generated equals
 * compares the FloatArray by reference.
 */
package com.torravik.cubiio2.helper

import android.graphics.Point
import java.util.LinkedList
import org.json.JSONArray

data class PathsWithArray(
    val paths: JSONArray,
    val pointsArray: FloatArray,
    val pathsList: LinkedList<LinkedList<Point>>
    ) {}
