/*
 * Turns a grayscale pixel buffer into polylines for drawing. Pixels inside or outside a threshold
 * band become path dots, and path dots on the border or beside a non-path dot become contour dots.
 * The constructor fills these grids, and convert then traces contours and, if asked, adds
 * horizontal fill strokes for the interior. All searches share the grids isPathDot, isContour,
 * isFound and fillIndex, and set isFound as they consume dots, so no dot extends a second search.
 * Points carry x as column and y as row.
 */
package com.torravik.cubiio2.helper

import android.graphics.Point
import java.util.LinkedList

/**
 * pixelArray is read row by row, one byte per pixel, and needs at least width * height entries;
 * both thresholds are inclusive bounds on the 0 to 255 gray value.
 */
class GrayscaleVectorConverter(
    pixelArray: List<UByte>,
    private val width: Int,
    private val height: Int,
    threshold_upper: Int,
    threshold_lower: Int,
    internalDots: Boolean
) {

    private var grayPixelArray = listOf<UByte>()
    /**
     * isFound is never cleared, so a second call to convert finds no unvisited contour dots.
     */
    private val isFound = ArrayList<MutableList<Boolean>>()
    private val isPathDot = ArrayList<MutableList<Boolean>>()
    private val isContour = ArrayList<MutableList<Boolean>>()
    /**
     * Holds the row counter of the fill stroke that covered a dot, or -1 until one does; the row
     * below reads it to continue the count.
     */
    private val fillIndex = ArrayList<MutableList<Int>>()
    private var paddingLen = 0
    private var maxi = 0
    private var maxj = 0

    init {

        grayPixelArray = pixelArray

        for (i in 0 until height) {
            val isCurrentRowPathDot = ArrayList<Boolean>()
            val isCurrentRowFound = ArrayList<Boolean>()
            val isCurrentRowContour = ArrayList<Boolean>()
            val isCurrentFillIndex = ArrayList<Int>()
            for (j in 0 until width) {
                isCurrentRowPathDot.add(false)
                isCurrentRowFound.add(false)
                isCurrentRowContour.add(false)
                isCurrentFillIndex.add(-1)
            }
            isPathDot.add(isCurrentRowPathDot)
            isFound.add(isCurrentRowFound)
            isContour.add(isCurrentRowContour)
            fillIndex.add(isCurrentFillIndex)
        }

        paddingLen = (4 - (width % 4)) % 4
        maxi = height -1
        maxj = width - 1

        // determineContourDots reads isPathDot, so this call must come first.
        determinePathDots(threshold_upper, threshold_lower, internalDots)

        determineContourDots()
    }

    /**
     * All contour dots are consumed before the fill search, which relies on border and edge dots
     * already being found. A negative fillGap skips filling, and fill strokes come before contour
     * paths in the result.
     */
    fun convert(fillGap: Int): LinkedList<LinkedList<Point>> {

        val contourPaths = LinkedList<LinkedList<Point>>()

        for (i in 0 until height) {
            for (j in 0 until width) {
                if (isContour[i][j] && !isFound[i][j]) {
                    contourPaths.add(searchAContourPath(i, j))
                }
            }
        }

        val allPaths = LinkedList<LinkedList<Point>>()

        if (fillGap >= 0) {
            allPaths.addAll(searchFillingPathes(fillGap))
        }

        allPaths.addAll(contourPaths)

        return allPaths
    }

    private fun determinePathDots(threshold_upper: Int, threshold_lower: Int, internalDots: Boolean) {
        var indexPixelArray = 0
        if (internalDots) {
            for (i in 0 until height) {
                for (j in 0 until width) {
                    // Band mode: with lower 50 and upper 200, a pixel of 100 is a path dot and 30
                    // or 220 are not.
                    isPathDot[i][j] = ((grayPixelArray[indexPixelArray].toInt() and 0xFF) >= threshold_lower) &&
                            ((grayPixelArray[indexPixelArray].toInt() and 0xFF) <= threshold_upper)
                    indexPixelArray++
                }
            }
        } else {
            for (i in 0 until height) {
                for (j in 0 until width) {
                    // Outside mode keeps both tails: with the same thresholds, 30 and 220 are path
                    // dots and 100 is not; 50 and 200 count in both modes.
                    isPathDot[i][j] = ((grayPixelArray[indexPixelArray].toInt() and 0xFF) <= threshold_lower) ||
                            ((grayPixelArray[indexPixelArray].toInt() and 0xFF) >= threshold_upper)
                    indexPixelArray++
                }
            }
        }
    }



    private fun determineContourDots() {
        for (i in 0 until height) {
            for (j in 0 until width) {
                isContour[i][j] = isEdge(i, j, i == maxi, j == maxj)
            }
        }
    }

    private fun isEdge(i: Int, j: Int, isMaxi: Boolean, isMaxj: Boolean): Boolean {
        val isFirstRow = i == 0
        val isFirstColumn = j == 0

        // Each border test precedes the neighbour it guards, so short-circuit evaluation never
        // indexes past the grid, for example the right neighbour is not read when j == maxj.
        if (isPathDot[i][j]) {
            // a path dot is an edge if it lies on the image border
            // or any of its four neighbours is not a path dot
            if (isMaxj ||
                !isPathDot[i][j + 1] ||
                isFirstColumn || !isPathDot[i][j - 1] ||
                isMaxi || !isPathDot[i + 1][j] ||
                isFirstRow || !isPathDot[i - 1][j]
            ) {
                return true
            }
        }

        return false
    }

    /**
     * Traces one contour from the start dot in both directions, keeping only the dots around each
     * change of direction plus the ends. A pass alternates greedy downward and upward runs until
     * neither finds an unfound contour dot; the path is then reversed and a second pass continues
     * from the start dot's other side.
     */
    private fun searchAContourPath(index_start_i: Int, index_start_j: Int): LinkedList<Point> {

        isFound[index_start_i][index_start_j] = true
        val startDot = Point(index_start_j, index_start_i)

        var isFirstTime = true
        var searchedDot: Point? = startDot
        var lastDot = Point(startDot.x, startDot.y)
        var lastPathEndPoint: Point? = Point(startDot.x, startDot.y)
        val currentPath = LinkedList<Point>()
        currentPath.add(startDot)

        while (searchedDot != null) {
            while (searchedDot != null) {
                while (searchedDot != null) {
                    val delta_x = searchedDot.x - lastDot.x
                    val delta_x_before = lastDot.x - lastPathEndPoint!!.x
                    val delta_y = searchedDot.y - lastDot.y
                    val delta_y_before = lastDot.y - lastPathEndPoint.y
                    // lastPathEndPoint trails lastDot by one step on a straight run, so the deltas
                    // compare the new step with the previous one. Trace: from (0,0) through (1,0)
                    // and (2,0) to (2,1), the step to (2,0) repeats (1,0) and adds nothing, while
                    // the turn adds (2,0) and (2,1). Right after a corner the previous delta is
                    // zero, so that step only primes the next comparison.
                    if (delta_x == delta_x_before && delta_y == delta_y_before) {
                        // moving along the same line, keep
                        lastPathEndPoint = Point(lastDot.x, lastDot.y)
                    } else if (delta_x_before != 0 || delta_y_before != 0) {
                        // meeting a corner
                        currentPath.add(lastDot)
                        currentPath.add(searchedDot)
                        lastPathEndPoint = Point(searchedDot.x, searchedDot.y)
                    }
                    lastDot = Point(searchedDot.x, searchedDot.y)
                    searchedDot = searchDownwardContourNeighbors(searchedDot)
                }

                searchedDot = searchUpwardContourNeighbor(lastDot)

                while (searchedDot != null) {
                    val delta_x = searchedDot.x - lastDot.x
                    val delta_x_before = lastDot.x - lastPathEndPoint!!.x
                    val delta_y = searchedDot.y - lastDot.y
                    val delta_y_before = lastDot.y - lastPathEndPoint.y
                    if (delta_x == delta_x_before && delta_y == delta_y_before) {
                        // moving along the same line, keep
                        lastPathEndPoint = Point(lastDot.x, lastDot.y)
                    } else if (delta_x_before != 0 || delta_y_before != 0) {
                        // meeting a corner
                        currentPath.add(lastDot)
                        currentPath.add(searchedDot)
                        lastPathEndPoint = Point(searchedDot.x, searchedDot.y)
                    }
                    lastDot = Point(searchedDot.x, searchedDot.y)
                    searchedDot = searchUpwardContourNeighbor(searchedDot)
                }

                searchedDot = searchDownwardContourNeighbors(lastDot)
            }

            // Appending lastDot ends the pass at its final dot even when a straight run added no
            // corner.
            currentPath.add(lastDot)

            // The second pass happens once; after it searchedDot stays null and the outer loop
            // ends.
            if (isFirstTime) {
                // first time search for downward neighbors
                searchedDot = searchDownwardContourNeighbors(currentPath[0])
                if (searchedDot == null) {
                    // no downward neighbor, search for upward neighbors
                    searchedDot = searchUpwardContourNeighbor(currentPath[0])
                }

                if (searchedDot != null) {
                    lastDot = Point(searchedDot.x, searchedDot.y)
                    lastPathEndPoint = Point(lastDot.x, lastDot.y)
                    // Reversing puts the start dot at the tail, so dots found on its other side
                    // extend the same polyline; lastPathEndPoint set just above gives a zero
                    // previous delta.
                    currentPath.reverse()
                    currentPath.add(searchedDot)
                }

                isFirstTime = false
            }
        }

        return currentPath
    }

    /**
     * Returns the first unfound contour dot among right, down-right, down, down-left and left, and
     * marks it found at once so no later search returns it; null if none.
     */
    private fun searchDownwardContourNeighbors(startDot: Point): Point? {
        var searchedDot: Point

        if (startDot.x + 1 < width &&
            isContour[startDot.y][startDot.x + 1] &&
            !isFound[startDot.y][startDot.x + 1]) {
            searchedDot = Point((startDot.x + 1), startDot.y)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.y + 1 < height &&
            startDot.x + 1 < width &&
            isContour[startDot.y + 1][startDot.x + 1] &&
            !isFound[startDot.y + 1][startDot.x + 1]) {
            searchedDot = Point(startDot.x + 1, startDot.y + 1)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.y + 1 < height &&
            isContour[startDot.y + 1][startDot.x] &&
            !isFound[startDot.y + 1][startDot.x]) {
            searchedDot = Point(startDot.x, startDot.y + 1)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.x - 1 >= 0 &&
            startDot.y + 1 < height &&
            isContour[startDot.y + 1][startDot.x - 1] &&
            !isFound[startDot.y + 1][startDot.x - 1]) {
            searchedDot = Point(startDot.x - 1, startDot.y + 1)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.x - 1 >= 0 &&
            isContour[startDot.y][startDot.x - 1] &&
            !isFound[startDot.y][startDot.x - 1]) {
            searchedDot = Point(startDot.x - 1, startDot.y)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        }

        return null
    }

    /**
     * Same as the downward search, but tries left, up-left, up, up-right, then right.
     */
    private fun searchUpwardContourNeighbor(startDot: Point): Point? {
        var searchedDot: Point

        if (startDot.x - 1 >= 0 &&
            isContour[startDot.y][startDot.x - 1] &&
            !isFound[startDot.y][startDot.x - 1]) {
            searchedDot = Point(startDot.x - 1, startDot.y)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.y - 1 >= 0 &&
            startDot.x - 1 >= 0 &&
            isContour[startDot.y - 1][startDot.x - 1] &&
            !isFound[startDot.y - 1][startDot.x - 1]) {
            searchedDot = Point(startDot.x - 1, startDot.y - 1)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.y - 1 >= 0 &&
            isContour[startDot.y - 1][startDot.x] &&
            !isFound[startDot.y - 1][startDot.x]) {
            searchedDot = Point(startDot.x, startDot.y - 1)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.y - 1 >= 0 &&
            startDot.x + 1 < width &&
            isContour[startDot.y - 1][startDot.x + 1] &&
            !isFound[startDot.y - 1][startDot.x + 1]) {
            searchedDot = Point(startDot.x + 1, startDot.y - 1)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        } else if (startDot.x + 1 < width &&
            isContour[startDot.y][startDot.x + 1] &&
            !isFound[startDot.y][startDot.x + 1]) {
            searchedDot = Point(startDot.x + 1, startDot.y)
            isFound[searchedDot.y][searchedDot.x] = true
            return searchedDot
        }

        return null
    }



    /**
     * Builds two-point horizontal strokes over interior path dots. A stroke starts at an unfound
     * path dot right of a contour dot, and each next row is oriented toward the end of the last
     * stored stroke, so strokes zigzag. With gap above 0 only every (gap + 1)-th row is stored.
     */
    private fun searchFillingPathes(gap: Int): LinkedList<LinkedList<Point>> {
        val pathes = LinkedList<LinkedList<Point>>()



        for (i in 0 until height) {
            for (j in 0 until width) {
                // Column 0 and row 0 path dots are contour dots already found by convert, so the j
                // - 1 and i - 1 reads only happen for j and i of at least 1.
                if (isPathDot[i][j] && !isFound[i][j] && isContour[i][j-1]) {

                    var fillIndex = 0

                    if (gap > 0) {
                        // continue the numbering of the row above if this span touches a filled dot there
                        var k = j
                        while (k < width && isPathDot[i][k]) {
                            if (!isFound[i][k]) {
                                // If an unfound dot of this span sits under a dot with counter 2,
                                // this stroke takes 3, so the spacing carries on from the row
                                // above.
                                if (this.fillIndex[i - 1][k] >= 0) {
                                    fillIndex = this.fillIndex[i - 1][k] + 1
                                    break
                                }
                                if (isContour[i][k + 1]) {
                                    break
                                }
                            }
                            k++
                        }
                    }

                    val start = Point(j, i)

                    var pathEndDot: Point?

                    pathEndDot = searchFillPathEnd(i, j, fillIndex)


                    if (pathEndDot != null) {
                        var currentStartDot = start
                        var currentEndDot = pathEndDot
                        var currentPath: LinkedList<Point>? = LinkedList<Point>()
                        var lastPathEndDot = currentEndDot


                        currentPath!!.add(currentStartDot)
                        currentPath.add(currentEndDot)

                        while (currentPath != null) {

                            if (gap == 0) {
                                pathes.add(currentPath)
                            } else {
                                // With gap 2 counters run 0, 1, 2 and only the stroke at 2 is
                                // stored; the reset to -1 plus the increment restarts the next row
                                // at 0.
                                if (fillIndex >= gap) {
                                    pathes.add(currentPath)
                                    fillIndex = -1
                                }
                            }

                            fillIndex++

                            currentStartDot = currentPath[0]
                            currentEndDot = currentPath[1]

                            // Orientation follows the last stored stroke, which may come from an
                            // earlier span when this chain has stored none yet.
                            if (pathes.lastOrNull() != null) {
                                lastPathEndDot = pathes.last()[1]
                            } else {
                                lastPathEndDot = currentPath[1]
                            }

                            // The chain goes on, stored or not, until no full stroke lies below
                            // the current one.
                            currentPath = findADownwardNeighborFillPath(
                                currentStartDot.y,
                                currentStartDot.x,
                                currentEndDot.x,
                                lastPathEndDot.x,
                                fillIndex
                            )
                        }

                    } else {
                        // A span that reaches no contour dot on the right becomes a zero-length
                        // stroke, stored whatever the gap.
                        val path = LinkedList<Point>()
                        this.fillIndex[i][j] = fillIndex
                        path.add(start)
                        path.add(start)
                        pathes.add(path)
                    }
                }
            }
        }

        return pathes
    }



    /**
     * Walks left, marking unfound path dots found with the counter, and returns the first whose
     * left neighbour is a contour dot. Found dots are passed over; a non-path dot, or reaching
     * column 1 without a match, gives null.
     */
    private fun searchFillPathStart(start_i: Int, start_j: Int, index: Int): Point? {

        for (i in 0 until start_j) {
            if (isPathDot[start_i][start_j - i]) {
                if (!isFound[start_i][start_j - i]) {
                    isFound[start_i][start_j - i] = true
                    fillIndex[start_i][start_j - i] = index

                    if (isContour[start_i][start_j - i -1]) {
                        return Point(start_j - i, start_i)
                    }
                }
            } else {
                break
            }
        }

        return null
    }



    /**
     * Walks right the same way and returns the last unfound dot before a contour dot. The i + 1
     * read only happens for unfound dots, never in the last column.
     */
    private fun searchFillPathEnd(start_i: Int, start_j: Int, index: Int): Point? {

        for (i in start_j until width) {
            if (isPathDot[start_i][i]) {
                if (!isFound[start_i][i]) {
                    isFound[start_i][i] = true
                    fillIndex[start_i][i] = index

                    if (isContour[start_i][i +1]) {
                        return Point(i, start_i)
                    }
                }
            } else {
                break
            }
        }

        return null
    }

    /**
     * Looks one row below, from the smaller to just before the larger of start_j and end_j, for
     * the first unfound path dot, then grows it left and right to a full stroke.
     */
    private fun findADownwardNeighborFillPath(
        start_i: Int,
        start_j: Int,
        end_j: Int,
        lastPathEnd_j: Int,
        index: Int
    ): LinkedList<Point>? {
        val pathStart_i = start_i + 1
        var pathStart_j: Int


        val left_j = Math.min(start_j, end_j)
        val right_j = Math.max(start_j, end_j)

        for (i in left_j until right_j) {

            pathStart_j = i

            if (isPathDot[pathStart_i][pathStart_j] && !isFound[pathStart_i][pathStart_j]) {
                val startDot = searchFillPathStart(pathStart_i, pathStart_j, index)

                if (startDot != null) {
                    // found a path

                    val endDot = searchFillPathEnd(pathStart_i, pathStart_j, index)

                    if (endDot != null) {
                        val startDistance = Math.abs(startDot.x - lastPathEnd_j)
                        val endDistance = Math.abs(endDot.x - lastPathEnd_j)

                        val path = LinkedList<Point>()
                        // The end nearer the last stored stroke comes first: with start 3, end 10
                        // and last end 9, distances 6 and 1 reverse the stroke.
                        if (startDistance > endDistance) {
                            // inverse direction
                            path.add(endDot)
                            path.add(startDot)
                        } else {
                            path.add(startDot)
                            path.add(endDot)
                        }

                        return path
                    }
                }
            }

        }

        return null
    }

}
