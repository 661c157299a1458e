/*
 * Wraps another OkHttp request body so that, while it is written out, each chunk passing through a
 * counting sink reports the upload percentage for one file name to a listener. The content type
 * and length come from the wrapped body.
 */
package com.torravik.cubiio2

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import okio.Sink

class ProgressRequestBody(
    private val mDelegate: RequestBody,
    private val mListener: Listener,
    private val mFileName: String
) : RequestBody() {
    private var mCountingSink: CountingSink? = null
    override fun contentType(): MediaType? {
        return mDelegate.contentType()
    }

    override fun contentLength(): Long {
        try {
            return mDelegate.contentLength()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return -1
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // A new counter is made for each writeTo, so a repeated write starts counting again from
        // zero.
        mCountingSink = CountingSink(sink)
        val bufferedSink: BufferedSink = mCountingSink!!.buffer()
        mDelegate.writeTo(bufferedSink)
        bufferedSink.flush()
    }

    private inner class CountingSink constructor(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten: Long = 0
        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            // The percentage is rounded up, so 8192 of 20000 bytes gives ceil(40.96) = 41, and an
            // unknown length of -1 yields negative values.
            mListener.onProgress(
                mFileName,
                Math.ceil(bytesWritten * 100.0 / contentLength()).toInt()
            )
        }
    }

    interface Listener {
        fun onProgress(fileName: String, progress: Int)
    }
}
