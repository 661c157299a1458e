/*
 * Logs the user out on click: it passes the current token to clubHelper.logout, then on the main
 * thread clears the token and user name from uiViewModel and sharedPrefHelper and hides the
 * club-only views, without waiting for the logout result.
 */
package com.torravik.cubiio2

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LogoutClickListener (private val fragment: EntrancePageFragment) : View.OnClickListener {

    override fun onClick(v: View?) {

        fun success(){
            // The toast is posted to Main so it is shown on the UI thread whichever thread calls
            // success.
            fragment.launch(Dispatchers.Main) {
                val logoutSuccessMsg=fragment.getString(R.string.club_logout_success)
                Toast.makeText(fragment.requireContext(),logoutSuccessMsg,Toast.LENGTH_SHORT).show()
            }
        }

        fragment.run {
            // The token is read here, before the coroutine below sets it to null; a null token
            // makes !! throw before any state is cleared.
            clubHelper.logout(uiViewModel.authToken.value!!, ::success)

            // logout
            launch(Dispatchers.Main) {
                uiViewModel.authToken.value = null
                uiViewModel.userName.value = null

                sharedPrefHelper.run {
                    setUserName("")
                    setAuthToken("")
                    setMembership(0)
                }

                // hide club menu
                val layoutClubMore = view!!.findViewById<LinearLayout>(R.id.layoutClubMore)
                layoutClubMore.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.txtUploadProject).visibility = View.GONE

                val btnClub = view!!.findViewById<ImageView>(R.id.imgClub)
                val clubLoginIcon = ContextCompat.getDrawable(requireContext(), R.drawable.club_unauth_icon)
                btnClub.background = clubLoginIcon
            }
        }

    }

}
