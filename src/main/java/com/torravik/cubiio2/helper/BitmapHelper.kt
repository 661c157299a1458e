/*
 * Converts Android bitmaps to and from uncompressed BMP byte arrays in 8-bit grayscale and 1-bit
 * forms, swaps black and white pixels, loads bitmaps through Picasso, and makes downscaled
 * thumbnails. Both encoders read pixels with getPixels and write rows bottom-up, padding each row
 * to a multiple of 4 bytes. They then put a 14-byte file header, a 40-byte info header and a
 * palette in front of the pixel rows. The 8-bit decoder reads only the offset, width and height
 * fields, so it expects bytes laid out as the 8-bit encoder writes them. The object keeps no state
 * apart from a constant ratio used for thumbnails.
 */
package com.torravik.cubiio2.helper

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt

object BitmapHelper {


    /**
     * Encodes the bitmap as an 8-bit indexed BMP whose palette is a gray ramp, so each pixel byte
     * is its own gray level. The input bitmap is recycled before returning, so callers must not
     * use it afterwards.
     */
    fun argb8888ToAlpha8Bmp(bitmap: Bitmap): ByteArray {
        val newW = bitmap.width
        val newH = bitmap.height
        val widthBytes = newW
        // Rows of one byte per pixel are padded to a multiple of 4 bytes: a width of 10 gives 2
        // padding bytes, and a width of 12 gives none.
        val lineEndPadding = if(widthBytes%4!=0) (4-(widthBytes%4))%4 else 0

        val intArr = IntArray(newW * newH)
        bitmap.getPixels(intArr, 0, newW, 0, 0, newW, newH)

        val imgDataArrList = ArrayList<Byte>()
        // A BMP with a positive height stores rows bottom-up, so the last bitmap row is written
        // first.
        for(h in newH-1 downTo 0){
            for(w in 0 until newW + lineEndPadding){
                if(w<newW){
                    val index = newW*h+w
                    val pixelColor = intArr[index]
                    // A fully transparent pixel (0) becomes byte 255, the white palette entry,
                    // because 0xFFFFFF truncates to 0xFF.
                    if(pixelColor==0) {
                        imgDataArrList.add(16777215.toByte())
                    }
                    else {

                        val redChannel = (pixelColor and 0x00ff0000) shr 16
                        val greenChannel = (pixelColor and 0x0000ff00) shr 8
                        val blueChannel = (pixelColor and 0x000000ff)
                        // The gray weights sum to 1, so the result stays in 0..255. Pure red
                        // 255,0,0 gives 84.15, which rounds to 84.
                        imgDataArrList.add((redChannel.toFloat()*0.33 + greenChannel.toFloat()*0.34 + blueChannel.toFloat()*0.33).roundToInt().toByte())
                    }
                }
                else{
                    //Row end padding
                    imgDataArrList.add(0)
                }
            }
        }

        var colorTableArrList = ArrayList<Byte>()
        // Builds 256 palette entries in BGRA order with equal blue, green and red, so index i
        // shows gray level i; the palette is 1024 bytes in all.
        for(i in 0..255){
            colorTableArrList.add((i).toByte())
            colorTableArrList.add((i).toByte())
            colorTableArrList.add((i).toByte())
            colorTableArrList.add(0.toByte())
        }
        val colorTableSize = colorTableArrList.size

        val imgDataSize = newW * newH

        //Total Size
        val totalSize = 54+colorTableSize+imgDataSize
        // Pixel data begins right after the 14-byte file header, the 40-byte info header and the
        // 1024-byte palette, at byte 1078.
        var offset =  54+colorTableSize

        var headerArrList = ArrayList<Byte>()
        // File header: signature, total file size, a reserved zero and the pixel data offset, with
        // all numbers little-endian.
        headerArrList.addAll("BM".toByteArray().toList())
        headerArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(totalSize).array().toList())
        headerArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        headerArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).array().toList())


        var infoArrList = ArrayList<Byte>()
        // Info header: header size 40, width, a positive height for bottom-up rows, one plane and
        // 8 bits per pixel.
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(40).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(newW).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(newH).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(1).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(8).array().toList())

        // Compression (0 means none), image size, both resolutions, colors used and important
        // colors are all left at zero.
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())

        val arrayList = ArrayList<Byte>()
        arrayList.addAll(headerArrList)
        arrayList.addAll(infoArrList)
        arrayList.addAll(colorTableArrList)
        arrayList.addAll(imgDataArrList)

        bitmap.recycle()

        return arrayList.toByteArray()
    }
    /**
     * Decodes bytes laid out as argb8888ToAlpha8Bmp writes them into an ARGB_8888 bitmap. Each
     * pixel byte is taken as a gray level, and the palette and bit depth fields are not read.
     */
    fun alpha8BmpToArgb8888(bytes: ByteArray): Bitmap {
        var byteArray = bytes.copyOfRange(10,14)
        // Reads the pixel data offset at byte 10, the width at byte 18 and the height at byte 22,
        // little-endian as in the BMP headers.
        val bitMapDataStartIndex = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).getInt()

        byteArray = bytes.copyOfRange(18,22)
        val bmpWidth = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).getInt()

        byteArray = bytes.copyOfRange(22,26)
        val bmpHeight = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).getInt()

        val imgDataArray = bytes.copyOfRange(bitMapDataStartIndex, bytes.size)

        // A negative height marks top-down rows, and its magnitude is the row count.
        var totalLine = abs(bmpHeight)
        val singleBmpPixelIntArray = IntArray(bmpWidth* totalLine)

        for(l in abs(bmpHeight)-1 downTo 0) {
            for (i in 0 until bmpWidth) {
                // For a positive height, stored row l lands in bitmap row totalLine-1-l, which
                // undoes the bottom-up order. With a negative height, rows map directly.
                val pixelIndex = (bmpWidth) * (if (bmpHeight > 0) totalLine - 1 - l else l) + i
                // Each stored row is the width rounded up to a multiple of 4 bytes, so a width of
                // 5 has a stride of 8.
                val value = imgDataArray[(bmpWidth + 3) / 4 * 4 * l + i]
                // Byte 255 maps back to 0x00FFFFFF, transparent white, which reverses the
                // encoder's mapping of transparent pixels. Opaque pixels whose gray level is 255
                // also come back transparent.
                if (value == (-1).toByte()) {
                    singleBmpPixelIntArray[pixelIndex] = 16777215
                } else {
                    // Big-endian bytes FF, v, v, v form the opaque gray ARGB value 0xFFvvvvvv.
                    val arr = byteArrayOf(
                        255.toByte(),
                        value,
                        value,
                        value
                    )
                    val byteBuff = ByteBuffer.wrap(arr)
                    val pixelColor = byteBuff.int
                    singleBmpPixelIntArray[pixelIndex] = pixelColor
                }
            }
        }

        val bitmap = Bitmap.createBitmap(bmpWidth, totalLine, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(singleBmpPixelIntArray,0, bmpWidth, 0,0, bmpWidth, totalLine)

        return bitmap
    }
    /**
     * Encodes the bitmap as a 1-bit BMP with eight pixels per byte, the leftmost pixel in the
     * highest bit. Unlike the 8-bit encoder, it leaves the input bitmap usable.
     */
    fun argb8888ToOneBitBmp(bitmap: Bitmap): ByteArray {
        val newW = bitmap.width
        val newH = bitmap.height
        val widthBytes = newW/8
        // Padding is counted in loop steps past the width, and each step emits one byte: the first
        // step flushes any partial byte and the rest add zeros. A width of 10 gives 3 steps, so a
        // row is 1 full byte, 1 partial byte and 2 zeros, 4 bytes in all; a width of 32 gives 0
        // steps.
        val lineEndPadding = if(widthBytes%4!=0 || newW%8!=0) 4-(widthBytes%4) else 0

        val intArr = IntArray(newW * newH)
        bitmap.getPixels(intArr, 0, newW, 0, 0, newW, newH)

        val imgDataArrList = ArrayList<Byte>()
        for(h in newH-1 downTo 0){
            var pos = 0
            var imgDataStrByteBuffer = 0
            for(w in 0 until newW + lineEndPadding){
                if(w<newW){
                    val index = newW*h+w
                    val pixelColor = intArr[index]
                    // Only exact opaque black sets a bit (palette index 1). Every other color,
                    // including partly transparent black, leaves index 0.
                    if(pixelColor==Color.BLACK)
                        imgDataStrByteBuffer = imgDataStrByteBuffer or (1 shl (7-pos))
                    // After the eighth pixel the byte is complete, so it is stored and the bit
                    // position restarts.
                    if(pos==7){
                        imgDataArrList.add(imgDataStrByteBuffer.toByte())
                        pos=0
                        imgDataStrByteBuffer = 0
                    }
                    else
                        pos++
                }
                else{
                    //Row end padding
                    if(pos!=0){
                        // Writes the leftover bits when the width is not divisible by 8; the
                        // unused low bits stay zero.
                        imgDataArrList.add(imgDataStrByteBuffer.toByte())
                        imgDataStrByteBuffer = 0
                        pos=0
                    }
                    else
                        imgDataArrList.add(0)
                }
            }
        }

        var arrList = ArrayList<Byte>()
        // Two-entry palette in BGRA order: index 0 is black and index 1 is white. Black input
        // pixels are therefore written as white, and all other pixels as black.
        arrList.add(0)
        arrList.add(0)
        arrList.add(0)
        arrList.add(0)
        arrList.add((-1).toByte())
        arrList.add((-1).toByte())
        arrList.add((-1).toByte())
        arrList.add(0)
        val colorTableSize = arrList.size

        val imgDataSize = newW * newH

        //Total Size
        val totalSize = 54+colorTableSize+imgDataSize
        // Pixel data starts at 54 + 8 = 62.
        var offset =  54+colorTableSize



        var headerArrList = ArrayList<Byte>()

        headerArrList.addAll("BM".toByteArray().toList())


        headerArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(totalSize).array().toList())

        headerArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())

        headerArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).array().toList())



        var infoArrList = ArrayList<Byte>()
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(40).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(newW).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(newH).array().toList())

        infoArrList.addAll(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(1).array().toList())
        // A bit count of 1 marks a one-bit-per-pixel image; the other info fields match the 8-bit
        // encoder.
        infoArrList.addAll(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(1).array().toList())

        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())
        infoArrList.addAll(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array().toList())

        val arrayList = ArrayList<Byte>()
        arrayList.addAll(headerArrList)
        arrayList.addAll(infoArrList)
        arrayList.addAll(arrList)
        arrayList.addAll(imgDataArrList)


        println("width: ${newW}, height: ${newH}")
        println("argb888ToOneBitBMP done, list size=${arrayList.size}, array size=${arrayList.toByteArray().size}")

        return arrayList.toByteArray()
    }
    /**
     * Returns a new bitmap of the same size and config. Transparent and opaque black are swapped,
     * and every other pixel has its RGB inverted at full opacity.
     */
    fun blackWhiteConvert(bitmap: Bitmap): Bitmap {

        val newW = bitmap.width
        val newH = bitmap.height
        val intArr = IntArray(newW * newH)
        val resultIntArr = IntArray(newW * newH)
        bitmap.getPixels(intArr, 0, newW, 0, 0, newW, newH)
        val newBmp = Bitmap.createBitmap(newW, newH, bitmap.config)
        for(i in 0 until newW * newH){
            if(intArr[i] == 0) resultIntArr[i] = Color.BLACK
            else if(intArr[i] == Color.BLACK) resultIntArr[i] = 0
            else{
                // Subtracting the RGB part from 0xFFFFFFFF inverts each channel and forces alpha
                // to FF, so 0x80102030 becomes 0xFFEFDFCF. Long arithmetic holds the unsigned
                // constant.
                resultIntArr[i] = (0xffffffff - (intArr[i] and 0x00ffffff).toLong()).toInt()
            }
        }
        newBmp.setPixels(resultIntArr, 0, newW,0,0, newW, newH)

        return newBmp
    }
    /**
     * Loads synchronously through Picasso without reading or writing its memory cache. The image
     * shrinks to fit inside maxWidth by maxHeight with its aspect ratio kept and is never
     * enlarged. Picasso's get() must run off the main thread.
     */
    fun loadScaledBitmapFromUri(uri: Uri, maxWidth: Int, maxHeight: Int): Bitmap {
        return Picasso.get().load(uri).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).resize(maxWidth, maxHeight).onlyScaleDown().centerInside().get()
    }
    //TODO: Need to get Bitmap from uri more async way, for not have to use get() to get synchronously
    @Throws(IOException::class)
    fun loadBitmapFromUri(uri: Uri): Bitmap {
        // The same synchronous, uncached load without resizing, so the bitmap keeps the source's
        // full pixel size.
        return Picasso.get().load(uri).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get()
    }
    fun loadBitmapFromUriAsync(uri: Uri, targetImgView: ImageView) {
         // Picasso decodes in the background and sets the image view when done, using its default
         // caching.
         Picasso.get().load(uri).into(targetImgView)
    }
    fun loadBitmapFromFile(file: File): Bitmap {
        // Synchronous, uncached full-size load from a file, with the same threading rule as the
        // Uri loaders.
        return Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get()
    }

    /**
     * Divisor applied to each dimension when making thumbnails.
     */
    private val thumbnailRatio = 16
    fun bmpToThumbnailBmp(bitmap: Bitmap): Bitmap {


        // A side shorter than 16 pixels would divide to zero, which createScaledBitmap rejects, so
        // that side falls back to ten times PathHelper.stroke. A 1920 by 1080 bitmap becomes 120
        // by 67.
        val newW = if(bitmap.width/thumbnailRatio>0) bitmap.width/ thumbnailRatio else PathHelper.stroke.toInt()*10
        val newH = if(bitmap.height/thumbnailRatio>0) bitmap.height/ thumbnailRatio else PathHelper.stroke.toInt()*10

        // The filter flag smooths the downscaled pixels.
        return Bitmap.createScaledBitmap(
            bitmap,
            newW,
            newH,
            true
        )
    }

}
