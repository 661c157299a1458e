/*
 * Rotates a point about reference by the cached angle, scales it, then shifts it by offset,
 * writing the result back into the same SvgVector.
 */
package com.torravik.cubiio2.helper

class Transform {
    /**
     * Assigning rotate directly leaves the cached sin/cos unchanged. Only setRotation updates them.
     */
    var rotate = 0.0
    private var s = 0.0
    private var c = 1.0
    var reference = SvgVector()
    var offset = SvgVector()
    var scale = 1.0

    fun setRotation(value: Double) {
        this.rotate = value
        this.c = Math.cos(value)
        this.s = Math.sin(value)
    }

    /**
     * Example: rotation π/2, reference 0, scale 1 maps (1, 0) to (0, 1).
     */
    fun transform(v: SvgVector) {
        val xt = (v.x - this.reference.x) * this.c - (v.y - this.reference.y) * this.s
        val yt = (v.x - this.reference.x) * this.s + (v.y - this.reference.y) * this.c
        v.x = this.reference.x + offset.x + xt * scale
        v.y = this.reference.y + offset.y + yt * scale
    }
}
