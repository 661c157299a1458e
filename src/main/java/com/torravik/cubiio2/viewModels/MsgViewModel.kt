/*
 * Holds four LiveData slots, three Uris and one Bitmap, that start with no value, so observers
 * hear nothing until one is set.
 */
package com.torravik.cubiio2.viewModels

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MsgViewModel: ViewModel() {
    val msg = MutableLiveData<Uri>()
    val imgBitmap = MutableLiveData<Bitmap>()
    val driveFileSrc = MutableLiveData<Uri>()
    val iconFileSrc = MutableLiveData<Uri>()
}
