package cn.valrizo.mobile.digitevidence.utils

import android.content.Context

import java.io.File

/**
 * Copies a file of the app's assets into getFilesDir(), where callers open it by targetName.
 */
object AssetsUtils {

    fun copyAssetsFile2Phone(context: Context, assetName: String, targetName: String, overwrite: Boolean) {
        val target = File(context.filesDir, targetName)
        if (target.exists() && !overwrite) {
            return
        }
        context.assets.open(assetName).use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
    }
}
