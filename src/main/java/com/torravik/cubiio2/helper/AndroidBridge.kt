/*
 * Exposes methods to a WebView's JavaScript for downloading a club project and logging out,
 * reporting results through the shared UiViewModel. The HTTP download blocks the calling thread,
 * while UI and LiveData updates are sent to the main dispatcher with launch. The activity, bearer
 * token and view model passed in are used by every call.
 */
package com.torravik.cubiio2.helper

import android.app.Activity
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.torravik.cubiio2.R
import com.torravik.cubiio2.viewModels.UiViewModel
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class AndroidBridge(
    private val activity: Activity,
    private val token: String,
    private val uiViewModel: UiViewModel
) : Fragment(), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Job()

    @JavascriptInterface
    fun downloadProject(id: String) {
        // Setting the value must happen on the main thread; the request below does not wait for
        // this to run.
        launch(Dispatchers.Main) {
            uiViewModel.downloadMsg.value =
                activity.resources.getString(R.string.club_download_downloading)
        }
        // A zero timeout in OkHttp means no limit, so large project downloads are never cut off by
        // time.
        val client = OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .let(ClubHelper::trustClubCertificate)
            .build()
        // A JVM system property, when set, overrides the server domain string resource.
        val domain = System.getProperty("cubiio2.clubDomain", activity.resources.getString(R.string.server_domain))
        val url = "https://$domain/api/v0/project/download/$id"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .build()

        try {
            // Blocks until the response arrives; JavaScript-interface calls run on a WebView
            // background thread.
            val response = client.newCall(request).execute()
            val status = response.code
            if (status == 200) {
                if (response.body != null) {
                    // The body stays open while importProject reads its stream and is closed only
                    // once the import reports completion.
                    val onFinish: () -> Unit = {
                        response.body?.close()
                        launch(Dispatchers.Main) {
                            val msg = activity.getString(R.string.club_download_success)
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                            uiViewModel.downloadMsg.value = msg
                        }
                    }
                    SaveLoadHelper.importProject(activity, response.body!!.byteStream(), onFinish)
                }
            } else {
                println("download error: $status")
                launch(Dispatchers.Main) {
                    val msg = activity.getString(R.string.club_download_fail)
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    uiViewModel.downloadMsg.value = msg
                }
            }
        } catch (e: Exception) {
            // Network and import failures are only logged; no toast or message is posted.
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun logout() {
        // Runs after ClubHelper reports a successful logout.
        val successFunc: () -> Unit = {
            launch(Dispatchers.Main) {
                uiViewModel.userName.value = null
                uiViewModel.authToken.value = null
                uiViewModel.membership.value = null
                // Stored values are overwritten with empty strings and zero rather than removed.
                SharedPrefHelper(activity).run { setUserName(""); setAuthToken(""); setMembership(0) }
                Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.action_clubFragment_to_entrancePageFragment)
            }
        }
        ClubHelper(activity).logout(token, successFunc)
    }

    @JavascriptInterface
    fun webpageLoaded() {

    }

}
