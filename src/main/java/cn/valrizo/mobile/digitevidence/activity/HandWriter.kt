/*
 * Captures a handwritten signature in landscape, saves it as a PNG temp file and uploads it with
 * the user id and app credentials on a background thread. Worker threads report back through
 * myHandler with the codes -1 (server refused), 13 (uploaded) and 10001 (finish). After a
 * successful upload, callbackType from the launching intent decides the next step: return to
 * MainActivity, open QrcodeActivity, or obtain storage permission and run downloadCert. onCreate
 * must fill the intent-derived fields before the upload and certificate steps read them.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.capture.ToolsFile
import cn.valrizo.mobile.digitevidence.utils.CertUtils
import cn.valrizo.mobile.digitevidence.utils.DeviceIdUtils
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.view.LinePathView

import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

class HandWriter : AppCompatActivity() {
    private var handWriteView: LinePathView? = null
    private var BtnClearView : Button? = null
    private var BtnSaveBmp : Button? = null
    /**
     * Set on every save click, just before saveBitmap reads it. The later existence check tests
     * the same path.
     */
    private var tempImagePath : String = ""
    private var userId : String = ""
    private var trueName : String = ""
    private var identifiedNumber : String = ""
    private var mobile : String = ""

    /**
     * Chooses the branch taken after a successful upload. It defaults to 0, and values other than
     * 0, 1 or 2 make the success dialog's callback do nothing.
     */
    private var callbackType : Int = 0
    /**
     * Passed through unchanged to QrcodeActivity, and only when callbackType is 1.
     */
    private var handleJson : String = ""

    /**
     * Only request code 1 is handled, which matches the request made in the callbackType 2 branch.
     * If WRITE_EXTERNAL_STORAGE is missing from the returned array, for example an empty array
     * after an interrupted request, nothing further happens and the activity stays open.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == 1) {
            val writeExterStorageIndex = findPermissionIndex(Manifest.permission.WRITE_EXTERNAL_STORAGE,permissions)
            if(writeExterStorageIndex >= 0){
                val Granted_Flag = grantResults[writeExterStorageIndex]
                if(Granted_Flag == PackageManager.PERMISSION_GRANTED){
                    downloadCert()
                } else {
                    DialogUtils.showSimpleDialog("错误","无法获取读写存储权限",this,0)
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Linear scan that returns the first index whose entry equals permission, or -1. For example,
     * with [READ, WRITE] and WRITE as the target: i becomes 1 and index 0 fails, then i becomes 2
     * and index 1 matches, so it returns 1.
     */
    private fun findPermissionIndex(permission: String, permissions: Array<out String>): Int {
        var i = 0
        var len = permissions.size
        while (i < len) {
            var permissionItem = permissions[i]
            i++

            if (TextUtils.equals(permission,permissions[i-1])) {
                return i - 1
            }
        }

        return -1
    }

    /**
     * Runs the blocking certificate calls on a new thread. Both outcomes end with message 10001,
     * which finishes the activity. On failure that message is sent only after the user dismisses
     * the notice dialog.
     */
    fun downloadCert(){
        val that = this@HandWriter
        val thread: Thread = object : Thread(){
            override fun run() {
                //证书下载部分 开始
                val certSupport = CertUtils.getCertSupport(that,that.userId)!!
                val mobileId = DeviceIdUtils.getAndroidId(that)

                // 1.申请证书
                var attMap = HashMap<String,String>()
                attMap.put("name",trueName)
                // Step one sends an identification-code SMS to mobile, passing the identity
                // number, fixed application parameters, the device's Android ID and the name
                // attribute.
                certSupport.sendSmsWithIdentifyCode(mobile,
                    that.identifiedNumber,
                    "certApply_sm2_double",
                    "admin.evidence-vendor.example",
                    50625,
                    mobileId,
                    attMap)
                // 2.请求证书签发并且下载
                val resultFlag = CertUtils.executeDownloadCertByCode(certSupport,userId,identifiedNumber)

                if(!resultFlag){
                    DialogUtils.showCallbackSimpleDialog("提示","证书下载失败，可以从我的证书中重新下载",that,1){
                            dialog: MaterialDialog, _: DialogAction ->
                        run{
                            dialog.dismiss()
                            val msg = Message()
                            msg.what = 10001
                            msg.obj = ""
                            myHandler.sendMessage(msg)
                        }
                    }
                    return
                }

                // The obj is never read for 10001, so the empty string only fills the field.
                val msg = Message()
                msg.what = 10001
                msg.obj = ""
                myHandler.sendMessage(msg)
            }
        }

        thread.start()
    }

    @SuppressLint("HandlerLeak")
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            mLoadingDialog!!.hide()

            when(msg.what){
                -1 ->{
                    // obj holds the server's message text. The activity finishes once the dialog
                    // is dismissed.
                    val errorMsg = msg.obj.toString()
                    DialogUtils.showCallbackSimpleDialog("错误",
                        errorMsg,this@HandWriter,
                        0){
                            dialog: MaterialDialog, _: DialogAction ->
                        run{
                            dialog.dismiss()
                            this@HandWriter.finish()
                        }
                    }
                }

                13 ->{
                    DialogUtils.showCallbackSimpleDialog("信息",
                        "采集签名完成",
                        this@HandWriter,
                        1){
                            dialog: MaterialDialog, _: DialogAction ->
                        run{
                            // Branches 0 and 1 finish this activity right after starting the next
                            // one. Branch 2 keeps it open until downloadCert posts 10001.
                            when(callbackType){
                                0 ->{
                                    val intent = Intent(this@HandWriter, MainActivity::class.java)
                                    intent.putExtra("isFirst",false)
                                    startActivity(intent)
                                    dialog.dismiss()
                                    this@HandWriter.finish()
                                }
                                1 -> {
                                    val intent = Intent(this@HandWriter, QrcodeActivity::class.java)
                                    intent.putExtra("handleJson",handleJson)
                                    startActivity(intent)
                                    dialog.dismiss()
                                    this@HandWriter.finish()
                                }

                                2 ->{
                                    val permission: Int = ActivityCompat.checkSelfPermission(this@HandWriter, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    if (permission == PackageManager.PERMISSION_GRANTED) {
                                        this@HandWriter.downloadCert()
                                    } else {
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the grant would never
                                        // trigger downloadCert.
                                        ActivityCompat.requestPermissions(this@HandWriter, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                                    }
                                }
                            }
                        }
                    }
                }

                // Sent by downloadCert on both the success and the failure path.
                10001 -> this@HandWriter.finish()
            }
        }
    }

    /**
     * Built in initView. It is shown before the upload and hidden either by myHandler or by the
     * upload thread's catch block.
     */
    var mLoadingDialog : LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hand_writer)
        initView()
        // userId is required: casting a missing extra to String throws. The other extras below are
        // optional and keep their empty or zero defaults when absent.
        userId = intent.getStringExtra("userId") as String
        if(intent.hasExtra("callbackType")){
            callbackType = intent.getIntExtra("callbackType",0)
        }
        if(intent.hasExtra("handleJson")){
            handleJson = intent.getStringExtra("handleJson") as String
        }
        if(intent.hasExtra("identifiedNumber")){
            identifiedNumber = intent.getStringExtra("identifiedNumber") as String
        }
        if(intent.hasExtra("trueName")){
            trueName = intent.getStringExtra("trueName") as String
        }
        if(intent.hasExtra("mobile")){
            mobile = intent.getStringExtra("mobile") as String
        }
    }

    private fun initView() {
        handWriteView = findViewById(R.id.handwriterView)
        BtnClearView = findViewById(R.id.btnClear)
        BtnSaveBmp = findViewById(R.id.btnSaveBmp)
        // A fixed 10-pixel black pen is set before any drawing can happen.
        handWriteView!!.setPaintWidth(10)
        handWriteView!!.setPenColor(Color.BLACK)
        // Both buttons share one listener class, which dispatches on the view id.
        BtnClearView!!.setOnClickListener(ClickListener())
        BtnSaveBmp!!.setOnClickListener(ClickListener())

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        mLoadingDialog = WidgetUtils.getLoadingDialog(this)
            .setIconScale(0.4F).setLoadingSpeed(8).setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
    }

    /**
     * Reads tempImagePath, so the caller must set it first. Any existing file at that path is
     * deleted and rewritten. On a write error the file is deleted, and the caller checks that it
     * exists before uploading.
     */
    fun saveBitmap(bm: Bitmap?) {
        val f = File(tempImagePath)
        if (f.exists()) {
            f.delete()
        }
        try {
            val out = FileOutputStream(f)
            // PNG is lossless, so the quality value 50 has no effect on the output.
            val saved = bm!!.compress(Bitmap.CompressFormat.PNG, 50, out)
            out.flush()
            out.close()
            if (!saved) {
                f.delete()
                return
            }
            Log.d("OnFaceCollected","保存成功：$tempImagePath")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
            f.delete()
        }
    }

    inner class ClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnClear -> {
                    handWriteView!!.clear()
                }
                R.id.btnSaveBmp -> {
                    // A new temp file is created on each click, so repeated saves never reuse an
                    // earlier path.
                    val tempImageFile = ToolsFile.createTempImageFile(v.context)
                    val signatureBmp = handWriteView!!.saveToBitmap(true, 0)
                    tempImagePath = tempImageFile.path
                    saveBitmap(signatureBmp)
                    // The file's existence is the only success signal, because saveBitmap returns
                    // nothing.
                    if (!File(tempImagePath).exists()) {
                        DialogUtils.showSimpleDialog("错误","签名保存失败",this@HandWriter,0)
                        return
                    }
                    val textParams = HashMap<String,String>()
                    textParams.put("userId",userId)
                    val filesParams = HashMap<String, String>()
                    val headParams = HashMap<String, String>()
                    // App credentials come from string resources and travel as request headers,
                    // while userId goes as a form field.
                    headParams.put("appId",v.context.getString(R.string.appId))
                    headParams.put("appSecret",v.context.getString(R.string.appSecret))
                    // The file part is keyed "handSign" and given by path, so the file must still
                    // exist when the thread sends it.
                    filesParams["handSign"] = tempImagePath
                    val host = "https://app.evidence-vendor.example:8443"
                    val path = "/evidence/"

                    // The request URL is built by joining host, path and the endpoint suffix.
                    val serverUrl = "$host$path/api/account/uploadUserHandSign"
                    mLoadingDialog!!.show()
                    val HandWriter = this@HandWriter

                    val thread: Thread = object : Thread(){
                        override fun run() {
                            try {
                                // The response must be JSON with a boolean "result", plus a
                                // "message" when that result is false. A network error, a parse
                                // error or a missing key all fall through to the catch block.
                                val returnContent = HttpUtils.sendFileMessage(serverUrl, textParams, "UTF-8", headParams, filesParams)
                                val jsonObj = JSONObject(returnContent)
                                val result = jsonObj.getBoolean("result")
                                if (result){
                                    val msg = Message()
                                    msg.what = 13
                                    HandWriter.myHandler.sendMessage(msg)
                                } else {
                                    val msg = Message()
                                    msg.what = -1
                                    msg.obj = jsonObj.getString("message")
                                    HandWriter.myHandler.sendMessage(msg)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                                // The error is shown on the UI thread directly rather than through
                                // myHandler. The activity stays open, so the user can tap save
                                // again.
                                HandWriter.runOnUiThread {
                                    HandWriter.mLoadingDialog!!.hide()
                                    DialogUtils.showSimpleDialog("错误","签名上传失败",HandWriter,0)
                                }
                            }
                        }
                    }

                    thread.start()
                }
            }
        }
    }
}
