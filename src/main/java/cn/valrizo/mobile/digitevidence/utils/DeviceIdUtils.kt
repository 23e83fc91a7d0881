package cn.valrizo.mobile.digitevidence.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * The device id sent to the server and the CA as mobileId: the ANDROID_ID of this device.
 */
object DeviceIdUtils {

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
