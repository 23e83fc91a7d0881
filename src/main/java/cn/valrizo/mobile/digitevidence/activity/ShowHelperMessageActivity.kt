/*
 * Shows one help message, with title, HTML body and creation time, fetched by id from a remote
 * API. onCreate loads it only when the "helperMessageId" extra is present. initHelperMessage shows
 * a loading dialog, then starts a worker thread that posts to myHandler: 30 with the data JSON
 * string on success, or -1 with error text. The handler fills the views and hides the dialog on
 * both paths.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.annotation.SuppressLint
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
import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.dialog.LoadingDialog
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class ShowHelperMessageActivity : AppCompatActivity() {

    /**
     * Created in initHelperMessage before the worker starts. Every handler branch dereferences it
     * with !!, which holds because messages are only sent after it is assigned.
     */
    var mLoadingDialog: LoadingDialog ?= null
    private var helperMessageId : String = ""
    /**
     * Handler() binds to the Looper of the constructing thread, here the main thread, so the view
     * updates in handleMessage are allowed.
     */
    private val myHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {

        override fun handleMessage(msg: Message) {
            // 30 means success with a JSON string, and -1 means error text. Both branches hide the
            // loading dialog.
            when (msg.what) {
                30 -> {
                    if (msg.obj != null) {
                        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
                        val jsonObject = JSONObject(msg.obj.toString())
                        val title:String = jsonObject.getString("title")
                        val help:String = jsonObject.getString("content")
                        // createDate is read as epoch milliseconds and formatted in the device
                        // time zone, for example as yyyy/MM/dd HH:mm.
                        val date:String = sdf.format(Date(jsonObject.getLong("createDate")))

                        val titleTextView:TextView = findViewById(R.id.title)
                        titleTextView.text = title
                        val webView: WebView =findViewById(R.id.webview)
                        // The content field is rendered as HTML in the WebView. The null base URL
                        // and null history URL mean no page origin is set.
                        webView.loadDataWithBaseURL(null, help, "text/html", "utf-8", null);
                        val dateTextView:TextView = findViewById(R.id.date)
                        dateTextView.text = date

                        mLoadingDialog!!.hide()
                    }else{
                        // A null payload still hides the dialog, so the spinner never stays up
                        // with nothing to show.
                        mLoadingDialog!!.hide()
                    }
                }
                -1 -> {
                    mLoadingDialog!!.hide()
                    DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@ShowHelperMessageActivity)
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_helper_message)

        val titlebar: TitleBar = findViewById(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())

        // Without the extra, no request is made and no dialog is created, so the screen stays
        // empty.
        if(intent.hasExtra("helperMessageId")){
            helperMessageId = intent.getStringExtra("helperMessageId")!!
            initHelperMessage()
        }
    }

    private fun initHelperMessage() {

        // The query carries only the message id, under the key "id".
        val params: MutableMap<String, String> = HashMap()
        params["id"] = helperMessageId

        val header: MutableMap<String, String?> = HashMap()
        val appId = getString(R.string.appId)
        header["appId"] = appId
        val appSecret = getString(R.string.appSecret)
        header["appSecret"] = appSecret

        // The dialog is built and shown before the thread starts, which guarantees mLoadingDialog
        // is non-null by the time the handler runs.
        mLoadingDialog = WidgetUtils.getLoadingDialog(this)
            .setIconScale(0.4f).setLoadingSpeed(8).setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        mLoadingDialog!!.show()

        val thread1 = Thread {
            try {
                // Runs on the worker thread, since network I/O on the main thread throws
                // NetworkOnMainThreadException.
                val returnContent = HttpUtils.sendGetMessage(
                    "https://app.example:8443/evidence//api/information/getHelperMessage",
                    params, "UTF-8", header
                )
                val jsonObject = JSONObject(returnContent)
                // The "result" flag selects code 30 or -1. A missing flag throws and is handled by
                // the catch below.
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 30
                    message.obj = jsonObject.getJSONObject("data").toString()
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val message = Message()
                message.what = -1
                message.obj = e.message ?: e.toString()
                myHandler.sendMessage(message)
            }
        }
        thread1.start()
    }

    /**
     * Attached to the title bar's left action. It closes this screen.
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            this@ShowHelperMessageActivity.finish()
        }
    }
}
