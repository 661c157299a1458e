/*
 * Samples a cubic Bézier curve from control points p0 to p3 in steps of 0.001 in t. t starts at 2,
 * so hasNext is false until reset sets it to 0.
 */
package com.torravik.cubiio2.helper

class SvgCubicCurve {

    var p0 = SvgVector()
    var p1 = SvgVector()
    var p2 = SvgVector()
    var p3 = SvgVector()

    var t = 2.0f

    fun reset() {
        this.t = 0.0f
    }

    val isFirstPoint: Boolean
        get() = this.t == 0.0f

    /**
     * The test is t < 1, so no sample is taken at t = 1 itself.
     */
    fun hasNext(): Boolean {
        return this.t < 1
    }

    fun nextPoint(): SvgVector {
        //B(t) = (1-t)**3p0 + 3(1-t)**2tp1 + 3(1-t)t**2p2 + t**3p3
        val v = SvgVector()
        val u = 1 - this.t
        v.x = Math.pow(u * 1.0, 3.0) * this.p0.x + 3 * Math.pow(u * 1.0, 2.0) * this.t * this.p1.x + 3 * u * Math.pow(this.t * 1.0, 2.0) * this.p2.x + Math.pow(this.t * 1.0, 3.0) * this.p3.x
        v.y = Math.pow(u * 1.0, 3.0) * this.p0.y + 3 * Math.pow(u * 1.0, 2.0) * this.t * this.p1.y + 3 * u * Math.pow(this.t * 1.0, 2.0) * this.p2.y + Math.pow(this.t * 1.0, 3.0) * this.p3.y
        this.t += 0.001f
        return v
    }
}
