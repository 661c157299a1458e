package com.torravik.cubiio2

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController
import com.torravik.cubiio2.helper.TouchEventHandler
import com.torravik.cubiio2.layers.Svg
import com.torravik.cubiio2.layers.VectorLayer
import com.torravik.cubiio2.recyclerViewAdaptors.Cubiio2RecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.DoodleRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.FontsRecyclerviewAdaptor
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class WorkspacePageFragment : RootFragment(), TouchEventHandler.TouchListener,
    Cubiio2Service.Cubiio2ServiceListener, CoroutineScope,
    LayerRecyclerviewAdaptor.OnClickListener,  Cubiio2RecyclerviewAdaptor.OnClickListener,
    FontsRecyclerviewAdaptor.OnClickListener,  DoodleRecyclerviewAdaptor.OnClickListener {


    lateinit var cubiio2Service: Cubiio2Service

    val editModeHelper = EditModeHelper()

    override fun updateFromService(uri: Uri) {
        // Service return result via here
        System.out.println(uri.path)
        // Results arrive as URIs: the path selects the result type and the fragment carries its
        // payload. A null path is ignored.
        when (val path = uri.path) {
            null -> {
            }
            else -> {
                when (path) {
                    "/scan" -> {
                        launch(Dispatchers.Main) {
                            // For "/scan" the payload is "name\nip".
                            val name = uri.fragment!!.split("\n")[0]
                            val ip = uri.fragment!!.split("\n")[1]

                            // A new list holding the earlier entries plus this machine is
                            // assigned, rather than the current list being changed in place, so
                            // observers receive a new value.
                            val continent = ArrayList<Cubiio2Service.MachineInfo>()
                            if (uiViewModel.scannedCubiio2List.value != null)
                                if (uiViewModel.scannedCubiio2List.value!!.isNotEmpty())
                                    continent.addAll(uiViewModel.scannedCubiio2List.value!!)

                            continent.add(Cubiio2Service.MachineInfo(name, ip))
                            uiViewModel.scannedCubiio2List.value = continent
                        }
                    }
                    "/checkCubiio2" -> {
                        // For "/checkCubiio2" the payload is "firmwareVersion/model".
                        val infos = uri.fragment!!.split("/")
                        launch(Dispatchers.Main) {
                            (uiViewModel.cubiio2FwVersion as MutableLiveData<String>).value = infos[0]
                            (uiViewModel.cubiio2Model as MutableLiveData<String>).value = infos[1]
                            // Once both values are stored, the firmware and model checks run
                            // again.
                            checkIfAvailableToUpload()
                        }
                    }
                    "/stop_scan" -> {
                        launch(Dispatchers.Main) {
                            requireView().findViewById<ProgressBar>(R.id.progressBarSearching)?.setVisibility(View.GONE)
                        }
                    }
                    "/upload_progress" -> {
                        launch(Dispatchers.Main) {
                            // Progress reports are ignored once every expected file has finished.
                            if (!isUploadDone) {
                                // The payload is "fileName/progress", where progress is a
                                // whole-number percentage.
                                val fileName = uri.fragment!!.split("/")[0]
                                val progressStr =  uri.fragment!!.split("/")[1]

                                val uploadingMsg =
                                    resources.getString(R.string.workspace_upload_msg_1)
                                requireView().findViewById<TextView>(R.id.txtUploadStatus).text =
                                    uploadingMsg + " [" + uiViewModel.currentTaskName.value + ": " + fileName + "]"


                                requireView().findViewById<ProgressBar>(R.id.progressBar).progress = progressStr.toInt()
                                requireView().findViewById<TextView>(R.id.txtUploadProgress).text =
                                    progressStr

                                // check whether last layer finished uploading
                                if (progressStr == "100" && fileName != lastUploadedFileName) {
                                    // A file counts once: repeated "100" reports for the same file
                                    // name do not raise the count.
                                    uploadedNum += 1
                                    lastUploadedFileName = fileName
                                }

                                // upload done
                                if (numToUpload != 0) {
                                    // While numToUpload is 0, the upload is never marked done. For
                                    // example, with 3 expected files, the flag is set when the
                                    // third distinct file reports 100.
                                    if (uploadedNum == numToUpload) {
                                        isUploadDone = true
                                    }
                                }

                                System.out.println("upload_progress, fileName:$fileName, progress:$progressStr")
                                System.out.println(
                                    "upload_progress, numToUpload:" + numToUpload + ", uploadedNum:" +
                                            uploadedNum + ", lastUploadedFileName:" + lastUploadedFileName
                                )
                                System.out.println("upload_progress, isUploadDone:$isUploadDone")

                            }
                        }
                    }
                    "/upload" -> {
                        val task = uri.fragment!!
                        val obj = JSONObject(task)

                        // The JSON payload must hold a boolean "success". Navigation needs both
                        // that and every file reported at 100.
                        if (isUploadDone && obj.get("success") == true) {

                            // clean up
                            cubiio2Service.clearEngraveData()

                            launch(Dispatchers.Main) {
                                findNavController().navigate(R.id.action_workSpaceFragment_to_engravingFragment)
                            }
                        }

                        // On failure the counters are reset and the upload panel is hidden.
                        if (obj.get("success") == false) {
                            launch(Dispatchers.Main) {
                                editModeHelper.resetUploadCounting()
                                val btnLayout = requireView().findViewById<ConstraintLayout>(R.id.layoutUpload)
                                btnLayout.visibility = View.GONE
                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * Upload state shared by the progress and result handlers. They always update it on the main
     * dispatcher.
     */
    private var isUploadDone = false
    private var numToUpload = 0
    private var uploadedNum = 0
    private var lastUploadedFileName: String? = null

    fun checkIfAvailableToUpload() {
        // check whether any visible svg layer exists
        var isSvgexist = false
        if (uiViewModel.vectorLayer.value != null) {
            // Only visible Svg layers trigger the firmware check.
            for (vectorLayer in (uiViewModel.vectorLayer.value as List<VectorLayer>)) {
                if (vectorLayer.isVisible && vectorLayer is Svg) {
                    isSvgexist = true
                }
            }

        }

        var check1Result = 1
        if (isSvgexist) {
            // if isSvgexist, check 1: fw vers
            val fwVersion = uiViewModel.cubiio2FwVersion.value!!
            // The second dotted part is the minor version. "2.0.5" has minor 0 and is rejected,
            // while "1.1" passes. An empty version skips the check.
            if (fwVersion != "" && fwVersion.split(".")[1].toInt() < 1) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.workspace_fw_ver_too_low),
                    Toast.LENGTH_SHORT
                ).show()
                check1Result = 0
            }
        }

        // layout check
        var check2Result = 1
        val layoutSize = (uiViewModel.cubiio2Config.value as CubiioConfig).canvasSize
        val model = uiViewModel.cubiio2Model.value
        // An A3 canvas is accepted only on model "PL-02B".
        if (layoutSize == "A3" && model != ("PL-02B")) {
            Toast.makeText(
                requireContext(),
                getString(R.string.workspace_model_not_a3),
                Toast.LENGTH_SHORT
            ).show()
            check2Result = 0
        }

        // check 3: show global upload
        val check3Result = check1Result * check2Result
        // The product is 1 only when both checks passed. Each failed check shows its own toast.
        if (check3Result == 1) {
            requireView().findViewById<ConstraintLayout>(R.id.layoutUpload).visibility =
                View.VISIBLE
            editModeHelper.uploadLayers()
        }

    }

}
