package cn.valrizo.mobile.digitevidence.capture

import android.graphics.Bitmap

/**
 * Builds the face picture from a preview frame: the centred square that the circular face frame
 * of the capture screens shows.
 */
object FaceHelper {

    fun genFaceBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val side = Math.min(bitmap.width, bitmap.height)
        return Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    }
}
