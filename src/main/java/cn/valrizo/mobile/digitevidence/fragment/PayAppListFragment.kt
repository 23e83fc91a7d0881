/*
 * Fetches the current user's application fee records and shows them in a ListView, where tapping a
 * row opens that application's details. onCreateView inflates the layout, loads userId from the
 * "login" preferences and calls initPayAppList. That method posts on a background thread and sends
 * myHandler either the raw dataList string (what = 55) or an error text (what = -1). On the
 * handler's looper, the array is turned into AppFeeModel objects, with effectDate formatted as a
 * yyyy-MM-dd string, and passed to createPayAppList. createPayAppList stores the list in
 * appFeeList, toggles the empty-state views and attaches ItemClickListener, which finds the tapped
 * record by position in that same list.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.ShowAppInfoActivity
import cn.valrizo.mobile.digitevidence.adapter.AppFeeAdapter
import cn.valrizo.mobile.digitevidence.model.AppFeeModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class PayAppListFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var rootview : View? = null
    private var userId = ""
    /**
     * Null until the first successful response reaches createPayAppList; ItemClickListener indexes
     * into it by row position.
     */
    private var appFeeList:ArrayList<AppFeeModel>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootview = inflater.inflate(R.layout.fragment_pay_app_list, container, false);
        val settings = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        // The "" default means a missing key is sent as an empty userId rather than null.
        userId = settings.getString("userId","")!!
        initPayAppList()
        return rootview
    }
    /**
     * This is public, so it can be called again from outside; each call starts a new request, and
     * the list is rebuilt when the answer arrives.
     */
    fun initPayAppList(){
        val params = HashMap<String, String>()
        params["userId"] = userId
        params["start"] = "-1"
        params["limit"] = "-1"
        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // Network I/O runs off the main thread; results reach the views only through myHandler
        // messages.
        val httpLogin = Thread {
            try {
                val urls = "https://app.example:8443/evidence//api/app/userApplicationFeeList"
                val result = HttpUtils.sendPostMessage(urls, params, "UTF-8", headers)
                val resultObject: JSONObject
                resultObject = JSONObject(result)
                // A missing or non-boolean "result" throws, and the catch reports that as an
                // error.
                if (resultObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 55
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
                // Network errors, non-JSON bodies and missing keys all end up as a what = -1
                // message carrying the exception text.
                myHandler.obtainMessage(-1, e.toString()).sendToTarget()
            }
        }
        httpLogin.start()
    }
    private val myHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            // Late messages after detachment are ignored, because requireContext and the views
            // would no longer be usable.
            if (!isAdded) return
            when (msg.what) {
                -1 -> {
                    DialogUtils.showCallbackSimpleDialog("错误", msg.obj.toString(), requireContext(), 0) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                // 55 is the success code the background thread sends; only this handler reads it.
                55 -> {
                    val msgObj = msg.obj.toString()
                    val dataListObj = JSONArray(msgObj)
                    val appInfoList = ArrayList<AppFeeModel>()
                    // The formatter uses the device's default time zone and locale, so 0L shows as
                    // 1970-01-01 under UTC but 1969-12-31 under UTC-5.
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    for (i in 0 until dataListObj.length()) {
                        // Each element must be a JSON object with all the keys read below, or a
                        // JSONException is thrown here in the handler.
                        val dataItemObj = dataListObj[i] as JSONObject
                        val id = dataItemObj.getString("id")
                        val applicationId = dataItemObj.getString("applicationId")
                        val applicationName = dataItemObj.getString("applicationName")
                        val applicationIcon = dataItemObj.getString("applicationIcon")
                        val enterpriseId = dataItemObj.getString("enterpriseId")
                        val enterpriseName = dataItemObj.getString("enterpriseName")
                        val userId_ = dataItemObj.getString("userId")
                        val userTrueName = dataItemObj.getString("userTrueName")

                        // The value is read as epoch milliseconds for Date(long); getLong throws
                        // if it is missing or not numeric.
                        val beginTime = dataItemObj.getLong("effectDate")
                        val endTime = dataItemObj.getLong("effectDate")
                        val begin = sdf.format(Date(beginTime))
                        val end = sdf.format(Date(endTime))
                        val appInfo = AppFeeModel(id, applicationId, applicationName, applicationIcon, enterpriseId, enterpriseName, userId_, userTrueName, begin, end)
                        appInfoList.add(appInfo)
                    }
                    createPayAppList(appInfoList)
                }
            }

        }
    }
    fun createPayAppList(appFeeList: ArrayList<AppFeeModel>){
        // The parameter shadows the field; storing it first lets ItemClickListener read the same
        // list the adapter shows.
        this.appFeeList = appFeeList
        val emptyImageview : ImageView = rootview!!.findViewById(R.id.emptyImage)
        val msgtextview : TextView = rootview!!.findViewById(R.id.title)
        // With no records, only the empty image and title are shown and the list gets no adapter.
        if (appFeeList.size==0){
            emptyImageview.visibility = View.VISIBLE
            msgtextview.visibility = View.VISIBLE
        }else{
            emptyImageview.visibility = View.GONE
            msgtextview.visibility = View.GONE
            val oAppListView : ListView = rootview!!.findViewById(R.id.appList)
            val adapter = AppFeeAdapter(requireContext(),appFeeList)
            oAppListView.adapter = adapter
            oAppListView.onItemClickListener = ItemClickListener()
        }
    }
    inner class ItemClickListener:AdapterView.OnItemClickListener{
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // No login check is made here; the record's appId is sent under the same "appInfoId"
            // extra that the grid fragment uses.
            val appFeeModel = appFeeList!![position]
            val intent = Intent(requireContext(), ShowAppInfoActivity().javaClass)
            intent.putExtra("appInfoId", appFeeModel.appId)
            startActivity(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            PayAppListFragment().apply {
                // The two strings are stored in the arguments Bundle and read back in onCreate, so
                // they survive when the fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
