/*
 * Keeps a linear undo history with a cursor at the last applied command. add records a command
 * that is already applied, while execute records and runs it. Both first drop any undone commands
 * past the cursor, so redo is lost after a new action.
 */
package com.torravik.cubiio2.commandPattern

import kotlin.collections.ArrayDeque

class CommandInvoker {
    private val cmdQueue = ArrayDeque<Command>()
    /**
     * -1 means nothing is applied. Entries 0..cursor are applied, and entries after cursor are
     * undone.
     */
    private var cursor = -1

    fun add(command: Command) {
        // Example: size 5 and cursor 2 give undoneCount 2, so entries 3 and 4 are removed, the new
        // command lands at index 3, and cursor becomes 3.
        if (cursor != cmdQueue.size-1) {
            val undoneCount = cmdQueue.size - (cursor + 1)
            repeat(undoneCount) { cmdQueue.removeLastOrNull() }
        }
        cmdQueue.add(command)
        cursor += 1
    }

    fun execute(command: Command) {
        if (cursor != cmdQueue.size-1) {
            val undoneCount = cmdQueue.size - (cursor + 1)
            repeat(undoneCount) { cmdQueue.removeLastOrNull() }
        }
        cmdQueue.add(command)
        cursor += 1
        command.execute()
    }

    fun undo(): Boolean {
        return if (cursor >= 0) {
            cmdQueue.getOrNull(cursor)?.undo()
            cursor--
            true
        } else {
            false
        }
    }

    fun redo(): Boolean {
        return if (cursor + 1 < cmdQueue.size) {
            cursor += 1
            cmdQueue.getOrNull(cursor)?.execute()
            true
        } else {
            false
        }
    }

    // let every remove command clear its layers, then empty the history
    fun clearRemoved() {
        cmdQueue.forEach{
            if (it is CmdRemoveLayers) {
                it.clear()
            }
        }

        // Removes entries from the end until none remain. Resetting cursor to -1 makes both undo
        // and redo return false.
        while (cmdQueue.removeLastOrNull() != null) {}
        cursor = -1
    }
}
