/*
 * Loads one enterprise record by id from a remote API on a background thread and shows its
 * certificate details on screen. onCreate stores the id extra in enterpriseId, then getEnterprise
 * sends the request and reports back through myHandler: what 0 carries the data object as a JSON
 * string, and what 1 carries error text. The handler fills the text views on the main thread or
 * shows an error dialog. The button passes the same id on to ActiveAppListActivity and closes this
 * screen.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.imageview.IconImageView
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class ShowCertDetail : AppCompatActivity() {

    /**
     * Set in onCreate before getEnterprise reads it. ClickListener later forwards it as the
     * "enterpriseId" extra.
     */
    private var enterpriseId : String = ""

    /**
     * Handler() binds to the Looper of the thread that constructs it. Activities are created on
     * the main thread, so handleMessage runs there, where touching views is allowed.
     */
    private val myHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {

        override fun handleMessage(msg: Message) {
            // Codes match what getEnterprise sends: 0 for success with a JSON string, 1 for error
            // text.
            when(msg.what) {
                0 -> {
                    if(msg.obj != null) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        val certImageView: IconImageView = this@ShowCertDetail.findViewById(R.id.certIcon)
                        certImageView.setImageResource(R.drawable.enter_cert)
                        // msg.obj holds the "data" object serialised in the worker thread and is
                        // parsed again here. getString and getLong throw JSONException when a key
                        // is absent, and this handler does not catch it.
                        val jsonObject = JSONObject(msg.obj.toString())
                        val unitNameTextView:TextView = findViewById(R.id.unitName)
                        unitNameTextView.text = "证书持有者："+jsonObject.getString("name")
                        val unitCodeTextView:TextView = findViewById(R.id.unitCode)
                        unitCodeTextView.text = "统一信用码："+jsonObject.getString("enterpriseCode")
                        val unitPersonTextView:TextView = findViewById(R.id.unitPerson)
                        unitPersonTextView.text = "法定代表人："+jsonObject.getString("legalPerson")
                        val unitIssuerTextView:TextView = findViewById(R.id.unitIssuer)
                        unitIssuerTextView.text = "颁发者：国密SM2 示例机构"
                        // Date(Long) treats effectDate and expireDate as epoch milliseconds. sdf
                        // formats them in the device's default time zone as yyyy-MM-dd.
                        val startDate:Date = Date(jsonObject.getLong("effectDate"))
                        val endDate:Date = Date(jsonObject.getLong("expireDate"))
                        val dateString = "证书有效期：" + sdf.format(startDate) + " 至 " +sdf.format(endDate)
                        val unitDateView:TextView = findViewById(R.id.unitDate)
                        unitDateView.text = dateString
                    }
                }
                // msg.obj is either the server's "message" field or the text of the caught
                // exception.
                1 -> DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@ShowCertDetail)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_cert_detail)

        // Must run before getEnterprise, which copies this field into the request parameters.
        enterpriseId = intent.getStringExtra("enterpriseId").toString()

        // Returns at once; the views are filled later, when myHandler receives the result.
        getEnterprise()

        val titlebar:TitleBar = findViewById(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())
        val selectedAppListButton = findViewById<Button>(R.id.selectedAppList)
        selectedAppListButton.setOnClickListener(ClickListener())
    }

    private fun getEnterprise(){
        // The query carries only the enterprise id, under the key "id".
        val params: MutableMap<String, String> = HashMap()
        params["id"] = enterpriseId

        // Both headers come from string resources, so every request sends the same app
        // credentials.
        val header: MutableMap<String, String?> = HashMap()
        val appId = getString(R.string.appId)
        header["appId"] = appId
        val appSecret = getString(R.string.appSecret)
        header["appSecret"] = appSecret

        // The request runs off the main thread because Android throws NetworkOnMainThreadException
        // for network I/O there.
        val thread1 = Thread {
            try {
                val returnContent = HttpUtils.sendGetMessage(
                    "https://app.example:8443/evidence//api/account/getEnterprise",
                    params, "UTF-8", header
                )
                val jsonObject = JSONObject(returnContent)
                // The boolean "result" field picks the path. If it is missing, getBoolean throws,
                // and the catch below reports that as an error.
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 0
                    message.obj = jsonObject.getJSONObject("data").toString()
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = 1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val message = Message()
                message.what = 1
                message.obj = e.message ?: e.toString()
                myHandler.sendMessage(message)
            }
        }

        thread1.start()
    }

    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Only the selectedAppList button is routed here. v is assumed non-null.
            when (v!!.id) {
                R.id.selectedAppList -> {
                    val intent = Intent(v.context, ActiveAppListActivity::class.java)
                    intent.putExtra("enterpriseId", enterpriseId)
                    startActivity(intent)
                    // Finishing here removes this screen, so going back from the app list skips
                    // it.
                    finish()
                }
            }
        }
    }

    /**
     * Attached to the title bar's left action. It closes this screen.
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            this@ShowCertDetail.finish()
        }

    }
}
