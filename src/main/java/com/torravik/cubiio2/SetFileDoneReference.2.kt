package com.torravik.cubiio2

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reports the name "setFileDone" and forwards each call to the wrapped callback.
 */
internal class SetFileDoneReference(val setFileDone: GcodeDoneCallback) : FunctionReferenceImpl(0, null, "setFileDone", "invoke()V", 0), Function0<Unit> {
    override fun invoke() {
        setFileDone.invoke()
    }
}
