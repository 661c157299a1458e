package com.torravik.cubiio2

/**
 * Work area of the engraver that the editor's canvas stands for: its name ("A4"/"A3"), its size
 * in mm and the canvas dots per mm, so the canvas is workspaceWidth·dpm × workspaceHeight·dpm
 * pixels. The canvas lies landscape: CanvasLayer fits it to the workspace by its width.
 */
abstract class CubiioConfig(
    val canvasSize: String,
    val workspaceWidth: Int,
    val workspaceHeight: Int
) {
    // 0.1 mm per canvas pixel, the unit of the saved sizes and the G-code the app writes.
    val dpm: Int = 10
}

class A4 : CubiioConfig("A4", 297, 210)

/**
 * Only model PL-02B takes an A3 task (the upload check refuses it on others).
 */
class A3 : CubiioConfig("A3", 420, 297)
