/*
 * Turns a picked file Uri into a new layer on the workspace canvas and picks the layer kind from
 * the file name. Text and svg files are copied into the cache directory and then handed to a Gcode
 * or Svg layer that saves them and reports back through callbacks. Any other file is decoded as a
 * scaled bitmap on a background coroutine and added on the main thread through the command
 * invoker. A loading overlay is shown first, and the message model's driveFileSrc is set back to
 * null once the work has been dispatched.
 */
package com.torravik.cubiio2

import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.torravik.cubiio2.commandPattern.CmdAddLayer
import com.torravik.cubiio2.helper.BitmapHelper
import com.torravik.cubiio2.layers.BitmapLayer
import com.torravik.cubiio2.layers.Gcode
import com.torravik.cubiio2.layers.Svg
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DriveFileObserver(private val fragment: WorkspacePageFragment): Observer<Uri?> {
    /**
     * A null Uri returns at once, so no overlay is shown and nothing is reset.
     */
    override fun onChanged(file: Uri?) {

        if(file == null)
            return

        // This is launched and not awaited, so the file handling below runs without waiting for
        // the overlay to appear.
        fragment.launch(Dispatchers.Main) { ShowLoadingTask(fragment)() }

        println("driveFileSrc: ${fragment.getFileName(file)}")
        // If there is no name, this returns before driveFileSrc is reset and after the overlay
        // launch has already been queued.
        val fileName = fragment.getFileName(file) ?: return

        // The check uses contains rather than endsWith, so a name like "a.txt.png" takes the Gcode
        // branch.
        if(fileName.contains(".txt")) {

            val layer = Gcode(fragment.requireContext(), fragment.canvasLayer!!)
            val inputStream = fragment.requireContext().contentResolver?.openInputStream(file)

            // copy the picked file into the cache directory before loading it
            val cachedCopy = File(fragment.requireContext().cacheDir, Environment.getExternalStorageState())

            // use closes the input and output streams even if the copy throws, and each read fills
            // at most 4096 bytes and returns -1 at the end.
            inputStream.use { input ->
                cachedCopy.outputStream().use { output ->
                    val buffer = ByteArray(4 * 1024)
                    while (true) {
                        val byteCount = input!!.read(buffer)
                        if (byteCount < 0) break
                        output.write(buffer, 0, byteCount)
                    }
                    output.flush()
                }
            }

            try {
                // If no project or task is set, !! throws, the catch block below takes it, and the
                // layer is neither saved nor switched to selector mode.
                val currentProjectUUID = fragment.uiViewModel.currentProjectUUID.value!!
                val currentTaskUUID = fragment.uiViewModel.currentTaskUUID.value!!
                layer.setUUID(currentProjectUUID, currentTaskUUID, null)
                // The Gcode callback is wrapped in GcodeFileSavedCallback, whereas the Svg branch
                // passes its done callback directly.
                layer.setFileAndSave(cachedCopy, GcodeFileSavedCallback(GcodeDoneCallback(fragment, layer)))
                fragment.toolModeHelper.setLayerSelectorMode()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else if(fileName.contains(".svg")) {
            val layer = Svg(fragment.requireContext(), fragment.canvasLayer!!)
            val inputStream = fragment.requireContext().contentResolver?.openInputStream(file)

            val cachedCopy = File(fragment.requireContext().cacheDir, Environment.getExternalStorageState())

            inputStream.use { input ->
                cachedCopy.outputStream().use { output ->
                    val buffer = ByteArray(4 * 1024)
                    while (true) {
                        val byteCount = input!!.read(buffer)
                        if (byteCount < 0) break
                        output.write(buffer, 0, byteCount)
                    }
                    output.flush()
                }
            }

            try {
                val currentProjectUUID = fragment.uiViewModel.currentProjectUUID.value!!
                val currentTaskUUID = fragment.uiViewModel.currentTaskUUID.value!!
                layer.setUUID(currentProjectUUID, currentTaskUUID, null)
                layer.setFileAndSave(cachedCopy, SvgDoneCallback(fragment, layer))
                fragment.toolModeHelper.setLayerSelectorMode()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            //try read as Bitmap
            println("neither .txt nor .svg, try decode as image")
            // This branch hides the loading overlay right away, so nothing shows progress while
            // the image decodes.
            fragment.launch(Dispatchers.Main) {
                val layoutLoading = fragment.requireView().findViewById<ConstraintLayout>(R.id.layoutLoading)
                layoutLoading.visibility = View.GONE
            }
            // Decoding runs on the Default dispatcher, and only the launch on the Main dispatcher
            // below touches views.
            fragment.launch(Dispatchers.Default) {
                val img = BitmapLayer(fragment.requireContext(), fragment.canvasLayer!!)
                val currentProjectUUID = fragment.uiViewModel.currentProjectUUID.value!!
                val currentTaskUUID = fragment.uiViewModel.currentTaskUUID.value!!
                img.setUUID(currentProjectUUID, currentTaskUUID, null)
                var bitmap: Bitmap? = null
                try {
                    // The decode target is half the canvas layer size, rounded; for example,
                    // 1000.4 by 801 gives 500 by 401.
                    bitmap = BitmapHelper.loadScaledBitmapFromUri(
                        file,
                        (fragment.canvasLayer!!.layerWidth!!/2).roundToInt(),
                        (fragment.canvasLayer!!.layerHeight!!/2).roundToInt())

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                // If decoding failed, bitmap stays null and no layer is added, but selector mode
                // is still set.
                launch(Dispatchers.Main) {
                    if (bitmap != null) {
                        img.setBitmap(bitmap, true)
                        // The layer is added by running a command through the invoker rather than
                        // being attached to the workspace frame directly.
                        val cmdAdd = CmdAddLayer(fragment.uiViewModel, img, fragment.requireView().findViewById<FrameLayout>(R.id.framelayoutWorkspace))
                        fragment.commandInvoker.execute(cmdAdd)
                    }
                    fragment.toolModeHelper.setLayerSelectorMode()

                }
            }
        }
        // This runs as soon as the work is dispatched, before the background image decode or the
        // save callbacks finish.
        fragment.msgModel.driveFileSrc.value = null
    }



}
