/*
 * Checks an entered enterprise code with a remote account service and sends the user onward
 * depending on the answer. Tapping Next reads the code and the stored userId and posts them on a
 * worker thread. The outcome goes to myHandle, which runs on the main thread and does all UI work
 * after a request. A true check result leads to addEnterprise, which validates four form fields
 * and forwards them, with callbackType and handleJson, to EnterpriseInfoActivity. A false result
 * asks for confirmation and then calls addEnterpriseAssistant, whose success opens
 * ActiveAppListActivity; failures and thrown exceptions of both requests arrive as message 1 and
 * show an error dialog.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import org.json.JSONObject

class AddEnterpriseActivity : AppCompatActivity() {
    /**
     * Read from the launching intent in onCreate with a default of 0, and only passed on to
     * EnterpriseInfoActivity; nothing here branches on it.
     */
    private var callbackType: Int = 0
    /**
     * The form values are re-read from their views each time they are used, so these fields only
     * hold the most recent read.
     */
    private var enterpriseCode: String = ""
    private var enterpriseName: String = ""
    private var lawPerson: String = ""
    private var lawCode: String = ""
    /**
     * Passed unchanged to EnterpriseInfoActivity, and stays empty when the launching intent has no
     * handleJson extra.
     */
    private var handleJson: String = ""
    // 0: enterprise check result, 1: error message, 2: open enterprise info, 3: assistant added
    private val myHandle: Handler = object : Handler() {
        // The no-argument Handler constructor binds to the looper of the thread that builds the
        // activity, the main thread, so worker threads can post results here that touch views and
        // start activities.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    // obj is the boolean data field of the check response, set in ClickListener;
                    // true goes straight to the form, false needs the user's confirmation first.
                    if (msg.obj as Boolean) {
                        addEnterprise()
                    } else {
                        DialogUtils.showCallbackConfirmDialog(
                                "信息",
                                "本企业的主证书已经被申请，您可以继续申请附属证书，您确认要继续申请吗？",
                                this@AddEnterpriseActivity,
                                { titleDialog, _ ->
                                    addEnterpriseAssistant()
                                    titleDialog.dismiss()
                                },
                                { titleDialog, _ -> titleDialog.dismiss() }
                        )
                    }
                }
                1 -> {
                    DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@AddEnterpriseActivity)
                }
                2 -> {
                    val appActivationActivity =
                        Intent(this@AddEnterpriseActivity, EnterpriseInfoActivity::class.java)
                    startActivity(appActivationActivity)
                    this@AddEnterpriseActivity.finish()
                }
                3 -> {
                    val activity = this@AddEnterpriseActivity
                    DialogUtils.showCallbackSimpleDialog(
                            "信息", "请开始选择激活应用", this@AddEnterpriseActivity,
                            1
                    ) { callbackDialog, _ ->
                        val activeAppListActivity = Intent(
                                activity,
                                ActiveAppListActivity::class.java
                        )
                        // The next screen starts before finish, so app selection opens with this
                        // form already removed from the back stack.
                        activity.startActivity(activeAppListActivity)
                        callbackDialog.dismiss()
                        activity.finish()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_enterprise)
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())

        val btnNext = findViewById<Button>(R.id.btnNext)
        btnNext.setOnClickListener(ClickListener())

        // The hasExtra guards keep the defaults (0 and an empty string) when the caller supplies
        // nothing.
        if (intent.hasExtra("callbackType")) {
            callbackType = intent.getIntExtra("callbackType", 0)
        }

        if (intent.hasExtra("handleJson")) {
            // The !! throws if the extra is present but getStringExtra returns null, for example
            // when it holds a non-string value.
            handleJson = intent.getStringExtra("handleJson")!!
        }

    }

    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Back in the title bar opens MainActivity with isFirst set to false rather than just
            // finishing, then closes this screen.
            val activity = Intent(v.context, MainActivity::class.java)
            activity.putExtra("isFirst", false)
            startActivity(activity)
            this@AddEnterpriseActivity.finish()
        }
    }

    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnNext -> {
                    val sharedPreferences = getSharedPreferences("login", MODE_PRIVATE)
                    // An absent userId becomes an empty string, and the request is still sent with
                    // it.
                    val userId = sharedPreferences.getString("userId", "").toString()
                    val txtRegisterEnterpriseCode =
                        findViewById<TextView>(R.id.registerEnterpriseCode)
                    // Only the code is needed for the check; the other fields are validated later
                    // in addEnterprise, after the server answers.
                    enterpriseCode = txtRegisterEnterpriseCode.text.toString()
                    val params = HashMap<String, String>()
                    params["enterpriseCode"] = enterpriseCode
                    params["userId"] = userId
                    val headers = HashMap<String, String>()
                    // Client credentials come from string resources and travel as request headers,
                    // not as form parameters.
                    headers["appId"] = v.context.getString(R.string.appId)
                    headers["appSecret"] = v.context.getString(R.string.appSecret)
                    // Network I/O runs off the main thread, and results reach the UI only through
                    // myHandle messages.
                    val thread = Thread {
                        try {
                            val responseBody = HttpUtils.sendPostMessage(
                                "https://app.service.example:8443/evidence//api/account/checkEnterprise",
                                    params, "UTF-8", headers
                            )
                            val responseJson = JSONObject(responseBody)
                            // result says whether the call succeeded, and data carries the check
                            // outcome; getBoolean throws JSONException for a missing key, which
                            // the catch below turns into message 1.
                            if (responseJson.getBoolean("result")) {
                                val msg = Message()
                                msg.what = 0
                                msg.obj = responseJson.getBoolean("data")
                                myHandle.sendMessage(msg)
                            } else {
                                val errorMessage = Message()
                                errorMessage.what = 1
                                errorMessage.obj = responseJson.getString("message")
                                myHandle.sendMessage(errorMessage)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Any failure, including a body that is not JSON, ends as an error
                            // dialog showing the exception text.
                            myHandle.obtainMessage(1, e.toString()).sendToTarget()
                        }
                    }
                    thread.start()
                }
            }
        }
    }

    /**
     * Runs on the main thread for message 0 and re-reads all four fields, since the user may have
     * edited them while the check ran.
     */
    private fun addEnterprise() {
        enterpriseCode =
            findViewById<TextView>(R.id.registerEnterpriseCode).text.toString()

        enterpriseName =
            findViewById<TextView>(R.id.registerEnterpriseName).text.toString()
        lawPerson = findViewById<TextView>(R.id.registerLawPerson).text.toString()
        lawCode = findViewById<TextView>(R.id.registerLawCode).text.toString()
        // Fields are checked in the order code, name, legal-person ID, legal-person name, and only
        // the first empty one is reported; with the code filled and the name blank, only the name
        // error appears.
        if (TextUtils.isEmpty(enterpriseCode))  {
            DialogUtils.showSimpleDialog("错误", "请输入企业统一信用代码", this)
            return
        }
        if (TextUtils.isEmpty(enterpriseName))  {
            DialogUtils.showSimpleDialog("错误", "请输入企业名称", this)
            return
        }
        if (TextUtils.isEmpty(lawCode))  {
            DialogUtils.showSimpleDialog("错误", "请输入企业法人身份证号码", this)
            return
        }
        if (TextUtils.isEmpty(lawPerson))  {
            DialogUtils.showSimpleDialog("错误", "请输入企业法人姓名", this)
            return
        }
        val addEnterpriseInfoActivity = Intent(this, EnterpriseInfoActivity::class.java)
        // The receiver must read lawPersonName and lawPersonCode, which carry lawPerson and
        // lawCode under different key names.
        addEnterpriseInfoActivity.putExtra("enterpriseName", enterpriseName)
        addEnterpriseInfoActivity.putExtra("enterpriseCode", enterpriseCode)
        addEnterpriseInfoActivity.putExtra("lawPersonName", lawPerson)
        addEnterpriseInfoActivity.putExtra("lawPersonCode", lawCode)
        addEnterpriseInfoActivity.putExtra("callbackType", callbackType)
        addEnterpriseInfoActivity.putExtra("handleJson", handleJson)
        startActivity(addEnterpriseInfoActivity)
        finish()
    }

    /**
     * Reached only after the user confirms the dialog for a false check result; it re-reads the
     * code field and rejects an empty code before sending any request.
     */
    private fun addEnterpriseAssistant() {
        val sharedPreferences = getSharedPreferences("login", MODE_PRIVATE)
        val userId = sharedPreferences.getString("userId", "").toString()
        val txtRegisterEnterpriseCode =
            findViewById<TextView>(R.id.registerEnterpriseCode)
        enterpriseCode = txtRegisterEnterpriseCode.text.toString()
        if (TextUtils.isEmpty(enterpriseCode))  {
            DialogUtils.showSimpleDialog("错误", "企业统一信用代码不能为空", this)
            return
        }
        val params = HashMap<String, String>()
        params["enterpriseCode"] = enterpriseCode
        // This endpoint takes the user as createUserId, not as userId like the check request.
        params["createUserId"] = userId
        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        val thread = Thread {
            try {
                val responseBody = HttpUtils.sendPostMessage(
                    "https://app.service.example:8443/evidence//api/account/addEnterpriseAssistant",
                        params, "UTF-8", headers
                )
                val responseJson = JSONObject(responseBody)
                // Success posts message 3 with no payload, and failures reuse message 1 as in the
                // check request.
                if(responseJson.getBoolean("result")){
                    val msg = Message()
                    msg.what = 3
                    myHandle.sendMessage(msg)
                } else {
                    val errorMessage = Message()
                    errorMessage.what = 1
                    errorMessage.obj = responseJson.getString("message")
                    myHandle.sendMessage(errorMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                myHandle.obtainMessage(1, e.toString()).sendToTarget()
            }
        }
        thread.start()
    }
}
