/*
 * Holds one user-placed image layer drawn on top of a CanvasLayer. It keeps a grayscale display
 * bitmap with pure white made transparent, and optionally the untouched source bitmap. Gesture
 * callbacks change its scale, rotation, flip and translate, and onDraw applies these before the
 * canvas layer's own transform. setBitmap must run first, since it sets layerWidth, layerHeight
 * and the centre that many members force-unwrap. calculateBorder measures the opaque pixels to get
 * movement limits and enforces them through onTranslate on the main thread, while millimetre
 * properties convert pixel translate and scale through canvasLayer.dpm, with Y counted up from the
 * canvas bottom.
 */
package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import com.torravik.cubiio2.helper.BitmapHelper
import com.torravik.cubiio2.helper.PathHelper
import com.torravik.cubiio2.helper.SaveLoadHelper

import java.util.LinkedList
import java.util.UUID

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Base class for user layers
abstract class UserLayer(context: Context, canvasLayer: CanvasLayer) : Layer(context), CoroutineScope {

    /**
     * Supplies the outer transform, the canvas size used for clamping, and dpm for every
     * millimetre conversion.
     */
    protected var canvasLayer: CanvasLayer = canvasLayer

    // a new job is created on every access
    override val coroutineContext: CoroutineContext
        get() = Job()

    /**
     * Display bitmap built by setBitmap, used for drawing, borders, thumbnails and contours; oriBm
     * keeps the caller's bitmap only when setBitmap was called with copy true.
     */
    protected var bm: Bitmap? = null
    protected var oriBm: Bitmap? = null

    var isVisible = true

    /**
     * Starts as a random id and is replaced only when setUUID receives a non-null layerUUID.
     */
    var layerUUID = UUID.randomUUID().toString()

    var layerName: String? = null

    var projectUUID: String? = null
    var taskUUID: String? = null
    var sourceFilePath: String? = null

    var isFlipHorizontal = false
    var isFlipVertical = false

    var fixRatio = true

    /**
     * Clamp margins in layer pixels, written by calculateBorder and read by onTranslate; a
     * positive value lets the unscaled frame move that far inside the canvas edge.
     */
    var borderLeft = 0f
    var borderRight = 0f
    var borderTop = 0f
    var borderBottom = 0f

    /**
     * One-shot flag set by calculateBorder so the next onTranslate clamps even when the layer is
     * not selected.
     */
    private var needRerender = false

    var isUserSelected = false

    /**
     * Set when a slow rotation snaps to a right angle; while set, small rotation steps are ignored
     * until a step larger than 1.5 degrees clears it.
     */
    var rotateBlock: Boolean = false

    override fun onDraw(canvas: Canvas?) {
        // Nothing is drawn, not even by the base class, without a bitmap or while hidden.
        if (bm == null || !isVisible) return else super.onDraw(canvas)

        // Flips are negative scales about the layer centre, applied before rotation and
        // translation so the image turns and moves as a flipped whole.
        mx.setScale(
            mxScaleX * (if (isFlipHorizontal) -1f else 1f),
            mxScaleY * (if (isFlipVertical) -1f else 1f)
            ,
            layerCenterX!!,
            layerCenterY!!
        )
        mx.postRotate(mxRotate, layerCenterX!!, layerCenterY!!)
        mx.postTranslate(mxTranslateX, mxTranslateY)
        // The canvas layer's transform comes last, so layer values stay in canvas-layer
        // coordinates while the view pans or zooms.
        mx.postConcat(canvasLayer.mx)


        canvas?.drawBitmap(
            bm!!,
            mx,
            null
        )
    }

    override fun onTranslate(xChange: Float, yChange: Float) {
        // A pure border refresh calls this with zero deltas; the flag is cleared so only that one
        // call bypasses the selection check.
        if (!needRerender && !isUserSelected) return
        needRerender = false

        // Screen deltas are divided by the canvas layer's scale to become canvas-layer pixels.
        val newX = mxTranslateX + xChange/canvasLayer.scale[0]
        val newY = mxTranslateY + yChange/canvasLayer.scale[0]
        val leftBorder = borderLeft
        // Limits apply to the unscaled frame's top-left; for example canvas width 1000, layer
        // width 200 and borderRight 30 give a right limit of 770.
        val rightBorder = canvasLayer.layerWidth!! - layerWidth!! - borderRight
        val topBorder = borderTop
        val bottomBorder = canvasLayer.layerHeight!! - layerHeight!! - borderBottom
        // Inside on both axes the move is taken as is; otherwise each axis that overshoots is
        // pinned to its limit, e.g. leftBorder 10 and newX 5 with newY in range gives X 10 and Y
        // newY.
        if (newX>leftBorder && newX < rightBorder && newY>topBorder && newY < bottomBorder) {
            mxTranslateX = newX
            mxTranslateY = newY
        } else if (newX < leftBorder) {
            if (newY<topBorder) {
                mxTranslateX = leftBorder
                mxTranslateY = topBorder
            } else if (newY>bottomBorder) {
                mxTranslateX = leftBorder
                mxTranslateY = bottomBorder
            } else {
                mxTranslateX = leftBorder
                mxTranslateY = newY
            }
        } else if (newX > rightBorder) {
            if (newY<topBorder) {
                mxTranslateX = rightBorder
                mxTranslateY = topBorder
            } else if (newY>bottomBorder) {
                mxTranslateX = rightBorder
                mxTranslateY = bottomBorder
            } else {
                mxTranslateX = rightBorder
                mxTranslateY = newY
            }
        } else if (newY<topBorder) {
            mxTranslateX = newX
            mxTranslateY = topBorder
        } else if (newY>bottomBorder) {
            mxTranslateX = newX
            mxTranslateY = bottomBorder
        }

        // Redraws even when the values did not change.
        invalidate()
    }

    /**
     * Scales multiply the current factors and are clamped against borders computed for the new
     * size and rotation.
     */
    override fun onScale(scaleXChange: Float, scaleYChange: Float) {
        // check block
        if (!isUserSelected) return

        var needToInvoke = false

        // applied scale
        val newScaleX = mxScaleX * scaleXChange
        val newScaleY = mxScaleY * scaleYChange


        // get locations not out of border
        val rotateInRadians = (mxRotate*Math.PI)/180
        // Half the growth of the rotated bounding box over the unscaled frame; width 100, height
        // 50, scale 2, angle 0 gives (0 + 200 - 100) / 2 = 50 px on each side.
        val xBuffer = (layerHeight!! * newScaleY * abs(sin(rotateInRadians))
                +layerWidth!! * newScaleX * abs(cos(rotateInRadians))
                -layerWidth!! * 1
                ).toFloat() / 2f
        val yBuffer = (layerWidth!! * newScaleX * abs(sin(rotateInRadians))
                +layerHeight!! * newScaleY * abs(cos(rotateInRadians))
                -layerHeight!! * 1
                ).toFloat() / 2f

        // With xBuffer 50 the scaled image may not start left of 50 px, so its enlarged left edge
        // stays on the canvas.
        val leftBorder = xBuffer
        val rightBorder = canvasLayer.layerWidth!!-layerWidth!!-xBuffer
        val topBorder = yBuffer
        val bottomBorder = canvasLayer.layerHeight!!-layerHeight!!-yBuffer

        // if x y scale size same
        if (scaleXChange == scaleYChange) {
            // Shrinking is always accepted; growing only when the current translate lies strictly
            // inside the new limits, so a layer touching a limit cannot grow.
            if (scaleXChange <= 1) {
                needToInvoke = true
                mxScaleX = newScaleX
                mxScaleY = newScaleY
            } else {
                if (mxTranslateX > leftBorder
                    && mxTranslateX < rightBorder
                    && mxTranslateY > topBorder
                    && mxTranslateY < bottomBorder) {
                    needToInvoke = true
                    mxScaleX = newScaleX
                    mxScaleY = newScaleY
                }
            }
        } else {
            // Non-uniform changes test each axis alone, so X can grow while Y is refused.
            if (scaleXChange <= 1) {
                needToInvoke = true
                mxScaleX = newScaleX
            } else if (mxTranslateX > leftBorder
                && mxTranslateX < rightBorder) {
                needToInvoke = true
                mxScaleX = newScaleX
            }

            if (scaleYChange <= 1) {
                needToInvoke = true
                mxScaleY = newScaleY
            } else if (mxTranslateY > topBorder
                && mxTranslateY < bottomBorder) {
                needToInvoke = true
                mxScaleY = newScaleY
            }
        }

        // No redraw when every growth was refused.
        if (needToInvoke) invalidate()
    }

    /**
     * Changes of more than 1.5 degrees apply freely; slower turns snap to 0, 90, 180 or 270 within
     * 1 degree and then hold there.
     */
    override fun onRotate(rotateChange: Float) {
        // if not selected, do not rotate
        if (!isUserSelected) return

        // A zero change would still reach the snap test and could vibrate again, so it returns
        // first.
        if (rotateChange == 0f){
            return
        }

        // calculate new mxRotation
        var newMxRotation = mxRotate + rotateChange
        // One wrap keeps the angle in 0 to 360 for deltas under 360; 359.5 plus 1.0 gives 0.5,
        // which then snaps to 0.
        if (newMxRotation < 0) {
            newMxRotation += 360
        } else if (newMxRotation >= 360) {
            newMxRotation -= 360
        }

        if (abs(rotateChange) > 1.5f) {
            mxRotate = newMxRotation
            rotateBlock = false
        } else {
            // While blocked, nothing changes; e.g. at 89.5 a 0.8 step gives 90.3, snaps to 90 and
            // blocks, and further small steps are dropped.
            if (!rotateBlock) {
                var turnOn = false
                // turnOn is set whenever the candidate is near a right angle, so the vibration
                // also fires when the angle already sits there.
                if (abs(newMxRotation - 0) < 1) {
                    if (mxRotate != 0f) {
                        mxRotate = 0f
                        rotateBlock = true
                    }
                    turnOn = true
                } else if (abs(newMxRotation - 90) < 1) {
                    if (mxRotate != 90f) {
                        mxRotate = 90f
                        rotateBlock = true
                    }
                    turnOn = true
                } else if (abs(newMxRotation - 180) < 1) {
                    if (mxRotate != 180f) {
                        mxRotate = 180f
                        rotateBlock = true
                    }
                    turnOn = true
                } else if (abs(newMxRotation - 270) < 1) {
                    if (mxRotate != 270f) {
                        mxRotate = 270f
                        rotateBlock = true
                    }
                    turnOn = true
                } else {
                    mxRotate = newMxRotation
                }

                // The one-shot VibrationEffect exists only from API 26; older devices use the
                // plain duration call.
                if (turnOn) {
                    val v = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(
                            VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                        )
                    } else {
                        // Deprecated in API 26
                        v.vibrate(50)
                    }
                }
            }
        }

        invalidate()
    }

    /**
     * The project and task ids, together with sourceFilePath, let the export methods reload the
     * source bitmap when oriBm is null.
     */
    open fun setUUID(projectUUID: String, taskUUID: String, layerUUID: String?) {
        this.projectUUID = projectUUID
        this.taskUUID = taskUUID
        if (layerUUID != null) {
            this.layerUUID = layerUUID
        }
    }

    /**
     * Builds the display bitmap, resets scale to 1 and the layer size to the bitmap's, and starts
     * a border scan; copy true keeps the caller's bitmap itself as oriBm, while false recycles it,
     * so the caller must not use it afterwards.
     */
    open fun setBitmap(bitmap: Bitmap, copy: Boolean, transparentBackground: Boolean = false) {

        // convert to grayscale and make white pixels transparent
        var newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        var canvas = Canvas(newBitmap)
        var paint = Paint()
        val colorMatrix = ColorMatrix()
        colorMatrix.setSaturation(0f)
        val filter = ColorMatrixColorFilter(colorMatrix)
        paint.setColorFilter(filter)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        // Zero saturation leaves gray pixels, so only exactly opaque white matches Color.WHITE;
        // near-white stays visible.
        val colors = IntArray(newBitmap.width * newBitmap.height)
        newBitmap.getPixels(
            colors,
            0,
            newBitmap.width,
            0,
            0,
            newBitmap.width,
            newBitmap.height
        )
        for (i in colors.indices) {
            // Color.alpha of TRANSPARENT is 0, so a matching pixel becomes 0, which
            // calculateBorder and the contour scan treat as empty.
            if (colors[i] == Color.WHITE) {
                colors[i] = Color.alpha(Color.TRANSPARENT)
            }
        }
        newBitmap.setPixels(
            colors,
            0,
            newBitmap.width,
            0,
            0,
            newBitmap.width,
            newBitmap.height
        )

        // Must be set before the posted calculateBorder runs, because it reads this field.
        bm = newBitmap

        // Any earlier scale is dropped; rotation and translate are kept.
        mxScaleX = 1f
        mxScaleY = 1f
        layerWidth = bm!!.width.toFloat()
        layerHeight = bm!!.height.toFloat()
        layerCenterX = 0.5f * layerWidth!!
        layerCenterY = 0.5f * layerHeight!!

        if (copy) {
            oriBm = bitmap
        } else {
            bitmap.recycle()
        }


        // The border scan is posted to the main thread, where the bitmap and transform change, and
        // so is its clamp.
        this.launch(Dispatchers.Main) {
            calculateBorder()
        }

        invalidate()
    }

    /**
     * Returns a mutable copy, so changes made by the caller never reach the displayed bitmap; null
     * when no bitmap is set.
     */
    open val bitmap: Bitmap?
        get() {
        return bm?.copy(bm?.config, true)
    }

    /**
     * Output size comes from the displayed size: widthInMM 50 with dpm 10 gives 500 px. When the
     * sizes already match and the layer is not flipped, the matrix stays identity.
     */
    open fun getBitmapToEngrave(context: Context): Bitmap? {
        // Only scale and flip go into the matrix; mxRotate is not applied to the output.
        return if (this.oriBm != null) {
            val rotateAndScale = Matrix()
            val oriWidth = this.oriBm!!.width
            val oriHeight = this.oriBm!!.height
            val targetWidth = (this.widthInMM * this.canvasLayer.dpm).roundToInt()
            val targetHeight = (this.heightInMM * this.canvasLayer.dpm).roundToInt()
            // Negative scales mirror the image, and createBitmap shifts the result back into
            // positive coordinates; filtering is on for resampling.
            if (oriWidth != targetWidth || oriHeight != targetHeight || this.isFlipHorizontal || this.isFlipVertical) {
                rotateAndScale.setScale(
                    (targetWidth.toFloat() / oriWidth) * (if (this.isFlipHorizontal) -1f else 1f),
                    (targetHeight.toFloat() / oriHeight) * (if (this.isFlipVertical) -1f else 1f)
                )
            }
            Bitmap.createBitmap(
                this.oriBm!!,
                0,
                0,
                oriWidth,
                oriHeight,
                rotateAndScale,
                true
            )
        } else {
            // Without oriBm the source is reloaded from storage, blocking the caller until it is
            // decoded; project and task ids and sourceFilePath must be set.
            runBlocking(Dispatchers.Default) {
                val oriBm = SaveLoadHelper.loadBitmap(
                    context,
                    this@UserLayer.projectUUID!!,
                    this@UserLayer.taskUUID!!,
                    sourceFilePath!!
                )!!

                val rotateAndScale = Matrix()
                val oriWidth = oriBm.width
                val oriHeight = oriBm.height
                val targetWidth = (this@UserLayer.widthInMM * this@UserLayer.canvasLayer.dpm).roundToInt()
                val targetHeight = (this@UserLayer.heightInMM * this@UserLayer.canvasLayer.dpm).roundToInt()
                if (oriWidth != targetWidth || oriHeight != targetHeight || this@UserLayer.isFlipHorizontal || this@UserLayer.isFlipVertical) {
                    rotateAndScale.setScale(
                        (targetWidth.toFloat() / oriWidth) * (if (this@UserLayer.isFlipHorizontal) -1f else 1f),
                        (targetHeight.toFloat() / oriHeight) * (if (this@UserLayer.isFlipVertical) -1f else 1f)
                    )
                }
                Bitmap.createBitmap(
                    oriBm,
                    0,
                    0,
                    oriWidth,
                    oriHeight,
                    rotateAndScale,
                    true
                )
            }
        }
    }

    /**
     * Without a cached source, each call reloads it from storage and does not keep it.
     */
    fun getOriBitmap(context: Context): Bitmap? {
        if (this.oriBm != null) {
            println("getOriBitmap, oriBm!=null, " +
                    "oriBm: ${this.oriBm}")
            // The copy is immutable and separate, so recycling oriBm later does not affect it.
            return this.oriBm!!.copy(this.oriBm!!.config, false)
        }
        println("getOriBitmap, oriBm==null, " +
                "layerUUID: ${this.layerUUID}")
        return runBlocking(Dispatchers.Default) {
            SaveLoadHelper.loadBitmap(
                context,
                this@UserLayer.projectUUID!!,
                this@UserLayer.taskUUID!!,
                sourceFilePath!!
            )
        }
    }

    /**
     * Built from the processed display bitmap, not the source.
     */
    val thumbnailBitmap: Bitmap?
        get() {
        return if (bm != null) {
            BitmapHelper.bmpToThumbnailBmp(bm!!)
        } else {
            null
        }
    }

    /**
     * The isRecycled checks make repeated calls harmless; the fields still hold the recycled
     * objects afterwards.
     */
    open fun recycleBitmaps() {
        bm?.apply {
            if (!this.isRecycled) this.recycle()
        }
        oriBm?.apply {
            if (!this.isRecycled) this.recycle()
        }
    }

    /**
     * Uses the same layer transform as onDraw but leaves out flips and the canvas layer's
     * transform, so positions stay in canvas-layer pixels.
     */
    fun drawLayerOnTaskIcon(canvas: Canvas) {
        if (bm == null || !isVisible) return

        mx.setScale(mxScaleX, mxScaleY, layerCenterX!!, layerCenterY!!)
        mx.postRotate(mxRotate, layerCenterX!!, layerCenterY!!)
        mx.postTranslate(mxTranslateX, mxTranslateY)

        canvas.drawBitmap(
            bm!!,
            mx,
            null
        )
    }





    /**
     * Finds the opaque extent of the transformed image around its centre and turns it into clamp
     * margins, then posts a clamp pass.
     */
    fun calculateBorder() {
        val bitmap = this.bm!!
        val borderPoints = ArrayList<Array<Int>>()
        // For each column only the topmost and bottommost non-zero pixels are kept; fully empty
        // columns add nothing.
        for (i in 0 until bitmap.width) {
            for (j in 0 until bitmap.height) {
                try {
                    if (bitmap.getPixel(i, j) != 0) {
                        borderPoints.add(arrayOf(i, j))
                        break
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            for (j in bitmap.height-1 downTo 0) {
                if (bitmap.getPixel(i, j) != 0) {
                    borderPoints.add(arrayOf(i, j))
                    break
                }
            }
        }

        // The point rotation uses the negated angle.
        val cosv = cos(-mxRotate / 180.0f * Math.PI).toFloat()
        val sinv = sin(-mxRotate / 180.0f * Math.PI).toFloat()
        // Left and top start beyond any reachable extent so the first point replaces them; right
        // and bottom start at 0, the centre.
        var left = Math.max(bitmap.width, bitmap.height)*1.5f
        var right = 0f
        var top = Math.max(bitmap.width, bitmap.height)*1.5f
        var bottom = 0f
        val centerX = bitmap.width * 0.5f
        val centerY = bitmap.height * 0.5f

        // Offsets are taken from the bitmap centre and scaled per axis; at scale 2 and angle 0,
        // pixel 0 of a 100 px wide image gives -100.
        for (i in 0 until borderPoints.size) {
            val rotatedLeft =
                (borderPoints[i][0]-centerX) * mxScaleX * cosv +
                        (borderPoints[i][1]-centerY) * mxScaleY * sinv
            val rotatedTop =
                (borderPoints[i][1]-centerY) * mxScaleY * cosv -
                        (borderPoints[i][0]-centerX) * mxScaleX * sinv
            left = min(left, rotatedLeft)
            right = max(right, rotatedLeft)
            top = min(top, rotatedTop)
            bottom = max(bottom, rotatedTop)
        }

        // Extent beyond the unscaled half width; in that example |−100| − 50 gives borderLeft 50,
        // and an unscaled, unrotated, fully opaque image gives 0.
        borderLeft = (abs(left)-centerX)
        borderRight = (abs(right)-centerX)
        borderTop = (abs(top)-centerY)
        borderBottom = (abs(bottom)-centerY)

        // Posts the clamp to the main thread; needRerender lets onTranslate run with zero deltas
        // even if the layer is not selected.
        this.launch(Dispatchers.Main) {
            needRerender = true
            onTranslate(0f, 0f)
        }
    }

    /**
     * The outline is taken at displayed size, layerWidth × mxScaleX by layerHeight × mxScaleY,
     * without rotation or flips.
     */
    fun getContourCubFileBytes(squareContour: Boolean): ByteArray {
        val pathList: LinkedList<LinkedList<Point>> = LinkedList()
        val path: LinkedList<Point> = LinkedList()
        val scaledBitmap = Bitmap.createScaledBitmap(
            this.bm!!,
            (this.layerWidth!! * this.mxScaleX).roundToInt(),
            (this.layerHeight!! * this.mxScaleY).roundToInt(),
            true
        )

        val width = scaledBitmap.width
        val height = scaledBitmap.height
        var start: Point? = null

        // The square contour is the four corners of the scaled bitmap in clockwise order.
        if (squareContour) {
            path.add(Point(0, 0))
            path.add(Point(width-1, 0))
            path.add(Point(width-1, height-1))
            path.add(Point(0, height-1))
        } else {
            // First pass goes left to right along the top edge of each column, then the second
            // goes right to left along the bottom edge; for three columns the path is top0, top1,
            // top2, bottom2, bottom1, bottom0.
            for (i in 0 until width) {
                for (j in 0 until height) {
                    try {
                        if (scaledBitmap.getPixel(i, j) != 0) {

                            path.add(Point(i, j))
                            if (start == null) start = Point(i, j)
                            break
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
            for (i in width-1 downTo 0) {
                for (j in height-1 downTo 0) {
                    try {
                        if (scaledBitmap.getPixel(i, j) != 0) {
                            path.add(Point(i, j))
                            break
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
            // Repeating the first top point closes the outline.
            path.add(start!!)
        }

        pathList.add(path)
        scaledBitmap.recycle()

        return PathHelper.pathsListToBytes(pathList, width, height)
    }

    /**
     * Left edge of the scaled, unrotated image in mm; dpm 10, layerWidth 200 and scale 1.5 give
     * refX 15 and refOffset 10, so translate 100 yields 10 − 5 = 5 mm.
     */
    var offsetX: Float
        get() {
        val refPoint = layerRefX
        val refOffset = layerWidth!!/canvasLayer.dpm/2
        return (mxTranslateX/canvasLayer.dpm) - (refPoint - refOffset)
    }

        set(offsetX) {

        val refPoint = layerRefX
        val refOffset = layerWidth!!/canvasLayer.dpm/2
        // Inverse of the getter: 5 mm plus 5 gives 10 mm, so 100 px is written to translateX.
        val truePosition = offsetX + (refPoint - refOffset)

        translateX = truePosition * canvasLayer.dpm
    }

    /**
     * Bottom edge of the scaled image in mm, counted up from the canvas bottom.
     */
    var offsetY: Float
        get() {
        val refPoint = layerRefY
        val refOffset = layerHeight!!/canvasLayer.dpm/2
        // The first term is the gap below the unscaled frame; subtracting the scale growth moves
        // the reference to the scaled edge.
        return ((canvasLayer.layerHeight!! - layerHeight!! - mxTranslateY)/canvasLayer.dpm) - (refPoint - refOffset)
    }

        set(offsetY) {

        val refPoint = layerRefY
        val refOffset = layerHeight!!/canvasLayer.dpm/2
        val truePosition = offsetY + (refPoint - refOffset)

        // Inverse of the getter: converts a bottom-up value back into a top-down translate.
        translateY =
            canvasLayer.layerHeight!! - layerHeight!! - (truePosition*canvasLayer.dpm)
    }

    private var refX: Float? = null
    /**
     * The getter always returns half the scaled width in mm; values given to the setter are stored
     * in refX only.
     */
    open var layerRefX: Float
        get() {
        return widthInMM/2 // center point inside
    }
        set(ref) {
        refX = ref
    }

    private var refY: Float? = null
    open var layerRefY: Float
        get() {
        return heightInMM/2 // center point inside
    }
        set(ref) {
        refY = ref
    }

    /**
     * The centre does not move with scale because scaling is about the layer centre, so only the
     * unscaled half width is added.
     */
    var centerPositionX: Float
        get() {
        val halfWidth = layerWidth!! / canvasLayer.dpm / 2
        return (mxTranslateX/canvasLayer.dpm) + halfWidth
    }

        set(centerX) {
        translateX = (centerX - (layerWidth!! / canvasLayer.dpm) / 2) * canvasLayer.dpm
    }

    var centerPositionY: Float
        get() {
        val halfHeight = layerHeight!! / canvasLayer.dpm / 2
        // Measured up from the canvas bottom like offsetY.
        return ((canvasLayer.layerHeight!! - layerHeight!! - mxTranslateY)/canvasLayer.dpm) + halfHeight
    }

        set(centerY) {
        val centerYToTopLeft = (centerY - (layerHeight!!/canvasLayer.dpm)/2) * canvasLayer.dpm
        // Inverse of the getter, turning a bottom-up centre into a top-down translate.
        translateY = -1 * (centerYToTopLeft - canvasLayer.layerHeight!! + layerHeight!!)
    }

    /**
     * Displayed width in mm: layerWidth 200, scale 1.5 and dpm 10 give 30.
     */
    val widthInMM: Float
        get() {
            return (layerWidth!! * mxScaleX) / canvasLayer.dpm
        }

    val heightInMM: Float
        get() {
            return (layerHeight!! * mxScaleY) / canvasLayer.dpm
        }

    /**
     * Inverse of widthInMM: 30 mm at dpm 10 with layerWidth 200 sets scale 1.5; there is no redraw
     * or border update here.
     */
    fun setWidthInMM(width: Float, fixed: Boolean) {
        mxScaleX = (width* canvasLayer.dpm) / layerWidth!!
        // fixed copies the factor to the other axis, so both scales match and the bitmap keeps its
        // aspect ratio.
        if (fixed) mxScaleY = mxScaleX
    }

    fun setHeightInMM(height: Float, fixed: Boolean) {
        mxScaleY = (height* canvasLayer.dpm) / layerHeight!!
        if (fixed) mxScaleX = mxScaleY
    }

    private val thumbnailRatio = 16

    private var oriOffsetX = 0f
    private var oriOffsetY = 0f
    /**
     * Saves the mm offsets; it must run before refreshCanvas, which otherwise restores zero
     * offsets.
     */
    fun readyToRefreshCanvas() {
        oriOffsetX = offsetX
        oriOffsetY = offsetY
    }

    /**
     * The offset setters re-derive the translate from the current canvasLayer size and dpm, so the
     * saved mm position holds even if those changed, and the borders are then measured again and
     * clamped.
     */
    fun refreshCanvas() {
        offsetX = oriOffsetX
        offsetY = oriOffsetY
        calculateBorder()
    }
}
