/*
 * Keeps two private preference files: "materials", seeded once with default material names and
 * matching parameter pairs, and "club", holding a user name, auth token and membership number.
 * Each accessor reopens its file by name on every call, so the helper caches nothing and every
 * read sees the latest committed write. Setters use commit, which writes synchronously before
 * returning. initClubUser reads the three club values through the private getters and copies them
 * into UiViewModel, writing empty defaults back for a missing name or token.
 */
package com.torravik.cubiio2.helper

import android.content.Context

import com.torravik.cubiio2.viewModels.UiViewModel

class SharedPrefHelper(private val context:Context) {

    /**
     * Seeds the defaults only when the stored list is absent or empty, so any list already saved
     * is never overwritten.
     */
    fun initMaterials(){
        val sContentPrefs =
            context.getSharedPreferences(
                "materials", Context.MODE_PRIVATE)

        val materials = sContentPrefs.getString("materials","")
        if (materials == ""){
            val editor = sContentPrefs.edit()
            // Entries are slash-separated, and each parameter entry is a comma pair that lines up
            // by position with a material, for example Birthday Card with 45,15.
            editor.putString("materials", "Cubiio2 Tour/iPad/Birthday Card/Paper Cut/Paper Engrave/Fiberboard")
            editor.putString("materialParams", "90,5/90,5/45,15/70,10/45,15/30,30")
            editor.commit()
        }
    }

    //get club user name raw value
    private fun getUserName():String?{
        val sContentPrefs =
            context.getSharedPreferences(
                "club", Context.MODE_PRIVATE)

        return sContentPrefs.getString("username","")
    }
    //set club user name raw value
    fun setUserName(name:String){
        val sContentPrefs = context.getSharedPreferences("club", Context.MODE_PRIVATE)
        val editor = sContentPrefs.edit()
        editor.putString("username", name)
        editor.commit()
    }
    //get auth token raw value
    private fun getAuthToken():String?{
        val sContentPrefs =
            context.getSharedPreferences(
                "club", Context.MODE_PRIVATE)

        return sContentPrefs.getString("token","")
    }
    //set auth token raw value
    fun setAuthToken(token:String){
        val sContentPrefs = context.getSharedPreferences("club", Context.MODE_PRIVATE)
        val editor = sContentPrefs.edit()
        editor.putString("token", token)
        editor.commit()
    }
    //get membership raw value
    private fun getMembership():Int?{
        val sContentPrefs =
            context.getSharedPreferences(
                "club", Context.MODE_PRIVATE)

        return sContentPrefs.getInt("membership",0)
    }
    //set membership raw value
    fun setMembership(permission:Int){
        val sContentPrefs = context.getSharedPreferences("club", Context.MODE_PRIVATE)
        val editor = sContentPrefs.edit()
        editor.putInt("membership", permission)
        editor.commit()
    }

    /**
     * A stored name or token is copied into the view model only when it is non-empty; otherwise an
     * empty string is saved, so the key exists afterwards.
     */
    fun initClubUser(uiViewModel: UiViewModel){
        val name = getUserName()
        val token = getAuthToken()
        val membership = getMembership()
        if (name != "" && name != null){
            uiViewModel.userName.value = name
        }else{
            setUserName("")
        }
        if (token != "" && token != null){
            uiViewModel.authToken.value = token
        }else{
            setAuthToken("")
        }
        // getInt falls back to 0 when the key is absent, so the view model receives that 0 as the
        // membership.
        if (membership == null){
            setMembership(0)
        }else{
            uiViewModel.membership.value = membership
        }
    }
}
