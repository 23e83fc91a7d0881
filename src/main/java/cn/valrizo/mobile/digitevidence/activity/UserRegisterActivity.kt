/*
 * Runs user sign-up. It collects mobile, name, ID number, password and a province/city/district
 * from a three-level picker built from an assets JSON file, then checks an SMS code with a remote
 * service before handing everything to FaceCaptureActivity. The verify-code button posts the phone
 * number on a worker thread and starts a 60-second countdown. The reply's guid is stored via the
 * Handler, and the register button later sends that guid with the typed code. Worker threads never
 * touch views: they post Message codes 53, 54 or -1 to myHandler, which updates state or opens the
 * next screen on the UI thread.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.PCACodePO
import cn.valrizo.mobile.digitevidence.utils.AssetsUtils
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.FileUtil
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.utils.NetUtils
import cn.valrizo.mobile.digitevidence.utils.PermissionUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.smtt.sdk.QbSdk
import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import com.xuexiang.xui.widget.picker.widget.OptionsPickerView
import com.xuexiang.xui.widget.picker.widget.builder.OptionsPickerBuilder

import java.io.File

import org.json.JSONObject

class UserRegisterActivity : AppCompatActivity() {
    /**
     * Assigned only when the verify-code button is tapped, just before TimeCount starts; TimeCount
     * dereferences it with !!, so a timer must never be started before this is set.
     */
    var btnSendMessage: Button? = null
    /**
     * callbackType and handleJson come from the launching intent when present and are forwarded
     * unchanged to FaceCaptureActivity in startRegister.
     */
    var callbackType = 0
    var time: TimeCount? = null
    var handleJson = ""
    /**
     * Holds the "data" value from a successful send-SMS reply (message 53); checkVerifyCode sends
     * it back as "guid", so it keeps its initial value until that reply arrives.
     */
    var guid = ""

    /**
     * These four are copied from the form one by one as the register button validates them, so a
     * failed check can leave earlier ones updated.
     */
    private var mobile = ""
    private var identifiedNumber = ""
    private var trueName = ""
    private var password = ""

    /**
     * Parallel lists: cityItems[i] holds the cities of provinceItems[i], and areaItems[i][j] holds
     * the districts of city j in that province.
     */
    private var provinceItems: MutableList<String> = ArrayList()
    private var cityItems: MutableList<MutableList<String>> = ArrayList()
    private var areaItems: MutableList<MutableList<MutableList<String>>> = ArrayList()

    /**
     * Set only by the picker callback; an empty province is how the register check detects that no
     * location was chosen.
     */
    private var city = ""
    private var province = ""
    private var district = ""

    /**
     * Opens MainActivity with isFirst=false; this activity is not finished here, so it stays on
     * the back stack.
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val intent = Intent(v.context, MainActivity().javaClass)
            intent.putExtra("isFirst", false)
            startActivity(intent)
        }
    }

    /**
     * Countdown that locks the verify-code button and shows the seconds left, then restores the
     * button when time runs out.
     */
    inner class TimeCount(millisInFure: Long, countDownInterval: Long) :
        CountDownTimer(millisInFure, countDownInterval) {

        override fun onTick(millisUnitilFinished: Long) {// 计时过程
            btnSendMessage!!.isClickable = false
            // Integer division drops the fraction, e.g. 59500 ms left shows 59.
            btnSendMessage!!.text = (millisUnitilFinished / 1000).toString() + "后重新发送"
        }

        override fun onFinish() {// 计时完毕时触发
            btnSendMessage!!.text = "获取验证码"
            btnSendMessage!!.isClickable = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_register)
        val btnVerifyCode = findViewById<Button>(R.id.btnVerifyCode)
        val clickListener = ClickListener()
        btnVerifyCode.setOnClickListener(clickListener)
        val btnRegister = findViewById<Button>(R.id.register)
        btnRegister.setOnClickListener(clickListener)
        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        titleBar.setLeftClickListener(LeftClickListener())
        val txtLocation = this.findViewById<TextView>(R.id.txtLocation)
        txtLocation.setOnClickListener(clickListener)
        // Both extras are optional; absent ones keep the field defaults.
        if (this.intent.hasExtra("callbackType")) {
            callbackType = this.intent.getIntExtra("callbackType", 0)
        }
        if (this.intent.hasExtra("handleJson")) {
            handleJson = this.intent.getStringExtra("handleJson")!!
        }
        val txtAnno = this.findViewById<TextView>(R.id.txtAnno)
        val builder = SpannableStringBuilder(txtAnno.text.toString())
        val blueSpan = ForegroundColorSpan(this.resources.getColor(R.color.colorPrimary))
        // Colours characters at indices 9 to 12 (end index 13 is exclusive) of the existing
        // annotation text, so that text must be at least 13 characters long or setSpan throws.
        builder.setSpan(blueSpan, 9, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        txtAnno.text = builder
        val txtCheck = this.findViewById<CheckBox>(R.id.checkPrivacy)
        txtCheck.setOnClickListener(clickListener)
        // Same view id as txtAnno, so tapping the annotation text goes to the txtAnno branch of
        // ClickListener.
        val txtAnnoLink = this.findViewById<TextView>(R.id.txtAnno)
        txtAnnoLink.setOnClickListener(clickListener)
        // Builds the picker lists once here, so the picker opens without reparsing the file.
        this.initAddressPicker()
    }

    /**
     * Rebuilds the three parallel picker lists from scratch by walking the parsed tree: each
     * province's children are cities and each city's children are districts, and only names are
     * kept.
     */
    private fun initAddressPicker() {
        val provinceList: List<PCACodePO>
        this.provinceItems = ArrayList()
        this.cityItems = ArrayList()
        this.areaItems = ArrayList()
        // The asset is parsed as a JSON array of PCACodePO; the TypeToken keeps the generic List
        // type for Gson.
        val value = FileUtil.getAssetsFileText(this, "province.json")
        val gson = Gson()
        val listType = object : TypeToken<List<PCACodePO>>() {}.type
        provinceList = gson.fromJson(value, listType)
        for (p in provinceList) {
            val city: MutableList<String> = ArrayList()
            val areaList: MutableList<MutableList<String>> = ArrayList()
            for (c in p.children) {
                city.add(c.name)
                val area: MutableList<String> = ArrayList()
                for (a in c.children) {
                    area.add(a.name)
                }
                areaList.add(area)
            }
            // The province name is added in the same iteration as its city and district lists, so
            // all three lists keep the same index for the same province.
            this.provinceItems.add(p.name)
            this.cityItems.add(city)
            this.areaItems.add(areaList)
        }
    }

    /**
     * Shows a three-level wheel; on confirm the chosen indices are looked up in the same lists,
     * e.g. options 0,1,2 gives province 0, city 1 of that province, and district 2 of that city.
     */
    private fun showAddressPicker(
        provinceItem: List<String>,
        cityItem: List<List<String>>,
        areaItem: List<List<List<String>>>
    ) {
        val addressPickerView: OptionsPickerView<String> = OptionsPickerBuilder(this) { _, options1, option2, options3 ->
            province = provinceItem[options1]
            city = cityItem[options1][option2]
            district = areaItem[options1][option2][options3]
            val txtLocation = this@UserRegisterActivity.findViewById<TextView>(R.id.txtLocation)
            // The three names are joined with no separator for display; the separate fields keep
            // the parts for startRegister.
            txtLocation.text = province + city + district
            false
        }
            .setTitleText("请选择地址") //标题文字
            .setDividerColor(Color.BLACK) //设置分割线的颜色
            .setTextColorCenter(Color.BLACK) //设置选中项的颜色
            .setContentTextSize(20) //设置滚轮文字大小
            .build()
        // Passing all three levels lets the picker show, for each selected province and city, the
        // matching sublists.
        addressPickerView.setPicker(provinceItem, cityItem, areaItem)
        addressPickerView.show()
    }

    inner class ClickListener : View.OnClickListener {
        /**
         * Routes taps from the annotation text, privacy checkbox, location field, verify-code
         * button and register button; the checkbox id has no branch, so its click changes only its
         * checked state.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.txtAnno -> {
                    val fileName = "privacy.docx"
                    val targetName = "数字证据隐私协议.docx"
                    // Copies the bundled privacy document into the app files directory under the
                    // target name, because the reader is given a file path built from
                    // getFilesDir() below.
                    AssetsUtils.copyAssetsFile2Phone(this@UserRegisterActivity, fileName, targetName, true)
                    val target =
                        this@UserRegisterActivity.getFilesDir().absolutePath + File.separator + targetName
                    val map = HashMap<String, Any>()
                    map["use_speedy_classloader"] = true
                    map["use_dexloader_service"] = true
                    // QbSdk settings are applied before the file reader opens the copied document.
                    QbSdk.initTbsSettings(map)
                    val params = HashMap<String, String>()
                    params["style"] = "1"
                    params["local"] = "true"
                    QbSdk.openFileReader(this@UserRegisterActivity, target, params, null)
                }
                R.id.txtLocation -> showAddressPicker(
                    this@UserRegisterActivity.provinceItems,
                    this@UserRegisterActivity.cityItems,
                    this@UserRegisterActivity.areaItems
                )
                R.id.btnVerifyCode -> {
                    val mobile = this@UserRegisterActivity.findViewById<EditText>(R.id.registerMobileValue)
                    val mobileValue = mobile.text.toString()
                    if (TextUtils.isEmpty(mobileValue)) {
                        DialogUtils.showSimpleDialog("错误", "请输入手机号码", v.context)
                        return
                    }

                    // Keeps the button so TimeCount can update its label; the timer starts before
                    // the request, so the button is locked even if sending fails.
                    btnSendMessage = v as Button
                    // 60000 ms total with 1000 ms ticks gives about 60 label updates.
                    time = TimeCount(60000, 1000)// 构造CountDownTimer对象
                    time!!.start()// 开始计时

                    // Runs asynchronously; the guid arrives later through myHandler.
                    this@UserRegisterActivity.sendSmsMessage(mobileValue)
                }
                R.id.register -> {
                    val mobile = this@UserRegisterActivity.findViewById<EditText>(R.id.registerMobileValue)
                    // Checks run in a fixed order: mobile, name, ID number, password, location,
                    // network, camera permission, privacy checkbox, then verify code; the first
                    // failure shows a dialog and stops.
                    this@UserRegisterActivity.mobile = mobile.text.toString()
                    if (TextUtils.isEmpty(this@UserRegisterActivity.mobile)) {
                        DialogUtils.showSimpleDialog("错误", "请输入手机号码", v.context)
                        return
                    }

                    val trueName = this@UserRegisterActivity.findViewById<EditText>(R.id.registerAccount)
                    this@UserRegisterActivity.trueName = trueName.text.toString()
                    if (TextUtils.isEmpty(this@UserRegisterActivity.trueName)) {
                        DialogUtils.showSimpleDialog("错误", "请输入姓名", v.context)
                        return
                    }

                    val idNumber = this@UserRegisterActivity.findViewById<EditText>(R.id.registerIdNumber)
                    this@UserRegisterActivity.identifiedNumber = idNumber.text.toString()
                    if (TextUtils.isEmpty(this@UserRegisterActivity.identifiedNumber)) {
                        DialogUtils.showSimpleDialog("错误", "请输入身份证号码", v.context)
                        return
                    }

                    val passwordEdit = this@UserRegisterActivity.findViewById<EditText>(R.id.password)
                    this@UserRegisterActivity.password = passwordEdit.text.toString()
                    if (TextUtils.isEmpty(this@UserRegisterActivity.password)) {
                        DialogUtils.showSimpleDialog("错误", "请输入密码", v.context)
                        return
                    }
                    if (TextUtils.isEmpty(this@UserRegisterActivity.province)) {
                        DialogUtils.showSimpleDialog("错误", "请选择所在地", v.context)
                        return
                    }
                    if (!NetUtils.netWorkCheck(v.context)) {
                        DialogUtils.showSimpleDialog("错误", "无法连接网络，请检查", v.context)
                        return
                    }
                    // Without camera permission it asks for it with request code 102 and returns,
                    // so the user must tap register again after granting it.
                    val rc = ActivityCompat.checkSelfPermission(v.context, Manifest.permission.CAMERA)
                    if (rc != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtils.handlePermission(
                            Manifest.permission.CAMERA, "相机", 102,
                            v.context, v.context as Activity
                        )
                        return
                    }
                    val checkBox = this@UserRegisterActivity.findViewById<CheckBox>(R.id.checkPrivacy)
                    if (!checkBox.isChecked) {
                        DialogUtils.showSimpleDialog("错误", "请勾选阅读并同意相关隐私协议", v.context)
                        return
                    }
                    val verifyCodeView = this@UserRegisterActivity.findViewById<TextView>(R.id.verifyCode)
                    val verifyCode = verifyCodeView.text.toString()
                    if (TextUtils.isEmpty(verifyCode)) {
                        DialogUtils.showSimpleDialog("错误", "请输入验证码", v.context)
                        return
                    }

                    // Form checks end here; the rest happens once the server confirms the code.
                    this@UserRegisterActivity.checkVerifyCode(verifyCode)
                }
            }
        }
    }

    /**
     * Posts guid and smsCode with appId and appSecret headers on a new thread; a true "result"
     * posts message 54, which calls startRegister, and false posts -1 with the server's "message".
     */
    fun checkVerifyCode(verifyCode: String) {
        val params: MutableMap<String, String> = HashMap()
        params["guid"] = this.guid
        params["smsCode"] = verifyCode
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = this.getString(R.string.appId)
        headers["appSecret"] = this.getString(R.string.appSecret)
        // The HTTP call runs off the UI thread; results reach the UI only through myHandler.
        val httpThread = Thread {
            try {
                val url = "https://api.evidence-service.example:8443/evidence//api/message/checkSmsMessage"
                val returnContent = HttpUtils.sendPostMessage(
                    url,
                    params,
                    "UTF-8", headers
                )
                val json = JSONObject(returnContent)
                if (json.getBoolean("result")) {
                    val msg = Message()
                    msg.what = 54
                    myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = json.getString("message")
                    myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        httpThread.start()
    }

    /**
     * Passes the validated form data, location parts and forwarded callback values to
     * FaceCaptureActivity with type "userRegister", then finishes this screen.
     */
    fun startRegister() {
        val intent = Intent(this, FaceCaptureActivity().javaClass)
        intent.putExtra("mobile", this.mobile)
        intent.putExtra("identifiedNumber", this.identifiedNumber)
        intent.putExtra("trueName", this.trueName)
        intent.putExtra("password", this.password)
        // The password value is sent under both the "password" and "pin" keys.
        intent.putExtra("pin", this.password)
        intent.putExtra("callbackType", this.callbackType)
        intent.putExtra("handleJson", this.handleJson)
        intent.putExtra("province", this.province)
        intent.putExtra("city", this.city)
        intent.putExtra("district", this.district)
        intent.putExtra("type", "userRegister")
        this.startActivity(intent)
        this.finish()
    }

    /**
     * Same request pattern as checkVerifyCode, but on success it posts message 53 carrying the
     * reply's "data" value, which becomes guid.
     */
    fun sendSmsMessage(phone: String) {
        val params: MutableMap<String, String> = HashMap()
        params["phone"] = phone
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = this.getString(R.string.appId)
        headers["appSecret"] = this.getString(R.string.appSecret)
        val httpThread = Thread {
            try {
                val url = "https://api.evidence-service.example:8443/evidence//api/message/sendSmsMessage"
                val returnContent = HttpUtils.sendPostMessage(
                    url, params,
                    "UTF-8", headers
                )
                val json = JSONObject(returnContent)
                if (json.getBoolean("result")) {
                    val msg = Message()
                    msg.what = 53
                    msg.obj = json.getString("data")
                    myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = json.getString("message")
                    myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        httpThread.start()
    }

    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there: 53
     * stores guid, 54 starts registration, and -1 shows the server message in a dialog that closes
     * on its button.
     */
    @SuppressLint("HandlerLeak")
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                53 -> {
                    this@UserRegisterActivity.guid = msg.obj.toString()
                }
                54 -> this@UserRegisterActivity.startRegister()
                -1 -> DialogUtils.showCallbackSimpleDialog(
                    "错误",
                    msg.obj.toString(),
                    this@UserRegisterActivity,
                    0
                ) { dialog: MaterialDialog, _: DialogAction -> dialog.dismiss() }
            }
        }
    }
}
