/*
 * Paints a white drawing surface, with an optional grid every 100 units, through a
 * scale-then-translate matrix, and keeps that matrix in step with panning, pinch zoom,
 * fit-to-content, reset and real-size views. Scaling is uniform: mxScaleX serves both axes and is
 * always applied about the layer centre. shiftX/shiftY mirror the screen position of the surface's
 * top-left corner, and every method that changes the scale or translation recomputes them so that
 * onTranslate's bounds stay correct. setWorkspaceWidthAndHeight must run before onTranslate or
 * focusOn, which read the workspace size with !!.
 */
package com.torravik.cubiio2.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min

class CanvasLayer(    context: Context,
                      width:Int,
                      height:Int,
                      density: Float,
                      dotsPerMM: Int) : Layer(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Null until setWorkspaceWidthAndHeight runs; onTranslate and focusOn throw
     * NullPointerException before then.
     */
    private var workspaceWidth:Int? = null
    private var workspaceHeight:Int? = null
    var marginStart:Float = 0.0f
    var marginTop:Float = 0.0f
    var density:Float = 1f
    var dpm:Int = 10
    var initScale:Float = 1.0f
    var showGrid:Boolean = false
    /**
     * Equals mxTranslateX + layerWidth*(1-mxScaleX)/2, because scaling about the centre moves the
     * left edge; e.g. width 1000, scale 2, translate 700 gives 200.
     */
    private var shiftX:Float = 0.0f
    private var shiftY:Float = 0.0f
    init {
        this.density = density
        this.dpm = dotsPerMM
        this.initScale = 1.0f
        this.shiftX = 0.0f
        this.shiftY = 0.0f
        this.layerWidth = width.toFloat()
        this.layerHeight = height.toFloat()
        this.layerCenterX = width/2.0f
        this.layerCenterY = height/2.0f
        paint.setColor(Color.rgb(255,255,255))
        gridPaint.setColor(Color.rgb(209,209,211))
        gridPaint.setStyle(Paint.Style.STROKE)
        gridPaint.setStrokeWidth(1f)
    }

    /**
     * Both are empty; zoom goes through the four-argument onScale instead.
     */
    override fun onScale(scaleXChange: Float, scaleYChange: Float) {}

    override fun onRotate(rotateChange: Float) {}

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // setScale overwrites the matrix each frame, so it is rebuilt from the fields rather than
        // accumulated across draws.
        mx.setScale(mxScaleX,mxScaleX,layerCenterX!!,layerCenterY!!)
        mx.postTranslate(mxTranslateX,mxTranslateY)
        canvas?.concat(mx)
        // Draw a white background
        canvas?.drawRect(0f, 0f,layerWidth!!, layerHeight!!, paint)
        if(showGrid) {
            val pts: MutableList<Float> = mutableListOf()

            // Each line adds four floats (start x, y, end x, y), as drawLines expects; a width of
            // 1000 gives lines at 0 to 900 with none on the right edge.
            var i = 0.0f
            while(i < layerWidth!!){
                pts.add(i)
                pts.add(0.0f)

                pts.add(i)
                pts.add(layerHeight!!)

                i += 100f
            }
            var j:Float = 0.0f
            while(j < layerHeight!!){
                pts.add(0f)
                pts.add(j)

                pts.add(layerWidth!!)
                pts.add(j)

                j += 100f
            }
            canvas?.drawLines(pts.toFloatArray(), gridPaint)
        }
    }
    /**
     * Makes the top-left corner land on the margins despite scaling about the centre: width 1000,
     * scale 0.6 gives translate = margin - 200, and the left edge = translate + 200 = margin.
     */
    private fun initTranslateXY(){
        this.mxTranslateX = marginStart + layerWidth!! * (mxScaleX-1) * 0.5f
        this.mxTranslateY = marginTop + layerHeight!! * (mxScaleX-1) * 0.5f
    }
    override fun onTranslate(xChange: Float, yChange: Float) {
        val x:Float = this.shiftX + xChange
        val y:Float = this.shiftY + yChange
        // Keeps at least 1/16 of the scaled surface on screen; with width 1000 and scale 0.8, the
        // left edge may range from -750 to workspaceWidth - 50.
        val xMin:Float = -this.layerWidth!!*this.mxScaleX*15/16
        val xMax:Float = this.workspaceWidth!!.toFloat()-this.layerWidth!!*this.mxScaleX/16
        val yMin:Float = -this.layerHeight!!*this.mxScaleX*15/16
        val yMax:Float = this.workspaceHeight!!.toFloat()-this.layerHeight!!*this.mxScaleX/16
        if(x < xMin || x > xMax){
            // Out of range, the translation snaps so the edge sits on the bound that was crossed,
            // picked by the sign of x, while shiftX keeps its last accepted value.
            if(x > 0){
                this.mxTranslateX = xMax - this.layerWidth!!*(1-this.mxScaleX)/2
            }else{
                this.mxTranslateX = xMin - this.layerWidth!!*(1-this.mxScaleX)/2
            }
        }else{
            this.mxTranslateX += xChange
            this.shiftX = x
        }
        if(y < yMin || y > yMax){
            if(y > 0){
                this.mxTranslateY = yMax - this.layerHeight!!*(1-this.mxScaleX)/2
            }else{
                this.mxTranslateY = yMin - this.layerHeight!!*(1-this.mxScaleX)/2
            }
        }else{
            this.mxTranslateY += yChange
            this.shiftY = y
        }
        invalidate()
    }
    /**
     * Zooms about the screen point (x, y): it converts that point to layer coordinates, then
     * shifts the translation so the point stays put; with scale 1 to 2 and layerX 100, the left
     * edge moves by -100.
     */
    fun onScale(scaleXChange: Float, scaleYChange: Float, x:Float,y:Float) {
        val newScale = mxScaleX * scaleXChange
        shiftX = mxTranslateX + layerWidth!!*(1-this.mxScaleX)/2
        shiftY = mxTranslateY + layerHeight!!*(1-this.mxScaleX)/2
        val layerX:Float =(x - shiftX)/mxScaleX
        val layerY:Float =(y - shiftY)/mxScaleX
        mxTranslateX += (layerCenterX!!-layerX)*(newScale-this.mxScaleX)
        mxTranslateY += (layerCenterY!!-layerY)*(newScale-this.mxScaleX)
        mxScaleX = newScale
        // the edges as zoomed, which onTranslate pans and bounds from
        shiftX = mxTranslateX + layerWidth!!*(1-this.mxScaleX)/2
        shiftY = mxTranslateY + layerHeight!!*(1-this.mxScaleX)/2
        invalidate()
    }
    fun setWorkspaceWidthAndHeight(widthIn:Int,heightIn:Int){
        this.workspaceWidth = widthIn
        this.workspaceHeight = heightIn
        // Fits the surface to 60% of the workspace width only; workspace 1080 and layer 1800 give
        // 0.36 and marginStart 216.
        this.initScale = this.workspaceWidth!!.toFloat() * 0.6f / this.layerWidth!!
        this.marginStart = (this.workspaceWidth!!.toFloat()-this.layerWidth!!* this.initScale)/2
        this.marginTop = (this.workspaceHeight!!.toFloat()-this.layerHeight!!* this.initScale)/2
        resetMatrix()
    }
    fun resetMatrix(){
        this.mxScaleX = this.initScale
        this.mxTranslateX = marginStart
        this.mxTranslateY = marginTop
        this.mxRotate = 0f
        this.shiftX = marginStart
        this.shiftY = marginTop
        // Replaces the translation set just above with its centre-compensated form, so that it
        // agrees with shiftX/shiftY at the margins.
        this.initTranslateXY()
        invalidate()
    }
    /**
     * Builds the bounding box and mean centre of the UserLayer entries, each scaled about its own
     * centre.
     */
    fun focusOn(layers:List<Layer>){
        var maxx:Float = 0.0f
        var minx:Float = this.layerWidth!!
        var maxy:Float = 0.0f
        var miny:Float = this.layerHeight!!

        var xAvg:Float = 0.0f
        var yAvg:Float = 0.0f

        layers.forEach{
            if(it is UserLayer){
                val x1:Float = it.translateX + it.layerWidth!!*it.scale[0]- (1f*it.layerWidth!!*(it.scale[0]-1))/2f
                val y1:Float = it.translateY + it.layerHeight!!*it.scale[1]- (1f*it.layerHeight!!*(it.scale[1]-1))/2f
                val x0:Float = it.translateX - (1f*it.layerWidth!!*(it.scale[0]-1))/2f
                val y0:Float = it.translateY - (1f*it.layerHeight!!*(it.scale[1]-1))/2f
                xAvg += it.translateX + it.layerCenterX!!*it.scale[0] - (1f*it.layerWidth!!*(it.scale[0]-1))/2f
                yAvg += it.translateY + it.layerCenterY!!*it.scale[1] - (1f*it.layerHeight!!*(it.scale[1]-1))/2f

                maxx = max(x1,maxx)
                maxy =  max(y1,maxy)
                minx = min(x0,minx)
                miny =  min(y0,miny)
            }
        }

        // Divides by every entry, UserLayer or not; an empty list gives NaN.
        xAvg /= layers.size
        yAvg /= layers.size

        val xScale = ((this.workspaceWidth!!.toFloat()*0.8)/(maxx-minx)).toFloat()
        val yScale = ((this.workspaceHeight!!.toFloat()*0.8)/(maxy-miny)).toFloat()

        // Fits the box into 80% of the workspace on the tighter axis.
        val scale:Float = min(xScale,yScale)
        // Maps the mean centre to the workspace centre, since a point p lands at translate +
        // (layerWidth/2)(1-scale) + scale*p.
        val translateX = (this.workspaceWidth!!.toFloat())/2 + this.layerWidth!!*(scale-1)*0.5f - scale*xAvg
        val translateY = (this.workspaceHeight!!.toFloat())/2 + this.layerHeight!!*(scale-1)*0.5f - scale*yAvg

        this.mxScaleX = scale
        this.mxTranslateX = translateX
        this.mxTranslateY = translateY

        this.shiftX = this.mxTranslateX + this.layerWidth!!*(1-this.mxScaleX)/2
        this.shiftY = this.mxTranslateY + this.layerHeight!!*(1-this.mxScaleX)/2
        invalidate()
    }
    fun oneToOne(){
        // One layer unit becomes 1/dpm mm: 160*density pixels per inch over 25.4 mm per inch;
        // density 2 and dpm 10 give about 1.26.
        this.mxScaleX = 160*this.density/(this.dpm* 25.4f)
        this.initTranslateXY()
        this.shiftX = this.mxTranslateX + this.layerWidth!!*(1-this.mxScaleX)/2
        this.shiftY = this.mxTranslateY + this.layerHeight!!*(1-this.mxScaleX)/2
        invalidate()
    }
    /**
     * Resets size and resolution the same way init does; initScale returns to 1, the margins stay
     * as they were, and nothing is redrawn until setWorkspaceWidthAndHeight is called again.
     */
    fun update(       width:Int,
                      height:Int,
                      density: Float,
                      dotsPerMM:Int
    ){
        this.density = density
        this.dpm = dotsPerMM
        this.initScale = 1.0f
        this.shiftX = 0.0f
        this.shiftY = 0.0f
        this.layerWidth = width.toFloat()
        this.layerHeight = height.toFloat()
        this.layerCenterX = width/2.0f
        this.layerCenterY = height/2.0f
    }
}
