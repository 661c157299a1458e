package stubs.club

import stubs.http.Json
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The project archive the app uploads (the "zipfile" part) and imports (SaveLoadHelper.importProject):
 *   <root>/package.json          {"doodles":[...],"projectName":"..."}; the import reads only
 *                                "projectName"
 *   <root>/<root>/package.json   the project's tasks index
 *   <root>/<root>/project.png    the project's icon
 *   <root>/<root>/<task>/...     each task: its package.json (layers), layer files, task.png
 * The first entry names the root (a leading "/" is allowed); everything in <root>/<root>/ lands in
 * the new project folder.
 */
internal object ProjectArchive {
    /** The files of the project folder (paths relative to it) in an uploaded archive; throws if it is not one. */
    fun read(zip: ByteArray): Map<String, ByteArray> {
        val files = LinkedHashMap<String, ByteArray>()
        val zin = ZipInputStream(ByteArrayInputStream(zip))
        var root: String? = null
        var entry = zin.nextEntry ?: throw IllegalArgumentException("Empty archive")
        while (true) {
            val name = entry.name.removePrefix("/")
            if (root == null) root = name.substringBefore('/')
            if (root.isEmpty() || !name.startsWith("$root/")) throw IllegalArgumentException("Entry outside the root: ${entry.name}")
            val rest = name.substring(root.length + 1)
            if (!entry.isDirectory && rest.startsWith("$root/")) {
                val path = rest.substring(root.length + 1)
                if (path.split('/').any { it.isEmpty() || it == "." || it == ".." }) {
                    throw IllegalArgumentException("Bad entry: ${entry.name}")
                }
                files[path] = zin.readBytes()
            }
            zin.closeEntry()
            entry = zin.nextEntry ?: break
        }
        zin.close()
        return files
    }

    /** An archive in the layout above, root folder [root], for the app to import. */
    fun build(root: String, name: String, doodles: List<String>, files: Map<String, ByteArray>): ByteArray {
        val top = "{\"doodles\":${Json.strings(doodles)},\"projectName\":${Json.string(name)}}"
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos ->
            // First, so that it names the root and is read while the response is still small.
            zos.putNextEntry(ZipEntry("$root/package.json"))
            zos.write(top.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
            for (path in files.keys.sortedBy { if (it == "package.json") "" else it }) {
                zos.putNextEntry(ZipEntry("$root/$root/$path"))
                zos.write(files.getValue(path))
                zos.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * A project folder as the app writes it: a tasks index, one folder per task with its layers index,
     * and, given [gcode], one G-code layer in each task (the fields addGcodeParamToPackageJson writes).
     */
    fun seed(taskNames: List<String>, gcode: String?, canvasSize: String): Map<String, ByteArray> {
        val files = LinkedHashMap<String, ByteArray>()
        val outline = gcode?.let { GcodeOutline(it) }
        val now = System.currentTimeMillis() / 1000L
        val index = StringBuilder()
        for (taskName in taskNames) {
            val taskId = UUID.randomUUID().toString()
            if (index.isNotEmpty()) index.append(',')
            index.append(Json.string(taskId)).append(":{\"lastEditTime\":").append(now)
                .append(",\"displayName\":").append(Json.string(taskName))
                .append(",\"fileName\":").append(Json.string(taskId))
                .append(",\"canvasSize\":").append(Json.string(canvasSize)).append('}')
            var vectorLayers = "[]"
            if (gcode != null && outline != null) {
                val layerId = UUID.randomUUID().toString()
                vectorLayers = "[{\"layerID\":${Json.string(layerId)},\"layerName\":\"G-code\",\"type\":\"gcode\"," +
                        "\"properties\":{\"buildFrom\":2,\"mm\":0.1,\"scale\":1.0," +
                        "\"size\":[${Json.number(outline.width * 10)},${Json.number(outline.height * 10)}]," +
                        "\"rotate\":0.0,\"offset_x\":0.0,\"offset_y\":0.0," +
                        "\"ref_x\":${Json.number((outline.minX + outline.maxX) / 2)}," +
                        "\"ref_y\":${Json.number((outline.minY + outline.maxY) / 2)}," +
                        "\"power\":30.0,\"speed\":30.0,\"times\":1,\"focus\":0," +
                        "\"flipVertical\":false,\"flipHorizontal\":false,\"visible\":true," +
                        "\"parameterSetId\":${Json.string(UUID.randomUUID().toString())}," +
                        "\"sourceFilePath\":${Json.string("$layerId.txt")},\"parameterVersion\":1}}]"
                files["$taskId/$layerId.txt"] = gcode.toByteArray(Charsets.UTF_8)
                files["$taskId/task.png"] = outline.toPng()
            }
            files["$taskId/package.json"] =
                "{\"vectorLayers\":$vectorLayers,\"bitmapLayers\":[]}".toByteArray(Charsets.UTF_8)
        }
        files["package.json"] = "{\"tasks\":{$index}}".toByteArray(Charsets.UTF_8)
        files["project.png"] = (outline ?: GcodeOutline("")).toPng()
        return files
    }
}
