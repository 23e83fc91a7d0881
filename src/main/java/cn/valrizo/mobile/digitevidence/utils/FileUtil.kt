package cn.valrizo.mobile.digitevidence.utils

import android.content.Context

/**
 * Reads files of the app's assets.
 */
object FileUtil {

    fun getAssetsFileText(context: Context, assetName: String): String {
        return context.assets.open(assetName).use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
