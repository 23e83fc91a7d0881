/*
 * Loads announcement categories, each with a few of its announcements, from the server and shows
 * them in a list whose rows open a per-category screen. onCreate calls initAnnouncementTypeList,
 * which shows a loading dialog and posts the request on a background thread. That thread turns the
 * JSON reply into a Message that myHandler handles on the thread that created the fragment: code
 * 43 carries the category array and -1 carries an error text. The handler parses the payload into
 * models, sets the adapter and click listener, and closes the dialog. The dialog is created before
 * the thread starts because every handler branch dereferences it with !!.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.AnnouncementListByTypeActivity
import cn.valrizo.mobile.digitevidence.adapter.AnnouncementTypeAdapter
import cn.valrizo.mobile.digitevidence.adapter.ExtendAnnouncementItemAdapter
import cn.valrizo.mobile.digitevidence.model.AnnouncementModel
import cn.valrizo.mobile.digitevidence.model.AnnouncementTypeModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.dialog.LoadingDialog

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * These hold the same strings that newInstance and onCreate write and read as literals, so
 * changing one side alone breaks the argument hand-off.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [AnnouncementListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
@Suppress("DEPRECATION")
class AnnouncementListFragment : Fragment() {
    /**
     * Filled from the arguments in onCreate; nothing else in this class reads it.
     */
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Created in initAnnouncementTypeList before any reply can arrive; each handler branch closes
     * it.
     */
    private var mLoadingDialog: LoadingDialog? = null
    /**
     * Rebuilt from scratch each time a code 25 message arrives.
     */
    private var announcementList: ArrayList<AnnouncementModel>? = null // 通知列表
    /**
     * Rebuilt by each code 43 message; ItemClickListener maps a tapped row position to an index in
     * this list.
     */
    private var announcementTypeList: ArrayList<AnnouncementTypeModel>? = null // 通知分类列表
    // 定义一个handler来处理子线程返回数据与UI主线程之间的通信
    @SuppressLint("HandlerLeak")
    private val myHandler: Handler = object : Handler() {
        // Runs on the looper of the thread that built the fragment, so the UI is touched there and
        // not on the network thread.
        override fun handleMessage(msg: Message) {
            // The reply can arrive after the fragment is detached, and requireContext or
            // requireActivity would then throw.
            if (!isAdded) return
            when (msg.what) {
                -1 -> {
//                    调用服务器异常，或者系统异常，提示用户
                    val content = msg.obj.toString()
                    // The text is either the server's "message" field or the toString of an
                    // exception caught on the request thread.
                    DialogUtils.showSimpleDialog("错误", content, requireContext())
                    //判断当前是否在加载状态中
                    if (mLoadingDialog!!.isShowing)
                        mLoadingDialog!!.hide()
                }
                // Expects a flat JSON array of announcements with id, title, createDate as epoch
                // milliseconds, and content.
                25 -> {
                    // This formatter uses the device's default time zone.
                    val sdf = SimpleDateFormat("MM-dd HH:mm")
                    val dataListStr = msg.obj.toString()
                    val dataList = JSONArray(dataListStr)
                    announcementList = ArrayList()
                    for (index in 0 until dataList.length()) {
                        val announcementInfo = dataList.getJSONObject(index)
                        val announcementID = announcementInfo.getString("id")
                        val title = announcementInfo.getString("title")
                        val createTime = announcementInfo.getLong("createDate")
                        val createDate = Date(createTime)
                        // For example, createDate 0 formats as "01-01 00:00" when the default zone
                        // is UTC.
                        val announcementTimeStr = sdf.format(createDate)
                        val content = announcementInfo.getString("content")
                        val announcementModel =
                            AnnouncementModel(announcementID, title, announcementTimeStr, content)
                        announcementList!!.add(announcementModel)
                    }
                    // The list is looked up through the activity's views, so it is only found once
                    // the fragment's layout is attached to the activity.
                    val oListview = requireActivity().findViewById<ListView>(R.id.announcementList)!!
//                    将返回数据渲染到列表视图中
                    val extendAnnouncementItemAdapter =
                        ExtendAnnouncementItemAdapter(requireContext(), announcementList!!)
                    oListview.adapter = extendAnnouncementItemAdapter
                    //为Item添加点击实践
                    oListview.onItemClickListener = ItemClickListener()
                    mLoadingDialog!!.hide()
                }
                // Expects an array of categories, each with id, name and a nested announcementList
                // array in the same format as code 25.
                43 -> {
                    val sdf = SimpleDateFormat("MM-dd HH:mm")
                    val dataListStr = msg.obj.toString()
                    val dataList = JSONArray(dataListStr)
                    announcementTypeList = ArrayList()
                    for (index in 0 until dataList.length()) {
                        val announcementTypeInfo = dataList.getJSONObject(index)
                        val id = announcementTypeInfo.getString("id")
                        val name = announcementTypeInfo.getString("name")
                        // A new list per category, so each category owns only its own
                        // announcements.
                        val childAnnouncementList = ArrayList<AnnouncementModel>()
                        val childAnnouncementInfoList =
                            announcementTypeInfo.getJSONArray("announcementList")
                        for (i in 0 until childAnnouncementInfoList.length()) {
                            val announcementInfo = childAnnouncementInfoList.getJSONObject(i)
                            val announcementID = announcementInfo.getString("id")
                            val title = announcementInfo.getString("title")
                            val createTime = announcementInfo.getLong("createDate")
                            val createDate = Date(createTime)
                            val announcementTimeStr = sdf.format(createDate)
                            val content = announcementInfo.getString("content")
                            val announcementModel =
                                AnnouncementModel(announcementID, title, announcementTimeStr, content)
                            childAnnouncementList.add(announcementModel)
                        }
                        val announcementType = AnnouncementTypeModel(id, name, childAnnouncementList)
                        announcementTypeList!!.add(announcementType)
                    }
                    val oListview = requireActivity().findViewById<ListView>(R.id.announcementList)!!
//                    将返回数据渲染到列表视图中
                    val announcementTypeAdapter =
                        AnnouncementTypeAdapter(requireContext(), announcementTypeList!!)
                    // Rows follow the order of announcementTypeList, which keeps position indexes
                    // valid for ItemClickListener.
                    oListview.adapter = announcementTypeAdapter
                    //为Item添加点击实践
                    oListview.onItemClickListener = ItemClickListener()
                    mLoadingDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Lets other code read or swap the dialog that the handler later closes.
     */
    fun getMLoadingDialog(): LoadingDialog? {
        return mLoadingDialog
    }

    fun setMLoadingDialog(mLoadingDialog: LoadingDialog?) {
        this.mLoadingDialog = mLoadingDialog
    }

    /**
     * The request starts here, before onCreateView, so the reply may arrive while the view is
     * still being built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
        initAnnouncementTypeList()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_announcement_list, container, false)
        // The title bar's left text is hidden.
        var titleBar = view.findViewById<TitleBar>(R.id.titlebar)
        titleBar.leftText.visibility = View.GONE
        return view
    }

    /**
     * 通知分类列表初始化
     */
    private fun initAnnouncementTypeList() {
        // These values go to the server as form parameters; the comments give their meaning.
        val map: MutableMap<String, String> = HashMap()
        map["announcementCount"] = "3" // 每个分类查询几条数据
        map["start"] = "-1" // 从多少条开始
        map["limit"] = "-1" // 查询几条
        //构造头部信息
        val header: MutableMap<String, String> = HashMap()
        // Both header values come from string resources.
        header["appId"] = getString(R.string.appId)
        header["appSecret"] = getString(R.string.appSecret)
        //显示加载框
        mLoadingDialog = WidgetUtils.getLoadingDialog(requireContext())
            .setIconScale(0.4f)
            .setLoadingSpeed(8)
            //使用自定义的Loading图标
            .setLoadingIcon(R.drawable.logo)
        //设置文字
        mLoadingDialog!!.setTitle("正在加载...")
        // The dialog is shown before the thread starts, so a fast reply still finds it.
        mLoadingDialog!!.show()
        //启动线程提交请求
        val thread1 = Thread {
            // Any exception thrown here is reported to the handler with code -1.
            try {
//              1. 向服务器提交请求,并返回响应串
                val backMessage: String = HttpUtils.sendPostMessage(
                    "https://app.server.example:8443/evidence//api/common/extendAnnouncementTypeList",
                    map,
                    "UTF-8",
                    header
                )
//              2. 处理返回串
                val resultObject: JSONObject = JSONObject(backMessage)
                // If "result" is false, the server's "message" text goes to the handler under code
                // -1 instead of data.
                val isSuccess: Boolean = resultObject.getBoolean("result")
                if (isSuccess) {
                    // The array is passed on as a raw string and parsed on the handler thread.
                    val dataList: String = resultObject.getString("dataList")
                    val message: Message = Message()
                    message.what = 43
                    message.obj = dataList
                    myHandler.sendMessage(message)
                } else {
//                  请求失败，提示用户
                    val message: Message = Message()
                    message.what = -1
                    message.obj = resultObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                // Network errors and JSON errors, such as a missing "result" key, all end here and
                // reach the user through the -1 branch.
                e.printStackTrace()
                val message: Message = Message()
                message.what = -1
                message.obj = e.toString()
                myHandler.sendMessage(message)
            }

        }
        thread1.start()
    }




    /**
     * newInstance stores both values under "param1" and "param2", the keys onCreate reads back.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AnnouncementListFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    /**
     * List点击监听器
     */
    inner class ItemClickListener() : AdapterView.OnItemClickListener {
        override fun onItemClick(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Reads the id of the category at the tapped position and passes it to the next screen
            // as the "announcementTypeId" extra.
            val itemAnnouncementTypeId = announcementTypeList!![position].id
            val intent = Intent(view!!.context, AnnouncementListByTypeActivity()::class.java)
            intent.putExtra("announcementTypeId", itemAnnouncementTypeId)
            startActivity(intent)
        }
    }


}
