/*
 * Drives a signing screen. On creation it reads a request token, an app id and a handle JSON from
 * the launching intent, then fetches the app's details and the pending sign request on two worker
 * threads. Each network call runs on its own Thread and reports back by posting a Message with a
 * numeric code to myHandler, which updates the views and starts the next step. The user picks a
 * certificate from a server-built list (initCertList, then message 39, then createCertList, then
 * excuteCertOperation) and confirms with a password (checkUserLogin, then message 24).
 * signFileHash then signs the stored fileHash on the device and uploads the result (message 59).
 * The parallel option arrays filled by message 39 share one index, selectedCert, which stays -1
 * until a choice is made.
 */
package cn.valrizo.mobile.digitevidence.activity.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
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

import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import com.xuexiang.xui.widget.picker.widget.builder.OptionsPickerBuilder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps state for the asynchronous steps in fields, because each step's result arrives later on
 * the handler rather than as a return value.
 */
class DemoSignActivity : AppCompatActivity() {
    /**
     * Copied from the launching intent in onCreate and left empty when that extra is absent. It is
     * sent as requestToken to fetch the sign request and as token when uploading the signature.
     */
    private var requestToken: String = ""
    /**
     * App id of the requesting application, separate from the R.string.appId header value. It is
     * used for the app info, the enterprise list and the upload.
     */
    private var appId: String = ""
    /**
     * Only passed on to PreAddEnterpriseActivity when a company certificate is required but the
     * user has no enterprise.
     */
    private var handleJson: String = ""
    private var userId: String = ""
    /**
     * Set by message 40; message 39 checks it for the value 2 to demand a company certificate.
     */
    private var certType: Int = 0 //证书类型，1-个人，2-企业，3-个人证书或企业证书
    /**
     * Set by message 40 and only used to build the fee text.
     */
    private var feeMode: Int = 0 //计费模式，1-代付费，2-个人付费
    /**
     * The five option arrays below are rebuilt together by message 39 with one extra trailing
     * slot, and every read in this class indexes them with selectedCert.
     */
    private lateinit var certList: Array<String?> //选项列表
    private lateinit var enterpriseIdList: Array<String?> //选项的企业id列表
    private lateinit var enterpriseFeeList: Array<Boolean?> //选项的企业缴纳费用情况列表
    private lateinit var enterpriseTypeList: Array<Int?> //选项的证书类型列表
    private lateinit var enterpriseCodeList: Array<String?> //选项的企业代码列表
    /**
     * -1 means no certificate is chosen. The sign button refuses to continue in that state, and
     * the cancel path for a missing certificate resets it to -1.
     */
    private var selectedCert: Int = -1
    private var signName: String = ""
    /**
     * Filled by message 58. Message 58 must arrive before a successful login reaches signFileHash,
     * because this is the data that gets signed.
     */
    private var fileHash: String = ""

    /**
     * Asks for the account password and logs in again with the mobile number stored in
     * preferences. Only a successful login (message 24) leads to signFileHash, while cancelling
     * closes the activity. The request is built inside the dialog callback and sent from a new
     * thread.
     */
    fun checkUserLogin(certName:String) {
        //询问密码
        DialogUtils.showInputDialog("确认","您正在使用"+certName+"证书进行签章，请输入密码后完成签章",this,
            action = { dialog: MaterialDialog, _: DialogAction ->
                val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
                val mobile = sp.getString("userName", "").toString()

                //获取请求参数
                val params: MutableMap<String, String> = mutableMapOf("mobile" to mobile)
                params["password"] = (dialog.inputEditText!!.text.toString())

                //请求头
                val headers: MutableMap<String, String> =
                    mutableMapOf("appId" to getString(R.string.appId))
                headers["appSecret"] = getString(R.string.appSecret)

                if (!NetUtils.netWorkCheck(this)) {
                    DialogUtils.showSimpleDialog("错误", "无法连接网络，请检查", applicationContext)
                } else {
                    //发起登录
                    val thread = Thread {
                        // Any exception, such as a network failure or a response without the
                        // expected keys, is only printed, so no message is posted and the screen
                        // stays as it was.
                        try {
                            val returnContent: String = HttpUtils.sendPostMessage(
                                "https://app.example:8443/evidence//api/account/login",
                                params,
                                "UTF-8",
                                headers
                            )

                            //转为json
                            val jsonObject = JSONObject(returnContent)

                            //判断执行结果
                            if (jsonObject.getBoolean("result")) {
                                // The login data is attached, but the handler for code 24 ignores
                                // obj and only starts signing.
                                val message = Message()
                                message.what = 24
                                message.obj =  jsonObject.getJSONObject("data").toString()
                                myHandler.sendMessage(message)
                            } else {
                                val message = Message()
                                message.what = -1
                                message.obj = jsonObject.getString("message")
                                myHandler.sendMessage(message)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    thread.start()
                }
            },
            cancel = { dialog: MaterialDialog, _: DialogAction ->
                dialog.dismiss()
                finish()
            }
        )
    }


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo_sign)

        //获取用户登录信息
        val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
        userId = sp.getString("userId", "").toString()

        // Each extra is copied only when present. The !! assumes that a present key holds a
        // non-null string.
        if (this.intent.hasExtra("requestToken")) {
            this.requestToken = intent.getStringExtra("requestToken")!!
        }

        if (this.intent.hasExtra("appId")) {
            this.appId = intent.getStringExtra("appId")!!
        }

        if (this.intent.hasExtra("handleJson")) {
            this.handleJson = this.intent.getStringExtra("handleJson")!!
        }

        // The certificate name stays hidden until excuteCertOperation finds the chosen certificate
        // on the device.
        findViewById<TextView>(R.id.txtCertName).visibility = View.GONE

        //设置点击事件
        findViewById<Button>(R.id.btnSelectCert).apply {
            setOnClickListener(ClickListener())
            text = "请点击选择证书..."
            visibility = View.VISIBLE
        }
        // Both buttons use the same ClickListener type, which dispatches on the view id.
        findViewById<Button>(R.id.btnSign).setOnClickListener(ClickListener())

        selectedCert = -1

        // The two calls start independent threads, so messages 40 and 58 can arrive in either
        // order.
        initApp()
        initSignApp()
    }

    /**
     * Replaces the stored intent so that later reads see the new extras. It only shows a fileHash
     * extra in a dialog; it does not update the fileHash field or restart the flow.
     */
    override fun onNewIntent(intent: Intent?) {
        this.intent = intent
        if (intent!!.hasExtra("fileHash")) {
            DialogUtils.showSimpleDialog("test", intent.getStringExtra("fileHash")!!, this)
        }
        super.onNewIntent(intent)
    }

    /**
     * Fetches the requesting app's details. On success the raw data string goes to message 40,
     * which fills the info views and sets certType and feeMode.
     */
    private fun initApp() {
        //初始化获取应用信息
        val params: MutableMap<String, String?> = mutableMapOf("appId" to appId)

        //请求头
        val headers: MutableMap<String, String> =
            mutableMapOf("appId" to getString(R.string.appId))
        // Every request carries the same appId and appSecret headers from string resources,
        // separate from the appId field sent among the parameters.
        headers["appSecret"] = getString(R.string.appSecret)

        val thread = Thread {
            try {
                val returnContent: String = HttpUtils.sendPostMessage(
                    "https://app.example:8443/evidence//api/app/getAppInfoEx",
                    params,
                    "UTF-8",
                    headers
                )

                //转为json
                val jsonObject = JSONObject(returnContent)

                //判断执行结果
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 40
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Fetches the pending sign request for requestToken; message 58 then stores its signName and
     * fileHash.
     */
    private fun initSignApp() {
        //初始化获取签章请求信息
        val params: MutableMap<String, String?> = mutableMapOf("requestToken" to requestToken)

        //请求头
        val headers: MutableMap<String, String> =
            mutableMapOf("appId" to getString(R.string.appId))
        headers["appSecret"] = getString(R.string.appSecret)

        val thread = Thread {
            try {
                val returnContent: String = HttpUtils.sendPostMessage(
                    "https://app.example:8443/evidence//api/routine/getDemoSignLogEx",
                    params,
                    "UTF-8",
                    headers
                )

                //转为json
                val jsonObject = JSONObject(returnContent)

                //判断执行结果
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 58
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Loads the user's enterprises for this app with a GET request. It runs on each tap of the
     * select button, so the option arrays are rebuilt every time.
     */
    private fun initCertList() {
        //查询已经录入的企业
        val params: MutableMap<String, String?> =
            mutableMapOf("userId" to userId)
        params["appId"] = appId

        //请求头
        val headers: MutableMap<String, String> =
            mutableMapOf("appId" to getString(R.string.appId))
        headers["appSecret"] = getString(R.string.appSecret)

        val thread = Thread {
            try {
                val returnContent: String = HttpUtils.sendGetMessage(
                    "https://app.example:8443/evidence//api/account/userEnterpriseWithApp",
                    params,
                    "UTF-8",
                    headers
                )

                //转为json
                val jsonObject = JSONObject(returnContent)

                //判断执行结果
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 39
                    // The JSONArray itself is posted, so message 39 casts obj back to JSONArray.
                    message.obj = jsonObject.getJSONArray("dataList")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Shows a single-level picker over certList with selectedCert preselected. A choice updates
     * selectedCert before anything else reads the arrays.
     */
    private fun createCertList() {
        //证书选项
        // 创建Builder
        val pvOptions = OptionsPickerBuilder(this) { v, options1, _, _ -> //返回的分别是三个级别的选中位置
            selectedCert = options1
            //获取证书信息
            val selectedEnterpriseType = enterpriseTypeList[selectedCert]
            // Type 0 occurs at the trailing "使用新企业" slot, whose type keeps its default of 0, and
            // for any server entry whose certType is 0. Choosing such an entry opens the
            // add-company screen and closes this one.
            if (selectedEnterpriseType == 0) {
                //重新添加证书
                val intent =
                    Intent(this, PreAddEnterpriseActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                excuteCertOperation()
            }
            false
        }
            .setTitleText("请选择证书")
            .setSelectOptions(selectedCert)
            .setCancelColor(ContextCompat.getColor(this, R.color.bgRed))
            .setSubmitColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .build<Any>()

        //添加选项
        ExtendUtil.initPicker(pvOptions, certList)
        pvOptions.show()
    }

    /**
     * Checks that the chosen certificate is on the device and, if so, shows its name and handles
     * payment; it does not sign. The subject built here must match the one signFileHash builds,
     * because both look the certificate up through CertUtils.getCert by subject and userId.
     */
    private fun excuteCertOperation() {
        val selectedEnterpriseId =
            enterpriseIdList[selectedCert] //获取证书信息
        val selectedEnterpriseFee =
            enterpriseFeeList[selectedCert]
        val selectedCertName = certList[selectedCert]
        val selectedEnterpriseCode = enterpriseCodeList[selectedCert]

        val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
        val userId = sp.getString("userId", "").toString()
        val mobile = sp.getString("userName", "").toString()

        val enterpriseType = enterpriseTypeList[selectedCert]
        // Example: name "Acme", code "C123" and mobile "M456" give CN=Acme,T=C123,C=CN for type 1
        // and CN=Acme,T=C123-M456,C=CN for type 2. Any other type gives an empty subject.
        val subject: String = when (enterpriseType) {
            1 -> {
                "CN=" + selectedCertName + ",T=" + selectedEnterpriseCode + ",C=CN"
            }
            2 -> {
                "CN=" + selectedCertName + ",T=" + selectedEnterpriseCode + "-" + mobile + ",C=CN"
            }
            else -> {
                ""
            }
        }

        //获取证书
        val cert = CertUtils.getCert(this, subject, userId)
        // If the certificate is absent, confirming closes the activity, while cancelling clears
        // the choice and restores the select button with the name hidden.
        if (cert == null) {
            DialogUtils.showCallbackConfirmDialog(
                "提示",
                "所选的个人或者企业证书未下载到本手机，请点击确定后到【我的证书】功能重新下载证书，或者点击【取消】选择其他证书！",
                this,
                action = { dialog: MaterialDialog, which: DialogAction ->
                    dialog.dismiss()
                    finish()
                },
                cancel = { dialog: MaterialDialog, which: DialogAction ->
                    dialog.dismiss()
                    //重新选择
                    selectedCert = -1

                    //设置按钮和证书显示
                    findViewById<TextView>(R.id.txtCertName).apply {
                        text = "请点击选择证书..."
                        visibility = View.GONE //隐藏证书名称
                    }

                    findViewById<Button>(R.id.btnSelectCert).apply {
                        text = "请点击选择证书..."
                        visibility = View.VISIBLE //显示按钮
                    }
                }
            )
        } else {
            //设置按钮和证书显示
            findViewById<Button>(R.id.btnSelectCert).apply {
                text = "请点击更换证书..."
                visibility = View.VISIBLE //更改后再显示按钮
            }

            findViewById<TextView>(R.id.txtCertName).apply {
                text = selectedCertName
                visibility = View.VISIBLE //更改后再显示证书名称
            }

            // Comparing with false skips a null entry, so payment is offered only for an explicit
            // false. Accepting opens AppFeeActivity with appId, userId and the enterprise id, then
            // closes this screen; declining also closes it.
            if (selectedEnterpriseFee == false) {
                //需要缴费，确认后跳转缴费
                DialogUtils.showCallbackConfirmDialog(
                    "确认",
                    "本应用需要收取费用，您确认缴纳费用吗？",
                    this,
                    action = { dialog: MaterialDialog, which: DialogAction ->
                        val intent = Intent(
                            this,
                            AppFeeActivity::class.java
                        )
                        intent.putExtra("appId", appId)
                        intent.putExtra("userId", userId)
                        intent.putExtra(
                            "enterpriseId",
                            selectedEnterpriseId
                        )
                        startActivity(intent)
                        dialog.dismiss()
                        finish()
                    },
                    cancel = { dialog: MaterialDialog, which: DialogAction ->
                        dialog.dismiss()
                        finish()
                    }
                )
            }
        }
    }

    /**
     * Signs fileHash with the chosen certificate and uploads the Base64 signature; it is reached
     * only through message 24 after a successful login. The subject is rebuilt exactly as in
     * excuteCertOperation, and uniqueSign is derived alongside it.
     */
    private fun signFileHash(fileHash:String) {
        //确认签章
        val selectedCertName = certList[selectedCert]
        val selectedEnterpriseCode = enterpriseCodeList[selectedCert]

        val sp = getSharedPreferences("login", Context.MODE_PRIVATE)
        val userId = sp.getString("userId", "").toString()
        val mobile = sp.getString("userName", "").toString()

        // Holds the enterprise code for type 1, and the code plus "-" plus the mobile number for
        // type 2. For other types it stays empty.
        var uniqueSign = ""
        val enterpriseType = enterpriseTypeList[selectedCert]
        val subject: String = when (enterpriseType) {
            1 -> {
                uniqueSign = selectedEnterpriseCode.toString()

                "CN=" + selectedCertName + ",T=" + selectedEnterpriseCode + ",C=CN"
            }
            2 -> {
                uniqueSign = selectedEnterpriseCode.toString() + "-" + mobile

                "CN=" + selectedCertName + ",T=" + selectedEnterpriseCode + "-" + mobile + ",C=CN"
            }
            else -> {
                ""
            }
        }

        //获取证书
        val cert = CertUtils.getCert(this, subject, userId)
        if (cert == null) {
            DialogUtils.showCallbackSimpleDialog(
                "提示",
                "无法获取您选定的证书，可能证书未下载，请重新扫描选择",
                this,
                1,
                action = { dialog,_ ->
                    dialog!!.dismiss()
                    finish()
                }
            )
        } else {
            //获取证书控制器
            val pnxclient = PNXClientContext.getInstance(PnxContext.createPnxContext(this), "0")
            // The signer is requested with the arguments "ATTACH" and "SM3", and a new instance is
            // created for each signing.
            val pkcsSinger =
                PNXCryptoContext.getInstance(pnxclient).createPKCS7Signer("ATTACH", "SM3")

            //提取唯一密码
            val pwd = uniqueSign.substring(uniqueSign.length - 6)

            //使用证书签章
            pkcsSinger.setCertPwd(pwd)
            // The password set just before is the last six characters of uniqueSign; for example,
            // code "C123" with mobile "M0001234" gives "001234". A uniqueSign shorter than six
            // characters makes substring throw, and because this runs on the handler's thread
            // outside any try block, nothing here catches it.
            val signHash = pkcsSinger.sign(fileHash.toByteArray(), cert.ailas)

            //上传到平台
            val params: MutableMap<String, String?> = mutableMapOf("appId" to appId)

            params["token"] = requestToken
            params["signType"] = enterpriseType.toString()
            params["referenceId"] = enterpriseIdList[selectedCert]
            // Base64.DEFAULT inserts line breaks into the output. The signature is passed to
            // HttpUtils.sendGetMessage together with the token, the sign type and the enterprise
            // id.
            params["signFileHash"] = Base64.encodeToString(signHash, Base64.DEFAULT)

            //请求头
            val headers: MutableMap<String, String> =
                mutableMapOf("appId" to getString(R.string.appId))
            headers["appSecret"] = getString(R.string.appSecret)

            val thread = Thread {
                try {
                    val returnContent: String = HttpUtils.sendGetMessage(
                        "https://app.example:8443/evidence//api/routine/setDemoSignLogFilehash",
                        params,
                        "UTF-8",
                        headers
                    )

                    //转为json
                    val jsonObject = JSONObject(returnContent)
                    // Success posts code 59 with an empty payload; only the code matters to the
                    // handler.
                    if (jsonObject.getBoolean("result")) {
                        val message = Message()
                        message.what = 59
                        message.obj = ""
                        myHandler.sendMessage(message)
                    } else {
                        val message = Message()
                        message.what = -1
                        message.obj = jsonObject.getString("message")
                        myHandler.sendMessage(message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            thread.start()
        }
    }

    /**
     * Runs each worker-thread result on the looper it was built with, dispatching on msg.what: -1
     * shows the error text, 24 means login succeeded, 39 carries the enterprise list, 40 the app
     * info, 58 the sign request, and 59 means the upload finished.
     */
    @SuppressLint("HandlerLeak", "SetTextI18n")
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@DemoSignActivity)
                24 -> {
                    //登录成功，进行签章
                    signFileHash(this@DemoSignActivity.fileHash)
                }
                39 -> {
                    //有结果
                    val dataList = msg.obj as JSONArray
                    // With certType 2, an empty list means there is no company to sign for. The
                    // user is sent to PreAddEnterpriseActivity with callbackType 1 and handleJson,
                    // and this screen closes. For other certTypes an empty list still yields a
                    // picker holding only the new-enterprise option.
                    if (certType == 2 && dataList.length() == 0) {
                        DialogUtils.showCallbackSimpleDialog(
                            "信息",
                            "此操作需要用企业证书，您尚未申请企业证书，请前往申请",
                            this@DemoSignActivity,
                            1,
                            action = { dialog: MaterialDialog, _: DialogAction ->
                                val intent =
                                    Intent(this@DemoSignActivity, PreAddEnterpriseActivity::class.java)
                                intent.putExtra("callbackType", 1)
                                intent.putExtra("handleJson", handleJson)
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                        )
                        return
                    }

                    // Each array has one slot more than the list. For example, two enterprises
                    // give size 3: indices 0 and 1 come from the JSON and index 2 holds "使用新企业".
                    // Defaults are written first so that this last slot has empty strings, a false
                    // fee and type 0.
                    certList = arrayOfNulls(dataList.length() + 1)
                    for (i in certList.indices) {
                        certList[i] = ""
                    }

                    enterpriseIdList = arrayOfNulls(dataList.length() + 1)
                    for (i in enterpriseIdList.indices) {
                        enterpriseIdList[i] = ""
                    }

                    enterpriseFeeList = arrayOfNulls(dataList.length() + 1)
                    for (i in enterpriseIdList.indices) {
                        enterpriseFeeList[i] = false
                    }

                    enterpriseTypeList = arrayOfNulls(dataList.length() + 1)
                    for (i in enterpriseTypeList.indices) {
                        enterpriseTypeList[i] = 0
                    }

                    enterpriseCodeList = arrayOfNulls(dataList.length() + 1)
                    for (i in enterpriseCodeList.indices) {
                        enterpriseCodeList[i] = ""
                    }

                    // An entry missing name, id, hasFee, certType or enterpriseCode throws
                    // JSONException here, inside the handler.
                    for (i in 0 until dataList.length()) {
                        val data = dataList[i] as JSONObject
                        certList[i] = data.getString("name")
                        enterpriseIdList[i] = data.getString("id")
                        enterpriseFeeList[i] = data.getBoolean("hasFee")
                        enterpriseTypeList[i] = data.getInt("certType")
                        enterpriseCodeList[i] = data.getString("enterpriseCode")
                    }
                    // The fee and type of this slot keep their defaults, false and 0; type 0 is
                    // what routes a choice of it to PreAddEnterpriseActivity.
                    certList[dataList.length()] = "使用新企业"
                    enterpriseIdList[dataList.length()] = ""
                    enterpriseCodeList[dataList.length()] = ""

                    createCertList()
                }
                // certType and feeMode are kept in fields because message 39 later reads certType.
                40 -> {
                    //有结果
                    val appInfo = JSONObject(msg.obj.toString())

                    //获取指定信息
                    val appName = appInfo.getString("name")
                    val enterpriseName = appInfo.getString("enterpriseName")
                    val appDescription = appInfo.getString("remark")
                    certType = appInfo.getInt("certType")
                    feeMode = appInfo.getInt("feeMode")
                    val mainPrice =
                        appInfo.getDouble("mainPrice").toFloat()

                    var fee = ""
                    when (feeMode) {
                        1 -> {
                            fee = "代付费"
                        }
                        2 -> {
                            fee = "个人付费"
                        }
                    }
                    // Example: feeMode 1 and mainPrice 12.5 give "代付费，12.5元/年", while an unknown
                    // feeMode leaves only "，12.5元/年".
                    fee = "$fee，${mainPrice}元/年"

                    var certTypeTxt = ""
                    // certType 3 accepts either kind of certificate; any other value leaves the
                    // label empty.
                    when (certType) {
                        1 -> {
                            certTypeTxt = "个人证书"
                        }
                        2 -> {
                            certTypeTxt = "企业证书"
                        }
                        3 -> {
                            certTypeTxt = "个人证书，企业证书"
                        }
                    }

                    findViewById<TextView>(R.id.txtAppName).apply { text = "应用名称：$appName" }
                    findViewById<TextView>(R.id.txtEnterpriseName).apply { text = "所属企业：$enterpriseName" }
                    findViewById<TextView>(R.id.textCertType).apply { text = "使用证书：$certTypeTxt" }
                    findViewById<TextView>(R.id.txtFee).apply { text = "计费模式：$fee" }
                    findViewById<TextView>(R.id.txtDescription).apply { text = "应用说明：$appDescription" }
                }
                // Stores the sign request; the fileHash kept here is what signFileHash signs after
                // login.
                58 -> {
                    val result = JSONObject(msg.obj.toString())

                    this@DemoSignActivity.signName = result.getString("signName")
                    this@DemoSignActivity.fileHash = result.getString("fileHash")

                    //显示签章说明
                    this@DemoSignActivity.findViewById<TextView>(R.id.txtSignName).apply { text = "签章说明：${this@DemoSignActivity.signName}" }
                }
                // Confirming the dialog closes the activity once the upload has succeeded.
                59 -> {
                    DialogUtils.showCallbackSimpleDialog(
                        "提示",
                        "签章完成",
                        this@DemoSignActivity,
                        1,
                        action = { dialog: MaterialDialog, _: DialogAction ->
                            finish()
                            dialog.dismiss()
                        }
                    )
                }
            }
        }
    }

    //按钮点击事件
    inner class ClickListener : View.OnClickListener {
        /**
         * v!! assumes the framework passes the clicked view.
         */
        override fun onClick(v: View?) {
            when (v!!.id) {
                // Each tap reloads the enterprise list from the server before the picker appears.
                R.id.txtCertName, R.id.btnSelectCert -> {
                    //进行证书选择操作
                    initCertList()
                }
                // Signing needs a chosen certificate, otherwise only a hint is shown. The password
                // check in checkUserLogin always comes before any signing.
                R.id.btnSign -> {
                    //进行签章操作
                    if (selectedCert == -1) {
                        DialogUtils.showSimpleDialog(
                            "提示",
                            "请选择证书",
                            this@DemoSignActivity,
                            1
                        )
                    } else {
                        //开始签名流程
                        checkUserLogin(certList[selectedCert]!!)
                    }
                }
            }
        }
    }
}
