/*
 * Shows a long toast when a connectivity broadcast arrives and NetUtils.netWorkCheck reports
 * false. It shows nothing when the connection comes back.
 */
package cn.valrizo.mobile.digitevidence.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Toast

import cn.valrizo.mobile.digitevidence.utils.NetUtils

/**
 * Registered by MainActivity for CONNECTIVITY_ACTION: tells the user when the network is lost.
 */
class NetWorkStateReceiver : BroadcastReceiver() {

    /**
     * CONNECTIVITY_ACTION is deprecated, and this annotation silences the warning.
     */
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action && !NetUtils.netWorkCheck(context)) {
            Toast.makeText(context, "网络连接已断开，请检查网络", Toast.LENGTH_LONG).show()
        }
    }
}
