/*
 * Marks one layer as selected on execute and refreshes the layer list adaptor. Undo always sets
 * the flag to false, whatever it was before.
 */
package com.torravik.cubiio2.commandPattern

import com.torravik.cubiio2.layers.UserLayer
import com.torravik.cubiio2.recyclerViewAdaptors.LayerRecyclerviewAdaptor

class CmdSelectLayer(
    private val layer: UserLayer,
    private val recyclerviewAdaptor: LayerRecyclerviewAdaptor
) : Command {

    override fun execute() {
        layer.isUserSelected = true
        recyclerviewAdaptor.notifyChange()
    }

    override fun undo() {
        layer.isUserSelected = false
        recyclerviewAdaptor.notifyChange()
    }
}
