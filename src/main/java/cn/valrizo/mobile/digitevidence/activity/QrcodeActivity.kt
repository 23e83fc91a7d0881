/*
 * Runs a single scan. The camera preview is attached while the activity is resumed and removed on
 * pause. Each frame is decoded in the listener callback, and the first decoded text, or a
 * handleJson extra, goes once through handlePayload. That call ends either with finish or with an
 * error dialog whose button finishes. The decoded flag is the shared state that stops further
 * frames and any camera restart once routing has begun. A user with no stored userId is sent to
 * LoginActivity with the payload instead of to the target screen.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.text.TextUtils
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.business.DemoSignActivity
import cn.valrizo.mobile.digitevidence.activity.business.SignSealActivity
import cn.valrizo.mobile.digitevidence.capture.CameraPreview
import cn.valrizo.mobile.digitevidence.capture.Util
import cn.valrizo.mobile.digitevidence.service.CheckSignLogService
import cn.valrizo.mobile.digitevidence.utils.DialogUtils

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.xuexiang.xui.widget.actionbar.TitleBar

import org.json.JSONException
import org.json.JSONObject

/**
 * 扫一扫：decodes a QR code from the camera preview (ZXing) and opens the screen its payload
 * names. The payload is JSON, kept as handleJson while the user logs in or registers on the way:
 *  {"type":"sign","requestToken":..,"appId":..}      -> SignSealActivity
 *  {"type":"demoSign","requestToken":..,"appId":..}  -> DemoSignActivity
 *  {"type":"faceLogin","token":..}                   -> CheckFaceLoginActivity
 * Started with the extra handleJson, it goes on with that payload without scanning.
 */
class QrcodeActivity : AppCompatActivity(), CameraPreview.OnPreviewFrameListener {

    /**
     * Request code matched in onRequestPermissionsResult to pick out the camera permission answer.
     */
    private val permissionRequestCode = 30
    private var cameraPreview: CameraPreview? = null
    /**
     * Set once a payload is being handled, whether from the extra or from a scan. It keeps
     * onResume from reopening the camera and onPreviewFrame from routing a second code.
     */
    private var decoded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener { finish() }

        val handleJson = intent.getStringExtra("handleJson")
        // Android's TextUtils.isEmpty treats null and "" alike, so the extra is non-null inside
        // this branch.
        if (!TextUtils.isEmpty(handleJson)) {
            decoded = true
            handlePayload(handleJson!!)
        } else if (!Util.checkPermissionAllGranted(this, arrayOf(Manifest.permission.CAMERA))) {
            // When permission is already granted nothing happens here; onResume starts the camera.
            // Otherwise the camera starts from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume can also run after the permission dialog closes, so both paths may call
        // startCamera; startCamera returns early when a preview already exists.
        if (!decoded && Util.checkPermissionAllGranted(this, arrayOf(Manifest.permission.CAMERA))) {
            startCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        // The camera is released on every pause and a new CameraPreview is built on the next
        // resume.
        stopCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // An empty grantResults, as when the request is interrupted, is treated the same as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                DialogUtils.showCallbackSimpleDialog("错误", "扫一扫需要相机权限", this, 0) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
            }
        }
    }

    private fun startCamera() {
        if (cameraPreview != null) {
            return
        }
        val preview = CameraPreview(this, this, Camera.CameraInfo.CAMERA_FACING_BACK)
        findViewById<FrameLayout>(R.id.qrcodePreview).addView(preview)
        cameraPreview = preview
        // The surface may not exist yet; CameraPreview attaches the display itself in
        // surfaceCreated.
        preview.startPreview()
    }

    private fun stopCamera() {
        // Does nothing when no preview is attached, so repeated pauses are harmless.
        val preview = cameraPreview ?: return
        preview.releaseCamera()
        findViewById<FrameLayout>(R.id.qrcodePreview).removeView(preview)
        cameraPreview = null
    }

    override fun onPreviewFrame(bitmap: Bitmap) {
        if (decoded) {
            return
        }
        // Frames without a readable QR code return null and are skipped, and the next frame is
        // tried.
        val text = decode(bitmap) ?: return
        // decoded is set before the camera stops, so frames still queued on this thread are
        // ignored.
        decoded = true
        stopCamera()
        handlePayload(text)
    }

    private fun decode(bitmap: Bitmap): String? {
        // One ARGB int per pixel. RGBLuminanceSource reduces these to luminance before
        // HybridBinarizer thresholds them.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            // TRY_HARDER trades speed for a more thorough search. Every ReaderException, including
            // not-found, checksum and format errors, counts as no code.
            QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }

    private fun handlePayload(payload: String) {
        val json = try {
            JSONObject(payload)
        } catch (e: JSONException) {
            null
        }
        // Text that is not JSON, or JSON without "type", yields "" and lands in the else branch,
        // which shows the error dialog.
        val type = json?.optString("type") ?: ""
        val target = when (type) {
            "sign" -> Intent(this, SignSealActivity::class.java)
            "demoSign" -> Intent(this, DemoSignActivity::class.java)
            "faceLogin" -> Intent(this, CheckFaceLoginActivity::class.java)
            else -> null
        }
        if (target == null) {
            DialogUtils.showCallbackSimpleDialog("错误", "无法识别的二维码", this, 0) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            return
        }
        val userId = getSharedPreferences("login", Context.MODE_PRIVATE).getString("userId", "")
        // A missing or empty userId in the "login" preferences counts as not logged in.
        if (TextUtils.isEmpty(userId)) {
            // After the login LoginActivity comes back here with the same payload.
            val login = Intent(this, LoginActivity::class.java)
            login.putExtra("callbackType", 1)
            login.putExtra("handleJson", payload)
            startActivity(login)
        } else if (type == "faceLogin") {
            // json is non-null here, since a non-null target only comes from a parsed "type".
            target.putExtra("token", json!!.optString("token"))
            startActivity(target)
        } else {
            target.putExtra("requestToken", json!!.optString("requestToken"))
            target.putExtra("appId", json.optString("appId"))
            target.putExtra("handleJson", payload)
            startActivity(target)
            if (type == "sign") {
                // The service waits for the request's file hash and hands it to SignSealActivity.
                startService(Intent(this, CheckSignLogService::class.java).putExtra("token", json.optString("requestToken")))
            }
        }
        // Every branch that reaches here starts another screen first, so Back from it does not
        // return to the scanner.
        finish()
    }
}
