/*
 * Runs a document-signing flow: it loads the app details and the pending sign record, lets the
 * user pick a personal or enterprise certificate stored on the device, checks the account
 * password, then signs a file hash from the server and uploads the signature. Every network call
 * runs on its own worker thread and reports back through myHandler with a numeric message code, so
 * view updates and follow-up steps happen on the main thread. The steps chain through those codes.
 * The password check (24) triggers the sign-log update (6), which starts polling for the file hash
 * (48), which leads to signing and upload (49). The index selectedCert and the five parallel
 * arrays filled from the enterprise list are the state that the picker, the password step and the
 * signing step all read.
 */
package cn.valrizo.mobile.digitevidence.activity.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.com.talvevo.mctk.common.init.PNXClientContext
import cn.com.talvevo.mctk.crypto.PNXCryptoContext
import cn.com.talvevo.mctk.os.context.PnxContext
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.AppFeeActivity
import cn.valrizo.mobile.digitevidence.activity.PreAddEnterpriseActivity
import cn.valrizo.mobile.digitevidence.utils.CertUtils
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.ExtendUtil
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.utils.NetUtils

import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import com.xuexiang.xui.widget.picker.widget.builder.OptionsPickerBuilder

import org.json.JSONArray
import org.json.JSONObject

class SignSealActivity : AppCompatActivity() {

    /**
     * Compared with 2 when the enterprise list arrives; if it is 2 and the list is empty, the user
     * is sent to add an enterprise instead of seeing the picker.
     */
    private var certType = 0
    /**
     * Set from the app info reply (code 40); the values 1 and 2 choose the fee text shown on
     * screen.
     */
    private var feeMode = 0
    /**
     * Copied from the launching intent and sent as requestToken or token to every sign-log
     * endpoint, which ties this screen to one pending signing request.
     */
    private var requestToken = ""
    private var appId = ""
    private var userId = ""
    private var signName = ""
    /**
     * Passed on unchanged to PreAddEnterpriseActivity when the user has no enterprise to choose.
     */
    private var handleJson = ""
    /**
     * Index into certList and the other parallel arrays; -1 means nothing is chosen, and the sign
     * button checks for that before asking for the password.
     */
    private var selectedCert = -1
    /**
     * These five arrays are filled together in the code-39 branch and share indexes, so entry i of
     * each describes the same certificate, and the last slot is the extra new-enterprise entry.
     * They stay uninitialized until that reply arrives, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var enterpriseIdList: Array<String>
    private lateinit var enterpriseCodeList: Array<String>
    private lateinit var enterpriseFeeList: Array<Boolean>
    private lateinit var enterpriseTypeList: Array<Int>
    private lateinit var certList: Array<String>

    /**
     * Created with the no-argument Handler constructor while the activity is being constructed, so
     * it is bound to the main looper; worker threads pass results here with sendMessage.
     */
    @SuppressLint("HandlerLeak")
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // request failed
                -1 -> {
                    // Shows the server's message for any failed request; the chain of steps stops
                    // here because no further request is started.
                    DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@SignSealActivity)
                }
                // sign log loaded
                5 -> {
                    // msg.obj holds the reply's data field as a JSON string, and only signName is
                    // read from it.
                    val jsonObject = JSONObject(msg.obj.toString())
                    signName = jsonObject.getString("signName")
                    findViewById<TextView>(R.id.txtSignName).text = "签章说明：$signName"
                }
                // user enterprises loaded
                39 -> {
                    // Here msg.obj is the JSONArray object itself, not a string, because
                    // initCertList passes it that way.
                    val jList = msg.obj as JSONArray
                    if (certType==2&&jList.length()==0){
                        DialogUtils.showCallbackSimpleDialog("信息","此操作需要用企业证书，您尚未申请企业证书，请前往申请",this@SignSealActivity,1,MaterialDialog.SingleButtonCallback { dialog, _ ->
                            val intent = Intent(this@SignSealActivity, PreAddEnterpriseActivity::class.java)
                            intent.putExtra("callbackType", 1)
                            intent.putExtra("handleJson", handleJson)
                            startActivity(intent)
                            dialog.dismiss()
                            this@SignSealActivity.finish()
                        })
                        return
                    }
                    // Each array gets one slot more than the server list. For example, two
                    // enterprises give arrays of length 3, where index 2 holds the new-enterprise
                    // label, an empty id and code, fee false and type 0. Type 0 is how
                    // createCertList recognizes that entry.
                    certList = Array(jList.length() + 1) { "" }
                    enterpriseIdList = Array(jList.length() + 1) { "" }
                    enterpriseFeeList = Array(jList.length() + 1) { false }
                    enterpriseTypeList = Array(jList.length() + 1) { 0 }
                    enterpriseCodeList = Array(jList.length() + 1) { "" }
                    for (i in 0 until jList.length()) {
                        val jObject = jList.get(i) as JSONObject
                        certList[i] = jObject.getString("name")
                        enterpriseIdList[i] = jObject.getString("id")
                        enterpriseFeeList[i] = jObject.getBoolean("hasFee")
                        enterpriseTypeList[i] = jObject.getInt("certType")
                        enterpriseCodeList[i] = jObject.getString("enterpriseCode")
                    }
                    certList[jList.length()] = "使用新企业"
                    enterpriseIdList[jList.length()] = ""
                    enterpriseCodeList[jList.length()] = ""
                    // The picker is built only after all five arrays are complete.
                    createCertList()
                }
                // file hash fetched; poll again while it is still empty
                48 -> {
                    val signLogFilehashStr = msg.obj.toString()
                    // A non-empty hash ends the polling. Otherwise polling goes on once a second
                    // until the server returns a hash or reports failure (code -1), or until a
                    // request throws, which only prints the trace and sends no message.
                    if (TextUtils.isEmpty(signLogFilehashStr)){
                        postDelayed({ getFilehash() }, 1000L)
                    }else{
                        sighFileHash(signLogFilehashStr)
                    }
                }
                // sign log updated
                6 ->{
                    // Waits one second before the first hash request after the sign-log update is
                    // accepted.
                    postDelayed({ getFilehash() }, 1000L)
                }
                // signed hash uploaded
                49 -> {
                    // Final step of the chain; finishing the activity from the dialog button ends
                    // the flow.
                    DialogUtils.showCallbackSimpleDialog("提示", "签章完成", this@SignSealActivity, 1, MaterialDialog.SingleButtonCallback { dialog, _ ->
                        this@SignSealActivity.finish()
                        dialog.dismiss()
                    })
                }
                // password verified
                24 -> {
                    // The login data in msg.obj is not used here; the endpoint depends only on the
                    // selected entry's type. Type 1 sends the entry's id as the userId of a
                    // personal signing, and type 2 sends it as enterpriseId. Any other type starts
                    // no request.
                    when (enterpriseTypeList[selectedCert]) {
                        1 -> {
                            updateSignLogByPerson(enterpriseIdList[selectedCert])
                        }
                        2 -> {
                            updateSignLog(enterpriseIdList[selectedCert])
                        }
                    }
                }
                // app info loaded
                40 -> {
                    // App info arrives as a JSON string; each getter throws JSONException when its
                    // key is absent.
                    val jsonObject = JSONObject(msg.obj.toString())
                    val appName = jsonObject.getString("name")
                    val enterpriseName = jsonObject.getString("enterpriseName")
                    val appDescript = jsonObject.getString("remark")
                    val needCertType = jsonObject.getInt("certType")
                    feeMode = jsonObject.getInt("feeMode")
                    val fee = jsonObject.getDouble("mainPrice").toFloat()
                    var feeDescribe = ""
                    // Builds the fee text. For example, feeMode 2 with mainPrice 12.5 gives
                    // 个人付费，12.5元/年. Values other than 1 and 2 add nothing before the price part.
                    when (feeMode) {
                        1 -> {
                            feeDescribe+="代付费，"
                        }
                        2 -> {
                            feeDescribe+="个人付费"
                        }
                    }
                    feeDescribe+="，${fee}元/年"
                    var certDescribe = ""
                    // 3 means both kinds of certificate are accepted; any other value leaves the
                    // text empty.
                    when (needCertType) {
                        1 -> {
                            certDescribe+="个人证书"
                        }
                        2 -> {
                            certDescribe+="企业证书"
                        }
                        3 -> {
                            certDescribe+="个人证书，企业证书"
                        }
                    }
                    findViewById<TextView>(R.id.txtAppName).text = "应用名称：$appName"
                    findViewById<TextView>(R.id.txtEnterpriseName).text = "所属企业：$enterpriseName"
                    findViewById<TextView>(R.id.textCertType).text = "使用证书：$certDescribe"
                    findViewById<TextView>(R.id.txtFee).text = "计费模式：$feeDescribe"
                    findViewById<TextView>(R.id.txtDescription).text = "应用说明：$appDescript"
                }
                else -> {}
            }
        }
    }

    /**
     * Asks for the account password before signing. The first callback logs in with the mobile
     * number stored as userName in the login preferences and the typed password. Success posts
     * code 24, which continues the signing chain, and failure posts -1 with the server message.
     * The second callback closes the dialog and the whole activity.
     */
    fun checkUserLogin(certName: String) {
        DialogUtils.showInputDialog("确认","您正在使用${certName}证书进行签章，请输入密码后完成签章",this,MaterialDialog.SingleButtonCallback { dialog, _ ->
            val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
            val userName = sp.getString("userName", "").toString()
            val paramsMap = HashMap<String, String>()
            paramsMap["mobile"] = userName
            paramsMap["password"] = dialog.inputEditText!!.text.toString()
            val headerMap = HashMap<String, String>()
            headerMap["appId"] = getString(R.string.appId)
            headerMap["appSecret"] = getString(R.string.appSecret)
            // The network check runs only after the password is entered; when it fails, no login
            // request is sent.
            if (!NetUtils.netWorkCheck(this)) {
                DialogUtils.showSimpleDialog("错误", "无法连接网络，请检查", this.applicationContext)
            } else {
                val thread = Thread {
                    try {
                        val returnJson = HttpUtils.sendPostMessage("https://sign-service.example:8443/evidence//api/account/login", paramsMap, "UTF-8",headerMap)
                        val jsonReturn = JSONObject(returnJson)
                        if (jsonReturn.getBoolean("result")) {
                            val message = Message()
                            message.what = 24
                            // The code-24 branch does not read this payload.
                            message.obj = jsonReturn.getJSONObject("data").toString()
                            myHandler.sendMessage(message)
                        } else {
                            val message = Message()
                            message.what = -1
                            message.obj = jsonReturn.getString("message")
                            myHandler.sendMessage(message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                thread.start()
            }
        },MaterialDialog.SingleButtonCallback { dialog, _ ->
            dialog.dismiss()
            finish()
        })
    }

    /**
     * Reads the user id and the three intent extras, resets the certificate controls, and starts
     * the two loading requests. Each extra is read only when present; otherwise its field keeps
     * its empty default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_seal)
        userId = getSharedPreferences("login", Context.MODE_PRIVATE)
            .getString("userId", "")
            .toString()
        if (intent.hasExtra("requestToken")) {
            requestToken = intent.getStringExtra("requestToken")!!
        }
        if (intent.hasExtra("appId")) {
            appId = intent.getStringExtra("appId")!!
        }
        if (intent.hasExtra("handleJson")) {
            handleJson = intent.getStringExtra("handleJson")!!
        }
        // The name label starts hidden and appears only after a certificate is found on this
        // device.
        findViewById<TextView>(R.id.txtCertName).visibility = View.GONE
        findViewById<Button>(R.id.btnSelectCert).run {
            setOnClickListener(ClickListener())
            text = "请点击选择证书..."
            visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.btnSign).setOnClickListener(ClickListener())
        selectedCert = -1
        // Both requests run in parallel and may answer in either order; each one updates different
        // views.
        initApp()
        initSignApp()
    }

    /**
     * Sends taps either to the enterprise-list request that feeds the picker or to the password
     * step.
     */
    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.txtCertName -> {
                    initCertList()
                }
                R.id.btnSelectCert -> {
                    // Each tap reloads the enterprise list from the server, so the picker is
                    // rebuilt from the latest reply.
                    initCertList()
                }
                R.id.btnSign -> {
                    // selectedCert is set by the picker, so signing stays blocked until an entry
                    // is chosen.
                    if (selectedCert==-1){
                        DialogUtils.showSimpleDialog("提示", "请选择证书", this@SignSealActivity, 1)
                    }else{
                        checkUserLogin(certList[selectedCert])
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Replaces the stored intent so that getIntent returns the new one. requestToken, appId and
     * handleJson are not read again, so those fields keep their values from onCreate, and a
     * fileHash extra is only displayed.
     */
    override fun onNewIntent(intent: Intent) {
        this.intent = intent
        if (intent.hasExtra("fileHash")) {
            DialogUtils.showSimpleDialog(
                "test",
                intent.getStringExtra("fileHash")!!,
                this
            )
        }
        super.onNewIntent(intent)
    }

    /**
     * Fetches the description of appId and passes the data field as a string to code 40.
     * Exceptions from the network or JSON parsing are only printed, and then no view is updated.
     */
    private fun initApp() {
        val paramsMap = HashMap<String, String>()
        paramsMap["appId"] = appId
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = getString(R.string.appId)
        headerMap["appSecret"] = getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnJson = HttpUtils.sendPostMessage("https://sign-service.example:8443/evidence//api/app/getAppInfoEx", paramsMap, "UTF-8",headerMap)
                val jsonReturn = JSONObject(returnJson)
                if (jsonReturn.getBoolean("result")) {
                    val message = Message()
                    message.what = 40
                    message.obj = jsonReturn.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonReturn.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Loads the sign record for requestToken and appId; the reply goes to code 5, which fills the
     * sign-name label.
     */
    private fun initSignApp() {
        val paramsMap = HashMap<String, String>()
        paramsMap["requestToken"] = requestToken
        paramsMap["appId"] = appId
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = getString(R.string.appId)
        headerMap["appSecret"] = getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnJson = HttpUtils.sendPostMessage("https://sign-service.example:8443/evidence//api/routine/getSignLog", paramsMap, "UTF-8",headerMap)
                val jsonReturn = JSONObject(returnJson)
                if (jsonReturn.getBoolean("result")) {
                    val message = Message()
                    message.what = 5
                    message.obj = jsonReturn.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonReturn.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Requests the user's enterprises for this app with GET; the array goes to code 39, which
     * builds the parallel arrays and then the picker.
     */
    private fun initCertList() {
        val paramsMap = HashMap<String, String>()
        paramsMap["userId"] = userId
        paramsMap["appId"] = appId
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = getString(R.string.appId)
        headerMap["appSecret"] = getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnJson =
                    HttpUtils.sendGetMessage("https://sign-service.example:8443/evidence//api/account/userEnterpriseWithApp", paramsMap, "UTF-8",headerMap)
                val jsonReturn = JSONObject(returnJson)
                if (jsonReturn.getBoolean("result")) {
                    val message = Message()
                    message.what = 39
                    message.obj = jsonReturn.getJSONArray("dataList")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonReturn.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Shows a single-column picker over certList with the current selectedCert preselected.
     * Choosing an entry stores its index at once, before the certificate on the device is checked.
     */
    private fun createCertList() {
        val pvOptions = OptionsPickerBuilder(
            this
        ) { _: View?, options1: Int, _: Int, _: Int ->
            selectedCert = options1
            when (enterpriseTypeList[selectedCert]) {
                // "use new enterprise" entry
                0 -> {
                    val intent = Intent(this, PreAddEnterpriseActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                else -> {
                    // Entries of type 1 or 2 go on to the device certificate check and the fee
                    // check.
                    excuteCertOperation()
                }
            }
            false
        }
            .setTitleText("请选择证书")
            .setSelectOptions(selectedCert)
            .setCancelColor(ContextCompat.getColor(this, R.color.bgRed))
            .setSubmitColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .build<Any>()
        ExtendUtil.initPicker(pvOptions, certList)
        pvOptions.show()
    }

    /**
     * Checks that the chosen entry's certificate is on this device and that its fee is settled.
     * The certificate is looked up by a subject built from the name and code. Type 1 gives
     * CN=name,T=code,C=CN, and type 2 appends the user's mobile to T, so code E01 and mobile M1
     * give T=E01-M1.
     */
    private fun excuteCertOperation() {
        val selectedEnterpriseId: String = enterpriseIdList[selectedCert]
        val hasFee: Boolean = enterpriseFeeList[selectedCert]

        val selectedCertName: String = certList[selectedCert]
        val enterpriseCode: String = enterpriseCodeList[selectedCert]

        val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
        val myId = sp.getString("userId", "").toString()
        val myMobile = sp.getString("userName", "").toString()

        var subject = ""

        when (enterpriseTypeList[selectedCert]) {
            1 -> {
                subject = "CN=$selectedCertName,T=$enterpriseCode,C=CN"
            }
            2 -> {
                subject = "CN=$selectedCertName,T=$enterpriseCode-$myMobile,C=CN"
            }
            else -> {

            }
        }

        // The lookup is also keyed by the stored user id, not only by the subject.
        val cert = CertUtils.getCert(this, subject, myId)
        if (cert == null) {
            // The first callback closes the screen so the certificate can be downloaded again. The
            // second clears the selection and shows the select button again, so that another entry
            // can be picked.
            DialogUtils.showCallbackConfirmDialog("提示", "所选的个人或者企业证书未下载到本手机，请点击确定后到【我的证书】功能重新下载证书，或者点击【取消】选择其他证书！", this,
                { dialog, _ ->
                    dialog.dismiss()
                    finish()
                },
                { dialog, _ ->
                    dialog.dismiss()
                    selectedCert = -1
                    findViewById<TextView>(R.id.txtCertName)
                        .run {
                            text = "请点击选择证书..."
                            visibility = View.GONE
                        }
                    findViewById<Button>(R.id.btnSelectCert)
                        .run {
                            text = "请点击选择证书..."
                            visibility = View.VISIBLE
                        }
                })
        } else {

            // With the certificate found, the button switches to the change-certificate text and
            // the label shows the chosen name.
            findViewById<Button>(R.id.btnSelectCert)
                .run {
                    text = "请点击更换证书..."
                    visibility = View.VISIBLE
                }
            findViewById<TextView>(R.id.txtCertName)
                .run {
                    text = selectedCertName
                    visibility = View.VISIBLE
                }

            // hasFee false brings up a payment prompt. Its first callback opens AppFeeActivity
            // with the app, user and enterprise ids, and its second only closes the screen; either
            // way this activity finishes. When hasFee is true, nothing more happens until the sign
            // button is pressed.
            if (!hasFee) {
                DialogUtils.showCallbackConfirmDialog("确认", "本应用需要收取费用，您确认缴纳费用吗？", this,
                    { dialog, _ ->
                        val intent = Intent(this, AppFeeActivity::class.java)
                        intent.putExtra("appId", appId)
                        intent.putExtra("userId", myId)
                        intent.putExtra("enterpriseId", selectedEnterpriseId)
                        startActivity(intent)
                        dialog.dismiss()
                        finish()
                    },
                    { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    })
            }
        }
    }

    /**
     * Asks for the file hash of the sign record. The result goes to code 48, which signs when the
     * hash is non-empty and otherwise polls again after one second.
     */
    private fun getFilehash() {
        val paramsMap = HashMap<String, String>()
        paramsMap["appId"] = appId
        paramsMap["token"] = requestToken
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = getString(R.string.appId)
        headerMap["appSecret"] = getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnJson =
                    HttpUtils.sendGetMessage("https://sign-service.example:8443/evidence//api/routine/getSignLogFilehash", paramsMap, "UTF-8",headerMap)
                val jsonReturn = JSONObject(returnJson)
                if (jsonReturn.getBoolean("result")) {
                    val message = Message()
                    message.what = 48
                    message.obj = jsonReturn.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonReturn.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * The parameter hides the userId field, so the value sent is the id from enterpriseIdList for
     * the chosen personal entry, together with certType 1. Success posts code 6, which starts the
     * hash polling.
     */
    private fun updateSignLogByPerson(userId: String) {
        val paramsMap = HashMap<String, String>()
        paramsMap["appId"] = appId
        paramsMap["requestToken"] = requestToken
        paramsMap["userId"] = userId
        paramsMap["certType"] = "1"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = getString(R.string.appId)
        headerMap["appSecret"] = getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnJson =
                    HttpUtils.sendGetMessage("https://sign-service.example:8443/evidence//api/routine/updateSignLog", paramsMap, "UTF-8",headerMap)
                val jsonReturn = JSONObject(returnJson)
                if (jsonReturn.getBoolean("result")) {
                    val message = Message()
                    message.what = 6
                    message.obj = ""
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonReturn.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Enterprise variant: sends the logged-in userId field and the chosen enterpriseId with
     * certType 2; success also posts code 6.
     */
    private fun updateSignLog(enterpriseId: String) {
        val paramsMap = HashMap<String, String>()
        paramsMap["appId"] = appId
        paramsMap["requestToken"] = requestToken
        paramsMap["userId"] = userId
        paramsMap["enterpriseId"] = enterpriseId
        paramsMap["certType"] = "2"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = getString(R.string.appId)
        headerMap["appSecret"] = getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnJson =
                    HttpUtils.sendGetMessage("https://sign-service.example:8443/evidence//api/routine/updateSignLog", paramsMap, "UTF-8",headerMap)
                val jsonReturn = JSONObject(returnJson)
                if (jsonReturn.getBoolean("result")) {
                    val message = Message()
                    message.what = 6
                    message.obj = ""
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonReturn.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Signs the server's hash with the chosen certificate and uploads the result. The subject is
     * built the same way as in excuteCertOperation, so the same certificate is found. uniqueSign
     * equals the T value of that subject, for example E01 for type 1 and E01-M1 for type 2.
     */
    private fun sighFileHash(hash:String) {
        val selectedCertName: String = certList[selectedCert]
        val enterpriseCode: String = enterpriseCodeList[selectedCert]

        val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
        val myId = sp.getString("userId", "").toString()
        val myMobile = sp.getString("userName", "").toString()

        var subject = ""
        var uniqueSign = ""

        when (enterpriseTypeList[selectedCert]) {
            1 -> {
                subject = "CN=$selectedCertName,T=$enterpriseCode,C=CN"
                uniqueSign = enterpriseCode
            }
            2 -> {
                subject = "CN=$selectedCertName,T=$enterpriseCode-$myMobile,C=CN"
                uniqueSign = "$enterpriseCode-$myMobile"
            }
            else -> {

            }
        }

        // The certificate is looked up again at this point; if it is not found, the dialog closes
        // the screen.
        val cert = CertUtils.getCert(this, subject, myId)
        if (cert == null) {
            DialogUtils.showCallbackSimpleDialog(
                "提示", "无法获取您选定的证书，可能证书未下载，请重新扫描选择",this,1,MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.dismiss()
                    finish()
                })
        }else{
            // The signing itself runs on the main thread inside the handler, before the upload
            // thread starts.
            val pnxclient = PNXClientContext.getInstance(PnxContext.createPnxContext(this), "0")
            // Creates a PKCS#7 signer that uses the SM3 digest, with ATTACH passed as its mode.
            val pkcsSinger = PNXCryptoContext.getInstance(pnxclient).createPKCS7Signer("ATTACH", "SM3")
            // the certificate password is the last six characters of the unique sign
            pkcsSinger.setCertPwd(uniqueSign.substring(uniqueSign.length-6))
            // Kotlin's toByteArray encodes the hash text as UTF-8; the signer uses the key found
            // under cert.ailas.
            val signData = pkcsSinger.sign(hash.toByteArray(),cert.ailas)
            val paramsMap = HashMap<String, String>()
            paramsMap["appId"] = appId
            paramsMap["token"] = requestToken
            // Base64.DEFAULT wraps lines every 76 characters and ends with a newline, and the
            // encoded text goes into paramsMap as it is.
            val signHash = Base64.encodeToString(signData,Base64.DEFAULT)
            paramsMap["signData"] = signHash
            val headerMap = HashMap<String, String>()
            headerMap["appId"] = getString(R.string.appId)
            headerMap["appSecret"] = getString(R.string.appSecret)
            val thread = Thread {
                try {
                    val returnJson =
                        HttpUtils.sendGetMessage("https://sign-service.example:8443/evidence//api/routine/setSignLogFilehash", paramsMap, "UTF-8",headerMap)
                    val jsonReturn = JSONObject(returnJson)
                    // Success posts code 49, which shows the completion dialog.
                    if (jsonReturn.getBoolean("result")) {
                        val message = Message()
                        message.what = 49
                        message.obj = ""
                        myHandler.sendMessage(message)
                    } else {
                        val message = Message()
                        message.what = -1
                        message.obj = jsonReturn.getString("message")
                        myHandler.sendMessage(message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            thread.start()
        }
    }
}
