package com.torravik.cubiio2

internal class WorkspacePageFragmentToolModeHelperSetCloudMode2(
    private val success: WorkspacePageFragmentToolModeHelperSetCloudMode1
) : Function1<List<Array<String>>, Unit> {
  /**
   * Forwards the list unchanged to the success handler.
   */
  public override operator fun invoke(p1: List<Array<String>>) {
    success.invoke(p1)
  }
}
