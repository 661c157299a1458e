/*
 * Shows a club screen that either signs the user in or, once an auth token exists, opens the club
 * site in a WebView. onStart picks the visible panel from uiViewModel.authToken and wires every
 * button and link. Login and the email actions go through ClubHelper, whose callbacks switch to
 * Main before touching views or LiveData. A successful login stores the name, token and membership
 * both in the shared UiViewModel and through SharedPrefHelper, then calls webviewLoad. webviewLoad
 * registers AndroidBridge with the token and passes the token to the page after each load on the
 * club host.
 */
package com.torravik.cubiio2

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.torravik.cubiio2.helper.AndroidBridge
import com.torravik.cubiio2.helper.ClubHelper
import com.torravik.cubiio2.helper.SharedPrefHelper
import com.torravik.cubiio2.viewModels.UiViewModel

import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Implements CoroutineScope so that ClubHelper callbacks can launch work onto Dispatchers.Main
 * from inside the fragment.
 */
class ClubFragment : RootFragment(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Job()
    private val uiViewModel: UiViewModel by activityViewModels()
    /**
     * Both helpers are created in onCreateView because they need a Context; using either one
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var clubHelper: ClubHelper
    private lateinit var sharedPrefHelper: SharedPrefHelper
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .build()
    /**
     * Selects which email request btnClubSignUpOK sends. The sign-up and forgot-password links set
     * it to SIGN_UP or FORGET_PASSWORD, and it stays SIGN_UP until one of them is tapped.
     */
    var emailAPIsType = ClubHelper.SIGN_UP

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        clubHelper = ClubHelper(requireContext())
        sharedPrefHelper = SharedPrefHelper(requireContext())
        return inflater.inflate(R.layout.fragment_club, container, false)
    }

    override fun onStart() {
        super.onStart()
        // A non-null token in the shared view model counts as signed in; the token is not checked
        // against the server here.
        val signedIn = (uiViewModel.authToken.value != null)
        if (signedIn){
            uiViewModel.downloadMsg.value = ""
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubLoginAndSignUp).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubWebview).visibility = View.VISIBLE
            webviewLoad()
        }else {
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubLoginAndSignUp).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubWebview).visibility =
                View.GONE
            // The signed-out state starts on the login form: the login fields and their sub-links
            // are shown, and the sign-up panel and its confirmation are hidden.
            requireView().findViewById<LinearLayout>(R.id.layoutClubLogin).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutClubLoginSub).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubSignUp).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutClubSignUpNext).visibility =
                View.GONE
        }
        requireView().findViewById<TextView>(R.id.txtClubWebviewLeave).setOnClickListener{
            uiViewModel.downloadMsg.value = ""
            findNavController().navigate(R.id.action_clubFragment_to_entrancePageFragment)
        }
        requireView().findViewById<TextView>(R.id.txtClubWebviewGoBack).setOnClickListener{
            uiViewModel.downloadMsg.value = ""
            requireView().findViewById<WebView>(R.id.webviewClub).goBack()
        }
        requireView().findViewById<TextView>(R.id.txtClubLoginLeave).setOnClickListener{
            findNavController().navigate(R.id.action_clubFragment_to_entrancePageFragment)
        }
        requireView().findViewById<Button>(R.id.btnClubLogin).setOnClickListener{
            val accountStr = StringBuilder()
                .append(requireView().findViewById<EditText>(R.id.edtxtClubEmail).text.toString())
                .append(":")
                .append(requireView().findViewById<EditText>(R.id.edtxtClubPassword).text)
            // The credential is the email and the password joined by a colon, turned into UTF-8
            // bytes and then Base64. NO_WRAP keeps the result on one line with no trailing
            // newline.
            val accountByteArray = accountStr.toString().encodeToByteArray()
            val accountDataB64 = Base64.encodeToString(accountByteArray, Base64.NO_WRAP)
            // The first lambda gets the server's JSON text on success and parses it before
            // switching threads. The second lambda runs on failure and only shows a toast.
            clubHelper.login(accountDataB64, { resStr ->
                val resJson = JSONObject(resStr)
                val userJson = resJson.getJSONObject("user")
                // The callback may run off the main thread. LiveData.value and view changes need
                // Main, hence the launch. An answer that comes after the screen is left is dropped.
                launch(Dispatchers.Main) {
                    view ?: return@launch
                    uiViewModel.userName.value = userJson["nickname"].toString()
                    uiViewModel.authToken.value = resJson["token"].toString()
                    // Maps the membership string to a level: "Golden" gives 2, "Silver" gives 1,
                    // and any other string gives 0.
                    uiViewModel.membership.value = when (userJson["membership"] as String){
                        "Golden" -> 2
                        "Silver" -> 1
                        else -> 0
                    }
                    // The !! calls hold because all three values were assigned just above in the
                    // same Main coroutine.
                    sharedPrefHelper.setUserName(uiViewModel.userName.value!!)
                    sharedPrefHelper.setAuthToken(uiViewModel.authToken.value!!)
                    sharedPrefHelper.setMembership(uiViewModel.membership.value!!)
                    // Swaps straight to the WebView, the same state onStart shows for a user who
                    // is already signed in.
                    requireView().findViewById<ConstraintLayout>(R.id.layoutClubLoginAndSignUp).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutClubWebview).visibility = View.VISIBLE
                    webviewLoad()
                }
            }, {
                launch(Dispatchers.Main) {
                    view ?: return@launch
                    Toast.makeText(requireContext(), requireContext().getString(R.string.club_auth_fail), Toast.LENGTH_SHORT).show()
                }
            })
        }
        // The sign-up and forgot-password links open the same email panel. They differ only in the
        // button label and in emailAPIsType.
        requireView().findViewById<TextView>(R.id.txtClubGoToSignUp).setOnClickListener{
            requireView().findViewById<LinearLayout>(R.id.layoutClubLogin).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutClubLoginSub).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubSignUp).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutClubSignUpNext).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnClubSignUpOK).text = getString(R.string.club_sign_up)
            emailAPIsType = ClubHelper.SIGN_UP
        }
        requireView().findViewById<TextView>(R.id.txtClubForgetPassword).setOnClickListener{
            requireView().findViewById<LinearLayout>(R.id.layoutClubLogin).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutClubLoginSub).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubSignUp).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutClubSignUpNext).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btnClubSignUpOK).text = getString(R.string.club_forget_password_send)
            emailAPIsType = ClubHelper.FORGET_PASSWORD
        }
        requireView().findViewById<TextView>(R.id.txtClubGoToLogin).setOnClickListener{
            requireView().findViewById<LinearLayout>(R.id.layoutClubLogin).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutClubLoginSub).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubSignUp).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutClubSignUpNext).visibility = View.GONE
        }
        // Sends the email field together with the current emailAPIsType. On success, every form
        // panel is hidden and only the confirmation panel stays visible.
        requireView().findViewById<Button>(R.id.btnClubSignUpOK).setOnClickListener{
            val email = requireView().findViewById<EditText>(R.id.edtxtClubEmail).text.toString()
            clubHelper.emailAPIs(email, emailAPIsType) { launch(Dispatchers.Main) {
                    view ?: return@launch
                    requireView().findViewById<LinearLayout>(R.id.layoutClubLogin).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.layoutClubLoginSub).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutClubSignUp).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.layoutClubSignUpNext).visibility = View.VISIBLE
                }
            }
        }
        // Returns from the confirmation panel to the login form, the same layout that
        // txtClubGoToLogin produces.
        requireView().findViewById<TextView>(R.id.txtClubSignUpDone).setOnClickListener{
            requireView().findViewById<LinearLayout>(R.id.layoutClubLogin).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutClubLoginSub).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layoutClubSignUp).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutClubSignUpNext).visibility = View.GONE
        }
        // Mirrors the shared download status into the WebView panel. The leave and back actions
        // clear it, so stale text does not carry over.
        uiViewModel.downloadMsg.observe(this){
            requireView().findViewById<TextView>(R.id.txtClubWebviewDownloadStatus).text = it
        }
    }

    fun webviewLoad(){
        // When the JVM system property cubiio2.clubDomain is set, it overrides the domain from
        // R.string.server_domain. The URL is always built with https.
        val serverDomain = System.getProperty("cubiio2.clubDomain", resources.getString(R.string.server_domain))
        val clubUrl = "https://$serverDomain"
        // DOM storage and JavaScript are switched on so the page can run its scripts and so the
        // bridge and the loginFromApp call can work.
        requireView().findViewById<WebView>(R.id.webviewClub).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.webviewClub).settings.javaScriptEnabled = true
        // The bridge is given the token value at the time of this call. Both callers in this file
        // reach this line only after authToken has been set.
        requireView().findViewById<WebView>(R.id.webviewClub)
            .addJavascriptInterface(AndroidBridge(requireActivity(), uiViewModel.authToken.value!!, uiViewModel), "AndroidBridge")
        // Assigning a new WebViewClient replaces the one from any earlier call, so only the latest
        // clubUrl is checked.
        requireView().findViewById<WebView>(R.id.webviewClub)
            .webViewClient = object : WebViewClient(){
            override fun onPageFinished(view: WebView, url: String) {
                // Hands the auth token to the page's login hook
                if (isClubPage(url, clubUrl)) {
                    view.loadUrl("javascript:window.loginFromApp(\"${uiViewModel.authToken.value}\")")
                }
            }
        }
        requireView().findViewById<WebView>(R.id.webviewClub)
            .loadUrl(clubUrl)
    }

    private fun isClubPage(url: String?, clubUrl: String): Boolean {
        if (url == null) return false
        val pageUri = Uri.parse(url)
        val clubUri = Uri.parse(clubUrl)
        return pageUri.scheme.equals("https", ignoreCase = true) &&
            pageUri.authority != null &&
            pageUri.authority.equals(clubUri.authority, ignoreCase = true)
    }
}
