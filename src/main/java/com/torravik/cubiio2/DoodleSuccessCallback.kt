/*
 * Forwards each received byte array unchanged to the wrapped doodle handler.
 */
package com.torravik.cubiio2

class DoodleSuccessCallback(private val handler: RecyclerviewClickDoodleHandler) : (ByteArray) -> Unit{
    override fun invoke(byteArray: ByteArray) {
        handler.invoke(byteArray)
    }
}
