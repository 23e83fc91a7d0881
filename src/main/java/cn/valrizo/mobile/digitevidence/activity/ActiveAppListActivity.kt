/*
 * Fetches the list of apps that can be activated from a server on a background thread, shows them
 * in a ListView, and on a tap opens a confirm dialog that leads to a payment sheet. initAppList
 * posts either the parsed dataList (what 0) or the server's error message (what 1) to myHandler,
 * which then runs createAppList or shows an error dialog on the main thread. createAppList stores
 * the raw array in apps and builds list in the same order, so a row position indexes both. The
 * scalar fields appName through assistantPrice are shared scratch state: each parsed item
 * overwrites them, each tap overwrites them again, and the dialog and payment arguments read them.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.AppItemAdapter
import cn.valrizo.mobile.digitevidence.model.AppModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.view.PayDetailFragment
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import org.json.JSONArray
import org.json.JSONObject

class ActiveAppListActivity : AppCompatActivity() {

    /**
     * Rebuilt by every createAppList call and kept index-aligned with apps.
     */
    private var list: ArrayList<AppModel>?  = ArrayList()
    private var appName: String = ""
    private var companyName: String = ""
    private var appRemark: String = ""
    private var feeMode: Int = 0
    private var mainPrice: Float = 0F
    private var assistantPrice: Float = 0F
    /**
     * The raw server array, read by position in ItemClickListener for the fee fields that AppModel
     * does not carry.
     */
    private var apps = JSONArray()

    /**
     * A Handler built without a Looper binds to the constructing thread's looper. That is the main
     * thread here, which is why handleMessage may touch views.
     */
    private val myHandler = object : Handler() {
        //重写父类的handleMessage()方法
        override fun handleMessage(msg: Message) {
            //根据线程发过来的信息，更新UI
            when(msg.what) {
                0 -> {
                    if (msg.obj != null) {
                        // The array is round-tripped through its string form, and a message with
                        // no obj is ignored.
                        val jsonArray = JSONArray(msg.obj.toString())
                        createAppList(jsonArray)
                    }
                }
                1 -> {
                    // For what 1, obj is the server's message string.
                    DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@ActiveAppListActivity)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_app_list)
        initAppList()
    }

    private fun initAppList() {
        val params = HashMap<String, String>()
        params["isAllowAssistant"] = "true"
        //header参数
        val headers = HashMap<String, String>()
        // Header values are read from string resources on the calling thread, before the worker
        // starts.
        headers["appId"] = this@ActiveAppListActivity.getString(R.string.appId)
        headers["appSecret"] = this@ActiveAppListActivity.getString(R.string.appSecret)
        val thread1 = Thread {
            // Any exception, whether from the request, a missing "result" key or bad JSON, is only
            // printed. No message is posted, so the list stays empty and no error dialog appears.
            try {
                var responseStr = HttpUtils.sendGetMessage("https://app.evidence.example:8443/evidence//api/app/appInfoList",params, "UTF-8", headers)
                //处理数据
                var jsonObj = JSONObject(responseStr)
                val result = jsonObj.getBoolean("result")
                if (result) {
                    val message = Message()
                    // The values 0x00 and 0x01 match cases 0 and 1 in myHandler.
                    message.what = 0x00
                    message.obj = jsonObj.getJSONArray("dataList")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = 0x01
                    message.obj = jsonObj.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread1.start()
    }

    public fun createAppList(jsonArray: JSONArray) {
        // A fresh list each call means a repeated call replaces rows instead of appending to them.
        this.list = ArrayList()
        this.apps = jsonArray
        // A missing key in any item makes getString or getInt throw out of createAppList before
        // the adapter is set.
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.get(i) as JSONObject
            val appId = obj.getString("id")
            // These fields end the loop holding the last item's values, which the tap handler
            // replaces before they are shown.
            this.appName = obj.getString("name")
            this.companyName = obj.getString("enterpriseName")
            this.appRemark = obj.getString("remark")
            this.feeMode = obj.getInt("feeMode")
            // JSON numbers are narrowed to Float, so for example 9.9 becomes 9.9f.
            this.mainPrice = obj.getDouble("mainPrice").toFloat()
            this.assistantPrice = obj.getDouble("assistantPrice").toFloat()
            // list was assigned just above, so this check always passes.
            if (this.list != null) {
                this.list!!.add(AppModel(appId, this.appName, this.companyName, this.appRemark))
            }
        }
        val listview = findViewById<ListView>(R.id.appList)
        // The adapter receives this same list instance that the tap handler indexes.
        listview.adapter = AppItemAdapter(this@ActiveAppListActivity, this.list!!)
        listview.onItemClickListener = ItemClickListener()
    }

    inner class ItemClickListener: AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            // The dialog shows the tapped app, not the last one createAppList read.
            // The row's model holds the texts; the fee fields are only in the app's JSON.
            val model = list!![position]
            appName = model.appName
            companyName = model.companyName
            appRemark = model.appRemark
            // Because apps and list share ordering, position selects the same app in both.
            val app = apps.getJSONObject(position)
            feeMode = app.getInt("feeMode")
            mainPrice = app.getDouble("mainPrice").toFloat()
            assistantPrice = app.getDouble("assistantPrice").toFloat()
            // Because of cancelable(false), only the two buttons close this dialog.
            var materialDialog = MaterialDialog.Builder(view.context)
                .customView(R.layout.cert_detail_dialog, true)
                .iconRes(R.mipmap.icon_tip)
                .title("确认激活应用")
                .positiveText(R.string.confirm)
                .positiveColor(ContextCompat.getColorStateList(view.context, R.color.colorPrimary)!!)
                .onPositive { dialog: MaterialDialog, dialogAction: DialogAction ->
                    dialog.dismiss()
                    // Confirming opens the payment sheet for the tapped app under the fragment tag payDetailFragment.
                    var payDetailFragment : PayDetailFragment = PayDetailFragment()
                    // The sheet receives the name, fee mode and main price, while the assistant
                    // price appears only in this dialog.
                    payDetailFragment.arguments = Bundle().apply {
                        putString("appName", appName)
                        putInt("feeMode", feeMode)
                        putFloat("price", mainPrice)
                    }
                    payDetailFragment.show(this@ActiveAppListActivity.supportFragmentManager, "payDetailFragment")
                }
                .negativeText(R.string.cancel)
                .negativeColor(ContextCompat.getColorStateList(view.context, R.color.bgRed)!!)
                .onNegative { dialog: MaterialDialog, dialogAction: DialogAction ->
                    dialog.dismiss()
                }.cancelable(false)
                .show()

            // customView is read after show() and holds the inflated cert_detail_dialog, whose
            // text views are filled below.
            val detailView = materialDialog.customView

            val appNameView = detailView!!.findViewById<TextView>(R.id.appName)
            val companyNameView = detailView.findViewById<TextView>(R.id.companyName)
            val appRemarkView = detailView.findViewById<TextView>(R.id.appRemark)
            val feeModeView = detailView.findViewById<TextView>(R.id.feeMode)

            appNameView.setText("应用名称：" + this@ActiveAppListActivity.appName)
            companyNameView.setText("企业名称：" + this@ActiveAppListActivity.companyName)
            appRemarkView.setText("应用描述：" + this@ActiveAppListActivity.appRemark)

            // For feeMode 1 the assist price row is hidden, and for 2 it is shown. Any other value
            // leaves feeModeView and assistPrice as the layout defines them.
            when(this@ActiveAppListActivity.feeMode) {
                1 -> {
                    feeModeView.setText("收费模式：代付费")
                    val assistPriceView = detailView.findViewById<TextView>(R.id.assistPrice)
                    assistPriceView.visibility = View.GONE
                }
                2 -> {
                    feeModeView.setText("收费模式：个人付费")
                    val assistPriceView = detailView.findViewById<TextView>(R.id.assistPrice)
                    assistPriceView.visibility = View.VISIBLE
                    // Float concatenation prints a value such as 5.0 as "副锁价格：5.0元/个".
                    assistPriceView.setText("副锁价格：" + this@ActiveAppListActivity.assistantPrice + "元/个")
                }
            }
        }
    }
}
