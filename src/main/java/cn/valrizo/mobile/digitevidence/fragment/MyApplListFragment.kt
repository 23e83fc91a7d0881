/*
 * Loads the signed-in user's applications from the server and shows them in a grid. onCreateView
 * inflates the layout, reads userId from the "login" shared preferences and calls initAppList,
 * which sends the request on a background thread. That thread hands myHandler either the raw
 * dataList JSON string (what = 7) or an error text (what = -1). The handler runs on the looper of
 * the thread that created the fragment, turns the array into AppModel objects and passes them to
 * createAppList. createAppList stores the list in appInfoList, switches between the empty state
 * and the grid, and attaches GridViewListener, which looks up the tapped item by position in that
 * stored list.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.LoginActivity
import cn.valrizo.mobile.digitevidence.activity.ShowAppInfoActivity
import cn.valrizo.mobile.digitevidence.adapter.IndustryAppItemAdapter
import cn.valrizo.mobile.digitevidence.model.AppModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import org.json.JSONArray
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MyApplListFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var rootView : View? = null
    /**
     * Stays empty when the preferences hold no "userId"; GridViewListener treats an empty value as
     * not signed in and asks the user to log in.
     */
    private var userId = ""
    /**
     * Null until the first successful response reaches createAppList; click handling indexes into
     * it by grid position.
     */
    private var appInfoList : ArrayList<AppModel> ?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_my_appl_list, container, false);
        val settings = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        // The "" default means a missing key gives an empty id rather than null.
        userId = settings.getString("userId","")!!
        // The request is sent from onCreateView, so every time the view is recreated the list is
        // fetched again.
        initAppList()
        return rootView
    }
    private fun initAppList(){
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["start"] = "-1"
        params["limit"] = "-1"
        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // Network I/O must stay off the main thread, so it runs on a plain Thread and reaches the
        // views only through messages to myHandler.
        val httpLogin = Thread {
            try {
                val urls = "https://app.example:8443/evidence//api/app/userAppLogList"
                val result = HttpUtils.sendPostMessage(urls, params, "UTF-8", headers)
                val resultObject: JSONObject
                resultObject = JSONObject(result)
                // getBoolean throws JSONException when "result" is missing or not boolean, and the
                // catch below turns that into an error message.
                if (resultObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 7
                    // The array travels as a string and is parsed again on the handler's thread.
                    message.obj = resultObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = resultObject.getString("message")
                    myHandler.sendMessage(message)

                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, whether network, a non-JSON body or a missing key, becomes a what =
                // -1 message that carries the exception text.
                myHandler.obtainMessage(-1, e.toString()).sendToTarget()
            }
        }
        httpLogin.start()
    }
    private val myHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            // Messages that arrive after the fragment is detached are dropped, because
            // requireContext would throw.
            if (!isAdded) return
            when (msg.what) {
                -1 -> {
                    DialogUtils.showCallbackSimpleDialog("错误", msg.obj.toString(), requireContext(), 0) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                7 -> {
                    val msgObj = msg.obj.toString()
                    val dataListObj = JSONArray(msgObj)
                    // This local list shadows the field; it only replaces the field once
                    // createAppList runs.
                    val appInfoList = ArrayList<AppModel>()
                    for (i in 0 until dataListObj.length()) {
                        val dataItemObj = dataListObj[i] as JSONObject
                        // getString throws JSONException if any of these five keys is absent from
                        // an element.
                        val appInfoId = dataItemObj.getString("appInfoId")
                        val appInfoName = dataItemObj.getString("appInfoName")
                        val enterpriseName = dataItemObj.getString("enterpriseName")
                        val appInfoDescription = dataItemObj.getString("appInfoRemark")
                        val appInfoIcon = dataItemObj.getString("appInfoIcon")
                        val appInfo = AppModel(appInfoId, appInfoName, enterpriseName, appInfoDescription, appInfoIcon)
                        appInfoList.add(appInfo)
                    }
                    createAppList(appInfoList)
                }

            }
        }
    }
    private fun createAppList(appInfoList: ArrayList<AppModel>){
        this.appInfoList = appInfoList
        // rootView is set in onCreateView before initAppList starts the request, so it is non-null
        // whenever a response is handled.
        val emptyImage : ImageView = rootView!!.findViewById(R.id.emptyImage)
        val message : TextView = rootView!!.findViewById(R.id.title)
        // An empty array shows the empty image and title and leaves the grid without an adapter,
        // so nothing can be clicked.
        if (appInfoList.size==0){
            emptyImage.visibility = View.VISIBLE
            message.visibility = View.VISIBLE
        }else{
            emptyImage.visibility = View.GONE
            message.visibility = View.GONE
            val myAppList : GridView = rootView!!.findViewById(R.id.appList)
            val adapter = IndustryAppItemAdapter(requireContext(), this.appInfoList!!);
            myAppList.adapter = adapter;
            // The listener reads the field set above, so a click position indexes the same list
            // that was given to the adapter.
            myAppList.onItemClickListener = GridViewListener()
        }
    }
    inner class GridViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // With no stored userId, a tap opens a dialog whose button starts LoginActivity and
            // then closes the dialog.
            if (TextUtils.isEmpty(userId)) {
                DialogUtils.showCallbackSimpleDialog("提醒", "本应用需要登录，请登录后进入", view!!.context, 1) { dialog, _ ->
                    val intent = Intent(requireContext(), LoginActivity().javaClass)
                    startActivity(intent)
                    dialog.dismiss()
                }
            } else {
                // When signed in, the tapped app's id is passed to ShowAppInfoActivity under
                // "appInfoId".
                val appInfo = appInfoList!![position]
                val intent = Intent(requireContext(), ShowAppInfoActivity().javaClass)
                intent.putExtra("appInfoId", appInfo.id)
                startActivity(intent)
            }
        }

    }
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                MyApplListFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
