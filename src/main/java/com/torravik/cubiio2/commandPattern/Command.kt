/*
 * Contract for an undoable action: execute applies it and undo reverses it.
 */
package com.torravik.cubiio2.commandPattern

interface Command {
    fun execute()
    fun undo()
}
