/*
 * Passes each loaded list of doodle rows unchanged to the wrapped unlocked-doodles handler.
 */
package com.torravik.cubiio2

internal class WorkspacePageFragmentDoodlesLoadedCallback(
    private val success: WorkspacePageFragmentShowUnlockedDoodles
) : Function1<List<Array<String>>, Unit> {
  public override operator fun invoke(p1: List<Array<String>>) {
    success.invoke(p1)
  }
}
