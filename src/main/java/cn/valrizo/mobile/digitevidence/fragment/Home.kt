/*
 * Builds the home screen. On view creation it checks for a Wi-Fi or mobile connection, then starts
 * background threads that POST to the evidence server, each with the same appId and appSecret
 * headers. Each thread wraps its JSON reply in a Message whose what code names the section: 31
 * banner, 9 industries, 7 recent apps, 27 tasks, 29 helper messages, 43 announcement types, and -1
 * for a server-side error. It posts that Message to myHandler, which parses the dataList and fills
 * the matching GridView or ListView. Replies can arrive in any order, even after the fragment has
 * gone. The login values from the "login" SharedPreferences decide which sections are requested or
 * hidden, and the inner listeners turn taps into activity launches, the camera permission request
 * or calls on MainActivity.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.AnnouncementListByTypeActivity
import cn.valrizo.mobile.digitevidence.activity.HelperMessageListActivity
import cn.valrizo.mobile.digitevidence.activity.IndustryAppListActivity
import cn.valrizo.mobile.digitevidence.activity.LoginActivity
import cn.valrizo.mobile.digitevidence.activity.PersonAppLogListActivity
import cn.valrizo.mobile.digitevidence.activity.QrcodeActivity
import cn.valrizo.mobile.digitevidence.activity.SearchResultActivity
import cn.valrizo.mobile.digitevidence.activity.ShowAnnouncementActivity
import cn.valrizo.mobile.digitevidence.activity.ShowAppInfoActivity
import cn.valrizo.mobile.digitevidence.activity.ShowHelperMessageActivity
import cn.valrizo.mobile.digitevidence.activity.UserAppListActivity
import cn.valrizo.mobile.digitevidence.adapter.AnnouncementItemAdapter
import cn.valrizo.mobile.digitevidence.adapter.BannerAdapter
import cn.valrizo.mobile.digitevidence.adapter.ExtendXUISimpleAdapter
import cn.valrizo.mobile.digitevidence.adapter.HelpItemAdapter
import cn.valrizo.mobile.digitevidence.adapter.IndustryItemAdapter
import cn.valrizo.mobile.digitevidence.adapter.ShortcutItemAdapter
import cn.valrizo.mobile.digitevidence.adapter.SimpleAppAdapter
import cn.valrizo.mobile.digitevidence.adapter.TaskItemAdapter
import cn.valrizo.mobile.digitevidence.model.AnnouncementModel
import cn.valrizo.mobile.digitevidence.model.AnnouncementTypeModel
import cn.valrizo.mobile.digitevidence.model.AppModel
import cn.valrizo.mobile.digitevidence.model.HelpModel
import cn.valrizo.mobile.digitevidence.model.IndustryModel
import cn.valrizo.mobile.digitevidence.model.IotResource
import cn.valrizo.mobile.digitevidence.model.TaskModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.adapter.simple.AdapterItem
import com.xuexiang.xui.widget.banner.recycler.BannerLayout
import com.xuexiang.xui.widget.popupwindow.popup.XUISimplePopup

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date

import kotlin.jvm.JvmStatic
import kotlin.random.Random

import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The fragment is its own banner click callback, and createBannerList registers it on the
 * BannerAdapter.
 */
class Home : Fragment(), BannerLayout.OnBannerItemClickListener {
    /**
     * Entries of the plus-button popup. Their order is the position that initMenuPopup's callback
     * switches on: 0 for the camera scan and 1 for MainActivity.toAnnouncement.
     */
    var menuItems: Array<AdapterItem> = arrayOf(
        AdapterItem("扫一扫", R.drawable.scan),
        AdapterItem("智能助手", R.drawable.helper)
    )

    /**
     * Built in initMenuPopup and shown by ClickListener; it stays null when onCreateView takes the
     * offline path, and in that case no click listener is attached either.
     */
    private var mMenuPopup: XUISimplePopup<*>? = null
    var list = ArrayList<IotResource>()
    /**
     * Replaced by createIndustryList. ExtendGridViewListener indexes it by grid position, so it
     * must stay the same list the adapter shows.
     */
    var industryList = ArrayList<IndustryModel>()
    var shortcutList = ArrayList<IotResource>()
    /**
     * Rebuilt by createCommonView on each reply and read by CommonGridViewListener by tile
     * position, including the appended "更多" tile.
     */
    var commonAppInfoList = ArrayList<AppModel>()
    var announcementList = ArrayList<AnnouncementModel>()
    /**
     * Backs both the announcement ListView adapter and ListViewListener, so a tapped row maps to
     * the type at the same index.
     */
    var announcementTypeList = ArrayList<AnnouncementTypeModel>()
    /**
     * Set by createTaskList only when the task reply is non-empty.
     */
    var taskList = ArrayList<TaskModel>()
    /**
     * Assigned from createHelperMessageList; HelperViewListener reads the tapped row's id from it.
     */
    var helpList = ArrayList<HelpModel>()
    private var bannerLayout: BannerLayout? = null
    private var bannerAdapter: BannerAdapter? = null
    /**
     * Parallel to redirectUrls, and both are filled by the code-31 branch of myHandler. Index i
     * holds the full image URL and the redirect string of the same banner, so onItemClick can look
     * up a redirect by banner position.
     */
    private var urls = arrayOf<String>()
    private var redirectUrls = arrayOf<String>()
    /**
     * Icon and label arrays are read by the same index in onCreateView, so both must keep equal
     * length and order. GridViewListener treats position 0 as the scan and 1 as the evidence
     * entry.
     */
    private var shortcuts = arrayOf(R.mipmap.scan, R.mipmap.showcert)
    private var shortcutItems = arrayOf("扫一扫", "数字证据")
    private var shortcutView: GridView? = null
    private var funcView: GridView? = null
    private var taskView: GridView? = null
    private var announcementView: ListView? = null
    private var helpView: ListView? = null
    private var param1: String? = null
    private var param2: String? = null
    /**
     * An empty userId hides the task and common-app sections and makes the evidence shortcut ask
     * for login first. An empty userName sends the task "more" link to LoginActivity.
     */
    private var userName = ""
    private var password = ""
    private var userId = ""
    /**
     * Registered near the end of onCreateView. The popup and shortcut handlers dereference it with
     * !!, which holds because those handlers are attached in the same call and taps only arrive
     * after the view is returned.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments come from newInstance; without them both params stay null.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onResume() {
        super.onResume()

        // The same "login" file is read again in onResume.
        val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        // userId is not re-read here, so the sections gated on it keep the state decided when the
        // view was created, until onCreateView runs again.
        userName = sp.getString("userName", "").toString()
        password = sp.getString("password", "").toString()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The login values are read before anything else, because the section setup below branches
        // on userId.
        var sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        userName = sp.getString("userName", "").toString()
        password = sp.getString("password", "").toString()
        userId = sp.getString("userId", "").toString()
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // Only Wi-Fi and mobile count as connected. No active network, or a network of any other
        // type, leaves isConnect false.
        var isConnect = false
        val cwjManager =
            requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (cwjManager != null) {
            val networkInfo = cwjManager.activeNetworkInfo
            if (networkInfo != null) {
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    isConnect = true
                } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    isConnect = true
                }
            }
        }
        // Offline path: after the error dialog the inflated layout is returned as is. No request
        // is sent, no listener is attached and no permission launcher is registered.
        if (!isConnect) {
            DialogUtils.showSimpleDialog("错误", "请联网后重新进入", requireContext())
            return view
        }

        // 初始化轮播
        initBannerList()

        // 初始化 快捷功能模块
        shortcutView = view.findViewById(R.id.shortcutView)
        // Each pass pairs an icon and a label from the same index and gives the tile a colour from
        // randomColor.
        for (index in shortcuts.indices) {
            shortcutList.add(IotResource(shortcuts[index], shortcutItems[index], randomColor()))
        }
        // The tile positions here are the ones GridViewListener switches on.
        shortcutView!!.adapter = ShortcutItemAdapter(requireContext(), shortcutList)
        shortcutView!!.onItemClickListener = GridViewListener()

        //初始化加号按钮
        initMenuPopup()
        // The plus icon's ClickListener branch shows mMenuPopup, which initMenuPopup has just
        // built.
        val additionIconButton = view.findViewById<ImageView>(R.id.additionIcon)
        additionIconButton.setOnClickListener(ClickListener())

        // 初始化 功能列表
        initFunctionList()

        // 初始化 任务列表
        if (TextUtils.isEmpty(userId)) {
            // Logged-out users get the task block hidden without a request. When logged in,
            // myHandler can still hide the block later if the server returns no tasks.
            val layout: LinearLayout = view.findViewById(R.id.taskLayout)
            layout.visibility = View.GONE
        } else {
            initTaskList()
        }

        // 初始化 助手信息
        initHelperMessageList()

        // 常用功能展示
        if (!TextUtils.isEmpty(userId)) {
            // The recent-app request is keyed by userId. createCommonView then shows or hides
            // commonLayout depending on the reply.
            initCommonView()
        } else {
            val layout: LinearLayout = view.findViewById(R.id.commonLayout)
            layout.visibility = View.GONE
        }

        // 初始化 更多消息
        val moreView: TextView = view.findViewById(R.id.announcementMore)
        // The three "more" links share ClickListener, which dispatches on the view id.
        moreView.setOnClickListener(ClickListener())
        val taskMoreView: TextView = view.findViewById(R.id.taskMore)
        taskMoreView.setOnClickListener(ClickListener())
        val helperMoreView: TextView = view.findViewById(R.id.helperMore)
        helperMoreView.setOnClickListener(ClickListener())

        // 初始化搜索框
        val searchTxt: SearchView = view.findViewById(R.id.txtSearch)
        // The submit button is enabled and the field starts expanded, so
        // QueryListener.onQueryTextSubmit can be triggered by the button. clearFocus leaves the
        // field unfocused as the page appears.
        searchTxt.isSubmitButtonEnabled = true
        searchTxt.isIconifiedByDefault = false
        searchTxt.clearFocus()
        searchTxt.setOnQueryTextListener(QueryListener())

        // 初始化 公告类型列表
        initAnnouncementTypeList()

        // 初始化权限操作
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // Permission is granted. Continue the action or workflow in your
                // app.
                Log.w("Test123", "StartActivity")
                // When the camera permission is granted, the QR code scanner opens; when it is
                // denied, only an error dialog is shown.
                val intent = Intent(requireActivity(), QrcodeActivity::class.java)
                startActivity(intent)
            } else {
                // Tell the user that the camera permission is unavailable.
                DialogUtils.showSimpleDialog("错误", "无法获取摄像头权限", requireContext(), 0)
            }
        }
        // The lists are filled later, as each reply reaches myHandler; the view is returned before
        // any of them.
        return view
    }

    /**
     * Requests the announcement types with start and limit both -1, the same values the banner and
     * industry requests send. The dataList string goes to myHandler as code 43, or the server's
     * message as -1. Any exception, including a reply without a result key, is only printed, so
     * the section stays empty.
     */
    private fun initAnnouncementTypeList() {
        var param: MutableMap<String, String> = HashMap<String, String>()
        param["start"] = "-1"
        param["limit"] = "-1"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = requireContext().getString(R.string.appId)
        headerMap["appSecret"] = requireContext().getString(R.string.appSecret)
        // The network call runs off the main thread; views are touched only later, inside
        // myHandler.
        val thread = Thread {
            try {
                val returnContent =
                    HttpUtils.sendPostMessage(
                        "https://server.example:8443/evidence//api/common/announcementTypeList",
                        param, "UTF-8", headerMap
                    )
                val jsonObject = JSONObject(returnContent)
                val message = Message()
                if (jsonObject.getBoolean("result")) {
                    message.what = 43
                    message.obj = jsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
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
     * The popup adapter is built from menuItems, so the callback's position indexes that array.
     */
    private fun initMenuPopup() {
        mMenuPopup =
            XUISimplePopup<XUISimplePopup<*>>(context, ExtendXUISimpleAdapter(requireContext(), menuItems)).create(
                { xuiAdapter, item, position ->
                    when (position) {
                        // This asks for the camera permission first; the launcher callback opens
                        // QrcodeActivity only when it is granted.
                        0 -> requestPermissionLauncher!!.launch(Manifest.permission.CAMERA)
                        1 -> {
                            // activity is cast to MainActivity, so this entry relies on that class
                            // hosting the fragment.
                            val parentActivity = activity as MainActivity?
                            parentActivity!!.toAnnouncement()
                        }
                        else -> {}
                    }
                }
            )
        // The list and the popup window both get the black colour resource as background.
        mMenuPopup!!.listView.setBackgroundResource(R.color.color_black)
        mMenuPopup!!.popupWindow.setBackgroundDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.color.color_black
            )
        )
    }

    /**
     * Same request pattern as the other init methods. A successful reply becomes code 31, which
     * fills urls and redirectUrls before the banner is created.
     */
    private fun initBannerList() {
        var param: MutableMap<String, String> = HashMap<String, String>()
        param["start"] = "-1"
        param["limit"] = "-1"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = requireContext().getString(R.string.appId)
        headerMap["appSecret"] = requireContext().getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnContent =
                    HttpUtils.sendPostMessage(
                        "https://server.example:8443/evidence//api/information/bannerList",
                        param, "UTF-8", headerMap
                    )
                val jsonObject = JSONObject(returnContent)
                val message = Message()
                if (jsonObject.getBoolean("result")) {
                    message.what = 31
                    message.obj = jsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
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
     * The banner position indexes redirectUrls. A redirect has the form "kind,id": for
     * "announcement,42" the split gives ["announcement","42"] and opens ShowAnnouncementActivity
     * with announcementId "42", while "announcementType,7" opens the list for type 7. The kind is
     * matched ignoring case, an empty redirect does nothing, and any other kind is ignored.
     */
    override fun onItemClick(position: Int) {
        val redirect = redirectUrls[position]
        if (!TextUtils.isEmpty(redirect)) {
            val arrUrls = redirect.split(",")
            if (StringUtils.equalsIgnoreCase(arrUrls[0], "announcement")) {
                val intent = Intent(requireContext(), ShowAnnouncementActivity::class.java)
                intent.putExtra("announcementId", arrUrls[1])
                startActivity(intent)
            } else if (StringUtils.equalsIgnoreCase(arrUrls[0], "announcementType")) {
                val intent = Intent(requireContext(), AnnouncementListByTypeActivity::class.java)
                intent.putExtra("announcementTypeId", arrUrls[1])
                startActivity(intent)
            }
        }
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, so handleMessage
     * runs there. Every worker thread in this class posts its reply here.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Replies can arrive after the fragment is detached or its view is destroyed. Dropping
            // them here keeps requireView and requireContext below from throwing.
            if (!isAdded || this@Home.view == null) return
            when (msg.what) {
                //行业列表
                9 -> {
                    // Each entry needs id, name and icon. getString throws on a missing key, and
                    // it does so on the handler's thread, outside the worker's try block.
                    val jsonArray = JSONArray(msg.obj.toString())
                    val industryModelList = ArrayList<IndustryModel>()
                    for (i in 0 until jsonArray.length()) {
                        val json: JSONObject = jsonArray[i] as JSONObject
                        val industryId = json.getString("id")
                        val industryName = json.getString("name")
                        val industryIcon = json.getString("icon")
                        industryModelList.add(IndustryModel(industryName, industryId, industryIcon))
                    }
                    createIndustryList(industryModelList)
                }
                // Only the id, name and icon of each app log are kept; the two middle AppModel
                // fields are left empty.
                7 -> {
                    val jsonArray = JSONArray(msg.obj.toString())
                    val appModelList = ArrayList<AppModel>()
                    for (i in 0 until jsonArray.length()) {
                        val json: JSONObject = jsonArray[i] as JSONObject
                        val appId = json.getString("appInfoId")
                        val appName = json.getString("appInfoName")
                        val appIcon = json.getString("appInfoIcon")
                        appModelList.add(AppModel(appId, appName, "", "", appIcon))
                    }
                    createCommonView(appModelList)
                }
                25 -> {
                    val jsonArray = JSONArray(msg.obj.toString())
                    val announcementModelList = ArrayList<AnnouncementModel>()
                    // createDate is read as epoch milliseconds and formatted in the device's
                    // default time zone as year/month/day hour:minute.
                    var sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
                    for (i in 0 until jsonArray.length()) {
                        val json: JSONObject = jsonArray[i] as JSONObject
                        val announcementId = json.getString("id")
                        val announcementTitle = json.getString("title")
                        val creatDate = json.getLong("createDate")
                        val announcementCreateDate = sdf.format(Date(creatDate))
                        announcementModelList.add(
                            AnnouncementModel(
                                announcementId,
                                announcementTitle,
                                announcementCreateDate
                            )
                        )
                    }
                    createAnnouncementList(announcementModelList)
                }
                43 -> {
                    val jsonArray = JSONArray(msg.obj.toString())
                    val announcementTypeModelList = ArrayList<AnnouncementTypeModel>()
                    for (i in 0 until jsonArray.length()) {
                        val json: JSONObject = jsonArray[i] as JSONObject
                        val announcementTypeId = json.getString("id")
                        val announcementTypeTitle = json.getString("name")
                        // Each type starts with an empty announcement list; only id and name come
                        // from the server.
                        val list = ArrayList<AnnouncementModel>()
                        val announcementType = AnnouncementTypeModel(
                            announcementTypeId,
                            announcementTypeTitle,
                            list
                        )
                        announcementTypeModelList.add(announcementType)
                    }
                    createAnnouncementTypeList(announcementTypeModelList)
                }
                27 -> {
                    val jsonArray = JSONArray(msg.obj.toString())
                    val taskModelList = ArrayList<TaskModel>()
                    for (i in 0 until jsonArray.length()) {
                        val json: JSONObject = jsonArray[i] as JSONObject
                        val taskId = json.getString("id")
                        val taskTitle = json.getString("title")
                        // Every task gets the same fixed status label, which matches the
                        // isFinished=false filter of initTaskList.
                        val taskModel = TaskModel(taskId, taskTitle, "待完成")
                        taskModelList.add(taskModel)
                    }
                    // An empty reply hides the whole task block instead of showing an empty grid.
                    if (taskModelList.size == 0) {
                        val layout: LinearLayout = requireView().findViewById(R.id.taskLayout)
                        layout.visibility = View.GONE
                    } else {
                        createTaskList(taskModelList)
                    }
                }
                29 -> {
                    val jsonArray = JSONArray(msg.obj.toString())
                    // This local list shadows the helpList field; createHelperMessageList assigns
                    // it to the field.
                    val helpList = ArrayList<HelpModel>()
                    for (i in 0 until jsonArray.length()) {
                        val json: JSONObject = jsonArray[i] as JSONObject
                        val helpId = json.getString("id")
                        val helpTitle = json.getString("title")
                        val help = HelpModel(helpId, helpTitle)
                        helpList.add(help)
                    }
                    createHelperMessageList(helpList)
                }
                31 -> {
                    val jsonArray = JSONArray(msg.obj.toString())
                    // Both arrays are reallocated at the reply's length, so their indices line up
                    // with banner positions.
                    urls = Array(jsonArray.length()) { "" }
                    redirectUrls = Array(jsonArray.length()) { "" }
                    for (i in 0 until jsonArray.length()) {
                        val json: JSONObject = jsonArray[i] as JSONObject
                        val fileName = json.getString("image")
                        val redirect = json.getString("redirect")
                        // Each image file name is appended to the uploads/banner path on the same
                        // server.
                        urls[i] =
                            "https://server.example:8443/evidence//uploads/banner/" + fileName
                        redirectUrls[i] = redirect
                    }
                    createBannerList()
                }
                -1 -> {
                    // A failed result from any request lands here. Its message text is shown in a
                    // dialog whose only action dismisses it.
                    val errorMsg = msg.obj.toString()
                    DialogUtils.showCallbackSimpleDialog(
                        "错误",
                        errorMsg,
                        context!!,
                        0
                    ) { dialog, which -> dialog.dismiss() }
                }
                else -> {}
            }
        }
    }

    //banner轮播加载
    private fun createBannerList() {
        // Arrays.copyOf passes a fresh copy of urls as the varargs, so a later reply that
        // reassigns urls leaves this adapter's array alone.
        bannerLayout = requireView().findViewById(R.id.homeBanner)
        bannerAdapter = BannerAdapter(requireContext(), *Arrays.copyOf(urls, urls.size))
        bannerLayout!!.setAdapter(bannerAdapter)
        // Banner taps route to this fragment's onItemClick.
        bannerAdapter!!.setOnBannerItemClickListener(this)
    }

    //功能列表加载
    private fun initFunctionList() {
        // Only enabled industries are requested; a successful reply is handled as code 9.
        var param: MutableMap<String, String> = HashMap<String, String>()
        param["isEnabled"] = "true"
        param["start"] = "-1"
        param["limit"] = "-1"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = requireContext().getString(R.string.appId)
        headerMap["appSecret"] = requireContext().getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnContent =
                    HttpUtils.sendPostMessage(
                        "https://server.example:8443/evidence//api/common/industryList",
                        param, "UTF-8", headerMap
                    )
                val jsonObject = JSONObject(returnContent)
                val message = Message()
                if (jsonObject.getBoolean("result")) {
                    message.what = 9
                    message.obj = jsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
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

    private fun createIndustryList(industryList: ArrayList<IndustryModel>) {
        this.industryList = industryList
        funcView = requireView().findViewById<GridView>(R.id.funcView)
        funcView!!.adapter = IndustryItemAdapter(requireContext(), this.industryList)
        funcView!!.onItemClickListener = ExtendGridViewListener()
        // The height is recomputed from the measured rows for 5 columns. That count must match the
        // grid's column count in the layout for the row arithmetic to hold.
        setGridViewHeightBasedOnChildren(funcView!!, 5)
    }

    //公告列表加载
    private fun createAnnouncementList(announcementList: ArrayList<AnnouncementModel>) {
        this.announcementList = announcementList
        announcementView = requireView().findViewById<ListView>(R.id.announcementList)
        announcementView!!.onItemClickListener = ListViewListener()
        setListViewHeightBasedOnChildren(announcementView!!)
    }

    //接收公告类型的加载
    private fun createAnnouncementTypeList(announcementTypeList: ArrayList<AnnouncementTypeModel>) {
        // The same list backs the adapter and ListViewListener, keeping row positions and types
        // aligned.
        this.announcementTypeList = announcementTypeList
        announcementView = requireView().findViewById<ListView>(R.id.announcementList)
        announcementView!!.adapter =
            AnnouncementItemAdapter(requireContext(), this.announcementTypeList)
        announcementView!!.onItemClickListener = ListViewListener()
        setListViewHeightBasedOnChildren(announcementView!!)
    }

    //个人常用功能加载
    private fun initCommonView() {
        // start 0 and limit 4 ask for at most four recent apps. createCommonView adds the "更多"
        // tile only when four or more come back.
        var param: MutableMap<String, String> = HashMap<String, String>()
        param["userId"] = userId
        param["start"] = "0"
        param["limit"] = "4"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = requireContext().getString(R.string.appId)
        headerMap["appSecret"] = requireContext().getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnContent =
                    HttpUtils.sendPostMessage(
                        "https://server.example:8443/evidence//api/app/userAppLogList",
                        param, "UTF-8", headerMap
                    )
                val jsonObject = JSONObject(returnContent)
                val message = Message()
                if (jsonObject.getBoolean("result")) {
                    message.what = 7
                    message.obj = jsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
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

    private fun createCommonView(appInfoList: ArrayList<AppModel>) {
        val layout: LinearLayout = requireView().findViewById(R.id.commonLayout)
        if (appInfoList.size == 0) {
            layout.visibility = View.GONE
        } else {
            layout.visibility = View.VISIBLE
            val commonAppView = requireView().findViewById<GridView>(R.id.commonView)
            // A fresh list is built for each reply, so repeated replies do not pile up tiles.
            commonAppInfoList = ArrayList()
            var index = 0
            for (m in appInfoList) {
                // index advances in step with the loop, so oAppInfo is the same element as m. Only
                // id, name and icon are copied.
                val oAppInfo = appInfoList[index++]
                commonAppInfoList.add(
                    AppModel(
                        oAppInfo.id,
                        oAppInfo.appName,
                        "",
                        "",
                        oAppInfo.appIcon
                    )
                )
            }
            if (appInfoList.size >= 4) {
                // The appended tile's id is "更多", which CommonGridViewListener checks in order to
                // open the full app list instead of a single app.
                commonAppInfoList.add(AppModel("更多", "更多", "", "", "2131230925"))
            }
            commonAppView.adapter = SimpleAppAdapter(requireContext(), commonAppInfoList)
            commonAppView.onItemClickListener = CommonGridViewListener()
        }
    }

    //待办任务列表加载
    private fun initTaskList() {
        // Requests up to three unfinished tasks for userId. A successful reply is handled as code
        // 27.
        var param: MutableMap<String, String> = HashMap<String, String>()
        param["userId"] = userId
        param["isFinished"] = "false"
        param["start"] = "0"
        param["limit"] = "3"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = requireContext().getString(R.string.appId)
        headerMap["appSecret"] = requireContext().getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnContent =
                    HttpUtils.sendPostMessage(
                        "https://server.example:8443/evidence//api/information/taskList",
                        param, "UTF-8", headerMap
                    )
                val jsonObject = JSONObject(returnContent)
                val message = Message()
                if (jsonObject.getBoolean("result")) {
                    message.what = 27
                    message.obj = jsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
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

    private fun createTaskList(taskList: ArrayList<TaskModel>) {
        this.taskList = taskList
        taskView = requireView().findViewById<GridView>(R.id.taskList)
        // TaskViewListener ignores the position, so this list only feeds the adapter.
        taskView!!.adapter = TaskItemAdapter(requireContext(), taskList)
        taskView!!.onItemClickListener = TaskViewListener()
    }

    // 智能助手条目初始化
    private fun initHelperMessageList() {
        var param: MutableMap<String, String> = HashMap<String, String>()
        // Requests the first three helper messages with no user filter, so this also runs for
        // logged-out users; the reply is code 29.
        param["start"] = "0"
        param["limit"] = "3"
        val headerMap = HashMap<String, String>()
        headerMap["appId"] = requireContext().getString(R.string.appId)
        headerMap["appSecret"] = requireContext().getString(R.string.appSecret)
        val thread = Thread {
            try {
                val returnContent =
                    HttpUtils.sendPostMessage(
                        "https://server.example:8443/evidence//api/information/helperMessageList",
                        param, "UTF-8", headerMap
                    )
                val jsonObject = JSONObject(returnContent)
                val message = Message()
                if (jsonObject.getBoolean("result")) {
                    message.what = 29
                    message.obj = jsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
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

    private fun createHelperMessageList(helperMessageList: ArrayList<HelpModel>) {
        helpList = helperMessageList
        helpView = requireView().findViewById<ListView>(R.id.helpList)
        helpView!!.adapter = HelpItemAdapter(requireContext(), helpList)
        helpView!!.onItemClickListener = HelperViewListener()
        // The list is resized to fit all its rows after the adapter is set, because the
        // measurement reads items from that adapter.
        setListViewHeightBasedOnChildren(helpView!!)
    }

    /**
     * One listener serves several views and dispatches on view id; an id not in the when is
     * ignored.
     */
    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.additionIcon -> {
                    // showDown places the popup below the tapped plus icon.
                    mMenuPopup!!.showDown(v)
                }
                R.id.announcementMore -> {
                    val parentActivity = activity as MainActivity?
                    parentActivity!!.toAnnouncement()
                }
                // An empty userName opens LoginActivity; otherwise MainActivity.toTask is called.
                R.id.taskMore -> if (TextUtils.isEmpty(userName)) {
                    val intent = Intent(requireContext(), LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val parentActivity = activity as MainActivity?
                    parentActivity!!.toTask()
                }
                R.id.helperMore -> {
                    val intent = Intent(requireContext(), HelperMessageListActivity::class.java)
                    startActivity(intent)
                }
                R.id.txtSearch -> {
                    val searchTxt: SearchView = v.findViewById(R.id.txtSearch)
                    searchTxt.query
                }
            }
        }
    }

    /**
     * Positions follow the shortcuts and shortcutItems arrays: 0 is the scan, 1 is the evidence
     * entry, and any other position does nothing.
     */
    inner class GridViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when (position) {
                0 -> {

                    // This goes through the same permission launcher as the popup's scan entry, so
                    // both paths end in QrcodeActivity only on a granted permission.
                    requestPermissionLauncher!!.launch(Manifest.permission.CAMERA)
                }
                1 -> {
                    // Without a userId, a confirm dialog offers login. Only confirming opens
                    // LoginActivity; cancelling just closes the dialog.
                    if (TextUtils.isEmpty(userId)) {
                        DialogUtils.showCallbackConfirmDialog(
                            "提示", "此功能需要用户登录后才能访问，请确认是否登录？",
                            requireContext(),
                            { dialog, which ->
                                val intent = Intent(requireContext(), LoginActivity::class.java)
                                startActivity(intent)
                                dialog.dismiss()
                            }, { dialog, which -> dialog.dismiss() }
                        )
                    } else {
                        val intent = Intent(requireContext(), PersonAppLogListActivity::class.java)
                        startActivity(intent)
                    }
                }
                else -> {}
            }
        }
    }

    inner class ExtendGridViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The position indexes industryList, the same list createIndustryList gave the
            // adapter.
            val data = industryList[position]

            val intent = Intent(view!!.context, IndustryAppListActivity::class.java)
            intent.putExtra("industryId", data.id)
            startActivity(intent)
        }
    }

    inner class ListViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The tapped type's id opens its announcement list.
            val data = announcementTypeList[position]

            val intent = Intent(view!!.context, AnnouncementListByTypeActivity::class.java)
            intent.putExtra("announcementTypeId", data.id)
            startActivity(intent)
        }
    }

    //定义初始化后的随机颜色
    private fun randomColor(): Int {
        // Each channel is drawn uniformly from 0 to 255 and Color.rgb makes the result opaque; for
        // example, 255, 0, 0 yields pure red.
        val rnd = Random
        val red = rnd.nextInt(256)
        val green = rnd.nextInt(256)
        val blue = rnd.nextInt(256)
        return Color.rgb(red, green, blue)
    }

    /**
     * 按每行第一个条目的高度累加，重新计算GridView的高度
     */
    private fun setGridViewHeightBasedOnChildren(
        gridView: GridView,
        columns: Int
    ) {
        val gridViewAdapter: ListAdapter = gridView.adapter
        var totalHeight = 0
        val len = gridViewAdapter.count

        var i = 0
        while (i < len) {
            // Skips every item that is not the first of its row, so only one item per row is
            // measured.
            if (i % columns != 0) {
                ++i
                continue
            }
            val listItem = gridViewAdapter.getView(i, null, gridView)
            // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height,
            // independent of the grid's width.
            listItem.measure(0, 0)

            // item高度
            totalHeight += listItem.measuredHeight
            i++
        }
        val params = gridView.layoutParams
        // With 12 items and 5 columns, indices 0, 5 and 10 are measured and (12 + 4) / 5 - 1 = 2
        // vertical spacings are added between the 3 rows.
        params.height = totalHeight + gridView.verticalSpacing * ((len + columns - 1) / columns - 1)
        gridView.layoutParams = params
    }

    private fun setListViewHeightBasedOnChildren(listView: ListView) {
        val listAdapter: ListAdapter = listView.adapter
        var totalHeight = 0
        val len = listAdapter.count
        for (i in 0 until len) {
            val listItem = listAdapter.getView(i, null, listView)
            listItem.measure(0, 0) // 计算子项View 的宽高
            totalHeight += listItem.measuredHeight // 统计所有子项的总高度
        }
        val params = listView.layoutParams
        // Example: rows of 60, 60 and 80 px with 2 px dividers and 10 px top and bottom padding
        // give 200 + 2 * 2 + 20 = 224 px.
        params.height = totalHeight + listView.dividerHeight * (len - 1) + listView.paddingTop + listView.paddingBottom
        listView.layoutParams = params
    }

    inner class TaskViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Every task row calls MainActivity.toTask, whatever the position.
            val parentActivity = activity as MainActivity?
            parentActivity!!.toTask()
        }
    }

    inner class HelperViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The position indexes helpList, which createHelperMessageList also gave the adapter.
            val data = helpList[position]
            val intent = Intent(view!!.context, ShowHelperMessageActivity::class.java)
            intent.putExtra("helperMessageId", data.id)
            startActivity(intent)
        }
    }

    inner class QueryListener : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            // An empty or null query is ignored. Otherwise the text goes to SearchResultActivity
            // as "name" and the field loses focus.
            if (!TextUtils.isEmpty(query)) {
                val intent = Intent(requireContext(), SearchResultActivity::class.java)
                intent.putExtra("name", query!!)
                startActivity(intent)
                val searchTxt: SearchView = requireView().findViewById(R.id.txtSearch)
                searchTxt.clearFocus()
            }
            // Returning true marks the submit as handled, so SearchView does not run its own
            // default action for it.
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            return true
        }
    }

    inner class CommonGridViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val data = commonAppInfoList[position]
            // An id of "更多" selects UserAppListActivity, and every other id opens
            // ShowAppInfoActivity. Both receive the id as appInfoId.
            val intent = Intent(view!!.getContext(), if (data.id == "更多") UserAppListActivity::class.java else ShowAppInfoActivity::class.java)
            intent.putExtra("appInfoId", data.id)
            startActivity(intent)
        }
    }

    /**
     * The factory stores both params in the arguments Bundle under the keys that onCreate reads
     * back.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            Home().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
