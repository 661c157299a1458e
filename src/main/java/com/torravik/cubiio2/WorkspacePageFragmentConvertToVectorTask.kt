/*
 * Turns the bitmap of the fragment's layerToSet into vector paths, using the range chosen on the
 * convert seekbar and the dialog's white/black and fill options. It stores the paths, their list
 * form and a rendered bitmap on the fragment, then shows that bitmap as a preview.
 */
package com.torravik.cubiio2

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.torravik.cubiio2.WorkspacePageFragment.EditModeHelper
import com.torravik.cubiio2.helper.PathHelper
import com.torravik.cubiio2.layers.UserLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

internal class WorkspacePageFragmentConvertToVectorTask(
    private val editModeHelper: EditModeHelper,
    private val helper: EditModeHelper
) {

  public suspend operator fun invoke(
    scope: CoroutineScope
  ) {
    var layer: UserLayer? = editModeHelper.fragment.layerToSet
    val bitmap: Bitmap = layer!!.bitmap!!
    var iMin: Int =
        editModeHelper.fragment.view!!.findViewById<CrystalRangeSeekbar>(R.id.rangebarConvert).getSelectedMinValue().toInt()
    var iMax: Int =
        editModeHelper.fragment.view!!.findViewById<CrystalRangeSeekbar>(R.id.rangebarConvert).getSelectedMaxValue().toInt()
    // An immutable copy goes to the path helper, so tracing does not work on the layer's own
    // bitmap.
    var bitmapCopy: Bitmap = bitmap.copy(bitmap.getConfig(), false)
    // The selected maximum is passed before the minimum.
    var pathsWithArray =
        PathHelper.bitmapToPositivePaths(bitmapCopy, iMax, iMin,
            helper.convertDialogWhiteBlack, helper.convertDialogFill)
    editModeHelper.fragment.convertedPaths = pathsWithArray.paths
    var paths: JSONArray? = editModeHelper.fragment.convertedPaths
    if (paths != null) {
      // A null or empty path array leaves convertedBitmap, convertedPathsList and the preview
      // unchanged, and skips the recycle below.
      if (paths.length() != 0) {
        editModeHelper.fragment.convertedBitmap =
            PathHelper.pointsArrayToBitmap(bitmap.getWidth(), bitmap.getHeight(), pathsWithArray.pointsArray)
        editModeHelper.fragment.convertedPathsList = pathsWithArray.pathsList

        // Show the vector preview on the main thread.
        scope.launch(Dispatchers.Main) {
          val imageView: ImageView =
              editModeHelper.fragment.view!!.findViewById<ImageView>(R.id.imgToVectorPreviewVector)
          imageView.setBackground(BitmapDrawable(editModeHelper.fragment.getResources(),
              editModeHelper.fragment.convertedBitmap))
        }
        // The layer's source bitmap is recycled only after a non-empty result; the preview shows
        // convertedBitmap, not this one.
        bitmap.recycle()

      }
    }
  }
}
