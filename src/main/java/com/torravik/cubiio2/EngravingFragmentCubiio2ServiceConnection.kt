/*
 * Binds the engraving fragment to the running service. When the binding arrives, it registers the
 * fragment as a listener and copies the service's engraving state, layer lists, task name and
 * device into the fragment. If an engraving is underway, it also switches the engrave controls to
 * their running state. Disconnection only logs.
 */
package com.torravik.cubiio2

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EngravingFragmentCubiio2ServiceConnection(private val fragment: EngravingFragment) :
    ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // The cast holds only for the service's own local binder; any other binder throws
        // ClassCastException.
        val binder = service as Cubiio2Service.LocalBinder
        fragment.cubiio2Service = binder.getService()
        fragment.cubiio2Service!!.addListener(fragment)
        fragment.cubiio2Service!!.setEngraveStatusListener(fragment)
        fragment.isEngraving = fragment.cubiio2Service!!.isEngraving()
        // Status is restored only when the service holds params, so an empty service leaves the
        // fragment's own status as it was.
        if (fragment.cubiio2Service!!.engraveStatus.params.isNotEmpty()) {
            fragment.status.resetStatus(fragment.cubiio2Service!!.engraveStatus)
            fragment.engraveViewAdapter.updateStatus(fragment.status)
            // requireView throws if the fragment has no view when the binding arrives.
            fragment.requireView().findViewById<EditText>(R.id.edtxtMaterialHeight)?.setText(fragment.status.engraveHeight.toString())
        }
        // The layer lists, task name and device are restored only when the service holds layers.
        if (fragment.cubiio2Service!!.grayscaleLayerList.isNotEmpty() || fragment.cubiio2Service!!.vectorLayerList.isNotEmpty()) {
            fragment.uiViewModel.currentTaskName.value = fragment.cubiio2Service!!.currentTaskName
            fragment.uiViewModel.connectedCubiio2.value = fragment.cubiio2Service!!.connectedCubiio2
            fragment.grayscaleLayerList = fragment.cubiio2Service!!.grayscaleLayerList
            fragment.vectorLayerList = fragment.cubiio2Service!!.vectorLayerList
            // The adapter lists vector layers before grayscale layers.
            fragment.engraveViewAdapter.updateData(fragment.vectorLayerList + fragment.grayscaleLayerList)
        }
        if (fragment.isEngraving) {
            // The visibility changes run on the main dispatcher in the fragment's coroutine scope:
            // they hide start and show pause and stop.
            fragment.launch(Dispatchers.Main) {
                    fragment.requireView().findViewById<ImageView>(R.id.imgStartEngrave).visibility =
                        (View.GONE)
                    fragment.requireView().findViewById<ImageView>(R.id.imgPauseEngrave).visibility =
                        (View.VISIBLE)
                    fragment.requireView().findViewById<ImageView>(R.id.imgStopEngrave).visibility =
                        (View.VISIBLE)

            }
        }
        println("onServiceConnected")
    }

    override fun onServiceDisconnected(name: ComponentName) {
        println("onServiceDisconnected")
    }
}
