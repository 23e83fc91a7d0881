package cn.valrizo.mobile.digitevidence.capture

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Temporary image files of the capture and signature screens.
 */
object ToolsFile {

    /**
     * A new empty file in the app's cache folder.
     */
    fun createTempImageFile(context: Context): File {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File.createTempFile("IMG_" + stamp + "_", ".jpg", context.cacheDir)
    }
}
