/*
 * Samples a quadratic Bézier curve through p0, p1 and p2 in t steps of 0.001, staying idle at t =
 * 2 until reset.
 */
package com.torravik.cubiio2.helper

class SvgQuadraticCurve {

    var t = 2.0f

    var p0 = SvgVector()
    var p1 = SvgVector()
    var p2 = SvgVector()
    var p3 = SvgVector()

    fun reset() {
        this.t = 0.0f
    }

    val isFirstPoint: Boolean
        get() = this.t == 0.0f

    /**
     * Unlike the cubic curve, the test is t <= 1, allowing a sample near t = 1.
     */
    fun hasNext(): Boolean {
        return this.t <= 1
    }

    fun nextPoint(): SvgVector {
        val v = SvgVector()
        val u = 1 - this.t
        v.x = Math.pow(u * 1.0, 2.0) * this.p0.x + 2 * u * this.t * this.p1.x + Math.pow(this.t * 1.0, 2.0) * this.p2.x
        v.y = Math.pow(u * 1.0, 2.0) * this.p0.y + 2 * u * this.t * this.p1.y + Math.pow(this.t * 1.0, 2.0) * this.p2.y
        this.t += 0.001f
        return v
    }
}
