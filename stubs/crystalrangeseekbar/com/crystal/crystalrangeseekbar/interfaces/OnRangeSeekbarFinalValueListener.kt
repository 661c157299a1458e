// Stand-in for the range seek bar library (com.crystal:crystalrangeseekbar), which no registry serves:
// the listener that the app sets to hear the two values once the user lets go of a thumb.
package com.crystal.crystalrangeseekbar.interfaces

interface OnRangeSeekbarFinalValueListener {
    fun finalValue(minValue: Number?, maxValue: Number?)
}
