/*
 * Collects a mobile number and password, then posts them on a background thread with appId and
 * appSecret headers read from string resources. The worker hands the result to a main-thread
 * Handler through Message.what: 0 carries the response's data object as JSON text, and -1 carries
 * the server's message. On success the handler caches the returned profile in the "login"
 * SharedPreferences and shows a confirmation dialog. Its callback sends a local login broadcast
 * and routes by callbackType: 0 goes to MainActivity, 1 goes to QrcodeActivity with handleJson.
 * The register link forwards callbackType and any non-empty handleJson, the reset link opens its
 * own screen, and the title bar's left button just finishes.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.MainApplication
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.ControlUtils
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.utils.NetUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Countdown created on each verify-code click. It drives the label and clickability of
     * btnSendMessage.
     */
    var time: TimeCount? = null
    /**
     * Set from the clicked view before the timer starts. TimeCount dereferences it with !!, so it
     * must be assigned first.
     */
    var btnSendMessage: Button? = null
    var callbackType = 0
    var userName:String=""
    var password:String=""
    var handleJson:String = ""
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the UI
     * thread. That lets handleMessage touch views and show dialogs while the network thread only
     * posts Messages.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    // msg.obj is the data object as text. A missing key among mobile, trueName,
                    // id, identifiedNumber, isLegalPerson and userType makes the getters throw
                    // JSONException here on the main thread.
                    val jsonObject = JSONObject(msg.obj.toString())
                    val sp = getSharedPreferences("login", MODE_PRIVATE)
                    // Saves the profile for other screens. The password entry is written as empty,
                    // so the typed password is not kept, and apply() commits asynchronously.
                    sp.edit().putString("userName", jsonObject.getString("mobile"))
                        .putString("password", "")
                        .putString("trueName", jsonObject.getString("trueName"))
                        .putString("userId", jsonObject.getString("id"))
                        .putString("identifiedNumber", jsonObject.getString("identifiedNumber"))
                        .putBoolean("isLegalPerson", jsonObject.getBoolean("isLegalPerson"))
                        .putInt("userType", jsonObject.getInt("userType"))
                        .apply()
                    // Navigation waits until the user acknowledges the dialog.
                    DialogUtils.showCallbackSimpleDialog(
                        "信息",
                        "登录成功",
                        this@LoginActivity,
                        1
                    ){
                            dialog, _ ->
                        val loginIntent = Intent("cn.valrizo.digitevidence.login")
                        // The local broadcast goes only to receivers in this process. It is sent
                        // before routing and for every callbackType.
                        LocalBroadcastManager.getInstance(this@LoginActivity).sendBroadcast(loginIntent)
                        when(callbackType){
                            0-> {
                                // Route 0 opens MainActivity with isFirst false. Unlike the verify
                                // screen, it sets no showPage extra.
                                val intent = Intent(MainApplication.getContext(), MainActivity().javaClass)
                                intent.putExtra("isFirst", false)
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                            1-> {
                                // Route 1 forwards handleJson, which is empty unless callbackType
                                // was 1 at launch and the extra was present.
                                val intent = Intent(MainApplication.getContext(), QrcodeActivity().javaClass)
                                intent.putExtra("handleJson", handleJson)
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                        }

                    }
                }
                -1 -> DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@LoginActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val btnLoginNow = findViewById<Button>(R.id.btnLogin)
        btnLoginNow.setOnClickListener(ClickListener())

        val btnResetPassword = findViewById<TextView>(R.id.resetPassword)
        btnResetPassword.setOnClickListener(ClickListener())

        val btnRegister = findViewById<TextView>(R.id.registerText)
        btnRegister.setOnClickListener(ClickListener())

        val titlebar=findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())

        // An absent extra leaves the default 0.
        if (intent.hasExtra("callbackType")) {
            callbackType = intent.getIntExtra("callbackType", 0)
        }

        // handleJson is read only for route 1, so in route 0 it stays empty and the register
        // branch does not forward it.
        if(callbackType==1){
            if (intent.hasExtra("handleJson")) {
                handleJson=intent.getStringExtra("handleJson")!!
            }
        }
    }

    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                // Starts a 60-second countdown that ticks every 1000 ms, disabling the button
                // until onFinish.
                R.id.btnVerifyCode -> {
                    btnSendMessage = v as Button
                    time = TimeCount(60000, 1000)
                    time!!.start()
                }
                R.id.registerText->{
                    val intent = Intent(v.context, UserRegisterActivity().javaClass)
                    intent.putExtra("callbackType", callbackType)
                    // Forwards handleJson only when it is non-empty, so registration gets the
                    // extra only in route 1 with a payload.
                    if(!TextUtils.isEmpty(handleJson)){
                        intent.putExtra("handleJson",handleJson)
                    }
                    startActivity(intent)
                }
                R.id.resetPassword->{

                    val intent = Intent(v.context, ResetPasswordActivity().javaClass)
                    startActivity(intent)
                }
                 R.id.btnLogin -> {
                    // Reads the field from the window's whole view tree. The checks run in order
                    // (empty mobile, then empty password, then connectivity), and each one stops
                    // with an error dialog before any request is made.
                    val userName = ControlUtils.getTextInputValue(R.id.loginAccountValue,window.decorView)
                    if(TextUtils.isEmpty(userName)){
                        DialogUtils.showSimpleDialog("错误","请输入手机",v.context)
                        return
                    }
                    val password = ControlUtils.getTextInputValue(R.id.password,window.decorView)
                     if(TextUtils.isEmpty(password)){
                         DialogUtils.showSimpleDialog("错误","请输入密码",v.context)
                         return
                     }
                     // The form values become the POST body, and the app credentials go in
                     // headers.
                     val params = java.util.HashMap<String, String>()
                     params["mobile"]= userName
                     params["password"]=password
                     val headers = java.util.HashMap<String, String>()
                     headers["appId"] = v.context.getString(R.string.appId)
                     headers["appSecret"] = v.context.getString(R.string.appSecret)
                     // Connectivity is checked before the thread starts, so no worker is spawned
                     // while offline.
                     if(!NetUtils.netWorkCheck(v.context)){
                         DialogUtils.showSimpleDialog("错误","无法连接网络，请检查",v.context)
                         return
                     }
                    // Network I/O runs off the main thread, and results reach the UI only through
                    // myHandler.
                    Thread {
                        try {
                            val returnContent = HttpUtils.sendPostMessage(
                                "https://app.example:8443/evidence//api/account/login",
                                params, "UTF-8", headers
                            )
                            val jsonObject = JSONObject(returnContent)
                            // A true result sends the nested data object as text with what 0. A
                            // false result sends the server's message string with what -1.
                            if (jsonObject.getBoolean("result")) {
                                val msg = Message()
                                msg.what = 0
                                msg.obj = jsonObject.getJSONObject("data").toString()
                                myHandler.sendMessage(msg)
                            } else {
                                val msg = Message()
                                msg.what = -1
                                msg.obj = jsonObject.getString("message")
                                myHandler.sendMessage(msg)
                            }
                        } catch (e: Exception) {
                            // Any exception, such as an I/O failure, malformed JSON or a missing
                            // result key, is only printed. No Message is sent, so the user sees no
                            // dialog.
                            e.printStackTrace()
                        }
                    }.start()
                }
            }
        }
    }

    /**
     * Closes the screen without any callbackType routing.
     */
    inner class LeftClickListener: View.OnClickListener{
        override fun onClick(v: View?) {
            finish()
        }
    }

    /**
     * While counting, the button is disabled and shows whole seconds left. At the end it is
     * re-enabled with its original label.
     */
    inner class TimeCount(millisInFure: Long, countDownInterval: Long) :
        CountDownTimer(millisInFure, countDownInterval) {
        override fun onFinish() {
            btnSendMessage!!.text = "获取验证码"
            btnSendMessage!!.isClickable = true
        }

        override fun onTick(millisUnitilFinished: Long) {
            btnSendMessage!!.isClickable = false
            // Integer division floors the value, so 59,400 ms remaining shows 59 and 999 ms shows
            // 0.
            btnSendMessage!!.text = (millisUnitilFinished / 1000).toString() + "后重新发送"
        }
    }

}
