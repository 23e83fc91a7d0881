package cn.valrizo.mobile.digitevidence.utils

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

/**
 * Bitmap encoding for share thumbnails (WeChat takes at most 32 KB).
 */
object BitmapUtils {

    /**
     * JPEG bytes of bitmap, with the quality and then the size lowered until they fit in maxKb.
     */
    fun getBytesFromBitmap(bitmap: Bitmap, maxKb: Int): ByteArray {
        var bmp = bitmap
        var quality = 100
        while (true) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            if (bytes.size <= maxKb * 1024 || (bmp.width <= 1 && bmp.height <= 1)) {
                return bytes
            }
            if (quality > 10) {
                quality -= 10
            } else {
                bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.width / 2), Math.max(1, bmp.height / 2), true)
            }
        }
    }
}
