package com.torravik.cubiio2

import androidx.core.net.toUri
import okhttp3.Request

/**
 * Last step of the firmware update, run from the service's queue after firmware.bin is uploaded:
 * asks the engraver to apply it, then tells the listeners whether it did.
 */
fun updateLatestFwJob(service: Cubiio2Service) {
    val request = Request.Builder().url(service.cubiio2Domain + "/update-fw").build()
    try {
        val response = service.okHttpClient.newCall(request).execute()
        val statusCode = response.code
        response.body?.close()
        if (statusCode == 200) {
            service.notify("msg://cubiio2_service/updateLatestFwDone".toUri())
        } else {
            service.notify("msg://cubiio2_service/uploadLatestFwFailed".toUri())
        }
    } catch (e: Exception) {
        service.notify("msg://cubiio2_service/uploadLatestFwFailed".toUri())
        e.printStackTrace()
    }
}
