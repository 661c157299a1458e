/*
 * Stores projects as a three-level folder tree under the app's files directory: Projects holds a
 * package.json index of projects, each project folder holds a package.json index of tasks, and
 * each task folder holds a package.json with vectorLayers and bitmapLayers arrays plus one source
 * file per layer, named by layer ID. Every index edit reads the whole package.json, changes the
 * parsed JSONObject and rewrites the file. Callers must therefore create each level before adding
 * to it: createRoot, then createProject, then createTask, then the add*ParamToPackageJson and
 * create* pairs that record a layer and write its file under one ID. The methods named
 * ...ParameterVersion1 rebuild one stored layer as a layer object and publish it by replacing the
 * matching list in UiViewModel on the main thread. importProject unpacks a zip archive into a
 * fresh project folder.
 */
package com.torravik.cubiio2.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.Svg
import com.torravik.cubiio2.layers.TextLayer
import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.layers.Vector
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.viewModels.UiViewModel
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.util.LinkedList
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no in-memory state; each method rebuilds its paths from context.filesDir and the given
 * UUIDs, and all index data lives in the package.json files.
 */
object SaveLoadHelper {
    /**
     * Values for a layer's buildFrom property; the add*ParamToPackageJson methods store
     * buildFromAndroid when their buildFrom argument is null.
     */
    const val buildFromIOS = 0
    const val buildFromAndroid = 2
    const val paramVersion = 1

    /**
     * Deletes depth-first because File.delete fails on a folder that still has entries. A path
     * that does not exist, or a plain file, goes straight to delete. If listFiles returns null for
     * a folder, the !! throws NullPointerException to the caller.
     */
    fun removeDirectory(dir: File) {
        if (dir.isDirectory) {
            val files = dir.listFiles()
            for (file in files!!) {
                removeDirectory(file)
            }
        }
        // Runs after the children are gone; the Boolean result is ignored, so a failed delete
        // passes silently.
        dir.delete()
    }

    /**
     * Returns the folder dirName under path, or under context.filesDir when path is null, creating
     * missing parents; an existing folder is returned as is and the mkdirs result is not checked.
     */
    private fun makeDirectory(context: Context, path: File?, dirName: String): File {
        return if (path == null) {
            val newFile = File(context.filesDir, dirName)
            if (!newFile.exists()) {
                newFile.mkdirs()
            }
            newFile
        } else {
            val newFile = File(path, dirName)
            if (!newFile.exists()) {
                newFile.mkdirs()
            }
            newFile
        }
    }

    /**
     * Copies srcDirPath into desDirPath under copyName, or under the source's own name when
     * copyName is null. Folders recurse child by child with copyName null, so only the top level
     * is renamed: copying Projects/A into Projects with copyName B yields Projects/B/t1/... .
     * Folders are created only as parents of copied files, so an empty source folder produces
     * nothing. Each call catches its own exceptions, so a failing file is printed and its siblings
     * are still copied.
     */
    private fun copyFileOrDirectoryWithName(srcDirPath: String, desDirPath: String, copyName: String?) {
        try {
            val srcDir = File(srcDirPath)
            val desDir: File = if (copyName != null) {
                File(desDirPath, copyName)
            } else {
                File(desDirPath, srcDir.name)
            }
            if (srcDir.isDirectory) {
                val files = srcDir.list()
                var srcFile: File
                var srcName: String?
                for (file in files) {
                    srcName = file
                    srcFile = File(srcDir, srcName)
                    copyFileOrDirectoryWithName(srcFile.path, desDir.path, null)
                }
            } else {
                copyFile(srcDir, desDir)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Creates or overwrites destFile with the full contents of sourceFile, after creating missing
     * parent folders. Both channels are closed in finally even when the transfer throws, and the
     * IOException then reaches the caller.
     */
    @Throws(IOException::class)
    private fun copyFile(sourceFile: File, destFile: File) {
        val parent = destFile.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            // FileOutputStream has just truncated the destination, so it receives source.size()
            // bytes starting at position 0.
            destination!!.transferFrom(source, 0, source!!.size())
        } finally {
            if (source != null) {
                source!!.close()
            }
            if (destination != null) {
                destination!!.close()
            }
        }
    }

    /**
     * Writes json only when no package.json exists yet and reports whether it did; an existing
     * index is never reset, so createRoot and the create methods can run again without losing
     * entries.
     */
    private fun createPackageJson(path: File, json: JSONObject): Boolean {
        val file = File(path, "package.json")
        if (!file.exists()) {
            val bufferedWriter = BufferedWriter(FileWriter(file))
            bufferedWriter.write(json.toString())
            bufferedWriter.close()
            return true
        }
        return false
    }

    /**
     * Sets or appends one entry in path/package.json and rewrites the file with
     * writeJsonObjectToFile. projects and tasks are objects keyed by UUID, so a repeated UUID
     * replaces the old entry; bitmapLayers and vectorLayers are arrays, UUID is not used, and
     * adding the same layer twice stores two entries. Any other category rewrites the file
     * unchanged. Returns false and writes nothing when the file is missing.
     */
    private fun addToPackageJson(path: File, category: String, UUID: String, content: JSONObject): Boolean {
        val file = File(path, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            // Lines are joined without separators; the writers in this object emit the whole
            // document on one line, so nothing is lost.
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            // The casts throw ClassCastException if the category exists with the other shape, and
            // get throws JSONException if it is absent.
            when (category) {
                "projects" -> (jsonObject.get("projects") as JSONObject).put(UUID, content)
                "tasks" -> (jsonObject.get("tasks") as JSONObject).put(UUID, content)
                "bitmapLayers" -> (jsonObject.get("bitmapLayers") as JSONArray).put(content)
                "vectorLayers" -> (jsonObject.get("vectorLayers") as JSONArray).put(content)
            }
            // FileWriter truncates the file on open, so the whole index is rewritten from the
            // parsed copy.
            val bufferedWriter = BufferedWriter(FileWriter(file))
            writeJsonObjectToFile(bufferedWriter, jsonObject)
            bufferedWriter.close()
            return true
        }
        return false
    }

    /**
     * Duplicates an entry under newUUID in the same index. The same JSONObject instance is put
     * under both keys, but serialization writes two separate copies, so after the next load they
     * are independent. The copy keeps the original displayName, and its fileName field still holds
     * the old UUID. A missing UUID throws JSONException from get; categories other than projects
     * and tasks leave the content unchanged.
     */
    private fun copyToPackageJson(path: File, category: String, UUID: String, newUUID: String): Boolean {
        val file = File(path, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            when (category) {
                "projects" -> {
                    val projects = jsonObject.get("projects") as JSONObject
                    val content = projects.get(UUID) as JSONObject
                    projects.put(newUUID, content)
                }
                "tasks" -> {
                    val projects = jsonObject.get("tasks") as JSONObject
                    val content = projects.get(UUID) as JSONObject
                    projects.put(newUUID, content)
                }
            }
            val bufferedWriter = BufferedWriter(FileWriter(file))
            writeJsonObjectToFile(bufferedWriter, jsonObject)
            bufferedWriter.close()
            return true
        }
        return false
    }

    /**
     * Removes the UUID key from the projects or tasks object and rewrites the file; an absent key
     * leaves the content unchanged, and the return value only tells whether package.json existed.
     */
    private fun removeFromPackageJson(path: File, category: String, UUID: String): Boolean {
        val file = File(path, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            when (category) {
                "projects" -> {
                    val projects = jsonObject.get("projects") as JSONObject
                    projects.remove(UUID)
                }
                "tasks" -> {
                    val projects = jsonObject.get("tasks") as JSONObject
                    projects.remove(UUID)
                }
            }
            val bufferedWriter = BufferedWriter(FileWriter(file))
            writeJsonObjectToFile(bufferedWriter, jsonObject)
            bufferedWriter.close()
            return true
        }
        return false
    }

    /**
     * Serializes by hand instead of calling JSONObject.toString(). A string value is written
     * quoted and escaped by JSONObject.quote, so it reads back as it was.
     */
    fun writeJsonObjectToFile(writer: BufferedWriter, jsonObj: JSONObject) {
        writer.write("{")
        // len is read once before the loop and i counts written members, so a comma follows every
        // member but the last: with three keys, commas are written after the first and second.
        val len = jsonObj.length()
        var i = 0
        val keyiter = jsonObj.keys()
        while (keyiter.hasNext()) {
            val key = keyiter.next()
            // Keys are placed between quotes as they are, without JSONObject.quote.
            writer.write("\"$key\":")
            val obj = jsonObj.get(key)
            // Nested objects and arrays recurse into the same writer, so the whole tree is written
            // depth-first in one pass.
            if (obj is JSONObject) writeJsonObjectToFile(writer, obj)
            else if (obj is JSONArray) writeJsonArrayToFile(writer, obj)
            else if (obj is String) writer.write(JSONObject.quote(obj))
            else { writer.write(obj.toString()) }
            if (i < len-1) writer.write(",")
            i++
        }
        writer.write("}")
    }
    /**
     * Array strings are quoted and escaped as object values are. Elements are separated the same
     * way as object members.
     */
    private fun writeJsonArrayToFile(bufferedWriter: BufferedWriter, jsonArr: JSONArray) {
        bufferedWriter.write("[")
        val len = jsonArr.length()
        // For an array of length 2, elements 0 and 1 are written with one comma between them; an
        // empty array gives [].
        for (i in 0 until len) {
            val obj = jsonArr.get(i)
            if (obj is JSONObject) writeJsonObjectToFile(bufferedWriter, obj)
            else if (obj is JSONArray) writeJsonArrayToFile(bufferedWriter, obj)
            else if (obj is String) bufferedWriter.write(JSONObject.quote(obj))
            else bufferedWriter.write(obj.toString())
            if (i < jsonArr.length()-1) bufferedWriter.write(",")
        }
        bufferedWriter.write("]")
    }

    /**
     * Returns the displayName of one entry. An unknown category or a missing package.json gives
     * null, while a missing UUID or displayName throws JSONException from get.
     */
    private fun getNameFromPackageJson(path: File, category: String, UUID: String): String? {
        val file = File(path, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            when (category) {
                "tasks" -> {
                    val tasks = jsonObject.get("tasks") as JSONObject
                    val task = tasks.get(UUID) as JSONObject
                    return task.get("displayName") as String
                }
                "projects" -> {
                    val projects = jsonObject.get("projects") as JSONObject
                    val project = projects.get(UUID) as JSONObject
                    return project.get("displayName") as String
                }
            }
        }
        return null
    }

    /**
     * The stored entry keeps its other keys (a task's canvasSize) and gets these three, with
     * lastEditTime set to now. This method writes with JSONObject.toString(), which escapes strings, unlike
     * writeJsonObjectToFile.
     */
    private fun setNameInPackageJson(path: File, category: String, UUID: String, name: String): Boolean {
        val file = File(path, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            // optJSONObject returns null when the UUID has no object entry, so a new entry is
            // created and a name can be set for a UUID not yet listed. The category key itself
            // must exist, or get throws.
            val newItem = (jsonObject.get(category) as JSONObject).optJSONObject(UUID) ?: JSONObject()
            // Stored in whole seconds: 12345678 ms becomes 12345.
            newItem.put("lastEditTime", System.currentTimeMillis() / 1000L)
            newItem.put("displayName", name)
            newItem.put("fileName", UUID)
            when (category) {
                "projects" -> (jsonObject.get("projects") as JSONObject).put(UUID, newItem)
                "tasks" -> (jsonObject.get("tasks") as JSONObject).put(UUID, newItem)
            }
            val bufferedWriter = BufferedWriter(FileWriter(file))
            bufferedWriter.write(jsonObject.toString())
            bufferedWriter.close()
            return true
        }
        return false
    }

    /**
     * Reads one string field of an entry; a missing key gives null, and a value stored as a number
     * or another non-string type throws ClassCastException at the cast.
     */
    private fun getKeyFromPackageJson(path: File, category: String, UUID: String, key: String): String? {
        val file = File(path, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            when (category) {
                "tasks" -> {
                    val tasks = jsonObject.get("tasks") as JSONObject
                    val task = tasks.get(UUID) as JSONObject
                    return if (task.has(key)) {
                        task.get(key) as String
                    } else {
                        null
                    }
                }
                "projects" -> {
                    val projects = jsonObject.get("projects") as JSONObject
                    val project = projects.get(UUID) as JSONObject
                    return if (project.has(key)) {
                        project.get(key) as String
                    } else {
                        null
                    }
                }
            }
        }
        return null
    }



    /**
     * Creates filesDir/Projects and its index {"projects":{}} if they are missing. Must run before
     * createProject: without a root index addToPackageJson returns false, and the new project
     * folder would exist without appearing in listProjects.
     */
    fun createRoot(context: Context) {
        val path = makeDirectory(context, null, "Projects")
        val emptyPackageJson = JSONObject()
        emptyPackageJson.put("projects", JSONObject())
        createPackageJson(path, emptyPackageJson)
    }

    /**
     * Uses projectUUID when given, otherwise a random UUID. It makes the project folder, adds
     * {lastEditTime, displayName, fileName} to the root index under that UUID, then writes the
     * project's own index {"tasks":{}} unless one already exists. Passing an existing UUID
     * replaces its root entry but keeps its task index.
     */
    fun createProject(context: Context, projectUUID: String?, projectName: String): String {
        val newUUID = if (projectUUID == null) UUID.randomUUID().toString() else projectUUID
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = SaveLoadHelper.makeDirectory(context, parentPath, newUUID)
        val item = JSONObject()
        item.put("lastEditTime", System.currentTimeMillis() / 1000L)
        item.put("displayName", projectName)
        item.put("fileName", newUUID)
        SaveLoadHelper.addToPackageJson(parentPath, "projects", newUUID, item)
        val emptyPackageJson = JSONObject()
        emptyPackageJson.put("tasks", JSONObject())
        SaveLoadHelper.createPackageJson(projectPath, emptyPackageJson)
        return newUUID
    }

    /**
     * The root entry is copied first, then the folder is created so the copy exists even for a
     * project with no files, then the contents are copied under newUUID. Task UUIDs inside the
     * copied project index stay as in the source; they live under a different project folder. The
     * new UUID is not returned.
     */
    fun copyProject(context: Context, projectUUID: String) {
        val parentPath = File(context.filesDir, "Projects")
        val newUUID = java.util.UUID.randomUUID().toString()
        SaveLoadHelper.copyToPackageJson(parentPath, "projects", projectUUID, newUUID)
        SaveLoadHelper.makeDirectory(context, parentPath, newUUID)
        SaveLoadHelper.copyFileOrDirectoryWithName(File(parentPath, projectUUID).absolutePath, parentPath.absolutePath, newUUID)
    }

    /**
     * The index entry is dropped before the folder is deleted; if removeDirectory throws
     * afterwards, the entry is already gone.
     */
    fun removeProject(context: Context, projectUUID: String) {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        SaveLoadHelper.removeFromPackageJson(parentPath, "projects", projectUUID)
        SaveLoadHelper.removeDirectory(projectPath)
    }

    /**
     * Maps project UUID to displayName for each entry whose value is an object. Returns null when
     * the root index is missing and an empty map when it lists nothing. Map order follows
     * JSONObject.keys(), and an entry without a string displayName throws.
     */
    fun listProjects(context: Context): Map<String, String>? {
        val path = File(context.filesDir, "Projects")
        val file = File(path, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            val projects = jsonObject.get("projects") as JSONObject
            val keyiter = projects.keys()
            var name: String
            val projectsMap = mutableMapOf<String, String>()
            while (keyiter.hasNext()) {
                val key = keyiter.next()
                // Values that are not objects are skipped rather than failing the listing.
                if (projects.get(key) is JSONObject) {
                    val project = projects.get(key) as JSONObject
                    name = project.get("displayName") as String
                    projectsMap[key] = name
                }
            }
            return projectsMap
        }
        return null
    }

    fun getProjectName(context: Context, projectUUID: String): String? {
        val path = File(context.filesDir, "Projects")
        return SaveLoadHelper.getNameFromPackageJson(path, "projects", projectUUID)
    }

    fun setProjectName(context: Context, projectUUID: String, newName: String): Boolean {
        val path = File(context.filesDir, "Projects")
        return SaveLoadHelper.setNameInPackageJson(path, "projects", projectUUID, newName)
    }

    /**
     * The !! throws NullPointerException when the root index is missing; a project with no icon
     * file maps to null.
     */
    fun getProjectIcons(context: Context): Map<String, Bitmap?> {
        return listProjects(context)!!.mapValues {
                (key, _) -> getProjectIcon(context, key)
        }
    }
    /**
     * Looks for project.jpg, project.png, <UUID>.jpg and <UUID>.png in that order and loads the
     * first one that exists.
     */
    private fun getProjectIcon(context: Context, UUID: String): Bitmap? {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, UUID)
        val fileName = "$UUID.jpg"
        val fileName2 = "$UUID.png"

        var iconFile = File(projectPath, "project.jpg")
        if (!iconFile.exists()) {
            iconFile = File(projectPath, "project.png")
        }
        if (!iconFile.exists()) {
            iconFile = File(projectPath, fileName)
        }
        if (!iconFile.exists()) {
            iconFile = File(projectPath, fileName2)
        }
        return if (iconFile.exists()) {
            BitmapHelper.loadBitmapFromFile(iconFile)
        } else {
            null
        }
    }

    /**
     * Writes project.jpg at JPEG quality 10, the name getProjectIcon checks first, then deletes
     * <UUID>.jpg; a <UUID>.png file, if any, is left in place.
     */
    fun setProjectIcon(context: Context, projectUUID: String, bitmap: Bitmap) {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val fos = FileOutputStream(File(projectPath, "project.jpg"))
        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fos)
        val fileName = "$projectUUID.jpg"
        val iconFile = File(projectPath, fileName)
        if (iconFile.exists()) {
            iconFile.delete()
        }
    }

    /**
     * Same steps as createProject one level down: the task folder, an entry in the project's tasks
     * index that also stores canvasSize, and the task index with empty vectorLayers and
     * bitmapLayers arrays. The project's index must already exist or the entry is not added.
     */
    fun createTask(context: Context, projectUUID: String, taskUUID: String?, taskName: String, canvasSize: String): String {
        val newUUID = if (taskUUID == null) UUID.randomUUID().toString() else taskUUID
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        // makeDirectory also creates a missing project folder, but such a folder has no index, so
        // addToPackageJson returns false and the task stays unlisted.
        val taskPath = SaveLoadHelper.makeDirectory(context, projectPath, newUUID)
        val item = JSONObject()
        item.put("lastEditTime", System.currentTimeMillis() / 1000L)
        item.put("displayName", taskName)
        item.put("fileName", newUUID)
        item.put("canvasSize", canvasSize)
        SaveLoadHelper.addToPackageJson(projectPath, "tasks", newUUID, item)
        val emptyPackageJson = JSONObject()
        emptyPackageJson.put("vectorLayers", JSONArray())
        emptyPackageJson.put("bitmapLayers", JSONArray())
        SaveLoadHelper.createPackageJson(taskPath, emptyPackageJson)
        return newUUID
    }

    /**
     * Copies the tasks entry and the task folder under a fresh UUID in the same project. No folder
     * is created before the copy, so the new task folder comes into being as the parent of the
     * first copied file.
     */
    fun copyTask(context: Context, projectUUID: String, taskUUID: String) {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        val newUUID = java.util.UUID.randomUUID().toString()
        SaveLoadHelper.copyToPackageJson(projectPath, "tasks", taskUUID, newUUID)
        SaveLoadHelper.copyFileOrDirectoryWithName(taskPath.absolutePath, projectPath.absolutePath, newUUID)
    }

    /**
     * Same order as removeProject: index entry first, then the folder with all layer files and
     * icons.
     */
    fun removeTask(context: Context, projectUUID: String, taskUUID: String) {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        SaveLoadHelper.removeFromPackageJson(projectPath, "tasks", taskUUID)
        SaveLoadHelper.removeDirectory(taskPath)
    }

    /**
     * Removes the task's entry from the project index and deletes only the task's own
     * package.json; layer files and icons stay in the folder.
     */
    fun removeTaskPackageJson(context: Context, projectUUID: String, taskUUID: String) {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        SaveLoadHelper.removeFromPackageJson(projectPath, "tasks", taskUUID)
        val packagePath = File(taskPath, "package.json")
        if (packagePath.exists()) {
            packagePath.delete()
        }
    }

    /**
     * Deletes the source file of each listed layer whose layerID is not in layerIdsToKeep, leaving
     * package.json unchanged. The name comes from section and type: a vectorLayers entry of type
     * svg maps to <id>.svg, any other vectorLayers entry to <id>.txt, and every bitmapLayers
     * entry, text layers included, to <id>.png. Layers with no source file, such as vector and
     * text entries, just get a delete call that returns false.
     */
    fun removeRemovedLayers(context: Context, projectUUID: String, taskUUID: String, layerIdsToKeep: List<String>) {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val file = File(taskPath, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            val layerUUIDsToDelete = mutableListOf<String>()

            val vectorLayers = jsonObject.get("vectorLayers") as JSONArray
            for (i in 0 until vectorLayers.length()) {
                val layerUUID = (vectorLayers.get(i) as JSONObject).get("layerID")
                val layerType = (vectorLayers.get(i) as JSONObject).get("type")
                if (!layerIdsToKeep.contains(layerUUID)) {
                    if (layerType == "svg") {
                        layerUUIDsToDelete.add("$layerUUID.svg")
                    } else {
                        layerUUIDsToDelete.add("$layerUUID.txt")
                    }
                }
            }
            val bitmapLayers = jsonObject.get("bitmapLayers") as JSONArray
            for (i in 0 until bitmapLayers.length()) {
                val layerUUID = (bitmapLayers.get(i) as JSONObject).get("layerID")
                if (!layerIdsToKeep.contains(layerUUID)) {
                    layerUUIDsToDelete.add("$layerUUID.png")
                }
            }

            // Deletion results are ignored, so a file that is already gone is skipped.
            for (deleteFile in layerUUIDsToDelete) {
                File(taskPath, deleteFile).delete()
            }
        }
    }

    /**
     * Maps task UUID to displayName like listProjects, but a missing index or any parse or type
     * error yields an empty map instead of null or an exception.
     */
    fun listTasks(context: Context, projectUUID: String): Map<String, String> {
        val path = File(context.filesDir, "Projects")
        val projectPath = File(path, projectUUID)
        val file = File(projectPath, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            try {
                // The try covers parsing and every cast, so a damaged project index never throws
                // out of this method.
                val jsonObject = JSONObject(stringBuilder.toString())
                val tasks = jsonObject.get("tasks") as JSONObject
                val keyiter = tasks.keys()
                var name: String
                val tasksMap = mutableMapOf<String, String>()
                while (keyiter.hasNext()) {
                    val key = keyiter.next()
                    if (tasks.get(key) is JSONObject) {
                        val task = tasks.get(key) as JSONObject
                        name = task.get("displayName") as String
                        tasksMap[key] = name
                    }
                }
                return tasksMap
            } catch (e: Exception) {
                return emptyMap()
            }
        }
        return emptyMap()
    }

    fun getTaskName(context: Context, projectUUID: String, taskUUID: String): String? {
        val path = File(context.filesDir, "Projects")
        val projectPath = File(path, projectUUID)
        return SaveLoadHelper.getNameFromPackageJson(projectPath, "tasks", taskUUID)
    }

    fun setTaskName(context: Context, projectUUID: String, taskUUID: String, newName: String): Boolean {
        val path = File(context.filesDir, "Projects")
        val projectPath = File(path, projectUUID)
        return SaveLoadHelper.setNameInPackageJson(projectPath, "tasks", taskUUID, newName)
    }

    /**
     * Returns the canvasSize string stored by createTask, or null when the entry has no such key.
     */
    fun getTaskCanvasSize(context: Context, projectUUID: String, taskUUID: String): String? {
        val path = File(context.filesDir, "Projects")
        val projectPath = File(path, projectUUID)
        return SaveLoadHelper.getKeyFromPackageJson(projectPath, "tasks", taskUUID, "canvasSize")
    }

    /**
     * Loads one icon per listed task; tasks with no icon file map to null.
     */
    fun getTaskIcons(context: Context, projectUUID: String): Map<String, Bitmap?> {
        return listTasks(context, projectUUID).mapValues {
                (key, _) -> getTaskIcon(context, projectUUID, key)
        }
    }
    /**
     * Checks task.png first, then <UUID>.png.
     */
    private fun getTaskIcon(context: Context, projectUUID: String, UUID: String): Bitmap? {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, UUID)
        val fileName = "$UUID.png"

        var iconFile = File(taskPath, "task.png")
        if (!iconFile.exists()) {
            iconFile = File(taskPath, fileName)
        }
        return if (iconFile.exists()) {
            BitmapHelper.loadBitmapFromFile(iconFile)
        } else {
            null
        }
    }

    /**
     * Writes task.png, then deletes <taskUUID>.png, leaving task.png as the file getTaskIcon
     * finds.
     */
    fun setTaskIcon(context: Context, projectUUID: String, taskUUID: String, bitmap: Bitmap) {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val fos = FileOutputStream(File(taskPath, "task.png"))
        // PNG is lossless, and Bitmap.compress ignores the quality argument for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 5, fos)
        val fileName = "$taskUUID.png"
        val iconFile = File(taskPath, fileName)
        if (iconFile.exists()) {
            iconFile.delete()
        }
    }

    /**
     * Collects properties.doodleUID from each layer whose type is doodle, vector layers first and
     * then bitmap layers. Each entry must have type and properties or get throws; a missing index
     * gives an empty array.
     */
    fun listDoodles(context: Context, projectUUID: String, taskUUID: String): Array<String> {
        val doodles = mutableListOf<String>()
        val path = File(context.filesDir, "Projects")
        val projectPath = File(path, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        val file = File(taskPath, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            val vectorLayers = jsonObject.get("vectorLayers") as JSONArray
            val bitmapLayers = jsonObject.get("bitmapLayers") as JSONArray
            for (i in 0 until vectorLayers.length()) {
                val properties = (vectorLayers.get(i) as JSONObject).get("properties") as JSONObject
                val type = (vectorLayers.get(i) as JSONObject).get("type") as String
                if (type == "doodle") {
                    doodles.add(properties.get("doodleUID") as String)
                }
            }
            for (i in 0 until bitmapLayers.length()) {
                val properties = (bitmapLayers.get(i) as JSONObject).get("properties") as JSONObject
                val type = (bitmapLayers.get(i) as JSONObject).get("type") as String
                if (type == "doodle") {
                    doodles.add(properties.get("doodleUID") as String)
                }
            }
        }
        return doodles.toTypedArray()
    }

    /**
     * Unpacks a zip archive into a new project with a random UUID and calls afterImport once every
     * entry is processed. Each entry loses its top-level folder, and the first rootName/ segment
     * left becomes newUUID/, so only entries nested as rootName/rootName/... land inside the
     * project: P/P/t1/a.png becomes Projects/newUUID/t1/a.png, while P/t1/a.png becomes
     * Projects/t1/a.png and is skipped by the path check.
     */
    fun importProject(context: Context, inputStream: InputStream, afterImport: () -> Unit) {
        val zin = ZipInputStream(inputStream)
        val projectsDir = File(context.filesDir, "Projects")
        val newUUID = UUID.randomUUID().toString()

        var projectName: String? = null

        try {
            var ze = zin.nextEntry
            // A leading slash makes split yield an empty first element, so the root name is then
            // at index 1; both P/x and /P/x give P. An empty archive makes nextEntry null and
            // ze.name throws, which the catch prints before any project is created.
            val rootName: String = if (ze.name[0] != '/') {
                ze.name.split("/")[0]
            } else {
                ze.name.split("/")[1]
            }
            // The project is created with a placeholder name before any entry is read; a
            // package.json at the archive root later supplies the real name.
            createProject(context, newUUID, "New Project")

            while (ze != null) {
                // Drop the archive's top-level folder from the entry path
                var subFileName = ze.name.substring(if (ze.name[0] != '/') { ze.name.indexOf("/") }else{ ze.name.indexOf("/", ze.name.indexOf("/") + 1) } + 1)
                subFileName = subFileName.replace("$rootName/", "$newUUID/")
                // Only the archive's top-level package.json reaches this branch; it is read whole
                // for projectName and not written to disk. The project's own package.json nested
                // under rootName is written like any other file and replaces the empty tasks index
                // made by createProject.
                if (subFileName == "package.json") {
                    val packageJsonBuffer = ByteArray(1024)
                    var str = ""
                    var len = zin.read(packageJsonBuffer)
                    while (len != -1) {
                        str += String(packageJsonBuffer, 0, len)
                        len = zin.read(packageJsonBuffer)
                    }
                    val packageJson = JSONObject(str)
                    // get throws when projectName is absent, which ends the import through the
                    // catch: afterImport is not called and later entries are not written.
                    projectName = packageJson.get("projectName").toString()
                    zin.closeEntry()
                    ze = zin.nextEntry
                    continue
                }
                val file = File(projectsDir, subFileName)
                // Skip entries that would land outside the new project's folder
                if (!file.canonicalPath.startsWith(File(projectsDir, newUUID).canonicalPath + File.separator)) {
                    zin.closeEntry()
                    ze = zin.nextEntry
                    continue
                }
                // Directory entries only create folders; file entries create missing parents
                // first, so files unpack even when the archive does not list their folders.
                if (ze.isDirectory) {
                    file.mkdirs()
                } else {
                    val parent = file.parentFile!!
                    if (!parent.exists()) {
                        parent.mkdirs()
                    }
                    val out = FileOutputStream(file)

                    val b = ByteArray(1024)
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // loop copies exactly one entry.
                    var count = zin.read(b)
                    while (count != -1) {
                        out.write(b, 0, count)
                        out.flush()
                        count = zin.read(b)
                    }
                    out.close()
                    zin.closeEntry()
                }
                ze = zin.nextEntry
            }
            zin.close()
            afterImport()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs after the catch, so a name already read is applied even when a later entry failed.
        // setNameInPackageJson then replaces displayName and lastEditTime in the entry
        // createProject made.
        projectName?.let { name -> setProjectName(context, newUUID, name) }
    }



    /**
     * Returns the task's bitmapLayers array, which holds both bitmap and text layer entries, or
     * null when the task has no package.json.
     */
    fun loadGrayscaleLayers(context: Context, projectUUID: String, taskUUID: String): JSONArray? {
        val path = File(context.filesDir, "Projects")
        val projectPath = File(path, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        val file = File(taskPath, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            return jsonObject.get("bitmapLayers") as JSONArray
        }
        return null
    }

    /**
     * Appends one bitmap layer entry {layerID, layerName, type, properties} to the task's
     * bitmapLayers. sourceFilePath is <layerUUID>.png, the name createBitmap writes, so both must
     * use the same ID. mm is stored as 0.1 in every entry. The add result is ignored: with no task
     * index the ID is still returned but nothing is stored, and calling twice with one ID stores
     * two entries.
     */
    fun addBitmapParamToPackageJson(
        context: Context,
        buildFrom: Int?,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String,
        layerName: String,
        scale: Float,
        size: JSONArray,
        rotate: Float,
        offsetX: Float,
        offsetY: Float,
        refX: Float,
        refY: Float,
        power: Float,
        speed: Float,
        times: Int,
        focus: Int,
        flipVertical: Boolean,
        flipHorizontal: Boolean,
        visible: Boolean,
        parameterSetId: String,
        brightness: Float,
        contrast: Float,
        halftone: Boolean,
        halftoneDotWidth: Int,
        parameterVersion: Int
    ): String {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val layer = JSONObject()
        layer.put("layerID", layerUUID)
        layer.put("layerName", layerName)
        layer.put("type", "bitmap")
        val prop = JSONObject()
        prop.put("buildFrom", buildFrom ?: buildFromAndroid)
        prop.put("mm", 0.1)
        prop.put("scale", scale)
        prop.put("size", size)
        prop.put("rotate", rotate)
        prop.put("offset_x", offsetX)
        prop.put("offset_y", offsetY)
        prop.put("ref_x", refX)
        prop.put("ref_y", refY)
        prop.put("power", power)
        prop.put("speed", speed)
        prop.put("times", times)
        prop.put("focus", focus)
        prop.put("flipVertical", flipVertical)
        prop.put("flipHorizontal", flipHorizontal)
        prop.put("visible", visible)
        prop.put("parameterSetId", parameterSetId)
        prop.put("brightness", brightness)
        prop.put("contrast", contrast)
        prop.put("halftone", halftone)
        prop.put("halftoneDotWidth", halftoneDotWidth)
        prop.put("sourceFilePath", "$layerUUID.png")
        prop.put("parameterVersion", parameterVersion)
        layer.put("properties", prop)
        addToPackageJson(taskPath, "bitmapLayers", layerUUID, layer)
        return layerUUID
    }

    /**
     * Writes the bytes from BitmapHelper.argb8888ToAlpha8Bmp to <id>.png in the task folder, using
     * layerUUID or a new random one, and returns the ID to pass to addBitmapParamToPackageJson. An
     * existing file with that name is overwritten.
     */
    fun createBitmap(
        context: Context,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String?,
        bitmap: Bitmap
    ): String {
        val newLayerId = layerUUID ?: UUID.randomUUID().toString()
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val bmp = BitmapHelper.argb8888ToAlpha8Bmp(bitmap)
        val fos = FileOutputStream(File(taskPath, "$newLayerId.png"))
        fos.write(bmp)
        return newLayerId
    }


    /**
     * fileName is resolved inside the task folder; a missing file gives null rather than an
     * exception.
     */
    fun loadBitmap(context: Context, projectUUID: String, taskUUID: String, fileName: String): Bitmap? {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        val imageFile = File(taskPath, fileName)
        return if (imageFile.exists()) {
            BitmapHelper.loadBitmapFromFile(imageFile)
        } else {
            null
        }
    }

    /**
     * Text layers go into bitmapLayers with type text and carry text, fontFamily and align instead
     * of a sourceFilePath; no file is written for them. A null layerUUID gets a random ID, which
     * is returned.
     */
    fun addTextParamToPackageJson(
        context: Context,
        buildFrom: Int?,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String?,
        layerName: String,
        scale: Float,
        size: JSONArray,
        rotate: Float,
        offsetX: Float,
        offsetY: Float,
        refX: Float,
        refY: Float,
        power: Float,
        speed: Float,
        times: Int,
        focus: Int,
        flipVertical: Boolean,
        flipHorizontal: Boolean,
        visible: Boolean,
        parameterSetId: String,
        text: String,
        fontFamily: String,
        align: Int,
        parameterVersion: Int
    ): String {
        val newLayerId = layerUUID ?: UUID.randomUUID().toString()
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val layer = JSONObject()
        layer.put("layerID", newLayerId)
        layer.put("layerName", layerName)
        layer.put("type", "text")
        val prop = JSONObject()
        prop.put("buildFrom", buildFrom ?: buildFromAndroid)
        prop.put("mm", 0.1)
        prop.put("scale", scale)
        prop.put("size", size)
        prop.put("rotate", rotate)
        prop.put("offset_x", offsetX)
        prop.put("offset_y", offsetY)
        prop.put("ref_x", refX)
        prop.put("ref_y", refY)
        prop.put("power", power)
        prop.put("speed", speed)
        prop.put("times", times)
        prop.put("focus", focus)
        prop.put("flipVertical", flipVertical)
        prop.put("flipHorizontal", flipHorizontal)
        prop.put("visible", visible)
        prop.put("parameterSetId", parameterSetId)
        // writeJsonObjectToFile escapes the newlines, so they read back as real newlines.
        prop.put("text", text)
        prop.put("fontFamily", fontFamily)
        prop.put("align", align)
        prop.put("parameterVersion", parameterVersion)
        layer.put("properties", prop)
        addToPackageJson(taskPath, "bitmapLayers", newLayerId, layer)
        return newLayerId
    }

    /**
     * Appends a gcode entry to vectorLayers with sourceFilePath <layerUUID>.txt, matching the file
     * written by createGcodeFile or createGcodeFileFromPositiveVector with the same ID.
     */
    fun addGcodeParamToPackageJson(
        context: Context,
        buildFrom: Int?,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String,
        layerName: String,
        scale: Float,
        size: JSONArray,
        rotate: Float,
        offsetX: Float,
        offsetY: Float,
        refX: Float,
        refY: Float,
        power: Float,
        speed: Float,
        times: Int,
        focus: Int,
        flipVertical: Boolean,
        flipHorizontal: Boolean,
        visible: Boolean,
        parameterSetId: String,
        parameterVersion: Int
    ): String {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val layer = JSONObject()
        layer.put("layerID", layerUUID)
        layer.put("layerName", layerName)
        layer.put("type", "gcode")
        val prop = JSONObject()
        prop.put("buildFrom", buildFrom ?: buildFromAndroid)
        prop.put("mm", 0.1)
        prop.put("scale", scale)
        prop.put("size", size)
        prop.put("rotate", rotate)
        prop.put("offset_x", offsetX)
        prop.put("offset_y", offsetY)
        prop.put("ref_x", refX)
        prop.put("ref_y", refY)
        prop.put("power", power)
        prop.put("speed", speed)
        prop.put("times", times)
        prop.put("focus", focus)
        prop.put("flipVertical", flipVertical)
        prop.put("flipHorizontal", flipHorizontal)
        prop.put("visible", visible)
        prop.put("parameterSetId", parameterSetId)
        prop.put("sourceFilePath", "$layerUUID.txt")
        prop.put("parameterVersion", parameterVersion)
        layer.put("properties", prop)
        addToPackageJson(taskPath, "vectorLayers", layerUUID, layer)
        return layerUUID
    }

    /**
     * Writes fileBytes unchanged to <id>.txt and returns the ID, generating one when layerUUID is
     * null.
     */
    fun createGcodeFile(
        context: Context,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String?,
        fileBytes: ByteArray
    ): String {
        val newLayerId = layerUUID ?: UUID.randomUUID().toString()
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val fos = FileOutputStream(File(taskPath, "$newLayerId.txt"))
        fos.write(fileBytes)
        return newLayerId
    }

    /**
     * Hands the stream for <id>.txt to GcodeWriter.positiveVector2Gcode with height and pathsList,
     * which produces the file content; the returned ID goes to addGcodeParamToPackageJson.
     */
    fun createGcodeFileFromPositiveVector(
        context: Context,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String?,
        height: Int,
        pathsList: LinkedList<LinkedList<Point>>
    ): String {
        val newLayerId = layerUUID ?: UUID.randomUUID().toString()
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val fos = FileOutputStream(File(taskPath, "$newLayerId.txt"))
        val gcodeWriter = GcodeWriter(fos)
        gcodeWriter.positiveVector2Gcode(height, pathsList)
        return newLayerId
    }

    /**
     * Returns the File handle only when it exists; the content is not read here.
     */
    fun loadGcode(context: Context, projectUUID: String, taskUUID: String, fileName: String): File? {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        val gcodeFile = File(taskPath, fileName)
        return if (gcodeFile.exists()) {
            gcodeFile
        } else {
            null
        }
    }

    /**
     * Like addGcodeParamToPackageJson but with type svg and sourceFilePath <layerUUID>.svg, which
     * removeRemovedLayers maps back to the .svg file.
     */
    fun addSvgParamToPackageJson(
        context: Context,
        buildFrom: Int?,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String,
        layerName: String,
        scale: Float,
        size: JSONArray,
        rotate: Float,
        offsetX: Float,
        offsetY: Float,
        refX: Float,
        refY: Float,
        power: Float,
        speed: Float,
        times: Int,
        focus: Int,
        flipVertical: Boolean,
        flipHorizontal: Boolean,
        visible: Boolean,
        parameterSetId: String,
        parameterVersion: Int
    ): String {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val layer = JSONObject()
        layer.put("layerID", layerUUID)
        layer.put("layerName", layerName)
        layer.put("type", "svg")
        val prop = JSONObject()
        prop.put("buildFrom", buildFrom ?: buildFromAndroid)
        prop.put("mm", 0.1)
        prop.put("scale", scale)
        prop.put("size", size)
        prop.put("rotate", rotate)
        prop.put("offset_x", offsetX)
        prop.put("offset_y", offsetY)
        prop.put("ref_x", refX)
        prop.put("ref_y", refY)
        prop.put("power", power)
        prop.put("speed", speed)
        prop.put("times", times)
        prop.put("focus", focus)
        prop.put("flipVertical", flipVertical)
        prop.put("flipHorizontal", flipHorizontal)
        prop.put("visible", visible)
        prop.put("parameterSetId", parameterSetId)
        prop.put("sourceFilePath", "$layerUUID.svg")
        prop.put("parameterVersion", parameterVersion)
        layer.put("properties", prop)
        addToPackageJson(taskPath, "vectorLayers", layerUUID, layer)
        return layerUUID
    }

    /**
     * Writes fileBytes to <id>.svg; it pairs with addSvgParamToPackageJson through the shared ID.
     */
    fun createSvgFile(
        context: Context,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String?,
        fileBytes: ByteArray
    ): String {
        val newLayerId = layerUUID ?: UUID.randomUUID().toString()
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val fos = FileOutputStream(File(taskPath, "$newLayerId.svg"))
        fos.write(fileBytes)
        return newLayerId
    }

    fun loadSvg(context: Context, projectUUID: String, taskUUID: String, fileName: String): File? {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        val svgFile = File(taskPath, fileName)
        return if (svgFile.exists()) {
            svgFile
        } else {
            null
        }
    }

    /**
     * Vector layers keep their geometry in properties.paths inside package.json, so no source file
     * is written or needed.
     */
    fun addVectorParamToPackageJson(
        context: Context,
        buildFrom: Int?,
        projectUUID: String,
        taskUUID: String,
        layerUUID: String,
        layerName: String,
        scale: Float,
        size: JSONArray,
        rotate: Float,
        offsetX: Float,
        offsetY: Float,
        refX: Float,
        refY: Float,
        power: Float,
        speed: Float,
        times: Int,
        focus: Int,
        flipVertical: Boolean,
        flipHorizontal: Boolean,
        visible: Boolean,
        parameterSetId: String,
        paths: JSONArray,
        parameterVersion: Int
    ): String {
        val parentPath = File(context.filesDir, "Projects")
        val projectPath = File(parentPath, projectUUID)
        val taskPath = File(projectPath, taskUUID)

        val layer = JSONObject()
        layer.put("layerID", layerUUID)
        layer.put("layerName", layerName)
        layer.put("type", "vector")
        val prop = JSONObject()
        prop.put("buildFrom", buildFrom ?: buildFromAndroid)
        prop.put("mm", 0.1)
        prop.put("scale", scale)
        prop.put("size", size)
        prop.put("rotate", rotate)
        prop.put("offset_x", offsetX)
        prop.put("offset_y", offsetY)
        prop.put("ref_x", refX)
        prop.put("ref_y", refY)
        prop.put("power", power)
        prop.put("speed", speed)
        prop.put("times", times)
        prop.put("focus", focus)
        prop.put("flipVertical", flipVertical)
        prop.put("flipHorizontal", flipHorizontal)
        prop.put("visible", visible)
        prop.put("parameterSetId", parameterSetId)
        prop.put("paths", paths)
        prop.put("parameterVersion", parameterVersion)
        layer.put("properties", prop)
        addToPackageJson(taskPath, "vectorLayers", layerUUID, layer)
        return layerUUID
    }

    /**
     * Returns the task's vectorLayers array, holding gcode, svg and vector entries, or null when
     * the task has no package.json.
     */
    fun loadVectorLayers(context: Context, projectUUID: String, taskUUID: String): JSONArray? {
        val path = File(context.filesDir, "Projects")
        val projectPath = File(path, projectUUID)
        val taskPath = File(projectPath, taskUUID)
        val file = File(taskPath, "package.json")
        if (file.exists()) {
            val bufferedReader = BufferedReader(FileReader(file))
            var line: String?
            val stringBuilder = StringBuilder()
            line = bufferedReader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            val jsonObject = JSONObject(stringBuilder.toString())
            return jsonObject.get("vectorLayers") as JSONArray
        }
        return null
    }




    /**
     * Restores a bitmap layer from the older layout, which stores a scale and offsets that are
     * multiplied by canvasLayer.dpm, with Y counted up from the bottom. With canvas height 1000,
     * layer height 200, offset_y 10 and dpm 5, translateY is 800 - 50 = 750. If loadBitmap returns
     * null, no layer is created.
     */
    fun loadBitmapBeforeParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        // Both UUIDs must be set in uiViewModel, or the !! throws; they choose the task folder the
        // source file is read from.
        val projectUUID = uiViewModel.currentProjectUUID.value!!
        val taskUUID = uiViewModel.currentTaskUUID.value!!
        val bitmap = loadBitmap(
            context,
            projectUUID,
            taskUUID,
            properties.get("sourceFilePath") as String
        )
        bitmap?.let {
            val bitmapLayer = BitmapLayer(context, canvasLayer)
            bitmapLayer.sourceFilePath = properties.get("sourceFilePath") as String
            bitmapLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
            bitmapLayer.layerName = layerName
            bitmapLayer.setBitmap(it, false)
            val s = (properties.getDouble("scale")).toFloat()
            bitmapLayer.setScale(s, s)
            // The stored rotation has the opposite sign to the layer's rotate.
            bitmapLayer.rotate = -(properties.getDouble("rotate").toFloat())
            bitmapLayer.translateX =
                (properties.getDouble("offset_x")).toFloat() * canvasLayer.dpm
            bitmapLayer.translateY = (canvasLayer.layerHeight!! - bitmapLayer.layerHeight!!) - (properties.getDouble("offset_y")).toFloat() * canvasLayer.dpm

            bitmapLayer.updateBitmapContrastBrightnessAndroidOnly((properties.getDouble("contrast")).toFloat(), (properties.getDouble("brightness")).toFloat())
            // Halftone falls back to off with dot width 5 when either key is missing or of another
            // type; if halftone is read but the width fails, halftone keeps the value read.
            var halftone = false
            var halftoneDotWidth = 5
            try {
                halftone = properties.get("halftone") as Boolean
                halftoneDotWidth = properties.get("halftoneDotWidth") as Int
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    halftone = properties.get("halftone") as Boolean
                    halftoneDotWidth = properties.get("halftoneDotWidth") as Int
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            bitmapLayer.isHalftone = halftone
            bitmapLayer.halftoneSize = halftoneDotWidth
            // A new list is built from the current value plus this layer and assigned whole; the
            // existing list object is not changed.
            val grayscaleLayer = mutableListOf<GrayscaleLayer>()
            uiViewModel.grayscaleLayer.value?.let { layer -> grayscaleLayer.addAll(layer) }

            bitmapLayer.isVisible = properties.get("visible") as Boolean
            bitmapLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
            bitmapLayer.isFlipVertical = properties.get("flipVertical") as Boolean
            grayscaleLayer.add(bitmapLayer)

            // runBlocking(Dispatchers.Main) performs the assignment on the main thread and makes
            // the caller wait until it is done.
            runBlocking(Dispatchers.Main) {
                uiViewModel.grayscaleLayer.value = grayscaleLayer
            }
        }

    }

    /**
     * Restores a bitmap layer saved with parameter version 1, where size is divided by 10 before
     * setWidthInMM and setHeightInMM: size [500, 300] gives 50 by 30, with the reference point at
     * the centre, 25 by 15. offset_x and offset_y are assigned as stored, without dpm.
     */
    fun loadBitmapParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val projectUUID = uiViewModel.currentProjectUUID.value!!
        val taskUUID = uiViewModel.currentTaskUUID.value!!
        val bitmap = loadBitmap(
            context,
            projectUUID,
            taskUUID,
            properties.get("sourceFilePath") as String
        )
        bitmap?.let {
            val bitmapLayer = BitmapLayer(context, canvasLayer)
            bitmapLayer.sourceFilePath = properties.get("sourceFilePath") as String
            bitmapLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
            bitmapLayer.layerName = layerName
            bitmapLayer.setBitmap(it, false)
            // Elements are read through toString, so both integer and decimal values parse.
            val width = (properties.get("size") as JSONArray).get(0).toString().toFloat() / 10f
            val height = (properties.get("size") as JSONArray).get(1).toString().toFloat() / 10f
            bitmapLayer.setWidthInMM(width, false)
            bitmapLayer.setHeightInMM(height, false)
            bitmapLayer.layerRefX = width / 2.0f
            bitmapLayer.layerRefY = height / 2.0f
            bitmapLayer.offsetX =
                (properties.getDouble("offset_x")).toFloat()
            bitmapLayer.offsetY =
                (properties.getDouble("offset_y")).toFloat()
            bitmapLayer.rotate =
                -(properties.getDouble("rotate").toFloat())

            // A missing or non-numeric contrast falls back to 0.5, and brightness does the same
            // below.
            var contrast: Float
            try {
                contrast = (properties.getDouble("contrast")).toFloat()
            } catch (e: Exception) {
                e.printStackTrace()
                contrast = 0.5f
            }
            var brightness = 0.5f
            try {
                brightness = (properties.getDouble("brightness")).toFloat()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Version 1 uses updateBitmapContrastBrightness, while the older layout calls
            // updateBitmapContrastBrightnessAndroidOnly with no fallbacks.
            bitmapLayer.updateBitmapContrastBrightness(
                contrast, brightness
            )
            var halftone = false
            var halftoneDotWidth = 5
            try {
                halftone = properties.get("halftone") as Boolean
                halftoneDotWidth = properties.get("halftoneDotWidth") as Int
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    halftone = properties.get("halftone") as Boolean
                    halftoneDotWidth = properties.get("halftoneDotWidth") as Int
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            bitmapLayer.isHalftone = halftone
            bitmapLayer.halftoneSize = halftoneDotWidth
            val grayscaleLayer = mutableListOf<GrayscaleLayer>()
            uiViewModel.grayscaleLayer.value?.let { layer -> grayscaleLayer.addAll(layer) }

            bitmapLayer.isVisible = properties.get("visible") as Boolean
            bitmapLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
            bitmapLayer.isFlipVertical = properties.get("flipVertical") as Boolean
            grayscaleLayer.add(bitmapLayer)
            runBlocking(Dispatchers.Main) {
                uiViewModel.grayscaleLayer.value = grayscaleLayer
            }
        }

    }


    /**
     * Older text layout: size is divided by canvasLayer.dpm rather than by 10, and placement uses
     * the same dpm and bottom-up conversion as loadBitmapBeforeParameterVersion1. Nothing is added
     * when fontFamily is empty.
     */
    fun loadTextBeforeParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val text = properties.get("text") as String
        val fontFamily = properties.get("fontFamily") as String
        val align = properties.get("align") as Int

        // With size [400, 100] and dpm 8, the layer is set up as 50 by 12.5.
        val bLayerWidth = (properties.get("size") as JSONArray).get(0).toString().toFloat() / canvasLayer.dpm
        val bLayerHeight = (properties.get("size") as JSONArray).get(1).toString().toFloat() / canvasLayer.dpm

        if (fontFamily != "") {
            val textLayer = TextLayer(context, canvasLayer)
            textLayer.setTextBeforeParameterVersion1(
                text, fontFamily, align, bLayerWidth, bLayerHeight
            )
            textLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
            textLayer.layerName = layerName
            val s = (properties.getDouble("scale")).toFloat()
            textLayer.setScale(s, s)
            textLayer.rotate = -(properties.getDouble("rotate").toFloat())
            textLayer.translateX =
                (properties.getDouble("offset_x")).toFloat() * canvasLayer.dpm
            textLayer.translateY = (canvasLayer.layerHeight!! - textLayer.layerHeight!!) - (properties.getDouble("offset_y")).toFloat() * canvasLayer.dpm

            val grayscaleLayer = mutableListOf<GrayscaleLayer>()
            uiViewModel.grayscaleLayer.value?.let { layer -> grayscaleLayer.addAll(layer) }

            textLayer.isVisible = properties.get("visible") as Boolean
            textLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
            textLayer.isFlipVertical = properties.get("flipVertical") as Boolean
            grayscaleLayer.add(textLayer)
            runBlocking(Dispatchers.Main) {
                uiViewModel.grayscaleLayer.value = grayscaleLayer
            }
        }
    }


    /**
     * Version-1 text: size divided by 10 is used both for setText and for setWidthInMM and
     * setHeightInMM, with the reference point at the centre and offsets as stored.
     */
    fun loadTextParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val text = properties.get("text") as String
        val fontFamily = properties.get("fontFamily") as String
        val align = properties.get("align") as Int

        val bLayerWidth = (properties.get("size") as JSONArray).get(0).toString().toFloat() / 10f
        val bLayerHeight = (properties.get("size") as JSONArray).get(1).toString().toFloat() / 10f

        if (fontFamily != "") {
            val textLayer = TextLayer(context, canvasLayer)
            textLayer.setText(
                text, fontFamily, align, bLayerWidth, bLayerHeight
            )
            textLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
            textLayer.layerName = layerName
            textLayer.setWidthInMM(bLayerWidth, false)
            textLayer.setHeightInMM(bLayerHeight, false)
            textLayer.layerRefX = bLayerWidth / 2.0f
            textLayer.layerRefY = bLayerHeight / 2.0f
            textLayer.offsetX =
                (properties.getDouble("offset_x")).toFloat()
            textLayer.offsetY =
                (properties.getDouble("offset_y")).toFloat()
            textLayer.rotate =
                -(properties.getDouble("rotate").toFloat())

            val grayscaleLayer = mutableListOf<GrayscaleLayer>()
            uiViewModel.grayscaleLayer.value?.let { layer -> grayscaleLayer.addAll(layer) }

            textLayer.isVisible = properties.get("visible") as Boolean
            textLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
            textLayer.isFlipVertical = properties.get("flipVertical") as Boolean
            grayscaleLayer.add(textLayer)
            runBlocking(Dispatchers.Main) {
                uiViewModel.grayscaleLayer.value = grayscaleLayer
            }
        }
    }


    /**
     * The Gcode object gets sourceFilePath before the existence check, but it joins the vector
     * list only when loadGcode finds the file. Placement uses the dpm and bottom-up conversion of
     * the older layout.
     */
    fun loadGcodeBeforeParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val projectUUID = uiViewModel.currentProjectUUID.value!!
        val taskUUID = uiViewModel.currentTaskUUID.value!!
        val file = loadGcode(
            context,
            projectUUID,
            taskUUID,
            properties.get("sourceFilePath") as String
        )
        val gcodeLayer = Gcode(context, canvasLayer)
        gcodeLayer.sourceFilePath = properties.get("sourceFilePath") as String
        file?.let {
            gcodeLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
            gcodeLayer.layerName = layerName
            gcodeLayer.setFile(it)
            val s = (properties.getDouble("scale")).toFloat()
            gcodeLayer.setScale(s, s)
            gcodeLayer.rotate = -(properties.getDouble("rotate").toFloat())
            gcodeLayer.translateX =
                (properties.getDouble("offset_x")).toFloat() * canvasLayer.dpm
            gcodeLayer.translateY = (canvasLayer.layerHeight!! - gcodeLayer.layerHeight!!) - (properties.getDouble("offset_y")).toFloat() * canvasLayer.dpm

            val vectorLayer = mutableListOf<VectorLayer>()
            uiViewModel.vectorLayer.value?.let { layer -> vectorLayer.addAll(layer) }

            gcodeLayer.isVisible = properties.get("visible") as Boolean
            gcodeLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
            gcodeLayer.isFlipVertical = properties.get("flipVertical") as Boolean
            vectorLayer.add(gcodeLayer)
            runBlocking(Dispatchers.Main) {
                uiViewModel.vectorLayer.value = vectorLayer
            }
        }

    }
    /**
     * Version-1 gcode keeps scale instead of size: setScale gets the stored scale on both axes,
     * and offsets are assigned as stored.
     */
    fun loadGcodeParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val projectUUID = uiViewModel.currentProjectUUID.value!!
        val taskUUID = uiViewModel.currentTaskUUID.value!!
        val file = loadGcode(
            context,
            projectUUID,
            taskUUID,
            properties.get("sourceFilePath") as String
        )
        val gcodeLayer = Gcode(context, canvasLayer)
        gcodeLayer.sourceFilePath = properties.get("sourceFilePath") as String
        file?.let {
            gcodeLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
            gcodeLayer.layerName = layerName
            gcodeLayer.setFile(it)
            val scale = (properties.getDouble("scale")).toFloat()
            gcodeLayer.setScale(scale, scale)
            gcodeLayer.rotate = -(properties.getDouble("rotate").toFloat())
            gcodeLayer.offsetX =
                (properties.getDouble("offset_x")).toFloat()
            gcodeLayer.offsetY =
                (properties.getDouble("offset_y")).toFloat()

            val vectorLayer = mutableListOf<VectorLayer>()
            uiViewModel.vectorLayer.value?.let { layer -> vectorLayer.addAll(layer) }

            gcodeLayer.isVisible = properties.get("visible") as Boolean
            gcodeLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
            gcodeLayer.isFlipVertical = properties.get("flipVertical") as Boolean
            vectorLayer.add(gcodeLayer)
            runBlocking(Dispatchers.Main) {
                uiViewModel.vectorLayer.value = vectorLayer
            }
        }

    }

    /**
     * The SVG file is found through loadGcode, which only checks that the named file exists in the
     * task folder, so the .svg sourceFilePath resolves as for any file. Scale and offsets are
     * handled as in loadGcodeParameterVersion1.
     */
    fun loadSvgParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val projectUUID = uiViewModel.currentProjectUUID.value!!
        val taskUUID = uiViewModel.currentTaskUUID.value!!
        val file = loadGcode(
            context,
            projectUUID,
            taskUUID,
            properties.get("sourceFilePath") as String
        )
        val svgVector = Svg(context, canvasLayer)
        svgVector.sourceFilePath = properties.get("sourceFilePath") as String
        file?.let {
            svgVector.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
            svgVector.layerName = layerName
            svgVector.setFile(it)
            val s = (properties.getDouble("scale")).toFloat()
            svgVector.setScale(s, s)
            svgVector.rotate = -(properties.getDouble("rotate").toFloat())
            svgVector.offsetX =
                (properties.getDouble("offset_x")).toFloat()
            svgVector.offsetY =
                (properties.getDouble("offset_y")).toFloat()

            val vectorLayer = mutableListOf<VectorLayer>()
            uiViewModel.vectorLayer.value?.let { layer -> vectorLayer.addAll(layer) }

            svgVector.isVisible = properties.get("visible") as Boolean
            svgVector.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
            svgVector.isFlipVertical = properties.get("flipVertical") as Boolean
            vectorLayer.add(svgVector)
            runBlocking(Dispatchers.Main) {
                uiViewModel.vectorLayer.value = vectorLayer
            }
        }

    }

    /**
     * Vector layers need no file, since paths come straight from properties, so a layer is always
     * added. The older layout sets scale and converts offsets with dpm, counting Y from the
     * bottom.
     */
    fun loadVectorBeforeParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val paths = properties.get("paths") as JSONArray
        val vectorLayer = Vector(context, canvasLayer)

        vectorLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
        vectorLayer.layerName = layerName
        // The layer keeps the JSONArray parsed from the index as its paths.
        vectorLayer.paths = paths
        val s = (properties.getDouble("scale")).toFloat()
        vectorLayer.setScale(s, s)
        vectorLayer.rotate = -(properties.getDouble("rotate").toFloat())
        vectorLayer.translateX =
            (properties.getDouble("offset_x")).toFloat() * canvasLayer.dpm
        vectorLayer.translateY = (canvasLayer.layerHeight!! - vectorLayer.layerHeight!!) - (properties.getDouble("offset_y")).toFloat() * canvasLayer.dpm

        val finalLayer = mutableListOf<VectorLayer>()
        uiViewModel.vectorLayer.value?.let { layer -> finalLayer.addAll(layer) }

        vectorLayer.isVisible = properties.get("visible") as Boolean
        vectorLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
        vectorLayer.isFlipVertical = properties.get("flipVertical") as Boolean

        finalLayer.add(vectorLayer)
        runBlocking(Dispatchers.Main) {
            uiViewModel.vectorLayer.value = finalLayer
        }
    }

    /**
     * Version-1 vector: size divided by 10 sets width and height, with the reference point at the
     * centre; offsets are assigned as stored and scale is not read.
     */
    fun loadVectorParameterVersion1(context: Context, canvasLayer: CanvasLayer, uiViewModel: UiViewModel, properties: JSONObject, layerUUID: String, layerName: String?) {
        val paths = properties.get("paths") as JSONArray
        val vectorLayer = Vector(context, canvasLayer)

        vectorLayer.setUUID(uiViewModel.currentProjectUUID.value!!, uiViewModel.currentTaskUUID.value!!, layerUUID)
        vectorLayer.layerName = layerName
        vectorLayer.paths = paths
        val width = (properties.get("size") as JSONArray).get(0).toString().toFloat() / 10f
        val height = (properties.get("size") as JSONArray).get(1).toString().toFloat() / 10f
        vectorLayer.setWidthInMM(width, false)
        vectorLayer.setHeightInMM(height, false)
        vectorLayer.layerRefX = width / 2.0f
        vectorLayer.layerRefY = height / 2.0f
        vectorLayer.offsetX =
            (properties.getDouble("offset_x")).toFloat()
        vectorLayer.offsetY =
            (properties.getDouble("offset_y")).toFloat()
        vectorLayer.rotate =
            -(properties.getDouble("rotate").toFloat())

        val finalLayer = mutableListOf<VectorLayer>()
        uiViewModel.vectorLayer.value?.let { layer -> finalLayer.addAll(layer) }

        vectorLayer.isVisible = properties.get("visible") as Boolean
        vectorLayer.isFlipHorizontal = properties.get("flipHorizontal") as Boolean
        vectorLayer.isFlipVertical = properties.get("flipVertical") as Boolean

        finalLayer.add(vectorLayer)
        runBlocking(Dispatchers.Main) {
            uiViewModel.vectorLayer.value = finalLayer
        }
    }
}
