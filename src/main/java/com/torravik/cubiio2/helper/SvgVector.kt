package com.torravik.cubiio2.helper

/**
 * Mutable 2-D point of the SVG reader. Not a data class: SvgReader has its own copy(p) that sets
 * a point from another one.
 */
class SvgVector {
    var x: Double = 0.0
    var y: Double = 0.0

    fun divide(d: Double) {
        this.x /= d
        this.y /= d
    }
}
