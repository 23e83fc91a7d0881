/*
 * Shows the enterprises linked to the logged-in user as a list of certificate entries.
 * onCreateView inflates the layout, stores it in rootView and calls initEnterpriseList. That
 * method opens a loading dialog and fetches the list on a background thread. The thread reports
 * back to myHandler with what 3 and the JSON array, or with what -1 and an error text. Case 3
 * calls createEnterpriseList, which builds the CertModel rows, binds the adapter, sizes the
 * ListView and closes the dialog, so rootView and mLoadingDialog must already be set when a reply
 * arrives.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.ListView

import androidx.fragment.app.Fragment

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.EnterpriseStampItemAdapter
import cn.valrizo.mobile.digitevidence.model.CertModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [EnterpriseStampFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class EnterpriseStampFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    private var rootView: View? = null
    /**
     * Built in initEnterpriseList; the handler and createEnterpriseList dereference it with !!, so
     * they rely on that having run first.
     */
    var mLoadingDialog: LoadingDialog? = null
    /**
     * Replaced by a fresh ArrayList on every createEnterpriseList call, so a second reply does not
     * append to the first one's entries.
     */
    var list: ArrayList<CertModel>? = ArrayList()
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * the worker thread only talks to the UI through messages sent here.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Once the fragment is detached, activity!! and requireContext() would fail, so a late
            // reply only closes the dialog.
            if (!isAdded) {
                mLoadingDialog?.hide()
                return
            }
            when (msg.what) {
                -1 -> {
                    //异常提醒
                    mLoadingDialog!!.hide()
                    // obj holds either the server's message field or the exception text built by
                    // the worker.
                    val message = msg.obj.toString()
                    DialogUtils.showSimpleDialog("错误", message, activity!!)
                }
                3 -> {
                    if (msg.obj != null) {
                        // The worker sends a JSONArray, which is turned back into text and parsed
                        // again here.
                        val dataList = JSONArray(msg.obj.toString())
                        createEnterpriseList(dataList)
                    } else {
                        // With no payload the list stays as it was and only the dialog is closed.
                        mLoadingDialog!!.hide()
                    }
                }
                -2 -> {
                    val message = msg.obj.toString()
                    DialogUtils.showSimpleDialog("错误", message, requireContext())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments exist only when the fragment came from newInstance; otherwise both params stay
        // null.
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
        val view = inflater.inflate(R.layout.fragment_enterprise_stamp, container, false)
        // Kept so that createEnterpriseList, which runs later from the handler, can find the
        // ListView.
        rootView = view
        initEnterpriseList(view)
        return view
    }

    private fun initEnterpriseList(v: View) {
        // userId comes from the "login" preferences; if it is absent, "" is sent and the request
        // still goes out.
        val userId = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
            .getString("userId", "").toString()
        val map: MutableMap<String, String> = HashMap()
        map["userId"] = userId
        val headerMap: MutableMap<String, String?> = HashMap()
        headerMap["appId"] = v.context.getString(R.string.appId)
        headerMap["appSecret"] = v.context.getString(R.string.appSecret)
        mLoadingDialog = WidgetUtils.getLoadingDialog(v.context)
            .setIconScale(0.4f)
            .setLoadingSpeed(8)
            .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        // The dialog is shown before the thread starts, so every handler path that calls hide has
        // a dialog to close.
        mLoadingDialog!!.show()
        val thread1 = Thread {
                try {
                    //网络访问
                    val returnContent = HttpUtils.sendGetMessage(
                        "https://app.evidence.example:8443/evidence//api/account/userEnterpriseList",
                        map, "UTF-8", headerMap
                    )
                    //请求结果
                    val returnMessage = JSONObject(returnContent)
                    // getBoolean throws when "result" is missing or not boolean, and the catch
                    // below turns that into a what -1 message.
                    val isSuccess = returnMessage.getBoolean("result")
                    if (isSuccess) {
                        val msg = Message()
                        msg.what = 3
                        // getJSONArray throws when dataList is missing or not an array, and that
                        // also ends in the -1 branch.
                        msg.obj = returnMessage.getJSONArray("dataList")
                        myHandler.sendMessage(msg)
                    } else {
                        val msg = Message()
                        msg.what = -1
                        msg.obj = returnMessage.getString("message")
                        myHandler.sendMessage(msg)
                    }
                } catch (e: Exception) {
                    // Any network or parse failure becomes a -1 message, so the dialog is hidden
                    // and the error text is shown.
                    e.printStackTrace()
                    val msg = Message()
                    msg.what = -1
                    msg.obj = e.toString()
                    myHandler.sendMessage(msg)
                }
            }
        thread1.start()
    }

    /**
     * Must run on the main thread after onCreateView, because it touches rootView and the adapter.
     */
    fun createEnterpriseList(jsonArray: JSONArray) {
        val mobile = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
            .getString("userName", "").toString()
        // Both dates arrive as epoch milliseconds and are formatted in the device's default time
        // zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        list = ArrayList()
        var d: Date
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray[i] as JSONObject
            d = Date(item.getLong("effectDate"))
            val effectDate = sdf.format(d)
            d = Date(item.getLong("expireDate"))
            val expireDate = sdf.format(d)
            // The validity text joins the two formatted dates with "至" between them.
            val effectPeriod = "$effectDate 至 $expireDate"
            val subjectOrgan = item.getString("name")
            val subjectOrganId = item.getString("id")
            val organizationCode = item.getString("enterpriseCode")
            val legalPerson = item.getString("legalPerson")
            // Every entry gets an empty ID-number field, the same issuer label, type 2 and the
            // stored userName as mobile.
            val legalPersonIdcardNo = ""
            val issuer = "证书颁发者：国密SM2 示例机构"
            // list was assigned just above, so this check always passes.
            if (list != null) {
                (list as ArrayList<CertModel>).add(CertModel(0,
                    subjectOrganId,
                    subjectOrgan,
                    organizationCode,
                    legalPerson,
                    effectPeriod,
                    legalPersonIdcardNo,
                    issuer,
                    2,
                    "",
                    mobile,
                    0))
            }
        }
        val listview = rootView!!.findViewById<ListView>(R.id.enterpriseList)!!
        listview.adapter = EnterpriseStampItemAdapter(requireContext(), list!!)
        // The ListView is set to the full height of all its rows so it shows every row at once.
        setGridViewHeightBasedOnChildren(listview)
        mLoadingDialog!!.hide()
    }

    /**
     * Inflates each row through adapter.getView with no recycled view, measures it with
     * UNSPECIFIED specs (0, 0) and sums the heights; for example, three rows measuring 120 px each
     * give 360.
     */
    private fun setGridViewHeightBasedOnChildren(listview: ListView) {
        val listAdapter: ListAdapter = listview.adapter
        var totalHeight = 0
        val len = listAdapter.count
        for (i in 0 until len) {
            val listItem: View = listAdapter.getView(i, null, listview)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeightAndState
        }
        val params: ViewGroup.LayoutParams = listview.layoutParams
        // An empty adapter yields a total of 0, so the list collapses to no height.
        params.height = totalHeight
        listview.layoutParams = params
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment EnterpriseStampFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            EnterpriseStampFragment().apply {
                // Values placed in the arguments Bundle are read back in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
