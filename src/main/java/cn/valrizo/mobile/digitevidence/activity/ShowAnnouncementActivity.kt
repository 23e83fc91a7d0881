/*
 * Loads one announcement, chosen by the "announcementId" extra, and renders it. onCreate calls
 * initAnnouncement only when that extra is present; otherwise the inflated layout stays as it is.
 * The worker thread sends a GET request and posts either -1 with the server message or 28 with the
 * "data" object as text to myHandler. The handler runs on the main thread and fills in the title,
 * the HTML body in a WebView, and the formatted date. Exceptions on the worker are only printed,
 * so in that case no message reaches the handler.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class ShowAnnouncementActivity : AppCompatActivity() {

    private var announcementId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_announcement)

        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        titleBar.setLeftClickListener(LeftClickListener())

        if (intent.hasExtra("announcementId")) {
            this.announcementId = intent.getStringExtra("announcementId")!!

            this.initAnnouncement()
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so view updates from the
     * worker's messages happen there.
     */
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> {
                    DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@ShowAnnouncementActivity)
                }
                28 -> run {
                    // The run block's label lets this return leave only the 28 branch when no
                    // payload came with the message.
                    if (msg.obj == null) {
                        return@run
                    }

                    // Uses the device's default locale and time zone; for example, a createDate of
                    // 0 milliseconds shows as 1970/01/01 00:00 in a UTC zone.
                    val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")

                    val result = msg.obj.toString()
                    val jsonObject = JSONObject(result)

                    val title = jsonObject.getString("title")
                    val content = jsonObject.getString("content")
                    val date = sdf.format(Date(jsonObject.getLong("createDate")))

                    val txtTitle = findViewById<TextView>(R.id.title)
                    txtTitle.text = title

                    var webView: WebView = findViewById(R.id.webview)
                    // The content is treated as HTML and loaded without a base URL.
                    webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)

                    val txtDate = findViewById<TextView>(R.id.date)
                    txtDate.text = date
                }
            }
        }
    }

    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }
    }

    private fun initAnnouncement() {

        val params = HashMap<String, String>()
        // The announcement id is the only request parameter; the headers carry the same appId and
        // appSecret resources as the other screens.
        params["id"] = announcementId

        val headers = HashMap<String, String>()
        val appId = getString(R.string.appId)
        headers["appId"] = appId

        val appSecret = getString(R.string.appSecret)
        headers["appSecret"] = appSecret

        val thread = Thread(Runnable {
            try {
                val resultMessage = HttpUtils.sendGetMessage("https://app.service.example:8443/evidence//api/information/getAnnouncement", params, "UTF-8", headers)

                val jsonObject = JSONObject(resultMessage)

                val result = jsonObject.getBoolean("result")

                when (result) {
                    false -> {
                        val message = Message()
                        message.what = -1
                        message.obj = jsonObject.getString("message")
                        this.myHandler.sendMessage(message)
                    }
                    true -> {
                        val message = Message()
                        message.what = 28
                        // The data object is turned back into text and parsed again in the
                        // handler; a missing "data" key throws here and lands in the catch.
                        message.obj = jsonObject.getJSONObject("data").toString()
                        this.myHandler.sendMessage(message)
                    }
                }

            } catch (e: Exception) {
                // Failures are only logged: no dialog appears, and the title, body and date keep
                // their layout defaults.
                e.printStackTrace()
            }
        })
        thread.start()
    }
}
