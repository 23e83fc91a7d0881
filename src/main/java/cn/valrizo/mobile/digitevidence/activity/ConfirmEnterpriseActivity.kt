/*
 * Loads one enterprise record by id from a remote API, shows its name, codes, legal-person details
 * and up to three uploaded images, then lets the user confirm the record. Both network calls run
 * on worker threads and report back only by posting a Message to myHandler. Code 51 carries the
 * record JSON to createEnterprise, 52 signals a successful confirm, and -1 carries error text for
 * a dialog. enterpriseId is set in onCreate before initEnterprise runs and is reused by
 * submitConfirmEnterprise, so the confirm request targets the record on screen. The confirm button
 * appears only while the record reports isConfirm false.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.utils.NetUtils

import com.bumptech.glide.Glide
import com.xuexiang.xui.widget.actionbar.TitleBar

import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

class ConfirmEnterpriseActivity: AppCompatActivity() {
    /**
     * Stays empty unless onCreate finds an "enterpriseId" extra; with no extra, no request is sent
     * and the screen keeps its layout defaults.
     */
    private var enterpriseId: String = ""
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage may touch views while the worker threads only post
     * messages.
     */
    private val myHandler: Handler =@SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            // Any code other than -1, 51 or 52 is ignored.
            when(msg.what) {
                -1 -> DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@ConfirmEnterpriseActivity)
                51 -> {
                    // initEnterprise sends the "data" object as a string, so it is parsed again
                    // here on the main thread.
                    val jsonObject = JSONObject(msg.obj.toString())
                    this@ConfirmEnterpriseActivity.createEnterprise(jsonObject)
                }
                52 -> {
                    // Hiding the button once the success dialog is acknowledged removes the way to
                    // send the same confirm again.
                    DialogUtils.showCallbackSimpleDialog("信息", "确认完成", this@ConfirmEnterpriseActivity, 1) { dialog, _ ->
                        this@ConfirmEnterpriseActivity.findViewById<Button>(R.id.btnConfirm).visibility = View.GONE
                        dialog.dismiss()
                    }
                }
            }

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_confirm_enterprise)
        val titlebar : TitleBar = findViewById(R.id.titlebar)

        titlebar.setLeftClickListener(LeftClickListener())

        // The load only starts when an id was passed; the same id is later sent by
        // submitConfirmEnterprise.
        if (intent.hasExtra("enterpriseId")) {
            enterpriseId = intent.getStringExtra("enterpriseId")!!
            this.initEnterprise()
        }
    }

    private fun initEnterprise() {
        // The id goes as a POST parameter, and the app credentials go as request headers.
        val apiUrl = "https://app.vendor.example:8443/evidence//api/account/getEnterprise"
        val apiParams = HashMap<String, String>()
        apiParams["id"] = enterpriseId

        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)

        // Connectivity is checked on the main thread before any thread starts; when offline the
        // user sees a dialog and nothing is sent.
        if (!NetUtils.netWorkCheck(this)) {
            DialogUtils.showSimpleDialog("错误", "无法连接网络，请检查", this)
            return
        }

        val thread = Thread {
            try{
                val callback = HttpUtils.sendPostMessage(apiUrl, apiParams,"UTF-8", headers)
                val jsonObject = JSONObject(callback)
                // The response is expected as {"result": true, "data": {...}} on success, or
                // {"result": false, "message": "..."} on refusal, whose message text becomes the
                // -1 dialog text.
                if (jsonObject.getBoolean("result")) {
                    val data: JSONObject
                    data = jsonObject.getJSONObject("data")
                    val msg = Message()
                    msg.what = 51
                    msg.obj = data.toString()
                    this@ConfirmEnterpriseActivity.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = jsonObject.getString("message")
                    this@ConfirmEnterpriseActivity.myHandler.sendMessage(msg)
                }

            } catch ( e: Exception) {
                e.printStackTrace()
                // Network errors, malformed JSON and missing keys all end here, and the exception
                // text is shown in the error dialog.
                this@ConfirmEnterpriseActivity.myHandler.obtainMessage(-1, e.toString()).sendToTarget()
            }
        }
        thread.start()
    }

    /**
     * Each key is read with getString or getBoolean, which throw JSONException when the key is
     * absent, so the record must carry every field read below.
     */
    fun createEnterprise(jsonObject: JSONObject) {
        val txtEnterpriseName: TextView
        val txtEnterpriseCode: TextView
        val txtLawPersonIdentifiedNumber: TextView
        val txtLawPersonName: TextView
        var imgEnterpriseView: ImageView
        var imageIdentifiedNumber1View: ImageView
        var imageIdentifiedNumber2View: ImageView


        val name = jsonObject.getString("name")
        txtEnterpriseName     = findViewById(R.id.txtEnterpriseName)
        txtEnterpriseName.text = name

        val enterpriseCode = jsonObject.getString("enterpriseCode")
        txtEnterpriseCode = findViewById(R.id.txtEnterpriseCode)
        // The value is shown after a fixed label, for example a code ABC123 appears as the label
        // followed by ABC123.
        txtEnterpriseCode.text = "统一信用代码：$enterpriseCode"

        val lawPersonIdentifiedNumber = jsonObject.getString("lawPersonIdentifiedNumber")
        txtLawPersonIdentifiedNumber = findViewById(R.id.txtLawPersonIdentifiedNumber)
        txtLawPersonIdentifiedNumber.text = "法人证件号码：$lawPersonIdentifiedNumber"

        val lawPersonName = jsonObject.getString("legalPerson")
        txtLawPersonName = findViewById(R.id.txtLawPersonName)
        txtLawPersonName.text = "法人姓名：$lawPersonName"


        // These three fields hold file names that are appended to the uploads path to build each
        // image address.
        val imgEnterprise = jsonObject.getString("enterpriseCodeFile")
        val imageIdentifiedNumber1 = jsonObject.getString("lawPersonFile")
        val imageIdentifiedNumber2 = jsonObject.getString("lawPersonFile2")


        // isBlank is true for empty or whitespace-only names, so a field like "  " loads nothing
        // and leaves that ImageView as the layout defines it.
        if (! StringUtils.isBlank(imgEnterprise)) {
            imgEnterpriseView = findViewById(R.id.imgEnterprise)
            Glide
                .with(this)
                .load("https://app.vendor.example:8443/evidence//uploads/enterprise/$imgEnterprise")
                .into(imgEnterpriseView)
        }

        if (! StringUtils.isBlank(imageIdentifiedNumber1)) {
            imageIdentifiedNumber1View = findViewById(R.id.imgIdentifiedNumber1)
            Glide
                .with(this)
                .load("https://app.vendor.example:8443/evidence//uploads/enterprise/$imageIdentifiedNumber1")
                .into(imageIdentifiedNumber1View)
        }

        if (! StringUtils.isBlank(imageIdentifiedNumber2)) {
            imageIdentifiedNumber2View = findViewById(R.id.imgIdentifiedNumber2)
            Glide
                .with(this)
                .load("https://app.vendor.example:8443/evidence//uploads/enterprise/$imageIdentifiedNumber2")
                .into(imageIdentifiedNumber2View)
        }

        // The click listener is attached only here, so the button cannot submit anything before a
        // record has loaded and reported itself unconfirmed.
        val isConfirm  = jsonObject.getBoolean("isConfirm")
        if (isConfirm) {
            findViewById<Button>(R.id.btnConfirm).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.btnConfirm).apply {
                this.visibility = View.VISIBLE
                this.setOnClickListener(ClickListener())
            }
        }

    }

    /**
     * Uses the same request, network-check and threading pattern as initEnterprise against the
     * confirm endpoint; success posts code 52.
     */
    fun submitConfirmEnterprise() {
        val apiUrl = "https://app.vendor.example:8443/evidence//api/account/confirmEnterprise"
        val apiParams = HashMap<String, String>()
        apiParams["id"] = enterpriseId

        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)

        if (!NetUtils.netWorkCheck(this)) {
            DialogUtils.showSimpleDialog("错误", "无法连接网络，请检查", this)
            return
        }

        val thread = Thread {
            try{
                val callback = HttpUtils.sendPostMessage(apiUrl, apiParams,"UTF-8", headers)
                val jsonObject = JSONObject(callback)
                if (jsonObject.getBoolean("result")) {
                    val msg = Message()
                    msg.what = 52
                    // The 52 handler does not read obj, so an empty string is enough.
                    msg.obj = ""
                    this@ConfirmEnterpriseActivity.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = jsonObject.getString("message")
                    this@ConfirmEnterpriseActivity.myHandler.sendMessage(msg)
                }

            } catch ( e: Exception) {
                e.printStackTrace()
                this@ConfirmEnterpriseActivity.myHandler.obtainMessage(-1, e.toString()).sendToTarget()
            }
        }
        thread.start()
    }
    inner class LeftClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            // The title bar's left action closes this screen.
            finish()
        }
    }

    /**
     * Only btnConfirm is handled; it asks for confirmation first, and only the positive choice
     * calls submitConfirmEnterprise before dismissing.
     */
    inner class ClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.btnConfirm -> {
                    DialogUtils.showCallbackConfirmDialog("确认", "您确认本企业的认证信息填写无误并通过吗？", this@ConfirmEnterpriseActivity,
                        { dialog, _ ->
                            this@ConfirmEnterpriseActivity.submitConfirmEnterprise()
                            dialog.dismiss()
                        },
                        { dialog, _ ->
                            dialog.dismiss()
                        })
                }
            }
        }
    }
}
