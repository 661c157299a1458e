/*
 * Base fragment that reads the system's primary locale on create and again on every start, then
 * applies its language as the JVM default and to the resource configuration, so subclass screens
 * follow the system language.
 */
package com.torravik.cubiio2

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.util.Locale

open class RootFragment: Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val systemLocale = getSystemLocale(requireActivity().applicationContext)
        setLocale(requireActivity(), systemLocale.language)
    }
    override fun onStart() {
        super.onStart()
        val systemLocale = getSystemLocale(requireActivity().applicationContext)
        setLocale(requireActivity(), systemLocale.language)
    }
    // get current locale
    @Suppress("DEPRECATION")
    private fun getSystemLocale(appContext: Context): Locale {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a locale list, and its first entry is the
            // primary one.
            appContext.resources.configuration.locales.get(0)
        } else {
            appContext.resources.configuration.locale
        }
    }

    // set locale to current OS locale
    @Suppress("DEPRECATION")
    private fun setLocale(activity: Activity, languageCode: String){
        // Only the language is kept, so a pt-BR system locale becomes Locale("pt") and the country
        // is dropped.
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val config = activity.resources.configuration
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
