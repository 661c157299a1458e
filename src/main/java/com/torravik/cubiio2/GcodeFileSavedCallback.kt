package com.torravik.cubiio2

/**
 * Forwards each call to the wrapped callback.
 */
internal class GcodeFileSavedCallback(val setFileDone: GcodeDoneCallback) : Function0<Unit> {
    override fun invoke() {
        setFileDone.invoke()
    }
}
