// Stand-in for the maker's firmware download server (http://download.vendor.example, hosts.md §2):
// /latest.json names the newest firmware version, /device/fw/latest serves that firmware file.
// The file's format is the one EngraverStandIn applies through /update-fw: the first line is the
// version string, the rest is the image.
package stubs.engraver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.http.Json
import stubs.http.halt
import stubs.http.serve
import java.net.InetSocketAddress

class FirmwareServerStandIn(
    private val host: String,
    private val port: Int = 80,
    version: String = "1.2.0"
) {
    private var server: HttpServer? = null

    /** The newest firmware version; a test may publish a newer one. */
    @Volatile
    var version: String = version

    /** How many times the firmware file was downloaded. */
    @Volatile
    var downloads: Int = 0
        private set

    fun start() {
        server = serve(HttpServer.create(InetSocketAddress(host, port), 50), "firmware-server-stand-in", ::handle)
    }

    fun stop() {
        halt(server)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            exchange.requestBody.readBytes()
            val v = version
            val (code, type, bytes) = when {
                exchange.requestMethod != "GET" -> Triple(405, "text/plain", "Method not allowed".toByteArray())
                exchange.requestURI.path == "/latest.json" ->
                    Triple(200, "application/json", "{\"name\":${Json.string(v)}}".toByteArray())
                exchange.requestURI.path == "/device/fw/latest" -> {
                    synchronized(this) { downloads++ }
                    Triple(200, "application/octet-stream", firmwareFile(v))
                }
                else -> Triple(404, "text/plain", "Not found".toByteArray())
            }
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            e.printStackTrace()
            exchange.close()
        }
    }

    companion object {
        /** A firmware file: the version on the first line, then an image of 16 KiB. */
        fun firmwareFile(version: String): ByteArray {
            val header = "$version\n".toByteArray(Charsets.UTF_8)
            val image = ByteArray(16 * 1024) { i -> ((i * 31 + version.hashCode()) and 0xFF).toByte() }
            return header + image
        }
    }
}
