package com.torravik.cubiio2.start

import android.content.ComponentName
import android.content.Intent
import com.squareup.picasso.PicassoProvider
import com.torravik.cubiio2.Cubiio2Service
import com.torravik.cubiio2.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part in starting the app, as Android does it: the content provider the merged manifest would
 * declare (Picasso's, which gives it its context) is installed, the service that the screens bind is created and
 * handed to them, then MainActivity is launched with the launcher intent. Used by the start and the tests.
 */
fun launchApp(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val service = Robolectric.buildService(Cubiio2Service::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, Cubiio2Service::class.java), service.onBind(Intent(app, Cubiio2Service::class.java)))
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
}
