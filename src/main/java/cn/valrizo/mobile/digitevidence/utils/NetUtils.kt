package cn.valrizo.mobile.digitevidence.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state checks.
 */
object NetUtils {

    /**
     * True when an active network is connected.
     */
    @Suppress("DEPRECATION")
    fun netWorkCheck(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }
}
