package com.torravik.cubiio2.layers

import android.content.Context
import android.widget.EditText

/**
 * Text entry of the editor. With textLayer null it becomes the new text layer itself; otherwise
 * it writes the entered text into textLayer. needPrint false (cancel) means nothing is kept.
 */
class Typer(context: Context, canvasLayer: CanvasLayer, val textLayer: TextLayer?) : TextLayer(context, canvasLayer)
{
    var needPrint = true

    /**
     * A null fontName keeps the font the layer already has.
     */
    fun saveTextToBitmap(editText: EditText, fontName: String?, align: Int)
    {
        val layer = textLayer ?: this
        val text = editText.text.toString()
        val font = fontName ?: layer.fontFamily
        // The new text keeps the layer's scale; setBitmap resets it to 1.
        val scaleX = layer.scale[0]
        val scaleY = layer.scale[1]
        layer.setBitmap(layer.textToBitmap(text, font, align), true, true)
        if (textLayer != null) layer.setScale(scaleX, scaleY)
        layer.invalidate()
    }
}
