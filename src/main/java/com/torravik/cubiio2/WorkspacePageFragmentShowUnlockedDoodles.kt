/*
 * Keeps only the doodle rows that the current membership level allows, and hands them to the
 * doodle list adapter on the main thread.
 */
package com.torravik.cubiio2

import com.torravik.cubiio2.WorkspacePageFragment.ToolModeHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class WorkspacePageFragmentShowUnlockedDoodles(
    private val toolModeHelper: ToolModeHelper
) : Function1<List<Array<String>>, Unit> {
  public override operator fun invoke(doodleInfo: List<Array<String>>) {
    var doodleInfoUnlocked: MutableList<Array<String>> = mutableListOf()
    for (doodle: Array<String> in doodleInfo) {
      // Column 2 holds the required level; a row at or below the membership value is kept.
      if (doodle[2].toInt() <= toolModeHelper.fragment.uiViewModel.membership.value!!.toInt()) {
        // Kept rows drop the level column, so the adapter gets columns 0, 1 and 3.
        doodleInfoUnlocked.add(arrayOf(doodle[0], doodle[1], doodle[3]))
      }
    }
    toolModeHelper.fragment.launch(Dispatchers.Main) {
      toolModeHelper.fragment.doodleViewAdapter.updateData(doodleInfoUnlocked)
    }
  }
}
