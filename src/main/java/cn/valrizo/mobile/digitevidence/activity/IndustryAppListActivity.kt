/*
 * Shows the apps of one industry in a grid and opens an app's details when tapped, asking the user
 * to log in first when no user is stored. onCreate reads userId from the "login" preferences and
 * the industryId intent extra. It then starts two independent requests: initAppList for the app
 * list and getIndustry for the title. Each worker thread posts a Message to myHandler, with 10
 * carrying the dataList JSON, 11 carrying the industry data and -1 carrying a server error
 * message. The two replies can arrive in either order, so the handler treats them separately.
 * createAppList either shows the empty placeholder or binds the grid.
 */
package cn.valrizo.mobile.digitevidence.activity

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
import org.json.JSONArray
import org.json.JSONObject

class IndustryAppListActivity : AppCompatActivity() {

    // 当前显示的应用信息列表
    private lateinit var appInfoList: ArrayList<AppModel>

    //当前行业ID
    private var industryId: String = ""

    //当前用户ID
    private var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry_app_list);

        // 获取当前用户信息
        val userInfoSharedPreferences = this.getSharedPreferences(
            "login",
            MODE_PRIVATE
        )
        // With a "" default, a missing key gives an empty string rather than null.
        this.userId = userInfoSharedPreferences.getString("userId", "")!!

        // 设置返回按钮监听事件
        val title = this.findViewById<TitleBar>(R.id.titlebar)
        title.setLeftClickListener(LeftClickListener());

        // 获取行业ID
        this.industryId = intent.getStringExtra("industryId")!!

        // 初始化应用列表
        this.initAppList()

        // 获取当前行业名称
        this.getIndustry()
    }

    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> { //从服务器返回的错误信息
                    // Only failures reported by the server reach this branch. Exceptions in the
                    // worker threads are printed and produce no message.
                    val errorMessage = msg.obj.toString()
                    DialogUtils.showCallbackSimpleDialog(
                        "错误",
                        errorMessage,
                        this@IndustryAppListActivity,
                        0
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                10 -> { //获取应用列表结果
                    //用一个数组来存储解析json得到的每个应用信息对象
                    val appInfoListJSON = JSONArray(msg.obj.toString())
                    val appInfoList = ArrayList<AppModel>()
                    //对jsonArray对对象，一个一个的进行遍历，取出每个对象的各个属性值
                    for (i in 0 until appInfoListJSON.length()) {
                        // Each element needs id, name, enterpriseName, remark and appIcon, because
                        // getString throws JSONException when one is missing.
                        val app = appInfoListJSON.get(i) as JSONObject
                        val id = app.getString("id")
                        val name = app.getString("name")
                        val enterpriseName = app.getString("enterpriseName")
                        val remark = app.getString("remark")
                        val appIcon = app.getString("appIcon")
                        val appInfo = AppModel(
                            id,
                            name,
                            enterpriseName,
                            remark,
                            appIcon
                        )
                        appInfoList.add(appInfo)
                    }

                    // 创建应用显示列表
                    createAppList(appInfoList)
                }
                11 -> {
                    val industryBuffer = msg.obj
                    // msg.obj is the "data" field as a string, parsed again into an object.
                    val industryJSON = JSONObject(industryBuffer.toString())
                    // 更改标题名称
                    val industryName = industryJSON.getString("name")
                    val titleBar = this@IndustryAppListActivity.findViewById<TitleBar>(R.id.titlebar)
                    // The name is prefixed to a fixed suffix. Example: name "Retail" gives
                    // "Retail应用列表".
                    titleBar.centerText.text = "${industryName}应用列表"
                }
            }
        }
    }
    inner class LeftClickListener : View.OnClickListener {
        override
        fun onClick(v: View?) {
            finish()
        }
    }

    /**
     * 获取当前行业信息
     */
    private fun getIndustry() {
        // 所需要的参数
        val params = HashMap<String, String>()
        // The industry is looked up by the same id that filters the app list.
        params["id"] = this.industryId

        // 所需要的认证头
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        val industryThread = Thread(
            Runnable given@{
                try {
                    // The reply must be a JSON object with a boolean "result", plus "data" on
                    // success or "message" on failure.
                    val str: String = HttpUtils.sendPostMessage("https://app.evidence.example:8443/evidence//api/common/getIndustry", params, "UTF-8", headers)
                    val jsonObject = JSONObject(str)
                    val getIndustryResult = jsonObject.getBoolean("result")
                    val message: Message = Message()
                    if (getIndustryResult) {
                        //获取成功，返回行业信息
                        message.what = 11
                        message.obj = jsonObject.getString("data")
                        this.myHandler.sendMessage(message)
                    } else {
                        //获取失败，返回错误信息
                        message.what = -1
                        message.obj = jsonObject.getString("message")
                        this.myHandler.sendMessage(message)
                    }
                } catch (e: Exception) {
                    // Errors here are only logged, so the title keeps its layout default.
                    e.printStackTrace()
                }
            })
        industryThread.start()
    }

    /**
     * 初始化应用列表
     */
    private fun initAppList() {
        // 所需要的参数
        val params = HashMap<String, String>()
        params["industryId"] = this.industryId
        // Both start and limit are sent as -1, unlike the paged request the helper list sends.
        params["start"] = "-1"
        params["limit"] = "-1"

        // 所需要的认证头
        val headers: MutableMap<String, String> = HashMap()
        // The same resource-based credential headers as the industry request.
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        val appInfoListThread = Thread(
            Runnable given@{
                try {
                    // The reply must carry a boolean "result", plus "dataList" on success or
                    // "message" on failure.
                    val str: String = HttpUtils.sendPostMessage("https://app.evidence.example:8443/evidence//api/app/appInfoList", params, "UTF-8", headers)
                    val jsonObject = JSONObject(str)
                    val getAppInfoListResult = jsonObject.getBoolean("result")
                    val message: Message = Message()
                    if (getAppInfoListResult) {
                        //获取成功，返回应用列表
                        message.what = 10
                        message.obj = jsonObject.getString("dataList")
                        this.myHandler.sendMessage(message)
                    } else {
                        //获取失败，返回错误信息
                        message.what = -1
                        message.obj = jsonObject.getString("message")
                        this.myHandler.sendMessage(message)
                    }
                } catch (e: Exception) {
                    // Errors are only logged, so the grid and the empty placeholder stay in their
                    // layout state.
                    e.printStackTrace()
                }
            })
        appInfoListThread.start()
    }

    /**
     * 创建应用列表
     */
    private fun createAppList(appInfoList: ArrayList<AppModel>) {
        // 创建应用显示列表
        this.appInfoList = appInfoList
        // 空列表提示控件
        val infoImage = this.findViewById<ImageView>(R.id.emptyImage)
        val infoTitle = this.findViewById<TextView>(R.id.title)
        // An empty list shows the image and text placeholder instead of the grid.
        if (appInfoList.size == 0) {
            infoImage.visibility = View.VISIBLE
            infoTitle.visibility = View.VISIBLE
        } else {
            infoImage.visibility = View.GONE
            infoTitle.visibility = View.GONE
            // The grid is bound only when there is data. An empty list leaves it without an
            // adapter or a click listener.
            val infoAppView = this.findViewById<GridView>(R.id.appList)
            val infoAdapter = IndustryAppItemAdapter(this, appInfoList)
            infoAppView.adapter = infoAdapter
            infoAppView.onItemClickListener =
                GridViewListener()
        }
    }

    inner class GridViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Checked on every tap; opening an app requires a stored userId.
            if (TextUtils.isEmpty(userId)) {
                DialogUtils.showCallbackSimpleDialog(
                    "提醒",
                    "本应用需要登录，请登录后进入",
                    view!!.context,
                    1
                ) { dialog, _ ->
                    val intent = Intent(this@IndustryAppListActivity, LoginActivity().javaClass)
                    // The dialog's button opens LoginActivity and then dismisses the dialog,
                    // leaving this activity underneath.
                    startActivity(intent)
                    dialog.dismiss()
                }
            } else {
                // position matches appInfoList because the adapter was given the same list.
                val appInfo = appInfoList[position]
                val intent = Intent(this@IndustryAppListActivity, ShowAppInfoActivity().javaClass)
                // Only the id is passed, under the "appInfoId" extra.
                intent.putExtra("appInfoId", appInfo.id)
                startActivity(intent)
            }
        }
    }
}
