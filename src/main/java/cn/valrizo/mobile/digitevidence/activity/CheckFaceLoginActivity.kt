/*
 * Checks a face against the server to confirm a login, then shows the outcome and closes. Camera
 * permission is checked in onCreate or onRequestPermissionsResult, either of which leads to
 * startCamera. CameraPreview then feeds each frame to onPreviewFrame. The first frame that yields
 * a face bitmap at least 400 pixels high is saved as PNG, re-encoded as JPEG, and uploaded on a
 * worker thread with the intent's token and the stored userId. The worker reports back through
 * myHandler, which shows a dialog and finishes. isCaptureImage keeps later frames from starting a
 * second upload.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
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
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class CheckFaceLoginActivity : FaceCaptureOpen(), CameraPreview.OnPreviewFrameListener, View.OnClickListener {

    var PERMISSION_REQUEST_CODE = 10
    var tempImagePath: String? = null
    var mPermissions = arrayOf(Manifest.permission.CAMERA)
    var cameraPreview: CameraPreview? = null
    private var hasPermissions: Boolean? = false
    var resume = false
    var mCircleCameraLayout: CircleCameraLayout? = null
    var isCaptureImage = false

    var userId = ""
    var token = ""
    var mLoadingDialog: LoadingDialog? = null
    /**
     * Receives the worker thread's result on the main thread, where dialogs can be shown: what 18
     * means success and what -1 means failure, with the error text in obj. Both branches hide the
     * loading dialog and finish the activity once the dialog is dismissed.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> {
                    mLoadingDialog!!.hide()
                    val message = msg.obj.toString()
                    DialogUtils.showCallbackSimpleDialog("错误", message, this@CheckFaceLoginActivity, 0) { dialog, action ->
                        dialog.dismiss()
                        finish()
                    }
                }
                18 -> {
                    mLoadingDialog!!.hide()
                    DialogUtils.showCallbackSimpleDialog("信息", "用户验证完成", this@CheckFaceLoginActivity, 1) { dialog, action ->
                        dialog.dismiss()
                        finish()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_face_login)
        mCircleCameraLayout = findViewById(R.id.activity_camera_layout)
        if (Util.checkPermissionAllGranted(this, mPermissions)) {
            hasPermissions = true
        } else {
            ActivityCompat.requestPermissions(this, mPermissions, PERMISSION_REQUEST_CODE)
        }

        val loginSharedPreference: SharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE)
        // Falls back to an empty string when no userId has been stored, and that value is sent to
        // the server unchanged.
        userId = loginSharedPreference.getString("userId", "").toString()

        // The launching intent must carry a "token" extra, since the non-null assertion throws if
        // it is missing.
        token = intent.getStringExtra("token")!!

        mLoadingDialog = WidgetUtils.getLoadingDialog(this)
                .setIconScale(0.4f)
                .setLoadingSpeed(8)
                      .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")

        isCaptureImage = false
    }

    override fun onResume() {
        super.onResume()
        // hasPermissions is set in onCreate, or once permission is granted in
        // onRequestPermissionsResult, which then starts the camera itself.
        if (hasPermissions!!) {
            startCamera()
            resume = true
        }
    }

    private fun startCamera() {
        // A previous preview is released first, so repeated calls never hold two cameras open.
        if (cameraPreview != null) {
            cameraPreview!!.releaseCamera()
        }
        cameraPreview = CameraPreview(this, this)
        mCircleCameraLayout!!.removeAllViews()
        mCircleCameraLayout!!.setCameraPreview(cameraPreview)
        // startView runs when called from onRequestPermissionsResult (hasPermissions is still
        // false there) or on a later resume. On the first onResume after onCreate, resume is still
        // false, so it is skipped.
        if (!hasPermissions!! || resume) {
            mCircleCameraLayout!!.startView()
        }

        // Preview starts 200 ms after the preview view is attached to the layout.
        val mHandler = Handler()
        val mRunnable = Runnable { cameraPreview!!.startPreview() }
        mHandler.removeCallbacks(mRunnable)
        mHandler.postDelayed(mRunnable, 200)
    }

    override fun onClick(v: View) {
    }

    override fun onDestroy() {
        super.onDestroy()
        if (cameraPreview != null) {
            cameraPreview!!.releaseCamera()
        }
        mCircleCameraLayout!!.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If grantResults is empty, the loop never runs and the request counts as granted.
            var isAllGranted = true
            for (grant in grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false
                    break
                }
            }
            if (isAllGranted) {
                startCamera()
                hasPermissions = true
            } else { // 提示用户开启权限
                // Choosing to retry requests the permission again, which returns to this method;
                // declining closes the activity.
                DialogUtils.showCallbackConfirmDialog("提示", "拍照需要允许权限, 是否再次开启?", this, { dialog, action ->
                    ActivityCompat.requestPermissions(this, mPermissions, PERMISSION_REQUEST_CODE)
                    dialog.dismiss()
                }, { dialog, action ->
                    dialog.dismiss()
                    finish()
                })
            }
        }
    }

    /**
     * Called for every preview frame until a usable face has been captured.
     */
    override fun onPreviewFrame(bitmap: Bitmap) {
        var collectImageBitmap: Bitmap? = null
        if (isCaptureImage) {
            return
        }

        // Each frame gets a new temp file. Any exception, such as no face being found or a failed
        // write, leaves collectImageBitmap null, so the frame is skipped.
        try {
            val tempImage = ToolsFile.createTempImageFile(this)
            tempImagePath = tempImage.path

            collectImageBitmap = FaceHelper.genFaceBitmap(bitmap)
            //保存位图到指定路径
            saveBitmap(collectImageBitmap!!)
            compressPic()

        } catch (e: Exception) {
            collectImageBitmap = null
        }

        // Faces under 400 pixels high are dropped and the next frame tries again. For example, 380
        // returns early, while 420 sets isCaptureImage and goes on to upload.
        if (collectImageBitmap != null && collectImageBitmap.height >= 400) {
            isCaptureImage = true
        } else {
            return
        }

        // The camera and layout are released before the upload so that no further frames arrive.
        if (cameraPreview != null) {
            cameraPreview!!.releaseCamera()
        }
        mCircleCameraLayout!!.release()

        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        params["userId"] = userId

        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)

        val files: MutableMap<String, String> = HashMap()
        // The file at this path is the JPEG that compressPic wrote over the saved PNG.
        files["faceImage"] = tempImagePath!!

        //显示等待信息
        mLoadingDialog!!.show()
        //开始新线程异步验证用户
        val thread1 = Thread {
            try {
                val result: String? = HttpUtils.sendFileMessage("https://app.service.example:8443/evidence//api/routine/updateFaceLoginLog", params, "UTF-8", headers, files)
                val resultJson = JSONObject(result)
                // The response must be JSON with a boolean "result". A missing key or unparsable
                // body throws, and the catch below reports it as what -1.
                if (resultJson.getBoolean("result")) {
                    val message = Message()
                    message.what = 18
                    message.obj = resultJson.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = resultJson.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val message = Message()
                message.what = -1
                message.obj = e.toString()
                myHandler.sendMessage(message)
            }
        }
        thread1.start()
    }

    /**
     * Decodes the PNG just written at full size (inSampleSize 1) and overwrites the same path with
     * JPEG at quality 50. The file name is left as created.
     */
    private fun compressPic() {//质量压缩方法
        val op = BitmapFactory.Options()
        op.inSampleSize = 1
        var b: FileOutputStream? = null
        val pic = BitmapFactory.decodeFile(tempImagePath, op)

        //压缩处理
        try {
            b = FileOutputStream(tempImagePath)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        try {
            pic?.compress(Bitmap.CompressFormat.JPEG, 50, b)
        } finally {
            b?.close()
        }
    }

    /**
     * Replaces any file at tempImagePath with the bitmap as PNG. PNG is lossless, so the quality
     * value has no effect. Write errors are logged and rethrown.
     */
    private fun saveBitmap(bm: Bitmap) {
        val f = File(tempImagePath)
        if (f.exists()) {
            f.delete()
        }
        try {
            val out = FileOutputStream(f)
            val written = bm.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            out.close()
            // compress returning false means nothing usable was written; the stream is already
            // closed when the IOException is thrown.
            if (!written) throw IOException("保存失败：${tempImagePath}")
            Log.d("OnFaceCollected", "保存成功：${tempImagePath}")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            throw e
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }
    }
}
