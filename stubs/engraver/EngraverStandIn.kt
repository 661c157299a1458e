// Stand-in for the Cubiio2 laser engraver (the device on the LAN that the app drives over plain HTTP,
// hosts.md §1). It keeps the files the app uploads and the tasks it builds, runs a task by advancing
// its progress with time through the works in order, takes Wi-Fi credentials and a new name, homes,
// shows outline previews of uploaded _pre.cub files and applies an uploaded firmware.bin.
// Endpoints: /info, /upload, /delete-uploads, /task (POST, PUT, GET ...&redo=, DELETE), /progress,
// /pause, /resume, /stop, /g-v, /motor-init, /wifi, /update-fw.
// The firmware file format (shared with FirmwareServerStandIn): the first line is the version string
// (digits and dots, e.g. "1.2.0"), the rest is the image.
package stubs.engraver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import stubs.http.Json
import stubs.http.halt
import stubs.http.serve
import stubs.http.Multipart
import java.net.InetSocketAddress
import java.util.Locale

class EngraverStandIn(
    private val host: String,
    private val port: Int = 80,
    name: String = "Cubiio2",
    fwVersion: String = "1.1.0",
    val model: String = "PL-02B",
    val serialNumber: String = "C2000001",
    val laserModel: String = "LM-5W",
    val caliFBase: Double = 30.0,
    val caliX: Double = 0.0,
    val caliY: Double = 0.0,
    private val msPerWork: Long = 3000L
) {
    /** One work of a task, with the values exactly as the app sent them. */
    data class Work(
        val workName: String,
        val file: String,
        val speed: String,
        val power: String,
        val height: String,
        val repeat: String,
        val dz: String,
        val scale: String,
        val rotate: String,
        val offsetX: String,
        val offsetY: String,
        val refX: String,
        val refY: String
    )

    /** A run of a task: its works, and the time spent on them so far. */
    private class Run(val taskName: String, val works: List<Work>, val durations: List<Long>) {
        var startedAt = System.currentTimeMillis()
        var pausedAt = -1L
        var pausedTotal = 0L
        var finishedWorks = 0

        fun elapsed(now: Long): Long {
            val end = if (pausedAt >= 0) pausedAt else now
            return end - startedAt - pausedTotal
        }
    }

    private val lock = Any()
    private var server: HttpServer? = null

    private val uploadMap = LinkedHashMap<String, ByteArray>()
    private val taskMap = LinkedHashMap<String, MutableList<Work>>()
    private val engravedList = ArrayList<Work>()
    private val previewList = ArrayList<String>()
    private val firmwareList = ArrayList<String>()
    private val requestList = ArrayList<String>()
    private var run: Run? = null
    private var lastRunWorks = 0
    private var lastRunCompleted = false
    private var currentName = name
    private var currentFwVersion = fwVersion
    private var ssid: String? = null
    private var password: String? = null
    private var homings = 0

    /** The name /info reports (the constructor's, or the last one given through /wifi). */
    val name: String get() = synchronized(lock) { currentName }

    /** The firmware version /info reports (the constructor's, or the last one applied). */
    val fwVersion: String get() = synchronized(lock) { currentFwVersion }

    /** The uploaded files, by filename. */
    val uploads: Map<String, ByteArray> get() = synchronized(lock) { LinkedHashMap(uploadMap) }

    /** The stored tasks, by task name, with their works in the order they were added. */
    val tasks: Map<String, List<Work>> get() = synchronized(lock) { taskMap.mapValues { it.value.toList() } }

    /** Every work engraved to the end, in order, over all runs. */
    val engravedWorks: List<Work> get() = synchronized(lock) { advance(); engravedList.toList() }

    /** The task that is running or paused, or null. */
    val runningTask: String? get() = synchronized(lock) { advance(); run?.taskName }

    val isPaused: Boolean get() = synchronized(lock) { advance(); run?.pausedAt?.let { it >= 0 } ?: false }

    /** The last Wi-Fi credentials received through /wifi. */
    val wifiSsid: String? get() = synchronized(lock) { ssid }
    val wifiPassword: String? get() = synchronized(lock) { password }

    /** Files whose outline was previewed through /g-v, in order. */
    val previews: List<String> get() = synchronized(lock) { previewList.toList() }

    /** Firmware versions applied through /update-fw, in order. */
    val appliedFirmware: List<String> get() = synchronized(lock) { firmwareList.toList() }

    /** How many times /motor-init homed the head. */
    val homingCount: Int get() = synchronized(lock) { homings }

    /** Every request received, as "METHOD /path?rawQuery", in order. */
    val requests: List<String> get() = synchronized(lock) { requestList.toList() }

    fun start() {
        server = serve(HttpServer.create(InetSocketAddress(host, port), 50), "engraver-stand-in", ::handle)
    }

    fun stop() {
        halt(server)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            val rawQuery = exchange.requestURI.rawQuery
            val query = parseQuery(rawQuery)
            synchronized(lock) {
                requestList.add("$method $path" + if (rawQuery != null) "?$rawQuery" else "")
            }
            val (code, text) = when (path) {
                "/info" -> info()
                "/upload" -> upload(exchange.requestHeaders.getFirst("Content-Type") ?: "", body)
                "/delete-uploads" -> deleteUploads()
                "/task" -> task(method, query)
                "/progress" -> progress()
                "/pause" -> pause()
                "/resume" -> resume()
                "/stop" -> stopRun()
                "/g-v" -> preview(query)
                "/motor-init" -> motorInit()
                "/wifi" -> wifi(query)
                "/update-fw" -> updateFirmware()
                else -> 404 to fail("Not found")
            }
            val bytes = text.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            e.printStackTrace()
            exchange.close()
        }
    }

    // Replies. They hold no "/" (the app splits "<code>/<body>" on "/") and never echo task names.

    private fun ok(info: String) = "{\"success\":true,\"info\":${Json.string(info)}}"

    private fun fail(info: String) = "{\"success\":false,\"info\":${Json.string(info)}}"

    private fun info(): Pair<Int, String> {
        return synchronized(lock) {
            200 to "{\"info\":\"System information\",\"value\":{" +
                    "\"name\":${Json.string(currentName)}," +
                    "\"fw-ver\":${Json.string(currentFwVersion)}," +
                    "\"model\":${Json.string(model)}," +
                    "\"SN\":${Json.string(serialNumber)}," +
                    "\"laser-model\":${Json.string(laserModel)}," +
                    "\"cali-f-base\":${Json.number(caliFBase)}," +
                    "\"cali-xy\":{\"x\":${Json.number(caliX)},\"y\":${Json.number(caliY)}}}}"
        }
    }

    private fun upload(contentType: String, body: ByteArray): Pair<Int, String> {
        val files = Multipart.parse(contentType, body).filter { it.name == "file" && !it.fileName.isNullOrEmpty() }
            .map { it.fileName!! to it.bytes }
        if (files.isEmpty()) return 400 to fail("No file")
        synchronized(lock) {
            for ((fileName, bytes) in files) uploadMap[fileName] = bytes
        }
        return 200 to "{\"success\":true}"
    }

    private fun deleteUploads(): Pair<Int, String> {
        return synchronized(lock) {
            uploadMap.clear()
            200 to ok("Uploads deleted")
        }
    }

    private fun task(method: String, q: Map<String, String>): Pair<Int, String> {
        return synchronized(lock) {
            advance()
            val taskName = q["task_name"]
            if (taskName.isNullOrEmpty()) return 400 to fail("Missing task_name")
            when (method) {
                "POST" -> {
                    if (run?.taskName == taskName) return 409 to fail("Task is running")
                    taskMap[taskName] = ArrayList()
                    200 to "{\"info\":\"Task Sucessfully created\"}"
                }
                "PUT" -> {
                    val works = taskMap[taskName] ?: return 404 to fail("No such task")
                    if (run?.taskName == taskName) return 409 to fail("Task is running")
                    val work = Work(
                        workName = q["work_name"] ?: "",
                        file = q["name"] ?: "",
                        speed = q["rs"] ?: "",
                        power = q["rp"] ?: "",
                        height = q["height"] ?: "",
                        repeat = q["repeat"] ?: "",
                        dz = q["dz"] ?: "",
                        scale = q["scale"] ?: "",
                        rotate = q["rotate"] ?: "",
                        offsetX = q["offset_x"] ?: "",
                        offsetY = q["offset_y"] ?: "",
                        refX = q["ref_x"] ?: "",
                        refY = q["ref_y"] ?: ""
                    )
                    if (!uploadMap.containsKey(work.file)) return 404 to fail("File not uploaded")
                    val numbers = listOf(
                        work.speed, work.power, work.height, work.repeat, work.dz, work.scale,
                        work.rotate, work.offsetX, work.offsetY, work.refX, work.refY
                    )
                    if (numbers.any { it.toDoubleOrNull() == null } || work.repeat.toIntOrNull() == null) {
                        return 400 to fail("Bad parameter")
                    }
                    works.add(work)
                    200 to ok("Work added")
                }
                "GET" -> {
                    if (!q.containsKey("redo")) return 400 to fail("Missing redo")
                    val works = taskMap[taskName] ?: return 404 to fail("No such task")
                    if (works.isEmpty()) return 409 to fail("Task has no work")
                    if (run != null) return 409 to fail("Busy")
                    // A work whose file was deleted since it was added can not run.
                    if (works.any { !uploadMap.containsKey(it.file) }) return 404 to fail("File not uploaded")
                    val durations = works.map { msPerWork * maxOf(1, it.repeat.toInt()) }
                    run = Run(taskName, works.toList(), durations)
                    200 to "{\"info\":\"Start to run task\"}"
                }
                "DELETE" -> {
                    if (taskMap.remove(taskName) == null) return 404 to fail("No such task")
                    run?.let { if (it.taskName == taskName) endRun(it, false) }
                    200 to "{\"info\":\"Task deleted\"}"
                }
                else -> 405 to fail("Method not allowed")
            }
        }
    }

    private fun progress(): Pair<Int, String> {
        return synchronized(lock) {
            advance()
            val r = run
            if (r == null) {
                // Not working: the last run's end (1.0 when it completed, 0.0 when stopped or none ran).
                val progress = if (lastRunCompleted) "1.0" else "0.0"
                return 200 to "{\"value\":{\"progress\":$progress,\"isWorking\":false," +
                        "\"work-name\":\"\",\"works-performed\":$lastRunWorks}}"
            }
            val index = r.finishedWorks
            val before = r.durations.subList(0, index).sum()
            val fraction = (r.elapsed(System.currentTimeMillis()) - before).toDouble() / r.durations[index]
            val progress = String.format(Locale.ROOT, "%.3f", fraction.coerceIn(0.0, 1.0))
            200 to "{\"value\":{\"progress\":$progress,\"isWorking\":true," +
                    "\"work-name\":${Json.string(r.works[index].workName)},\"works-performed\":${index + 1}}}"
        }
    }

    private fun pause(): Pair<Int, String> {
        return synchronized(lock) {
            advance()
            val r = run ?: return 409 to fail("Not working")
            if (r.pausedAt < 0) r.pausedAt = System.currentTimeMillis()
            200 to ok("Paused")
        }
    }

    private fun resume(): Pair<Int, String> {
        return synchronized(lock) {
            advance()
            val r = run ?: return 409 to fail("Not working")
            if (r.pausedAt >= 0) {
                r.pausedTotal += System.currentTimeMillis() - r.pausedAt
                r.pausedAt = -1L
            }
            200 to ok("Resumed")
        }
    }

    private fun stopRun(): Pair<Int, String> {
        return synchronized(lock) {
            advance()
            val r = run ?: return 409 to fail("Not working")
            endRun(r, false)
            200 to ok("Stopped")
        }
    }

    private fun preview(q: Map<String, String>): Pair<Int, String> {
        return synchronized(lock) {
            val file = q["name"] ?: ""
            if (!file.endsWith("_pre.cub") || !uploadMap.containsKey(file)) return 404 to fail("File not uploaded")
            previewList.add(file)
            200 to ok("Previewing")
        }
    }

    private fun motorInit(): Pair<Int, String> {
        return synchronized(lock) {
            advance()
            if (run != null) return 409 to fail("Busy")
            homings++
            200 to ok("Homed")
        }
    }

    private fun wifi(q: Map<String, String>): Pair<Int, String> {
        return synchronized(lock) {
            val newSsid = q["ssid"] ?: return 400 to fail("Missing ssid")
            ssid = newSsid
            password = q["pw"] ?: ""
            val newName = q["name"] ?: ""
            // An empty name field keeps the machine's name.
            if (newName.isNotEmpty()) currentName = newName
            200 to ok("Wifi set")
        }
    }

    private fun updateFirmware(): Pair<Int, String> {
        return synchronized(lock) {
            advance()
            if (run != null) return 409 to fail("Busy")
            val image = uploadMap["firmware.bin"] ?: return 404 to fail("No firmware uploaded")
            val version = String(image, Charsets.UTF_8).lineSequence().first().trim()
            if (!Regex("[0-9]+(\\.[0-9]+)+").matches(version)) return 400 to fail("Bad firmware")
            currentFwVersion = version
            firmwareList.add(version)
            uploadMap.remove("firmware.bin")
            200 to "{\"success\":true,\"info\":\"Firmware updated\",\"fw-ver\":${Json.string(version)}}"
        }
    }

    /** Moves the run on with the clock: works whose time is spent are engraved; the last ends the run. */
    private fun advance() {
        val r = run ?: return
        val elapsed = r.elapsed(System.currentTimeMillis())
        var spent = r.durations.subList(0, r.finishedWorks).sum()
        while (r.finishedWorks < r.works.size && elapsed >= spent + r.durations[r.finishedWorks]) {
            spent += r.durations[r.finishedWorks]
            engravedList.add(r.works[r.finishedWorks])
            r.finishedWorks++
        }
        if (r.finishedWorks == r.works.size) endRun(r, true)
    }

    private fun endRun(r: Run, completed: Boolean) {
        run = null
        lastRunWorks = r.finishedWorks
        lastRunCompleted = completed
    }

    companion object {
        /** Query parameters, percent-decoded as UTF-8 ("+" stays "+", as OkHttp leaves it). */
        fun parseQuery(rawQuery: String?): Map<String, String> {
            val result = LinkedHashMap<String, String>()
            if (rawQuery == null) return result
            for (pair in rawQuery.split("&")) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val key = if (eq < 0) pair else pair.substring(0, eq)
                val value = if (eq < 0) "" else pair.substring(eq + 1)
                result[percentDecode(key)] = percentDecode(value)
            }
            return result
        }

        fun percentDecode(s: String): String {
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                val isEscape = c == '%' && i + 2 < s.length && isHex(s[i + 1]) && isHex(s[i + 2])
                val hex = if (isEscape) s.substring(i + 1, i + 3).toInt(16) else null
                if (hex != null) {
                    out.write(hex)
                    i += 3
                } else {
                    out.write(c.toString().toByteArray(Charsets.UTF_8))
                    i++
                }
            }
            return String(out.toByteArray(), Charsets.UTF_8)
        }

        private fun isHex(c: Char) = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
    }
}
