/*
 * Loads the auto-sign app list from a remote API on a worker thread and shows it in a grid. The
 * thread posts one Message to myHandler: what 27 carries the raw dataList JSON string, and -1
 * carries error text. The handler parses each entry into an AppModel and passes the list to
 * createAppList. That method keeps the list in the appInfoList field, switches the empty
 * placeholder on or off and binds the grid. Item clicks read that stored list by position, then
 * either ask the user to log in when userId is empty or open ShowAppInfoActivity.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.IndustryAppItemAdapter
import cn.valrizo.mobile.digitevidence.model.AppModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog

import org.json.JSONArray
import org.json.JSONObject

/**
 * 自动签章应用列表
 */
class AutoSignAppListActivity : AppCompatActivity() {

    /**用户id*/
    private var userId: String = ""

    /**行业应用列表*/
    private var appInfoList: ArrayList<AppModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_sign_app_list)
        // An empty userId means the user is not logged in, and GridViewListener checks this before
        // opening an app.
        userId = this.getSharedPreferences("login", Context.MODE_PRIVATE).getString("userId", "")!!
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        //titlebar的左侧按钮事件
        titlebar.setLeftClickListener(LeftClickListener())

        //绑定自动签章在线应用列表
        initAppList()
    }

    private fun initAppList() {
        val paramsMap: HashMap<String, String> = HashMap()
        paramsMap["userId"] = userId
        paramsMap["start"] = "-1"
        paramsMap["limit"] = "-1"

        // Client identification values are read from string resources and sent as request headers,
        // not as form parameters.
        val clientHeaderMap = HashMap<String, String>()
        clientHeaderMap["appId"] = getString(R.string.appId)
        clientHeaderMap["appSecret"] = getString(R.string.appSecret)

        // The HTTP call runs off the main thread, and results go back through myHandler because
        // views may only be changed on the main thread.
        val thread1 = Thread {
            try {
                val sendResult = HttpUtils.sendPostMessage("https://api.sample-host.example:8443/evidence//api/app/autoSignAppList", paramsMap, "UTF-8", clientHeaderMap)
                val jObject = JSONObject(sendResult)
                // getBoolean throws if "result" is missing, so that case ends in the catch below
                // and is reported as -1.
                if (jObject.getBoolean("result")) {
                    val message = Message()
                    // 27: 应用列表数据
                    message.what = 27
                    message.obj = jObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    // -1: 接口返回错误
                    message.what = -1
                    message.obj = jObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Network, HTTP and JSON failures all become a -1 message holding the exception
                // text, so the user sees the same error dialog.
                myHandler.obtainMessage(-1, e.toString()).sendToTarget()
            }
        }
        thread1.start()
    }

    /**
     * 返回按钮点击事件
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            this@AutoSignAppListActivity.finish()
        }
    }

    /**
     * This property is set while the activity is constructed, before onCreate, so it is bound to
     * the main looper and ready when the worker thread posts.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> {
                    val errMsg = msg.obj.toString()
                    DialogUtils.showCallbackSimpleDialog("错误", errMsg, this@AutoSignAppListActivity, 0) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                27 -> {
                    val jsonStr: String = msg.obj.toString()
                    // Each element must be an object with all five keys, because the cast and
                    // getString throw otherwise and this handler has no catch; for example, a
                    // two-object dataList gives two AppModels in the same order.
                    val jArray = JSONArray(jsonStr)
                    val appInfoList: ArrayList<AppModel> = ArrayList()
                    var i = 0
                    while (i < jArray.length()) {
                        val jObject = jArray[i] as JSONObject
                        val id = jObject.getString("id")
                        val name = jObject.getString("name")
                        val enterpriseName = jObject.getString("enterpriseName")
                        val remark = jObject.getString("remark")
                        val appIcon = jObject.getString("appIcon")
                        val appModel = AppModel(id, name, enterpriseName, remark, appIcon)
                        appInfoList.add(appModel)
                        i += 1
                    }
                    createAppList(appInfoList)
                }
            }
        }
    }

    /**
     * 生成应用列表数据
     */
    private fun createAppList(appInfoList: ArrayList<AppModel>) {
        // The field must be set before the click listener is attached, because positions are
        // looked up in it.
        this.appInfoList = appInfoList
        val iv = findViewById<ImageView>(R.id.emptyImage)
        val title = findViewById<TextView>(R.id.title)
        // An empty list shows the placeholder image and title and leaves the grid unbound.
        if (appInfoList.size == 0) {
            iv.visibility = View.VISIBLE
            title.visibility = View.VISIBLE
        } else {
            iv.visibility = View.GONE
            title.visibility = View.GONE
            //创建行业应用列表
            val gv = findViewById<GridView>(R.id.appList)
            val adapter = IndustryAppItemAdapter(this, appInfoList)
            gv.adapter = adapter
            gv.onItemClickListener = GridViewListener()
        }
    }

    inner class GridViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (TextUtils.isEmpty(userId)) {
                DialogUtils.showCallbackSimpleDialog("提醒", "本应用需要登录，请登录后进入", view!!.context, 1) { dialog, _ ->
                    //前往登录页面
                    val intent = Intent(this@AutoSignAppListActivity, LoginActivity::class.java)
                    startActivity(intent)
                    dialog.dismiss()
                }
            } else {
                // The position matches this list because the adapter was built from the same list.
                val appInfo = appInfoList!![position]
                //如果已登录跳转到进入应用前查看应用的页面
                val intent = Intent(this@AutoSignAppListActivity, ShowAppInfoActivity::class.java)
                intent.putExtra("appInfoId", appInfo.id)
                startActivity(intent)
            }
        }
    }

}
