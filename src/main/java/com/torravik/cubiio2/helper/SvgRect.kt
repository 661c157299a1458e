package com.torravik.cubiio2.helper

class SvgRect {
    /**
     * Starting at 5 means nothing is emitted before reset(). After reset, the corners (x,y),
     * (x+width,y), (x+width,y+height), (x,y+height) and (x,y) again, which closes the outline.
     */
    var index: Byte = 5

    var x: Float = 0f
    var y: Float = 0f
    var width: Float = 0f
    var height: Float = 0f

    fun isFirstPoint(): Boolean {
        return this.index.toInt() == 0
    }

    fun hasNext(): Boolean {
        return this.index < 5
    }

    fun nextPoint(): SvgVector {
        val v = SvgVector()
        v.x = (if (index.toInt() == 1 || index.toInt() == 2) this.x + this.width else this.x).toDouble()
        v.y = (if (index.toInt() == 2 || index.toInt() == 3) this.y + this.height else this.y).toDouble()
        this.index++
        return v
    }

    fun reset() {
        this.index = 0
    }
}
