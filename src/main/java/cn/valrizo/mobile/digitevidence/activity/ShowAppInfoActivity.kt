/*
 * Shows one app's details and its routine log list, fetched from a server through a chain of POST
 * requests. onCreate reads the user id from the "login" preferences and the required appInfoId
 * extra, then requests the app info. Each request runs on its own thread and posts its result to
 * myHandler keyed by message.what, so all view work happens on the main thread. The app info reply
 * sets the title, may add an auto-sign action, and by its certType decides whether the user's
 * enterprise list is checked before the log list loads. An empty enterprise list sends the user to
 * PreAddEnterpriseActivity, and a server failure shows an error dialog.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.RoutineLogItemAdapter
import cn.valrizo.mobile.digitevidence.model.RoutineLogModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.dialog.LoadingDialog
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class ShowAppInfoActivity : AppCompatActivity() {
    private var dialog: MaterialDialog? = null
    /**
     * Stays null until showAppLogList creates it, which is why the error branch checks it with a
     * safe call.
     */
    var mLoadingDialog: LoadingDialog? = null
    /**
     * Sent with limit as the paging window of the log request; nothing here changes them, so each
     * load asks for offset 0 and 10 entries.
     */
    private var start = 0
    private var appInfoId = ""
    private var appName = ""
    private var userId = ""
    private var limit = 10

    /**
     * Created on the main thread during construction, so handleMessage runs there and may touch
     * views even though the replies come from worker threads.
     */
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Codes: -1 error text, 12 app info, 3 enterprise list, 8 log list, 26 a settings
            // result.
            when (msg.what) {
                -1 -> {
                    DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@ShowAppInfoActivity)

                    // The loading dialog only exists once the log list has been requested
                    if (mLoadingDialog?.isShowing == true)
                        mLoadingDialog!!.hide()
                }

                3 -> {
                    // msg.obj is the "dataList" field of the enterprise list reply, reparsed here
                    // as an array.
                    val arrayObject = JSONArray(msg.obj.toString())
                    if (arrayObject.length() == 0) {
                        // With no enterprise on record the log list is never requested; instead a
                        // one-button dialog offers the enterprise application screen.
                        DialogUtils.showCallbackSimpleDialog("提示", "本应用需要企业证书，您还没有申请过企业证书，请申请企业证书后进入", this@ShowAppInfoActivity, 1,
                            MaterialDialog.SingleButtonCallback{ dialog, _ ->
                                val intent = Intent(this@ShowAppInfoActivity, PreAddEnterpriseActivity().javaClass)
                                startActivity(intent)
                                dialog.dismiss()
                                // Finishing after starting the next screen removes this screen
                                // from the back stack, so returning does not land on a page with
                                // no data.
                                finish()
                            }
                        )
                    } else {
                        showAppLogList()
                    }
                }

                // Builds one RoutineLogModel per array entry, in server order, and hands the list
                // to the adapter.
                8 -> {
                    // Uses the default locale and time zone and has no year, so createDate in
                    // epoch milliseconds shows as a two-digit month and day plus 24-hour time.
                    val sdf = SimpleDateFormat("MM-dd HH:mm")
                    val arrayObject = JSONArray(msg.obj.toString())

                    val routineLogList = ArrayList<RoutineLogModel>()

                    for (i in 0 until arrayObject.length()) {
                        val jsonObject = arrayObject.getJSONObject(i)
                        val appId = jsonObject.getString("appId")
                        // This local shadows the appName field; the field keeps the name set by
                        // code 12.
                        val appName = jsonObject.getString("appName")
                        val appIcon = jsonObject.getString("appIcon")
                        val time = jsonObject.getLong("createDate")
                        val logDate = sdf.format(Date(time))
                        val tag = jsonObject.getString("tag")
                        val logType = jsonObject.getInt("logType")
                        val certType = jsonObject.getInt("certType")
                        val userTrueName = jsonObject.getString("userTrueName")
                        val enterpriseName = jsonObject.getString("enterpriseName")

                        val routineLog = RoutineLogModel(appId, appName, appIcon, logDate,
                            tag, logType, certType, userTrueName, enterpriseName)
                        routineLogList.add(routineLog)
                    }

                    val emptyImage = this@ShowAppInfoActivity.findViewById<ImageView>(R.id.emptyImage)
                    val emptyText = this@ShowAppInfoActivity.findViewById<TextView>(R.id.emptyText)

                    // An empty reply still gets an empty adapter below, but the placeholder image
                    // and text are shown in place of rows.
                    if (arrayObject.length() == 0) {
                        emptyImage.visibility = View.VISIBLE
                        emptyText.visibility = View.VISIBLE
                    } else {
                        emptyImage.visibility = View.GONE
                        emptyText.visibility = View.GONE
                    }

                    val listview = this@ShowAppInfoActivity.findViewById<ListView>(R.id.routineLogList)
                    listview.adapter = RoutineLogItemAdapter(this@ShowAppInfoActivity, routineLogList)

                    // The dialog was shown by showAppLogList before this request started, so it
                    // exists on this path.
                    mLoadingDialog!!.hide()
                }

                12 -> {
                    val jsonObject = JSONObject(msg.obj.toString())

                    // Stored in the field and shown as the screen title.
                    appName = jsonObject.getString("name")
                    val txtTitle = findViewById<TextView>(R.id.title)
                    txtTitle.text = appName

                    val isAutoSign = jsonObject.getBoolean("isAutoSign")

                    initAutoSignSetting(isAutoSign)

                    val certType = jsonObject.getInt("certType")

                    // Cert types 2 and 3 require an enterprise certificate
                    if (certType == 2 || certType == 3) {
                        getUserEnterpriseList()
                    } else {
                        showAppLogList()
                    }
                }

                // Hides whichever dialogs are still open before reporting success, so the
                // confirmation is not covered.
                26 -> {
                    if (dialog != null) {
                        if (dialog!!.isShowing) dialog!!.hide()
                    }

                    if (mLoadingDialog!!.isShowing) mLoadingDialog!!.hide()

                    DialogUtils.showSimpleDialog(
                        "信息", "设置成功", this@ShowAppInfoActivity, 1)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_app_info)

        val sharePreferences = getSharedPreferences("login", Context.MODE_PRIVATE)

        userId = sharePreferences.getString("userId", "").toString()

        // The caller must supply this extra; without it the !! throws and the activity fails to
        // start.
        appInfoId = intent.getStringExtra("appInfoId")!!

        // Starts the request chain; the title bar listener below is set at once, while the reply
        // arrives later on the handler.
        checkCertType()

        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())
    }

    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            this@ShowAppInfoActivity.finish()
        }
    }

    /**
     * Posts the app id and reports the reply's "data" string as code 12, or its "message" as code
     * -1 when "result" is false. A network or parse error is only printed, so the screen stays
     * without data.
     */
    private fun checkCertType() {
        val params = HashMap<String, String>()
        params["id"] = appInfoId

        val headers = HashMap<String, String>()
        // The same two resource values go as headers on every request in this class.
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)

        //创建新线程后调用
        val thread = Thread {
            try {
                val urlString = "https://app.digital-proof.example:8443/evidence//api/app/getAppInfo"
                val returnContent = HttpUtils.sendPostMessage(urlString, params, "UTF-8", headers)

                val jsonObject = JSONObject(returnContent)

                if (jsonObject.getBoolean("result")) {
                    var message = Message()
                    message.what = 12
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    var message = Message()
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

    private fun getUserEnterpriseList() {
        val params = HashMap<String, String>()
        // Only the user id is sent; the reply's "dataList" goes to the handler as code 3 for the
        // empty check.
        params["userId"] = userId

        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)

        //创建新线程后调用
        val thread = Thread {
            try {
                val urlString = "https://app.digital-proof.example:8443/evidence//api/account/userEnterpriseList"
                val returnContent = HttpUtils.sendPostMessage(urlString, params, "UTF-8", headers)

                val jsonObject = JSONObject(returnContent)
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 3
                    message.obj = jsonObject.getString("dataList")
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
     * Must run on the main thread because it creates and shows the loading dialog before starting
     * the worker.
     */
    private fun showAppLogList() {
        val params = HashMap<String, String>()
        params["appId"] = appInfoId
        params["userId"] = userId
        params["start"] = start.toString()
        params["limit"] = limit.toString()

        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)

        // A new dialog replaces the field on each call, so the handler hides the one from the
        // latest load.
        mLoadingDialog = WidgetUtils.getLoadingDialog(this)
            .setIconScale(0.4f)
            .setLoadingSpeed(8)
            .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        mLoadingDialog!!.show()

        //创建新线程后调用
        val thread = Thread {
            try {
                val urlString = "https://app.digital-proof.example:8443/evidence//api/routine/routineLogList"
                val returnContent = HttpUtils.sendPostMessage(urlString, params, "UTF-8", headers)

                val jsonObject = JSONObject(returnContent)
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 8
                    message.obj = jsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures here are also posted as -1, so the error dialog appears and the loading
                // dialog shown above gets hidden.
                val message = Message()
                message.what = -1
                // Falls back to toString when the exception carries no message, so the dialog text
                // is never null.
                message.obj = e.message ?: e.toString()
                myHandler.sendMessage(message)
            }
        }
        thread.start()
    }

    /**
     * Called from code 12 with the server flag; when false the title bar is left unchanged.
     */
    private fun initAutoSignSetting(isAutoSign: Boolean) {
        val titleBar = findViewById<TitleBar>(R.id.titlebar)

        if (isAutoSign) {
            titleBar.addAction(object : TitleBar.TextAction("自动签名") {
                override fun performAction(view: View) {
                    // Passes the same appInfoId on, so the auto-sign screen works on the app shown
                    // here.
                    val intent = Intent(this@ShowAppInfoActivity, UserAutoSignActivity().javaClass)
                    intent.putExtra("appInfoId", appInfoId)
                    startActivity(intent)
                }
            })
        }
    }
}
