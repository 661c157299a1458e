/*
 * Undoable command that clears one layer's selection flag, with undo setting it again. Both then
 * tell the layer list adaptor to refresh.
 */
package com.torravik.cubiio2.commandPattern

import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor

class CmdDeselectLayer(
    private val layer: UserLayer,
    private val recyclerviewAdaptor: LayerRecyclerviewAdaptor
) : Command {

    override fun execute() {
        layer.isUserSelected = false
        recyclerviewAdaptor.notifyChange()
    }

    override fun undo() {
        layer.isUserSelected = true
        recyclerviewAdaptor.notifyChange()
    }
}
