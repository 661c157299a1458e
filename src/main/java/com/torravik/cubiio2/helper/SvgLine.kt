/*
 * Yields a line segment's two endpoints, (x1, y1) then (x2, y2). index starts at 2, so hasNext is
 * false until reset sets it to 0; each nextPoint advances it by one.
 */
package com.torravik.cubiio2.helper

class SvgLine {
    var index: Byte = 2

    var x1: Float = 0f
    var x2: Float = 0f
    var y1: Float = 0f
    var y2: Float = 0f


    fun isFirstPoint(): Boolean {
        return this.index.toInt() == 0
    }

    fun hasNext(): Boolean {
        return this.index < 2
    }

    fun nextPoint(): SvgVector {
        val v = SvgVector()
        v.x = (if (index.toInt() == 0) this.x1 else this.x2).toDouble()
        v.y = (if (index.toInt() == 0) this.y1 else this.y2).toDouble()
        this.index++
        return v
    }

    fun reset() {
        this.index = 0
    }

    override fun toString(): String {
        return "(x1: " + this.x1 + ", y1: " + this.y1 + "), (x2: " + this.x2 + ", y2: " + this.y2 + ")"
    }
}
