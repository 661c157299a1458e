/*
 * Holds engraving settings and progress per layer position, keyed by the same index in both maps,
 * plus height, timing and counters.
 */
package com.torravik.cubiio2

class EngraveStatus {
    val params = mutableMapOf<Int, EngraveParams>()
    val progresses = mutableMapOf<Int, Int>()
    var engraveHeight = 0f
    var isEngraving = false
    var currentWorkId = 0
    var totalWorkNum = 0
    var totalProgress = 0;
    var engravingStartTime = 0L;
    var engravingTimePrevious = 0L;

    fun resetStatus(engraveStatus: EngraveStatus) {
        params.clear()
        progresses.clear()
        params.putAll(engraveStatus.params)
        progresses.putAll(engraveStatus.progresses)
        // Only the two maps are copied here; height, flags and timing keep this instance's own
        // values.
        totalWorkNum = params.size
    }

    fun clear() {
        params.clear()
        progresses.clear()
    }

    fun setParams(position: Int, power: String, speed: String, repeat: String, material: String) {
        params[position] = EngraveParams(power, speed, repeat, material)
    }
}
