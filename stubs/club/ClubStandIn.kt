// Stand-in for the maker's cloud "club" service (hosts.md §3): the HTTPS host named by R.string.server_domain,
// which signs members in and out, takes sign-up and forgotten-password e-mail requests, lists and serves
// doodles (G-code) by membership tier, and keeps the projects members upload for download as project archives.
// It holds accounts (free tier unless a test gives one another), sessions, doodles and projects in memory,
// sends no mail, and serves a self-signed certificate made with the JDK's keytool at start.
// Endpoints: POST /web/user/login (Basic), POST /web/user/logout (Bearer),
// POST /web/user/email/send/validation, POST /web/user/email/forget/password, GET /api/v0/cd/list,
// GET /api/v0/cd/download/{id}, GET /api/v0/cd/image/{id} (the doodle pictures the list links to),
// PUT /api/v0/project/upload, GET /api/v0/project/download/{id}, and GET / (the club page the app's
// WebView opens: it defines window.loginFromApp and calls AndroidBridge.downloadProject / logout).
package stubs.club

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import stubs.http.Json
import stubs.http.halt
import stubs.http.serve
import stubs.http.Multipart
import stubs.http.Part
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ClubStandIn(private val host: String = "127.0.0.1", private val port: Int = 0) {
    /** Membership tiers with the labels the app reads ("membership", "who_can_download"); FREE is the lowest. */
    enum class Tier(val label: String) {
        FREE("Bronze"),
        SILVER("Silver"),
        GOLDEN("Golden")
    }

    enum class EmailKind { SIGN_UP, FORGET_PASSWORD }

    /** A sign-up or forgotten-password request: accepted is false for a malformed or already registered address. */
    data class EmailRequest(val kind: EmailKind, val email: String, val accepted: Boolean)

    /** A project upload that was taken: who sent it, what its project_json said, and every part. */
    class Upload(
        val projectId: String,
        val user: String,
        val projectName: String,
        val doodles: List<String>,
        val parts: List<Part>,
        val files: Map<String, ByteArray>
    ) {
        fun part(name: String): Part? = parts.firstOrNull { it.name == name }
        fun parts(name: String): List<Part> = parts.filter { it.name == name }
    }

    private class Account(val user: String, val password: String, val tier: Tier, val nickname: String)

    private class Doodle(val id: String, val name: String, val tier: Tier, val gcode: String)

    private class Project(val id: String, val name: String, val doodles: List<String>, val files: Map<String, ByteArray>)

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private var tempDir: File? = null
    private var pem: String? = null

    private val accountMap = LinkedHashMap<String, Account>()
    private val sessionMap = LinkedHashMap<String, String>()
    private val doodleMap = LinkedHashMap<String, Doodle>()
    private val projectMap = LinkedHashMap<String, Project>()
    private val uploadList = ArrayList<Upload>()
    private val emailList = ArrayList<EmailRequest>()
    private val requestList = ArrayList<String>()

    /** The port actually bound (useful when the stand-in was made with port 0). */
    val boundPort: Int get() = server?.address?.port ?: port

    /** The self-signed certificate served (PEM), once started. */
    val certificatePem: String get() = pem ?: throw IllegalStateException("Not started")

    /** The same certificate as a PEM file, while started. */
    val certificateFile: File get() = File(tempDir ?: throw IllegalStateException("Not started"), "club.pem")

    /** What the app's server_domain must hold to reach this stand-in. */
    val domain: String get() = "$host:$boundPort"

    val uploads: List<Upload> get() = synchronized(lock) { uploadList.toList() }

    val emailRequests: List<EmailRequest> get() = synchronized(lock) { emailList.toList() }

    /** Tokens in force, with the account each one signs in. */
    val sessions: Map<String, String> get() = synchronized(lock) { LinkedHashMap(sessionMap) }

    /** Downloadable projects: id to name, uploaded or added. */
    val projects: Map<String, String> get() = synchronized(lock) { projectMap.mapValues { it.value.name } }

    /** Every request received, as "METHOD /path", in order. */
    val requests: List<String> get() = synchronized(lock) { requestList.toList() }

    fun addAccount(user: String, password: String, tier: Tier = Tier.FREE, nickname: String = user.substringBefore('@')) {
        synchronized(lock) { accountMap[user] = Account(user, password, tier, nickname) }
    }

    /** Adds a doodle (G-code text) that members of [tier] and above may download; returns its id. */
    fun addDoodle(name: String, tier: Tier, gcode: String): String {
        val id = UUID.randomUUID().toString()
        synchronized(lock) { doodleMap[id] = Doodle(id, name, tier, gcode) }
        return id
    }

    /**
     * Adds a downloadable project with one task per name in [taskNames], each holding one G-code layer
     * when [gcode] is given; returns its id ([id], or a fresh one).
     */
    fun addProject(name: String, taskNames: List<String> = listOf("New Task"), gcode: String? = null, canvasSize: String = "A4",
                   id: String = UUID.randomUUID().toString()): String {
        val project = Project(id, name, emptyList(), ProjectArchive.seed(taskNames, gcode, canvasSize))
        synchronized(lock) { projectMap[id] = project }
        return id
    }

    fun start() {
        val dir = Files.createTempDirectory("club-stand-in").toFile()
        val password = hex(16)
        val keystore = File(dir, "club.p12")
        val san = if (Regex("[0-9.]+|.*:.*").matches(host)) "ip:$host" else "dns:$host"
        keytool(
            "-genkeypair", "-alias", "club", "-keyalg", "RSA", "-keysize", "2048",
            "-startdate", "-1d", "-validity", "3", "-dname", "CN=$host", "-ext", "SAN=$san",
            "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", password, "-keypass", password
        )
        val pemFile = File(dir, "club.pem")
        keytool(
            "-exportcert", "-rfc", "-alias", "club", "-keystore", keystore.path, "-storetype", "PKCS12",
            "-storepass", password, "-file", pemFile.path
        )
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(keystore).use { ks.load(it, password.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password.toCharArray())
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(kmf.keyManagers, null, null)

        val s = HttpsServer.create(InetSocketAddress(host, port), 50)
        s.httpsConfigurator = HttpsConfigurator(sslContext)
        server = serve(s, "club-stand-in", ::handle)
        tempDir = dir
        pem = pemFile.readText()
    }

    fun stop() {
        halt(server)
        tempDir?.deleteRecursively()
        server = null
        tempDir = null
    }

    private fun keytool(vararg args: String) {
        val command = listOf(System.getProperty("java.home") + "/bin/keytool") + args
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes()
        if (process.waitFor() != 0) throw IllegalStateException("keytool failed: " + String(output))
    }

    private class Reply(val code: Int, val contentType: String, val body: ByteArray) {
        constructor(code: Int, json: String) : this(code, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            synchronized(lock) { requestList.add("$method $path") }
            val reply = when {
                path == "/" -> only(method, "GET") { page() }
                path == "/web/user/login" -> only(method, "POST") { login(exchange) }
                path == "/web/user/logout" -> only(method, "POST") { logout(exchange) }
                path == "/web/user/email/send/validation" -> only(method, "POST") { email(EmailKind.SIGN_UP, body) }
                path == "/web/user/email/forget/password" -> only(method, "POST") { email(EmailKind.FORGET_PASSWORD, body) }
                path == "/api/v0/cd/list" -> only(method, "GET") { doodleList(exchange) }
                path.startsWith("/api/v0/cd/download/") ->
                    only(method, "GET") { doodleDownload(exchange, path.removePrefix("/api/v0/cd/download/")) }
                path.startsWith("/api/v0/cd/image/") ->
                    only(method, "GET") { doodleImage(path.removePrefix("/api/v0/cd/image/")) }
                path == "/api/v0/project/upload" -> only(method, "PUT") { projectUpload(exchange, body) }
                path.startsWith("/api/v0/project/download/") ->
                    only(method, "GET") { projectDownload(exchange, path.removePrefix("/api/v0/project/download/")) }
                else -> Reply(404, fail("Not found"))
            }
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            // The challenge names Bearer on every 401, including the login route's, though that
            // route reads only Basic credentials.
            if (reply.code == 401) exchange.responseHeaders.set("WWW-Authenticate", "Bearer")
            exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        } catch (e: Exception) {
            e.printStackTrace()
            exchange.close()
        }
    }

    /**
     * Only the one method named passes, so a HEAD request to a GET route is answered with 405
     * here, whereas HTTP (RFC 9110) has a server answer HEAD wherever it answers GET.
     */
    private fun only(method: String, allowed: String, reply: () -> Reply): Reply =
        if (method == allowed) reply() else Reply(405, fail("Method not allowed"))

    private fun fail(info: String) = "{\"success\":false,\"info\":${Json.string(info)}}"

    private fun unauthorized() = Reply(401, fail("Unauthorized"))

    /** The account signed in by the request's "Authorization: Bearer <token>", or null. */
    private fun bearerAccount(exchange: HttpExchange): Account? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ", ignoreCase = true)) return null
        val token = header.substring(7).trim()
        return synchronized(lock) { sessionMap[token]?.let { accountMap[it] } }
    }

    private fun login(exchange: HttpExchange): Reply {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return Reply(401, fail("Missing credentials"))
        if (!header.startsWith("Basic ", ignoreCase = true)) return Reply(401, fail("Missing credentials"))
        val decoded = try {
            String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return Reply(401, fail("Bad credentials"))
        }
        if (!decoded.contains(':')) return Reply(401, fail("Bad credentials"))
        val user = decoded.substringBefore(':')
        val password = decoded.substringAfter(':')
        return synchronized(lock) {
            val account = accountMap[user]
            if (account == null || account.password != password) return Reply(401, fail("Wrong e-mail or password"))
            val token = hex(24)
            sessionMap[token] = account.user
            Reply(
                200,
                "{\"token\":${Json.string(token)},\"user\":{\"nickname\":${Json.string(account.nickname)}," +
                        "\"email\":${Json.string(account.user)},\"membership\":${Json.string(account.tier.label)}}}"
            )
        }
    }

    private fun logout(exchange: HttpExchange): Reply {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return unauthorized()
        if (!header.startsWith("Bearer ", ignoreCase = true)) return unauthorized()
        val token = header.substring(7).trim()
        return synchronized(lock) {
            if (sessionMap.remove(token) == null) unauthorized() else Reply(200, "{\"success\":true}")
        }
    }

    private fun email(kind: EmailKind, body: ByteArray): Reply {
        val email = try {
            (Json.parse(String(body, Charsets.UTF_8)) as? Map<*, *>)?.get("email") as? String
        } catch (e: IllegalArgumentException) {
            null
        }
        if (email == null) return Reply(400, fail("Missing e-mail"))
        // Well formed here means no whitespace, a single @ and a dotted domain. So addresses that
        // RFC 5322 allows, such as user@localhost or a quoted local part holding a space, are
        // refused with 400.
        val wellFormed = Regex("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+").matches(email)
        return synchronized(lock) {
            val taken = kind == EmailKind.SIGN_UP && accountMap.containsKey(email)
            emailList.add(EmailRequest(kind, email, wellFormed && !taken))
            when {
                !wellFormed -> Reply(400, fail("Malformed e-mail"))
                taken -> Reply(409, fail("Already registered"))
                else -> Reply(200, "{\"success\":true}")
            }
        }
    }

    private fun doodleList(exchange: HttpExchange): Reply {
        bearerAccount(exchange) ?: return unauthorized()
        val base = "https://" + (exchange.requestHeaders.getFirst("Host") ?: domain)
        val items = synchronized(lock) {
            doodleMap.values.map {
                "{\"id\":${Json.string(it.id)},\"name\":${Json.string(it.name)}," +
                        "\"who_can_download\":${Json.string(it.tier.label)}," +
                        "\"imagelink\":${Json.string("$base/api/v0/cd/image/${it.id}")}}"
            }
        }
        return Reply(200, items.joinToString(",", "[", "]"))
    }

    private fun doodleDownload(exchange: HttpExchange, id: String): Reply {
        val account = bearerAccount(exchange) ?: return unauthorized()
        val doodle = synchronized(lock) { doodleMap[id] } ?: return Reply(404, fail("No such doodle"))
        if (account.tier < doodle.tier) return Reply(403, fail("Membership too low"))
        return Reply(200, "text/plain; charset=utf-8", doodle.gcode.toByteArray(Charsets.UTF_8))
    }

    // Open to all: the app loads these pictures with an image loader that sends no token.
    private fun doodleImage(id: String): Reply {
        val doodle = synchronized(lock) { doodleMap[id] } ?: return Reply(404, fail("No such doodle"))
        return Reply(200, "image/png", GcodeOutline(doodle.gcode).toPng())
    }

    private fun projectUpload(exchange: HttpExchange, body: ByteArray): Reply {
        val account = bearerAccount(exchange) ?: return unauthorized()
        val parts = Multipart.parse(exchange.requestHeaders.getFirst("Content-Type") ?: "", body)
        val projectJson = parts.firstOrNull { it.name == "project_json" } ?: return Reply(400, fail("Missing project_json"))
        val zip = parts.firstOrNull { it.name == "zipfile" } ?: return Reply(400, fail("Missing zipfile"))
        val json = try {
            Json.parse(projectJson.text) as? Map<*, *>
        } catch (e: IllegalArgumentException) {
            null
        } ?: return Reply(400, fail("Bad project_json"))
        val name = json["projectName"] as? String ?: return Reply(400, fail("Missing projectName"))
        val doodles = (json["doodles"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        val files = try {
            ProjectArchive.read(zip.bytes)
        } catch (e: Exception) {
            return Reply(400, fail("Bad zipfile"))
        }
        val id = UUID.randomUUID().toString()
        synchronized(lock) {
            projectMap[id] = Project(id, name, doodles, files)
            uploadList.add(Upload(id, account.user, name, doodles, parts, files))
        }
        return Reply(200, "{\"success\":true,\"id\":${Json.string(id)}}")
    }

    private fun projectDownload(exchange: HttpExchange, id: String): Reply {
        bearerAccount(exchange) ?: return unauthorized()
        val project = synchronized(lock) { projectMap[id] } ?: return Reply(404, fail("No such project"))
        return Reply(200, "application/zip", ProjectArchive.build(project.id, project.name, project.doodles, project.files))
    }

    private fun page(): Reply {
        val rows = synchronized(lock) {
            projectMap.values.map {
                "<li>${html(it.name)} <button onclick=\"AndroidBridge.downloadProject('${it.id}')\">Download</button></li>"
            }
        }
        val text = listOf(
            "<!DOCTYPE html>",
            "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">",
            "<title>Club</title></head>",
            "<body>",
            "<p id=\"status\">Not signed in</p>",
            "<ul id=\"projects\">"
        ) + rows + listOf(
            "</ul>",
            "<button id=\"logout\" onclick=\"AndroidBridge.logout()\">Log out</button>",
            "<script>",
            "window.loginFromApp = function (token) {",
            "    window.clubToken = token;",
            "    document.getElementById(\"status\").textContent = \"Signed in\";",
            "    if (window.AndroidBridge) AndroidBridge.webpageLoaded();",
            "};",
            "</script>",
            "</body></html>"
        )
        return Reply(200, "text/html; charset=utf-8", text.joinToString("\n").toByteArray(Charsets.UTF_8))
    }

    private fun html(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    private fun hex(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return b.joinToString("") { String.format("%02x", it) }
    }
}
