/*
 * Keeps screen-wide state in MutableLiveData fields: the current page, project and task identity,
 * layers, laser settings, the connected machine and user login. All fields except cubiio2Config
 * and scannedCubiio2List start with an explicit value, often null or empty, so observers receive
 * it as soon as they attach.
 */
package com.torravik.cubiio2.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torravik.cubiio2.Cubiio2Service
import com.torravik.cubiio2.CubiioConfig
import com.torravik.cubiio2.layers.CanvasLayer
import com.torravik.cubiio2.layers.GrayscaleLayer
import com.torravik.cubiio2.layers.VectorLayer

class UiViewModel: ViewModel() {
    /**
     * Page codes 0 to 3 used with currentPage; they are instance vals, so reading them needs this
     * view model.
     */
    val ENTRANCE: Int = 0
    val WORKSPACE: Int = 1
    val SETTING: Int = 2
    val ENGRAVE: Int = 3

    val cubiio2Config = MutableLiveData<CubiioConfig>()
    /**
     * Starts at ENTRANCE, so the first page observed is 0.
     */
    val currentPage = MutableLiveData<Int>(ENTRANCE)
    val isEngraving = MutableLiveData<Boolean>(false)

    val projectList = MutableLiveData<Map<String, String>>(emptyMap())
    val taskList = MutableLiveData<Map<String, String>>(emptyMap())
    /**
     * Nullable with a null start, like the two UUID fields below, so readers must handle the unset
     * case.
     */
    val currentProjectBuildFrom = MutableLiveData<Int?>(null)
    val currentProjectUUID = MutableLiveData<String?>(null)
    val currentTaskUUID = MutableLiveData<String?>(null)
    val currentProjectName = MutableLiveData<String>("New Project")
    val currentTaskName = MutableLiveData<String>("New Task")
    val canvasLayer = MutableLiveData<CanvasLayer?>(null)
    /**
     * The layer lists start empty, so observers see an empty list until a value is set.
     */
    val grayscaleLayer = MutableLiveData<List<GrayscaleLayer>>(emptyList())
    val vectorLayer = MutableLiveData<List<VectorLayer>>(emptyList())
    /**
     * Starts true, while isEngraving starts false.
     */
    val halftoneDone = MutableLiveData<Boolean>(true)
    val fontId = MutableLiveData<List<Int>>(emptyList())
    val fontName = MutableLiveData<List<String>>(emptyList())

    val material = MutableLiveData<Int>(0)
    /**
     * Kept as text starting at "0", so any numeric use must parse it.
     */
    val materialHeight = MutableLiveData<String>("0")

    // Cubiio2 related
    val powerList = MutableLiveData<Map<Int, String>>(emptyMap())
    /**
     * Keyed by Int with String values, like powerList; all three maps start empty.
     */
    val speedList = MutableLiveData<Map<Int, String>>(emptyMap())
    val repeatList = MutableLiveData<Map<Int, String>>(emptyMap())
    val connectedCubiio2 = MutableLiveData<Cubiio2Service.MachineInfo?>(null)
    val scannedCubiio2List = MutableLiveData<List<Cubiio2Service.MachineInfo>>()
    /**
     * Holds "0.0.0" and cubiio2Model holds an empty string until set.
     */
    val cubiio2FwVersion = MutableLiveData<String>("0.0.0")
    val cubiio2Model = MutableLiveData<String>("")

    // user information
    val userName = MutableLiveData<String?>(null)
    val authToken = MutableLiveData<String?>(null)
    val membership = MutableLiveData<Int?>(null)

    val downloadMsg = MutableLiveData<String>("")
}
