package com.torravik.cubiio2

/**
 * class set file done reference
 */
class SetFileDoneReference(private val setFileDone: SetFileDoneAction): () -> Unit{
    /**
     * set file done function
     */
    override fun invoke() {
        // Only forwards to the wrapped action and adds nothing.
        setFileDone.invoke()
    }
}
