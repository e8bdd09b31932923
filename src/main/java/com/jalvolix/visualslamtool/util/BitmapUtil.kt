package com.jalvolix.visualslamtool.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The bitmap turned clockwise by the given degrees, e.g. 90 makes a 4x2 bitmap 2x4.
 */
fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degrees.toFloat())
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Writes a map thumbnail: width*height gray bytes, turned 90 degrees, as a PNG. Any other byte
 * count writes nothing and returns false.
 */
@Throws(IOException::class)
fun createPNGFromGrayScaledBytes(grayBytes: ByteArray, width: Int, height: Int, pngFile: File): Boolean {
    if (grayBytes.size != width * height) {
        return false
    }

    val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) {
        for (x in 0 until width) {
            // Bytes are signed in Kotlin, so masking with 0xFF maps e.g. -1 to 255 instead of
            // a negative channel value.
            val grayValue = 0xFF and grayBytes[y * width + x].toInt()
            bm.setPixel(x, y, Color.argb(255, grayValue, grayValue, grayValue))
        }
    }

    val rotatedThumbImage = rotate(bm, 90)

    val out = FileOutputStream(pngFile)
    val result = rotatedThumbImage.compress(Bitmap.CompressFormat.PNG, 100, out)
    out.close()

    return result
}
