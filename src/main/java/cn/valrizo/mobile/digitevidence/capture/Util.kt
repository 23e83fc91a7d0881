/*
 * Checks whether every listed permission is already granted to the app; an empty array counts as
 * all granted.
 */
package cn.valrizo.mobile.digitevidence.capture

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/**
 * Permission checks of the capture screens.
 */
object Util {

    fun checkPermissionAllGranted(context: Context, permissions: Array<String>): Boolean {
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
