/*
 * Lets a user set a new password and then hands off to face capture to confirm the change. When no
 * userId is stored in the "login" preferences, the screen shows name, phone and ID number fields,
 * and checkUser sends that identity to the server on a background thread. The reply comes back to
 * the UI thread through myHandler, which on success opens FaceCaptureActivity with the user id the
 * server returned. When a userId is stored, those fields are hidden and the button goes straight
 * to FaceCaptureActivity. The new password is kept in a field so the handler can still pass it on
 * after the network round trip.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.utils.NetUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import org.json.JSONObject

class ResetPasswordActivity : AppCompatActivity() {

    /**
     * Empty means no logged-in user; onCreate fills it from preferences, and both onCreate and the
     * click listener branch on whether it is empty.
     */
    private var userId ="";
    /**
     * The click listener assigns this before checkUser starts, and myHandler reads it later on the
     * 33 path, so the assignment must come first.
     */
    private var password:String=""
    // -1: show the error message, 33: user verified, continue with face capture
    private val myHandler = object : Handler() {
        // A Handler built with no Looper argument binds to the thread that created it, which is
        // the main thread for an activity field, so the dialog and startActivity calls here run on
        // the UI thread and not on the network thread.
        override fun handleMessage(msg: Message) {
            when(msg.what){
                -1-> DialogUtils.showSimpleDialog("错误",msg.obj.toString(),this@ResetPasswordActivity)
                33-> {
                    // The id comes from the server's "data" value rather than the userId field,
                    // which is empty on this path.
                    val checkUserId = msg.obj.toString()
                    val intent = Intent(this@ResetPasswordActivity, FaceCaptureActivity::class.java)
                    intent.putExtra("userId", checkUserId)
                    intent.putExtra("password", password)
                    intent.putExtra("type","resetPassword")
                    startActivity(intent)
                    // Finishing removes this screen, so the user does not land back on the form
                    // after face capture.
                    finish()
                }
            }
        }
    }

    /**
     * Posts name, phone and ID number as form parameters, with appId and appSecret headers read
     * from string resources, and reports the outcome as message 33 (with the user id) or -1 (with
     * an error text).
     */
    private fun checkUser(name: String, phone: String, identifiedNumber: String) {
        val params = HashMap<String, String>()
        params["name"] = name
        params["phone"] = phone
        params["identifiedNumber"] = identifiedNumber
        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // The connectivity check runs on the calling thread, so being offline shows a dialog at
        // once and no thread is started.
        if (!NetUtils.netWorkCheck(this)) {
            DialogUtils.showSimpleDialog("错误","无法连接网络，请检查",this);
            return
        }
        // The request runs off the main thread because Android throws NetworkOnMainThreadException
        // for network I/O on the UI thread.
        val thread1 = Thread {
            try {
                val returnContent =
                    HttpUtils.sendPostMessage("https://app.evidence-platform.example:8443/evidence//api/account/checkUser", params, "UTF-8", headers)
                // A null response makes the !! throw, and the catch below turns that into an error
                // dialog; missing JSON keys end up there too.
                val jsonObject = JSONObject(returnContent!!)

                // A true "result" carries the verified user id in "data", and a false one carries
                // a reason in "message".
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 33
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                }else{
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including a JSON parse error, is reported with its toString text
                // through the same -1 path.
                myHandler.obtainMessage(-1, e.toString()).sendToTarget()
            }
        }
        thread1.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password)
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())
        val sharedPreferences = getSharedPreferences("login", MODE_PRIVATE)
        userId = sharedPreferences.getString("userId", "").toString()

        // With no stored user, the identity fields are shown so checkUser can verify who is
        // resetting the password.
        if(TextUtils.isEmpty(userId)){
            val layoutUserName = findViewById<LinearLayout>(R.id.layoutUserName)
            layoutUserName.visibility = LinearLayout.VISIBLE
            val layoutPhone = findViewById<LinearLayout>(R.id.layoutPhone)
            layoutPhone.visibility = LinearLayout.VISIBLE
            val layoutIdentifiedNumber = findViewById<LinearLayout>(R.id.layoutIdentifiedNumber)
            layoutIdentifiedNumber.visibility = LinearLayout.VISIBLE
            val identifiedNumber = findViewById<EditText>(R.id.identifiedNumber)
            identifiedNumber.requestFocus()
        }else{
            // A logged-in user's identity is already known, so only the new password field stays
            // visible.
            findViewById<LinearLayout>(R.id.layoutUserName).visibility= LinearLayout.GONE
            findViewById<LinearLayout>(R.id.layoutPhone).visibility=LinearLayout.GONE
            findViewById<LinearLayout>(R.id.layoutIdentifiedNumber).visibility= LinearLayout.GONE
            val txtName = findViewById<TextView>(R.id.txtName)
            txtName.requestFocus()
        }
        val resetPassword=findViewById<Button>(R.id.resetPassword)
        resetPassword.setOnClickListener(ClickListener())
    }

    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            finish()
        }
    }

    /**
     * Checks name, phone, ID number and password in that order, and stops with a dialog at the
     * first empty one, so at most one error shows per tap.
     */
    inner class ClickListener : View.OnClickListener{
        override fun onClick(v: View) {
            when(v.id){
                R.id.resetPassword->{
                    if(TextUtils.isEmpty(userId)){
                        val txtName = findViewById<EditText>(R.id.txtName)
                        val name = txtName.text.toString()
                        if (TextUtils.isEmpty(name)) {
                            DialogUtils.showSimpleDialog("错误","请填写姓名",this@ResetPasswordActivity)
                            return;
                        }

                        val txtPhone = findViewById<EditText>(R.id.txtPhone)
                        val phone = txtPhone.text.toString()
                        if (TextUtils.isEmpty(phone)) {
                            DialogUtils.showSimpleDialog("错误","请填写手机号码",this@ResetPasswordActivity)
                            return;
                        }

                        val txtIdentifiedNumber = findViewById<EditText>(R.id.identifiedNumber)
                        val identifiedNumber = txtIdentifiedNumber.text.toString()
                        if (TextUtils.isEmpty(identifiedNumber)) {
                            DialogUtils.showSimpleDialog("错误","请填写身份证号码",this@ResetPasswordActivity)
                            return;
                        }

                        val txtPassword = findViewById<EditText>(R.id.password);
                        // This is assigned to the field rather than a local because myHandler
                        // reads it after the asynchronous check finishes.
                        password = txtPassword.text.toString();
                        if (TextUtils.isEmpty(password)) {
                            DialogUtils.showSimpleDialog("错误","请填写新密码",this@ResetPasswordActivity)
                            return;
                        }
                        checkUser(name,phone,identifiedNumber);
                    }else{
                        val txtPassword = findViewById<EditText>(R.id.password);
                        password = txtPassword.text.toString();
                        if (TextUtils.isEmpty(password)) {
                            DialogUtils.showSimpleDialog("错误","请填写新密码",this@ResetPasswordActivity)
                            return;
                        }

                        // A stored user skips the server check and goes to face capture directly
                        // with the stored id.
                        val intent = Intent(this@ResetPasswordActivity, FaceCaptureActivity::class.java)
                        intent.putExtra("userId", userId)
                        intent.putExtra("password", password)
                        intent.putExtra("type","resetPassword")
                        startActivity(intent)
                        finish()
                    }

                }
            }
        }

    }
}
