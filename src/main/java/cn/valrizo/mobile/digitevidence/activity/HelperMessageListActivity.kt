/*
 * Shows a list of helper messages fetched from the server and opens the details of a tapped
 * message. onCreate wires the title bar's back button and calls initHelperMessageList, which shows
 * a loading dialog and posts start and limit from a background thread. That thread never touches
 * views. It turns the JSON reply into a Message, with what 29 carrying the dataList string or -1
 * carrying error text, and hands it to myHandler. The handler parses the rows into HelpModel
 * objects and passes them to createHelperMessageList, which binds the adapter, sizes the ListView
 * and hides the dialog.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.HelpItemAdapter
import cn.valrizo.mobile.digitevidence.model.HelpModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.dialog.LoadingDialog
import org.json.JSONArray
import org.json.JSONObject

class HelperMessageListActivity : AppCompatActivity() {

    //加载框
    var mLoadingDialog: LoadingDialog? = null
    // 当前显示列表的开始记录数
    private var start: Int = 0

    // 当前助手信息列表
    private var helperMessageList = ArrayList<HelpModel>()

    // 当前显示助手信息列表
    private lateinit var helpView: ListView

    // 当前显示列表的数目
    private var limit = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_message_list);
        // 设置返回按钮监听事件
        val titleBar = this.findViewById<TitleBar>(R.id.titlebar)
        // The back arrow only finishes this activity.
        titleBar.setLeftClickListener(LeftClickListener());
        this.initHelperMessageList()

    }

    override fun onDestroy() {
        // The ?. call skips this when no dialog was ever created.
        mLoadingDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Receives results posted by the worker thread. A no-argument Handler binds to the looper of
     * the thread that builds the activity, so handleMessage runs on the main thread, where views
     * may be changed.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> { //从服务器返回的错误信息
                    // The text is either the server's "message" field or an exception's toString
                    // from the worker.
                    val errorMessage = msg.obj.toString()
                    DialogUtils.showCallbackSimpleDialog(
                        "错误",
                        errorMessage,
                        this@HelperMessageListActivity,
                        0
                    ) { dialog, _ ->
                        dialog.dismiss()
                        // The loading dialog stays behind the error dialog until the user closes
                        // it; only then is it hidden and released.
                        mLoadingDialog!!.hide()
                        mLoadingDialog!!.recycle()
                    }
                }
                29 -> { //获取助手信息列表成功
                    //用一个数组来存储解析json得到的每个助手信息对象
                    val dataListJSON = JSONArray(msg.obj.toString())
                    val helpList = ArrayList<HelpModel>()
                    //对jsonArray对对象，一个一个的进行遍历，取出每个对象的各个属性值
                    for (i in 0 until dataListJSON.length()) {
                        // Each row needs id and title, because getString throws JSONException when
                        // either is missing. Example: [{"id":"7","title":"A"}] yields one
                        // HelpModel("7","A").
                        val help = dataListJSON.get(i) as JSONObject
                        val id = help.getString("id")
                        val title = help.getString("title")
                        val helper = HelpModel(
                            id,
                            title
                        )
                        helpList.add(helper)
                    }
                    // An empty array is bound too, and that path still hides the loading dialog.
                    createHelperMessageList(helpList)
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
     *  初始化助手信息列表
     */
    private fun initHelperMessageList () {

        // 所需要的参数
        val params = HashMap<String, String>()
        params["start"] = this.start.toString()
        params["limit"] = this.limit.toString()

        // 所需要的认证头
        val headers: MutableMap<String, String> = HashMap()
        // Both credentials come from string resources and travel as request headers, not as body
        // parameters.
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // 配置加载框
        this.mLoadingDialog = WidgetUtils.getLoadingDialog(this)
            .setIconScale(0.4f)
            .setLoadingSpeed(8)
            .setLoadingIcon(R.drawable.logo)
        // 设置加载框提示话语
        mLoadingDialog!!.setTitle("正在加载...")
        // 显示加载框
        mLoadingDialog!!.show()
        // Network I/O runs off the main thread, and its results come back only through myHandler.
        val infoListThread = Thread(
            Runnable given@{
                try {
                    // The reply body must be a JSON object with a boolean "result", plus
                    // "dataList" on success or "message" on failure.
                    val str: String = HttpUtils.sendPostMessage("https://app.evidence.example:8443/evidence//api/information/helperMessageList", params, "UTF-8", headers)
                    val jsonObject = JSONObject(str)
                    val helperMessageListResult = jsonObject.getBoolean("result")
                    val message: Message = Message()
                    if (helperMessageListResult) {
                        //获取成功，返回助手信息列表
                        message.what = 29
                        message.obj = jsonObject.getString("dataList")
                        this.myHandler.sendMessage(message)
                    } else {
                        //获取失败，返回错误信息
                        message.what = -1
                        message.obj = jsonObject.getString("message")
                        this.myHandler.sendMessage(message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure, whether network, a non-JSON body or missing keys, goes through
                    // the same -1 path. The user sees the exception text, and the loading dialog
                    // is cleared when the error dialog closes.
                    this.myHandler.obtainMessage(-1, e.toString()).sendToTarget()
                }
            })
        infoListThread.start()
    }

    /**
     * 创建助手信息列表
     */
    private fun createHelperMessageList (helperMessageList: ArrayList<HelpModel>) {
        // Stored so the click listener can map positions back to models.
        this.helperMessageList = helperMessageList
        // 获取助手信息显示列表
        val helpView = this.findViewById<ListView>(R.id.helpList)
        this.helpView = helpView;
        // 将数据放在adapter里。
        val infoAdapter = HelpItemAdapter(this, this.helperMessageList)
        helpView.adapter = infoAdapter
        // 配置点击事件
        helpView.onItemClickListener = HelperViewListener()
        // Must run after the adapter is set, because the measurement reads its rows from the
        // adapter.
        setListViewHeightBasedOnChildren(helpView);
        // 隐藏加载框
        if (mLoadingDialog!!.isShowing) {
            // The dialog is only hidden here; onDestroy dismisses it.
            mLoadingDialog!!.hide()
        }

    }

    /**
     * Sets the ListView height to the sum of all row heights, plus one divider between each pair
     * of rows, plus top and bottom padding. Example: 3 rows of 100px, divider 2, padding 8 and 8
     * gives 300 + 4 + 16 = 320. With no rows the divider term is 0.
     */
    private fun setListViewHeightBasedOnChildren(listView: ListView) {
        // 获取ListView对应的Adapter
        val listAdapter: ListAdapter = listView.adapter
        var totalHeight = 0
        val len: Int = listAdapter.getCount()
        for (i in 0 until len) { // listAdapter.getCount()返回数据项的数目
            // Each row is inflated fresh with no convertView purely to be measured, and the view
            // is then discarded.
            val listItem: View = listAdapter.getView(i, null, listView)
            // measure(0, 0) passes an UNSPECIFIED spec for both dimensions, so each row reports
            // its natural height without any width constraint.
            listItem.measure(0, 0) // 计算子项View 的宽高
            totalHeight += listItem.measuredHeight // 统计所有子项的总高度
        }

        val params = listView.layoutParams
        params.height = (totalHeight
                + listView.dividerHeight * (len - 1).coerceAtLeast(0) + listView.paddingTop + listView.paddingBottom)
        // Assigning layoutParams back requests a new layout so the height takes effect.
        listView.layoutParams = params
    }

    inner class HelperViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            //选中列表中的某一信息
            val helperMessage = helperMessageList[position]
            val context = view!!.context
            val intent = Intent(context, ShowHelperMessageActivity().javaClass)
            // Only the id is passed, under the "helperMessageId" extra.
            intent.putExtra("helperMessageId", helperMessage.id)
            startActivity(intent)
        }
    }
}
