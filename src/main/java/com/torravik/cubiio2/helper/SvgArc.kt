/*
 * Converts an SVG endpoint-style elliptical arc into a center, radii and angle range, then samples
 * points along it. Callers set the endpoint, radius, rotation and flag fields, call reset to solve
 * for the center, then loop hasNext and nextPoint, which walks theta by dTheta and maps each point
 * through ellipseTransform.
 */
package com.torravik.cubiio2.helper

class SvgArc {
    /**
     * x, y is the arc's end and xCurrent, yCurrent its start; reset measures the chord between
     * them.
     */
    var x: Float = 0f
    var y: Float = 0f

    var pointIndex: Int = 0
    var xAxisRotation: Float = 0f
    var largeArcFlag: Int = 0
    var sweepFlag: Int = 0

    var ellipseTransform = Transform()
    var center = SvgVector()
    var dTheta: Float = 0f
    var theta: Float = 0f
    var points: Long = 0L
    var rx: Float = 0f
    var ry: Float = 0f
    var startTheta: Float = 0f
    var endTheta: Float = 0f
    var yCurrent: Float = 0f
    var xCurrent: Float = 0f


    /**
     * Overwrites sweepFlag and largeArcFlag with SvgReader constants and may enlarge rx and ry, so
     * a second call does not see the raw inputs.
     */
    fun reset() {
        this.pointIndex = 0
        this.ellipseTransform.offset.x = 0.0
        this.ellipseTransform.offset.y = 0.0
        val rotation = Transform()
        rotation.setRotation(-this.xAxisRotation.toDouble())

        val p1 = SvgVector()
        p1.x = (this.x - this.xCurrent).toDouble()
        p1.y = (this.y - this.yCurrent).toDouble()

        // Rotating by -xAxisRotation puts the chord in the ellipse's own axes.
        rotation.transform(p1)

        val xT = (p1.x / this.rx).toFloat()
        val yT = p1.y / this.ry
        val ul = (xT * xT + yT * yT).toFloat()
        // xT, yT are the chord in unit-radius space and ul is its squared length; two centers
        // exist when ul < 4. The value is the square root's argument for the start point's x
        // below. Example: xT=0, yT=1 gives ul=1 and 3.
        val ry2rx2 = (4 / ul - 1) * (yT * yT).toFloat()
        var xa: Float
        var ya: Float
        val startFromCenter = SvgVector()
        val endFromCenter = SvgVector()
        if (this.sweepFlag == 0)
            this.sweepFlag = SvgReader.CW
        else
            this.sweepFlag = SvgReader.CCW
        if (this.largeArcFlag == 0)
            this.largeArcFlag = SvgReader.SMALL_ARC
        else
            this.largeArcFlag = SvgReader.LARGE_ARC
        if (ul >= 4f) {
            // There is only one center
            if (ul > 4f) {
                this.rx *= (Math.sqrt(ul.toDouble()) / 2).toFloat()
                this.ry *= (Math.sqrt(ul.toDouble()) / 2).toFloat()
            }
            // With a single center at the chord midpoint, startFromCenter and endFromCenter hold the
            // start and end points relative to that center.
            p1.divide(2.0)
            startFromCenter.x = -p1.x
            startFromCenter.y = -p1.y
            endFromCenter.x = p1.x
            endFromCenter.y = p1.y

            this.startTheta = Math.atan2(startFromCenter.y / this.ry, startFromCenter.x / this.rx).toFloat()
            this.endTheta = Math.atan2(endFromCenter.y / this.ry, endFromCenter.x / this.rx).toFloat()
        } else {

            // xa, ya is the start point on the unit-radius ellipse, taken from one root; with yT
            // zero, ya comes from the unit circle instead.
            xa = (-xT + Math.sqrt(ry2rx2.toDouble()).toFloat()) / 2
            ya = if (yT != 0.0) (-ul / 2 - xT * xa) / yT.toFloat() else Math.sqrt(1.0 - xa * xa).toFloat()
            this.startTheta = Math.atan2(ya.toDouble(), xa.toDouble()).toFloat()
            startFromCenter.x = this.rx.toDouble() * Math.cos(this.startTheta.toDouble()).toFloat()
            startFromCenter.y = this.ry.toDouble() * Math.sin(this.startTheta.toDouble()).toFloat()
            endFromCenter.x = startFromCenter.x + p1.x
            endFromCenter.y = startFromCenter.y + p1.y
            val p2 = SvgVector()
            p2.x = -startFromCenter.x
            p2.y = -startFromCenter.y

            // The sign of cross tells which side of the chord this center lies on; when its
            // product with the mapped flags is negative, the other root is used.
            val cross = (p1.x * p2.y - p1.y * p2.x).toFloat()

            if (this.sweepFlag * this.largeArcFlag * cross < 0) {
                xa = (-xT - Math.sqrt(ry2rx2.toDouble()).toFloat()) / 2
                ya = if (yT != 0.0) (-ul / 2 - xT * xa) / yT.toFloat() else -ya
                this.startTheta = Math.atan2(ya.toDouble(), xa.toDouble()).toFloat()
                startFromCenter.x = this.rx.toDouble() * Math.cos(this.startTheta.toDouble()).toFloat()
                startFromCenter.y = this.ry.toDouble() * Math.sin(this.startTheta.toDouble()).toFloat()
                endFromCenter.x = startFromCenter.x + p1.x
                endFromCenter.y = startFromCenter.y + p1.y
            }

            this.endTheta = Math.atan2(endFromCenter.y / this.ry, endFromCenter.x / this.rx).toFloat()
        }
        // Shifting negative atan2 results up by SvgReader.M2_PI puts both angles in one range
        // before subtracting.
        if (this.startTheta < 0)
            this.startTheta += SvgReader.M2_PI.toFloat()
        if (this.endTheta < 0)
            this.endTheta += SvgReader.M2_PI.toFloat()

        // Wrapping makes da non-negative for CCW and non-positive for CW.
        var da = this.endTheta - this.startTheta
        if (this.sweepFlag == SvgReader.CCW && da < 0) {
            da += SvgReader.M2_PI.toFloat()
        } else if (this.sweepFlag == SvgReader.CW && da > 0) {
            da -= SvgReader.M2_PI.toFloat()
        }

        // Larger radii get more samples; if this rounds to 0, hasNext is false at once.
        this.points = java.lang.Math.round(SvgReader.M2_PI * Math.min(this.rx, this.ry) * 2)
        this.dTheta = da / this.points
        // Rotating forward undoes the chord rotation, so the end offset is back in the original
        // frame.
        rotation.setRotation(this.xAxisRotation.toDouble())
        rotation.transform(endFromCenter)

        this.ellipseTransform.setRotation(this.xAxisRotation.toDouble())
        // Rotating the end offset back to the original frame and subtracting it from (x, y) puts
        // the ellipse center in ellipseTransform's offset.
        this.ellipseTransform.offset.x = this.x - endFromCenter.x
        this.ellipseTransform.offset.y = this.y - endFromCenter.y

        this.theta = this.startTheta

    }

    fun isFirstPoint(): Boolean {
        return this.pointIndex == 0
    }

    operator fun hasNext(): Boolean {
        return this.pointIndex.toLong() < points
    }

    /**
     * Computes the axis-aligned point at theta, then advances theta; ellipseTransform rotates it
     * and moves it to the center. Since theta starts at startTheta and takes points steps, the
     * last sample lies one dTheta before endTheta.
     */
    fun nextPoint(): SvgVector {
        val v = SvgVector()
        v.x = this.rx.toDouble() * Math.cos(this.theta.toDouble()).toFloat()
        v.y = this.ry.toDouble() * Math.sin(this.theta.toDouble()).toFloat()
        this.theta += this.dTheta
        this.pointIndex++
        ellipseTransform.transform(v)
        return v
    }

    /**
     * Flags print their mapped values once reset has run.
     */
    override fun toString(): String {
        return "\"rx\":  " + this.rx + ", \"ry\": " + this.ry +
                ", \"x-axis-rotate\": " + this.xAxisRotation + ", \"sweep-flag\": " +
                this.sweepFlag + ", \"large-arc-flag\": " + this.largeArcFlag +
                ", \"x\": " + this.x + ", \"y\": " + this.y + ", \"x_current\": " +
                this.xCurrent + ", \"y_current\": " + this.yCurrent
    }
}
