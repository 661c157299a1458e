/*
 * Splits a multipart/form-data body on the boundary taken from the Content-Type header and gives
 * each part's name, filename, type and raw bytes. A missing boundary, or a part without a closing
 * delimiter, ends parsing with the parts read so far.
 */
package stubs.http

import java.util.Locale

/** One part of a multipart upload, as received. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** Reads a multipart/form-data body into its parts, in the order they were sent. */
object Multipart {
    fun parse(contentType: String, body: ByteArray): List<Part> {
        val parts = ArrayList<Part>()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return parts
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        var pos = indexOf(body, delimiter, 0)
        if (pos < 0) return parts
        pos += delimiter.size
        while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            val headersStart = pos + 2
            val headersEnd = indexOf(body, headerEnd, headersStart)
            if (headersEnd < 0) break
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).lines()
            val contentStart = headersEnd + headerEnd.size
            val contentEnd = indexOf(body, nextDelimiter, contentStart)
            if (contentEnd < 0) break
            val disposition = header(headers, "content-disposition") ?: ""
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (name != null) {
                parts.add(
                    Part(
                        unescape(name),
                        fileName?.let { unescape(it) },
                        header(headers, "content-type"),
                        body.copyOfRange(contentStart, contentEnd)
                    )
                )
            }
            pos = contentEnd + nextDelimiter.size
        }
        return parts
    }

    private fun header(lines: List<String>, name: String): String? {
        val line = lines.firstOrNull { it.lowercase(Locale.ROOT).startsWith("$name:") } ?: return null
        return line.substringAfter(':').trim()
    }

    // OkHttp writes these three characters escaped inside a quoted name or filename.
    private fun unescape(s: String) = s.replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r")

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        var i = from
        while (i <= data.size - pattern.size) {
            var j = 0
            while (j < pattern.size && data[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return -1
    }
}
