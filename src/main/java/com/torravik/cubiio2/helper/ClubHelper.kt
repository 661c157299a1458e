/*
 * Talks to the club web server over HTTPS with OkHttp to log in and out, trigger validation or
 * password emails, list and download doodles, and upload projects. Each network call starts its
 * own coroutine and reports back through callbacks, which run off the main thread. The host name
 * comes from the cubiio2.clubDomain system property, or else from the server_domain string
 * resource. uploadProject copies a project into a temp folder, writes a package.json and a PNG
 * cover into the copy, zips it and collects every multipart part in one map. It then hands that
 * map to uploadFiles, which blocks until the single PUT finishes, so the temp folder is deleted
 * only afterwards. The private helpers below handle the recursive copy and the zip.
 */
package com.torravik.cubiio2.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast

import com.torravik.cubiio2.R

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.nio.channels.FileChannel
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implementing CoroutineScope lets each method call launch directly. The getter builds a fresh Job
 * on each access, so coroutines started here share no common parent. The context carries no
 * dispatcher, so every launch names its own.
 */
class ClubHelper(private val context: Context) : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Job()
    /**
     * A zero timeout tells OkHttp not to time out connect, read or write, so a call waits as long
     * as the server takes. The builder passes through trustClubCertificate before build, so an
     * optional certificate override reaches every request made by this helper.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .let(::trustClubCertificate)
        .build()

    /**
     * SIGN_UP and FORGET_PASSWORD pick the endpoint in emailAPIs. BRONZE, SILVER and GOLDEN are
     * the tier codes that getDoodles writes, as strings, into each row.
     */
    companion object {
        val SIGN_UP = 0
        val FORGET_PASSWORD = 1
        val BRONZE = 0
        val SILVER = 1
        val GOLDEN = 2

        /** When the setting cubiio2.clubCertificate names a PEM file, the club's clients trust that certificate only. */
        fun trustClubCertificate(builder: OkHttpClient.Builder): OkHttpClient.Builder {
            // With the property unset, the builder comes back unchanged and the platform's default
            // trust store stays in use.
            val path = System.getProperty("cubiio2.clubCertificate") ?: return builder
            // load(null) starts an empty key store, so the PEM certificate added below becomes its
            // only trusted entry.
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
            File(path).inputStream().use { keyStore.setCertificateEntry("club", CertificateFactory.getInstance("X.509").generateCertificate(it)) }
            // The factory is initialised from that one-entry store, and its first trust manager is
            // cast to X509TrustManager because OkHttp's sslSocketFactory overload needs that type.
            val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore) }.trustManagers[0] as X509TrustManager
            val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
            // OkHttp takes the socket factory and the trust manager together, and uses the trust
            // manager for certificate checks.
            return builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        }
    }
    /**
     * Posts an empty JSON body with the token sent as Basic credentials. A 200 passes the raw
     * response text to success, and a 401 calls fail. Any other code, or an exception, calls
     * neither callback, and the exception is only printed.
     */
    fun login(token: String, success: (String) -> Unit, fail: () -> Unit) {
        launch(Dispatchers.IO) {
            // The system property takes precedence over the resource string. The same lookup is
            // repeated in each request method.
            val serverDomain = System.getProperty("cubiio2.clubDomain", context.resources.getString(R.string.server_domain))
            val url = "https://$serverDomain/web/user/login"
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = "".toRequestBody(mediaType)
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Basic $token")
                .post(body)
                .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                val resCode = response.code
                val responseBody = response.body?.string()!!
                println("club login, $resCode")
                // Both callbacks run on the IO dispatcher thread, so any UI work in them must
                // switch to the main thread itself.
                when (resCode) {
                    200 -> {
                        success(responseBody)
                    }
                    401 -> {
                        fail()
                    }
                    else -> {
                        // 其他错误码
                    }
                }
                // Closing the body returns the connection to OkHttp's pool.
                response.body?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Sends the token as a Bearer header, unlike login's Basic header. Only a 200 calls success;
     * there is no failure callback.
     */
    fun logout(token: String, success: () -> Unit) {
        launch(Dispatchers.IO) {
            val serverDomain = System.getProperty("cubiio2.clubDomain", context.resources.getString(R.string.server_domain))
            val url = "https://$serverDomain/web/user/logout"
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = "".toRequestBody(mediaType)
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .post(body)
                .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                if (response.code == 200) {
                    success()
                }
                response.body?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts {"email": ...} to one of two endpoints chosen by type. Any other type value falls back
     * to the sign-up validation endpoint.
     */
    fun emailAPIs(email: String, type: Int, success: () -> Unit) {
        val msg = JSONObject().put("email", email).toString()
        val endpoint = when(type) {
            SIGN_UP -> "/web/user/email/send/validation"
            FORGET_PASSWORD -> "/web/user/email/forget/password"
            else -> "/web/user/email/send/validation"
        }
        val errMsg = context.getString(R.string.club_sign_up_email_format_err)
        // The "@" test runs on the serialized JSON text, not on the bare address. It only shows a
        // toast; the request below is still sent either way.
        if (!msg.contains("@")) {
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
        }

        // success runs on the IO thread after a 200.
        launch(Dispatchers.IO) {
            val serverDomain = System.getProperty("cubiio2.clubDomain", context.resources.getString(R.string.server_domain))
            val url = "https://$serverDomain$endpoint"
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = msg.toRequestBody(mediaType)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                val resCode = response.code
                when(resCode) {
                    200 -> success()
                    else -> {
                        // Toast must be shown from the main thread, so a child coroutine on
                        // Dispatchers.Main shows it.
                        launch(Dispatchers.Main) { Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show() }
                        println("resCode: $resCode")
                    }
                }
                response.body?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * GETs the doodle list with a Bearer token and turns the JSON array into rows of four strings.
     * For example, {"id":"a1","name":"Cat","who_can_download":"Silver","imagelink":"u"} becomes
     * ["a1","Cat","1","u"].
     */
    fun getDoodles(token: String, success: (List<Array<String>>) -> Unit) {
        launch(Dispatchers.IO) {
            val serverDomain = System.getProperty("cubiio2.clubDomain", context.resources.getString(R.string.server_domain))
            val url = "https://$serverDomain/api/v0/cd/list"
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                if (response.code == 200) {
                    val responseBody = response.body!!.string()
                    val arr = JSONArray(responseBody)
                    val list = ArrayList<Array<String>>()
                    for (i in 0 until arr.length())  {
                        // A field that is missing or not a string throws here. The catch below
                        // then swallows it, and success is not called.
                        val obj = arr.get(i) as JSONObject
                        val objList = ArrayList<String>()
                        objList.add(obj.get("id") as String)
                        objList.add(obj.get("name") as String)
                        // Tier names are matched case-sensitively, and any unrecognised name is
                        // stored as the Bronze code "0".
                        when (obj.get("who_can_download") as String) {
                            "Bronze" -> { objList.add(BRONZE.toString()) }
                            "Silver" -> { objList.add(SILVER.toString()) }
                            "Golden" -> { objList.add(GOLDEN.toString()) }
                            else -> { objList.add(BRONZE.toString()) }
                        }
                        objList.add(obj.get("imagelink") as String)
                        list.add(objList.toTypedArray())
                    }
                    // success runs only for a 200, and only after the whole array has parsed.
                    success(list)
                }
                response.body?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * GETs one doodle by id and hands success the whole body as a byte array, read fully into
     * memory.
     */
    fun downloadDoodle(token: String, id: String, success: (ByteArray) -> Unit) {
        launch(Dispatchers.IO) {
            val serverDomain = System.getProperty("cubiio2.clubDomain", context.resources.getString(R.string.server_domain))
            val url = "https://$serverDomain/api/v0/cd/download/$id"
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                if (response.code == 200) {
                    val responseBody = response.body!!.bytes()
                    success(responseBody)
                }
                response.body?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts one file as the multipart field "file". A non-200 reply and an exception both call
     * fail.
     */
    private fun uploadFile(filename:String ,file: File, path: String, success:() -> Unit, fail: () -> Unit) {
        launch(Dispatchers.IO) {
            val serverDomain = System.getProperty("cubiio2.clubDomain", context.getString(R.string.server_domain))
            val url = "https://$serverDomain$path"
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, file.asRequestBody("multipart/form-data".toMediaType()))
                .build()
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                when (response.code) {
                    200 -> {
                        success()
                    }
                    else -> {
                        fail()
                    }
                }
                response.body?.close()
            } catch (e: Exception) {
                fail()
                e.printStackTrace()
            }
        }
    }

    /**
     * Each map key has the form "field/filename". For example, "project_json/u1_package.json"
     * sends field project_json with filename u1_package.json. runBlocking keeps the caller waiting
     * until the PUT completes, and callbacks run inside it.
     */
    private fun uploadFiles(path: String, files: Map<String, File>, token: String, success:() -> Unit, fail: () -> Unit) {
        runBlocking(Dispatchers.IO) {
            val serverDomain = System.getProperty("cubiio2.clubDomain", context.getString(R.string.server_domain))
            val url = "https://$serverDomain$path"
            val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            val it = files.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                val key = entry.key
                val file = entry.value
                // Only the first two "/"-separated segments are used, so a filename containing "/"
                // would be cut short.
                val keyName = key.split("/")[0]
                val keyValue = key.split("/")[1]
                println(keyValue)
                requestBodyBuilder.addFormDataPart(keyName, keyValue, file.asRequestBody("multipart/form-data".toMediaType()))
            }

            // Unlike uploadFile, this request sends a Bearer token and uses PUT.
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .put(requestBodyBuilder.build())
                .build()
            try {
                val response = okHttpClient.newCall(request).execute()
                val code = response.code
                println(code)
                val body = response.body?.string()!!
                println(body)
                when (response.code) {
                    200 -> {
                        success()
                    }
                    else -> {
                        fail()
                    }
                }
                response.body?.close()
            } catch (e: Exception) {
                fail()
                println(e.printStackTrace())
            }
        }
    }

    /**
     * Runs on Dispatchers.Default. It builds a LinkedHashMap of parts in this order: project json,
     * cover image, zip, tasks json, task icons. It then uploads them and deletes the temp folder.
     */
    fun uploadProject(projectUUID: String, projectName: String, token: String, success:() -> Unit, fail: () -> Unit) {
        launch(Dispatchers.Default) {
            // Parts with the same key replace each other, so each key names at most one file.
            val files = LinkedHashMap<String, File>()
            val projectDir = File(context.filesDir, "Projects")
            val originProjectDir = File(projectDir, projectUUID)
            val tasks = SaveLoadHelper.listTasks(context, projectUUID)

            val tempDir = File(projectDir, "temp")
            val tempProjectDir = File(tempDir, projectUUID)
            // copyFileOrDirectory places the copy under dstDir plus the source's own name. With
            // uuid u1, Projects/u1 is therefore copied to Projects/temp/u1/u1/.
            copyFileOrDirectory(originProjectDir.absolutePath, tempProjectDir.absolutePath)

            // Update json file
            val doodles = ArrayList<String>()
            // The doodle list is gathered from every task key returned by listTasks. With no
            // tasks, the json gets an empty "doodles" array.
            if (tasks != null) {
                for ((k, v) in tasks) {
                    doodles.addAll(SaveLoadHelper.listDoodles(context, projectUUID, k).toList())
                }
            }
            val projectJsonObject = JSONObject()
            projectJsonObject.put("doodles", JSONArray(doodles.toTypedArray()))
            projectJsonObject.put("projectName", projectName)
            // package.json is written one level above the copied folder, in temp/u1. The zip below
            // therefore contains it next to the copy.
            val f = File(tempProjectDir, "package.json")
            println("projectJsonObject: $projectJsonObject")
            val fwr = FileWriter(f)
            val bw = BufferedWriter(fwr)
            SaveLoadHelper.writeJsonObjectToFile(bw, projectJsonObject)
            bw.close()
            files["project_json/${projectUUID}_package.json"] = f

            // Get home page image
            val uuidProjectDir = File(tempProjectDir, projectUUID)
            // uuidProjectDir is the nested copy, temp/u1/u1, so converting or deleting images here
            // leaves the original project untouched.
            var jpgFile = File(uuidProjectDir, "project.jpg")
            val pngFile = File(uuidProjectDir, "project.png")
            // Prefer project.png in the copy. Otherwise use project.jpg from the copy, then
            // "<uuid>.jpg" in the copy. Otherwise use the bundled default drawable. Any jpg is
            // re-encoded as PNG.
            if (!jpgFile.exists()) {
                jpgFile = File(uuidProjectDir, "$projectUUID.jpg")
            }
            if (pngFile.exists()) {
                files["project_image/${projectUUID}.png"] = pngFile
            }else if (jpgFile.exists()) {
                println("project image exists")
                try {
                    val bitmap: Bitmap? = BitmapHelper.loadBitmapFromFile(jpgFile)
                    val fOut = FileOutputStream(pngFile)
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                    fOut.close()
                    bitmap?.recycle()
                    // The jpg deleted here is always the temp copy's.
                    jpgFile.delete()
                    files["project_image/${projectUUID}.png"] = pngFile
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                println("project image not exists")
                try {
                    val bitmap:Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.new_project)
                    val fOut = FileOutputStream(pngFile)
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                    fOut.close()
                    bitmap?.recycle()
                    jpgFile.delete()
                    files["project_image/${projectUUID}.png"] = pngFile
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Zip Project Folder
            val zipFile = File(tempDir, "$projectUUID.zip")
            // The zip covers temp/u1, which holds the new package.json, the converted PNG and the
            // copied files. It is written beside that folder, as temp/u1.zip.
            zipFileAtPath(tempProjectDir.absolutePath, zipFile)
            files["zipfile/${projectUUID}.zip"] = zipFile

            // Tasks
            files["task_json/package.json"] = File(originProjectDir, "package.json")

            // Tasks Images
            if (tasks != null) {
                // Both task.png and <taskUUID>.png map to the same key. If a task has both,
                // whichever listFiles returns later replaces the other.
                for((k, v) in tasks) {
                    val taskUUID = k
                    val taskDir = File(originProjectDir, taskUUID)
                    val taskFiles = taskDir.listFiles()
                    if (taskFiles != null) {
                        for (file in taskFiles) {
                            if (file.name != "package.json") {
                                // The task's icon (task.png, or the older <taskUUID>.png), not its
                                // layers' pictures.
                                if (file.name == "task.png" || file.name == "$taskUUID.png") {
                                    files["task_images[]/${taskUUID}_task.png"] = file
                                }
                            }
                        }
                    }
                }
            }

            // uploadFiles blocks until the PUT returns, so removeDirectory runs only after the
            // request has read every temp file.
            launch(Dispatchers.IO) {
                uploadFiles("/api/v0/project/upload", files, token, success, fail)
                SaveLoadHelper.removeDirectory(tempDir)
            }
        }
    }

    /**
     * Copies recursively, creating dstDir/<src name>. A folder's children go under that new
     * folder, so the tree shape is kept. Errors are printed and end the copy.
     */
    private fun copyFileOrDirectory(srcDir: String, dstDir: String) {
        try {
            val src = File(srcDir)
            val dst = File(dstDir, src.name)

            if (src.isDirectory) {
                val files = src.list()
                val filesLength = files!!.size
                for (i in 0 until filesLength) {
                    val src1 = File(src, files[i]).path
                    val dst1 = dst.path
                    copyFileOrDirectory(src1, dst1)

                }
            } else {
                copyFile(src, dst)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File) {
        // Missing parent folders are created first, so the recursive copy works without making
        // directories ahead of time.
        if (destFile.parentFile != null && !destFile.parentFile!!.exists()) {
            destFile.parentFile!!.mkdirs()
        }

        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        var source: FileChannel? = null
        var destination: FileChannel? = null

        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            // FileOutputStream truncates an existing destination. transferFrom then copies from
            // position 0 up to the source's size at this moment.
            destination!!.transferFrom(source, 0, source!!.size())
        } finally {
            source?.close()
            destination?.close()
        }
    }

    /**
     * Returns true once the archive is closed, and false if any step throws. A folder is zipped
     * with entry names relative to its parent, and a single file is stored under its last path
     * component.
     */
    private fun zipFileAtPath(sourcePath: String, toLocation: File): Boolean {
        val BUFFER = 2048
        val sourceFile = File(sourcePath)
        try {
            val curSourceFile: File
            val fos = FileOutputStream(toLocation)
            val zos = ZipOutputStream(BufferedOutputStream(fos))
            if (sourceFile.isDirectory) {
                // Passing the parent's path length makes entry names start at the folder's own
                // name. For example, /x/temp/u1/a.png with parent /x/temp gives the entry
                // "/u1/a.png".
                zipSubFolder(zos, sourceFile, sourceFile.parent!!.length)
            } else {
                curSourceFile = sourceFile
                val data = ByteArray(BUFFER)
                val unmodifiedFilePath = sourcePath
                val fi = FileInputStream(unmodifiedFilePath)
                val origin = BufferedInputStream(fi, BUFFER)

                // A single file becomes one entry at the archive root, named only by its last path
                // component.
                val ze = ZipEntry(getLastPathComponent(unmodifiedFilePath))
                ze.time = curSourceFile.lastModified()
                zos.putNextEntry(ze)
                var readBytes = origin.read(data, 0, BUFFER)
                while (readBytes != -1) {
                    zos.write(data, 0, readBytes)
                    readBytes = origin.read(data, 0, BUFFER)
                }
            }
            // Closing the stream writes the zip's central directory; without it the archive cannot
            // be read.
            zos.close()
        } catch (t: Exception) {
            t.printStackTrace()

            return false
        }
        return true
    }

    /**
     * Walks folders depth-first. Each regular file becomes one entry whose name is its path minus
     * the first basePathLength characters, and its modification time is kept.
     */
    @Throws(IOException::class)
    private fun zipSubFolder(out: ZipOutputStream, folder: File, basePathLength: Int) {
        val fileList = folder.listFiles()
        var origin: BufferedInputStream
        for (file in fileList) {
            if (file.isDirectory) {
                zipSubFolder(out, file, basePathLength)
            } else {
                val BUFFER = 2048
                val data = ByteArray(BUFFER)
                val unmodifiedFilePath = file.path

                // substring keeps the leading "/" after the base path, so entry names begin with a
                // slash.
                val relativePath = unmodifiedFilePath.substring(basePathLength)
                val fi = FileInputStream(unmodifiedFilePath)
                origin = BufferedInputStream(fi, BUFFER)
                val ze = ZipEntry(relativePath)
                ze.time = file.lastModified()
                out.putNextEntry(ze)
                var count = origin.read(data, 0, BUFFER)
                while (count != -1) {
                    out.write(data, 0, count)
                    count = origin.read(data, 0, BUFFER)
                }
                origin.close()
            }
        }
    }

    /**
     * Splits on "/" and returns the last segment, so "a/b/c.jpg" gives "c.jpg" and a path ending
     * in "/" gives "".
     */
    private fun getLastPathComponent(filePath: String): String {
        val segments = filePath.split("/".toRegex()).toTypedArray()
        return if (segments.isEmpty()) "" else segments[segments.size - 1]
    }

}
