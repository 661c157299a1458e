/*
 * Samples an axis-aligned ellipse around (cx, cy) by stepping theta; theta starts above
 * SvgReader.M2_PI, so nothing is produced before reset.
 */
package com.torravik.cubiio2.helper

class SvgEllipse {

    var cx: Float = 0f
    var cy: Float = 0f

    var rx: Float = 0f
    var ry: Float = 0f

    var theta = SvgReader.M2_PI + 1
    var points = 10
    var dTheta: Double = 0.0

    fun isFirstPoint(): Boolean {
        return this.theta == 0.0
    }

    fun hasNext(): Boolean {
        return this.theta <= SvgReader.M2_PI
    }

    fun nextPoint(): SvgVector {
        val v = SvgVector()
        v.x = this.rx * Math.cos(theta) + this.cx
        v.y = this.ry * Math.sin(theta) + this.cy
        this.theta += this.dTheta
        return v
    }

    fun reset() {
        this.theta = 0.0
        // The step count is M2_PI times the smaller radius times 10, truncated; the <= in hasNext
        // lets theta reach M2_PI so the outline can close.
        this.points = (SvgReader.M2_PI * Math.min(this.rx, this.ry) * 10).toInt()
        this.dTheta = SvgReader.M2_PI / this.points
    }

    override fun toString(): String {
        return "(cx: " + this.cx + ", cy: " + this.cy + "), " +
                "(rx: " + this.rx + ", ry: " + this.ry + ")"
    }

}
