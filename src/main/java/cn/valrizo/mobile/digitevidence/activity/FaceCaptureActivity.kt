/*
 * Captures a face image from the camera preview and sends it to a server, either to register a new
 * account or to check the face before a password reset. onCreate reads the user details and the
 * mode from the launching Intent. onResume or the permission callback starts the camera, and
 * onPreviewFrame receives frames until one yields a face crop tall enough to upload. Uploads run
 * on background threads and report back through myHandler by message code, so dialogs and
 * navigation happen on the main thread. A successful registration stores login details and opens
 * HandWriter; a passed face check leads to a second request that resets the password.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import androidx.core.app.ActivityCompat

import cn.valrizo.mobile.digitevidence.MainApplication
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.capture.CameraPreview
import cn.valrizo.mobile.digitevidence.capture.CircleCameraLayout
import cn.valrizo.mobile.digitevidence.capture.FaceHelper
import cn.valrizo.mobile.digitevidence.capture.ToolsFile
import cn.valrizo.mobile.digitevidence.capture.Util
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

class FaceCaptureActivity: FaceCaptureOpen(), CameraPreview.OnPreviewFrameListener, View.OnClickListener {

    /**
     * Nullable but only ever set to true or false here; onResume and startCamera read it with !!.
     */
    private var hasPermissions: Boolean? = false

    /**
     * Set after the first resume that starts the camera; startCamera uses it to decide whether to
     * call startView.
     */
    var resume = false

    var mCircleCameraLayout: CircleCameraLayout? = null

    //权限请求
    private var PERMISSION_REQUEST_CODE = 10

    var mPermissions = arrayOf(Manifest.permission.CAMERA)

    var cameraPreview: CameraPreview? = null

    var mobile = ""
    var trueName = ""
    var identifiedNumber = ""
    var password = ""
    var pin = ""
    var province = ""
    var city = ""
    var district = ""
    /**
     * Path of the image written for the current frame. saveBitmap, compressPic and the upload all
     * read it, so it must be set before any of them runs.
     */
    var tempImagePath: String? = null
    var mLoadingDialog: LoadingDialog? = null
    /**
     * Latch that stops onPreviewFrame from processing more frames once an acceptable face has been
     * captured and an upload has begun.
     */
    var isCaptureImage = false

    var userId = ""

    var handleJson = ""

    /**
     * Passed on unchanged to HandWriter together with handleJson; stays 0 when the Intent lacks
     * it.
     */
    var callbackType = 0

    /**
     * Selects the upload in onPreviewFrame: "userRegister" or "resetPassword". Any other value
     * still captures the face but sends nothing.
     */
    var type = ""

    /**
     * Receives results from the worker threads. Code 19 means registration succeeded, with the new
     * user id in obj. Code 34 means the face check passed, 35 means the password reset succeeded,
     * and -1 is any failure, with a message in obj. Messages with other codes are ignored.
     */
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                19 -> {
                    userId = msg.obj.toString()
                    finishedRegister()
                }
                34 -> {
                    // The face check is only the first step of a reset. The password taken from
                    // the Intent is sent in this second request, and the data returned with
                    // message 34 is not read.
                    updateUserPassword()
                }
                35 -> {
                    mLoadingDialog!!.hide()
                    DialogUtils.showCallbackSimpleDialog("信息", "修改成功", this@FaceCaptureActivity, 1) { dialog, _ ->
                        dialog!!.dismiss()
                        finish()
                    }
                }
                -1 -> {
                    mLoadingDialog!!.hide()
                    val value = msg.obj.toString()
                    // Every error closes the activity once the dialog is confirmed, so a failed
                    // capture cannot be retried without reopening the screen.
                    DialogUtils.showCallbackSimpleDialog("错误", value, this@FaceCaptureActivity, 0) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Sends userId and password to the reset endpoint on a new thread. It posts 35 on success, or
     * -1 with the server's message when result is false. If the request or JSON parsing throws, it
     * posts -1 with a fixed text.
     */
    private fun updateUserPassword() {
        val params = HashMap<String, String?>(16)
        params["userId"] = userId
        params["password"] = password
        val headers = HashMap<String, String>()
        headers["appId"] = applicationContext.getString(R.string.appId)
        headers["appSecret"] = applicationContext.getString(R.string.appSecret)
        val thread = Thread {
            try {
                val setUrl = "https://api.example:8443/evidence//api/account/resetPassword"
                var returnContent = HttpUtils.sendPostMessage(setUrl, params, "UTF-8", headers)
                val jsonObject = JSONObject(returnContent)
                val result = jsonObject.getBoolean("result")
                if (result) {
                    val message = Message()
                    message.what = 35
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    val value = jsonObject.getString("message")
                    message.obj = value
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val message = Message()
                message.what = -1
                message.obj = "请求失败"
                myHandler.sendMessage(message)
            }
        }
        thread.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_capture)
        mCircleCameraLayout = findViewById(R.id.activity_camera_layout)
        // If the permission is missing, hasPermissions stays false and the camera is started later
        // from onRequestPermissionsResult, not from onResume.
        if (!Util.checkPermissionAllGranted(this, mPermissions)) {
            ActivityCompat.requestPermissions(this, mPermissions, PERMISSION_REQUEST_CODE)
        } else {
            hasPermissions = true
        }
        // Each extra is copied only when present; a present extra holding null would throw at the
        // !!.
        if (intent.hasExtra("mobile")) {
            mobile = intent.getStringExtra("mobile")!!
        }
        if (intent.hasExtra("trueName")) {
            trueName = intent.getStringExtra("trueName")!!
        }
        if (intent.hasExtra("identifiedNumber")) {
            identifiedNumber = intent.getStringExtra("identifiedNumber")!!
        }
        if (intent.hasExtra("password")) {
            password = intent.getStringExtra("password")!!
        }
        if (intent.hasExtra("pin")) {
            pin = intent.getStringExtra("pin")!!
        }
        if (intent.hasExtra("province")) {
            province = intent.getStringExtra("province")!!
        }
        if (intent.hasExtra("city")) {
            city = intent.getStringExtra("city")!!
        }
        if (intent.hasExtra("district")) {
            district = intent.getStringExtra("district")!!
        }
        if (intent.hasExtra("userId")) {
            userId = intent.getStringExtra("userId")!!
        }
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type")!!
        }
        // Built once here and shown while an upload runs; each message handler hides it before
        // showing its dialog.
        mLoadingDialog = WidgetUtils.getLoadingDialog(this)
                .setIconScale(0.4f)
                .setLoadingSpeed(8)
                .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        isCaptureImage = false
        if (intent.hasExtra("callbackType")) {
            callbackType = intent.getIntExtra("callbackType", 0)
        }
        if (intent.hasExtra("handleJson")) {
            handleJson = intent.getStringExtra("handleJson")!!
        }
    }

    protected override fun onResume() {
        super.onResume()
        // While the permission prompt is pending this is false, so nothing starts here; the prompt
        // result starts the camera instead.
        if (hasPermissions!!) {
            // startCamera runs before resume is set, so the first resume skips startView and later
            // resumes call it.
            startCamera()
            resume = true
        }
    }

    private fun startCamera() {
        // Releases the previous preview before replacing it, since each resume builds a new
        // CameraPreview.
        if (cameraPreview != null) {
            cameraPreview!!.releaseCamera()
        }
        cameraPreview = CameraPreview(this@FaceCaptureActivity, this)
        mCircleCameraLayout!!.removeAllViews()
        mCircleCameraLayout!!.setCameraPreview(cameraPreview)
        // As the callers are written, this is true when called from the permission callback,
        // because hasPermissions is set only afterwards. It is also true on every resume after the
        // first.
        if (!hasPermissions!! || resume) {
            mCircleCameraLayout!!.startView()
        }
        // startPreview is posted to run 200 ms after the new preview has been attached to the
        // layout.
        val mHandler = Handler()
        val mRunnable = Runnable {
            cameraPreview!!.startPreview()
        }
        mHandler.removeCallbacks(mRunnable)
        mHandler.postDelayed(mRunnable, 200)
    }


    override fun onClick(v: View?) {
    }

    /**
     * onPreviewFrame may already have released both the camera and the layout after a successful
     * capture.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (cameraPreview != null) {
            cameraPreview!!.releaseCamera()
        }
        mCircleCameraLayout!!.release()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the code used in onCreate and in the retry dialog is handled.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            var isAllGranted = true
            for (grant in grantResults) {
                // Any value other than 0 (PERMISSION_GRANTED) counts as a denial.
                if (grant != 0) {
                    isAllGranted = false
                    break
                }
            }
            if (isAllGranted) {
                // startCamera runs while hasPermissions is still false, which makes it call
                // startView.
                startCamera()
                hasPermissions = true
            } else {
                // On denial the user can ask again with the same request code, which loops back
                // here, or close the activity.
                DialogUtils.showCallbackConfirmDialog(
                    "提示",
                    "拍照需要允许权限, 是否再次开启?", this,
                    { dialog, _ ->
                        ActivityCompat.requestPermissions(this, mPermissions, PERMISSION_REQUEST_CODE)
                        dialog!!.dismiss()
                    },
                    { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    },
                )
            }
        }
    }

    /**
     * Runs for each preview frame until isCaptureImage latches. Each attempt gets a temp path from
     * ToolsFile, writes the face crop there as PNG, then rewrites it as JPEG. Any exception
     * discards the frame, and the next frame tries again. A crop at least 400 pixels tall stops
     * the camera and starts the upload for type. For example, a 380-pixel crop is saved but
     * rejected, while a 420-pixel crop is uploaded.
     */
    override fun onPreviewFrame(bitmap: Bitmap?) {
        if (!isCaptureImage) {
            var faceBitmap: Bitmap?
            try {
                tempImagePath = ToolsFile.createTempImageFile(this).path
                faceBitmap = FaceHelper.genFaceBitmap(bitmap)
                saveBitmap(faceBitmap)
                compressPic()
            } catch (e: Exception) {
                faceBitmap = null
            }
            // Checked after the file is written, so the uploaded file is the crop that passed this
            // test.
            if (faceBitmap != null && faceBitmap.height >= 400) {
                // Latched first, so any later call finds it set and returns without work.
                isCaptureImage = true
                if (cameraPreview != null) {
                    cameraPreview!!.releaseCamera()
                }
                mCircleCameraLayout!!.release()
                if (type == "userRegister") {
                    // Registration sends the form fields, plus the image file under the key
                    // facePath. On success the reply's data field holds the new user id, which is
                    // posted with 19.
                    val params = HashMap<String, String?>(16)
                    params["mobile"] = mobile
                    params["trueName"] = trueName
                    params["identifiedNumber"] = identifiedNumber
                    params["password"] = password
                    params["pin"] = pin
                    params["province"] = province
                    params["city"] = city
                    params["district"] = district

                    val headers = HashMap<String, String>()
                    headers["appId"] = getString(R.string.appId)
                    headers["appSecret"] = getString(R.string.appSecret)

                    val files = HashMap<String, String>()
                    files["facePath"] = tempImagePath!!

                    mLoadingDialog!!.show()
                    val thread = Thread {
                        try {
                            val setUrl = "https://api.example:8443/evidence//api/account/addUser"
                            // A reply whose result is false posts -1 with the server's message. A
                            // network or JSON exception posts -1 with a fixed text.
                            val returnContent: String = HttpUtils.sendFileMessage(setUrl, params, "UTF-8", headers, files)
                            val jsonObject = JSONObject(returnContent)
                            val result = jsonObject.getBoolean("result")
                            if (result) {
                                val message = Message()
                                message.what = 19
                                val value = jsonObject.getString("data")
                                message.obj = value
                                myHandler.sendMessage(message)
                            } else {
                                val message = Message()
                                message.what = -1
                                val value = jsonObject.getString("message")
                                message.obj = value
                                myHandler.sendMessage(message)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            val message = Message()
                            message.what = -1
                            message.obj = "请求失败"
                            myHandler.sendMessage(message)
                        }
                    }
                    thread.start()
                } else if (type == "resetPassword") {
                    // The reset flow first checks the face against the userId from the Intent.
                    // Success posts 34, which runs updateUserPassword.
                    val params = HashMap<String, String?>(16)
                    params["userId"] = userId

                    val headers = HashMap<String, String>()
                    headers["appId"] = getString(R.string.appId)
                    headers["appSecret"] = getString(R.string.appSecret)

                    val files = HashMap<String, String>()
                    files["facePath"] = tempImagePath!!

                    mLoadingDialog!!.show()
                    val thread = Thread {
                        try {
                            val setUrl = "https://api.example:8443/evidence//api/account/checkFace"
                            val returnContent: String = HttpUtils.sendFileMessage(setUrl, params, "UTF-8", headers, files)
                            val jsonObject = JSONObject(returnContent)
                            val result = jsonObject.getBoolean("result")
                            if (result) {
                                val message = Message()
                                message.what = 34
                                val value = jsonObject.getString("data")
                                message.obj = value
                                myHandler.sendMessage(message)
                            } else {
                                val message = Message()
                                message.what = -1
                                val value = jsonObject.getString("message")
                                message.obj = value
                                myHandler.sendMessage(message)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            val message = Message()
                            message.what = -1
                            message.obj = "请求失败"
                            myHandler.sendMessage(message)
                        }
                    }
                    thread.start()
                }
            }
        }
    }

    /**
     * Decodes the saved PNG at full size (inSampleSize 1) and writes it back to the same path as
     * JPEG at quality 50, so the upload carries JPEG data. Decoding must come before the stream is
     * opened, because FileOutputStream truncates the existing file.
     */
    fun compressPic() {
        val op = BitmapFactory.Options()

        // 设置大小
        op.inSampleSize = 1
        var bm = BitmapFactory.decodeFile(tempImagePath, op)
        var b: FileOutputStream? = null
        try {
            b = FileOutputStream(tempImagePath)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        if (bm != null) {
            // 保存图片
            bm.compress(Bitmap.CompressFormat.JPEG, 50, b)
        }
        b?.flush()
        b?.close()
    }

    /**
     * Deletes any old file at tempImagePath and writes bm as PNG; PNG is lossless, so the quality
     * argument has no effect. It throws IOException if compress reports failure and rethrows file
     * errors, so onPreviewFrame drops the frame. A null bm throws at !!, which also ends in that
     * catch.
     */
    fun saveBitmap(bm: Bitmap?) {
        val f: File = File(tempImagePath)
        if (f.exists()) {
            f.delete()
        }
        try {
            val out = FileOutputStream(f)
            val written = bm!!.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            out.close()
            if (!written) throw IOException("保存失败：$tempImagePath")
            Log.d("OnFaceCollected", "保存成功：$tempImagePath")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            throw e
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
    }

    fun showAuthenticationSuccessDialog(faceBitmap: Bitmap?) {
        LayoutInflater.from(this).inflate(R.layout.dialog_authentication_success, null)
    }

    /**
     * Called for message 19. After the user confirms, it saves mobile as userName, an empty
     * password, the name, user id and id number, and isLegalPerson false under the "login"
     * preferences. apply writes them asynchronously. It then starts HandWriter with the user
     * details, callbackType and handleJson, and finishes this activity.
     */
    override fun finishedRegister() {
        mLoadingDialog!!.hide()
        DialogUtils.showCallbackSimpleDialog("信息", "下面进行手写签名采集", this@FaceCaptureActivity, 1) { dialog, _ ->
            val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
            sp.edit().putString("userName", mobile)
                .putString("password", "")
                .putString("trueName", trueName)
                .putString("userId", userId)
                .putString("identifiedNumber", identifiedNumber)
                .putBoolean("isLegalPerson", false)
                .apply()
            val handWriteIntent = Intent(MainApplication.getContext(), HandWriter().javaClass)
            handWriteIntent.putExtra("userId", userId)
            handWriteIntent.putExtra("trueName", trueName)
            handWriteIntent.putExtra("mobile", mobile)
            handWriteIntent.putExtra("identifiedNumber", identifiedNumber)
            handWriteIntent.putExtra("callbackType", callbackType)
            handWriteIntent.putExtra("handleJson", handleJson)
            startActivity(handWriteIntent)
            dialog!!.dismiss()
            finish()
        }
    }
}
