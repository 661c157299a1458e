package com.torravik.cubiio2

import android.view.View

/**
 * Stateless singleton, so one instance serves every view it is set on.
 */
internal object WorkspacePageFragmentGrid2ClickSwallower : View.OnClickListener {
  // Consumes the click without any action.
  public override fun onClick(view: View) {
  }
}
