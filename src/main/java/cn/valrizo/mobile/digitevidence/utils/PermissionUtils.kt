package cn.valrizo.mobile.digitevidence.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for one runtime permission; the answer comes to the activity's onRequestPermissionsResult
 * under requestCode. When the user turned it down before, a toast first says what it is for.
 */
object PermissionUtils {

    fun handlePermission(permission: String, label: String, requestCode: Int, context: Context, activity: Activity) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(context, "需要" + label + "权限，请允许", Toast.LENGTH_SHORT).show()
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
