/*
 * Loads the user's finished tasks and shows them in a list, or an empty-state image and title when
 * there are none. onCreate reads userId and immediately calls initTaskList. initTaskList opens a
 * loading dialog and sends the request on a background thread. The reply reaches myHandler as what
 * 27 with the dataList text, or as what -1 with an error message. Case 27 builds TaskModel
 * entries, switches the visibility of the list and the empty state, and binds the adapter, finding
 * every view through the activity rather than this fragment's own view.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.ExtendTaskItemAdapter
import cn.valrizo.mobile.digitevidence.model.TaskModel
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
 * Use the [FinishedTaskListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FinishedTaskListFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Created in initTaskList during onCreate; both handler cases dereference it with !!.
     */
    var mLoadingDialog: LoadingDialog? = null
    /**
     * Filled in onCreate before initTaskList reads it into the request.
     */
    private var userId: String = ""
    /**
     * Rebuilt from scratch on every 27 message.
     */
    private var taskList: ArrayList<TaskModel>? = null
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // A detached fragment cannot use requireActivity(), so a late reply only closes the
            // dialog.
            if (!isAdded) {
                mLoadingDialog?.hide()
                return
            }
            when (msg.what) {
                27 -> {
                    // Creation times show as month-day hour:minute in the default time zone, with
                    // no year.
                    val sdf = SimpleDateFormat("MM-dd HH:mm")
                    // dataList arrives as a string (getString in the worker) and is parsed into an
                    // array here.
                    val json = JSONArray(msg.obj.toString())
                    taskList = ArrayList()
                    for (i in 0 until json.length()) {
                        val task = json.getJSONObject(i)
                        val id = task.getString("id")
                        val title = task.getString("title")
                        val content = task.getString("content")
                        // createDate is read as epoch milliseconds.
                        val creatDate = sdf.format(Date(task.getLong("createDate")))
                        taskList!!.add(TaskModel(id, title, content, creatDate))
                    }
                    // These ids are looked up in the activity's whole view tree, so they must be
                    // present there when the reply is handled.
                    val taskLayoutView = requireActivity().findViewById<LinearLayout>(R.id.taskLayout)
                    val emptyImageView = requireActivity().findViewById<ImageView>(R.id.emptyImage)
                    val emptyTextView = requireActivity().findViewById<TextView>(R.id.title)
                    // A non-empty list shows the task layout and hides the empty image and title;
                    // zero tasks reverse all three.
                    if (taskList!!.size > 0) {
                        taskLayoutView.visibility = LinearLayout.VISIBLE
                        emptyImageView.visibility = ImageView.GONE
                        emptyTextView.visibility = TextView.GONE
                    } else {
                        taskLayoutView.visibility = LinearLayout.GONE
                        emptyImageView.visibility = ImageView.VISIBLE
                        emptyTextView.visibility = TextView.VISIBLE
                    }
                    val listview = requireActivity().findViewById<ListView>(R.id.taskList)!!
                    // The adapter is set even for zero tasks, so any rows from an earlier reply
                    // are replaced.
                    listview.adapter = ExtendTaskItemAdapter(requireContext(), taskList!!)
                    mLoadingDialog!!.hide()
                }
                -1 -> {
                    //异常提醒
                    val message = msg.obj.toString()
                    DialogUtils.showSimpleDialog("错误", message, requireContext())

                    //加载失败隐藏加载框
                    if(mLoadingDialog!!.isShowing){
                        mLoadingDialog!!.hide()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Missing preferences give "", which is still sent as the userId.
        userId = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
            .getString("userId", "").toString()
        // The request starts in onCreate, before this fragment inflates its view, which is why the
        // handler looks views up through the activity.
        initTaskList()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_finished_task_list, container, false)
    }

    private fun initTaskList() {
        val map: MutableMap<String, String> = HashMap()
        map["userId"] = userId
        // Asks for finished tasks from offset 0 with a page size of 10; no further pages are
        // requested.
        map["isFinished"] = "true"
        map["start"] = "0"
        map["limit"] = "10"
        val headerMap: MutableMap<String, String?> = HashMap()
        headerMap["appId"] = getString(cn.valrizo.mobile.digitevidence.R.string.appId)
        headerMap["appSecret"] = getString(cn.valrizo.mobile.digitevidence.R.string.appSecret)
        // requireContext works here because onCreate runs while the fragment is attached.
        mLoadingDialog = WidgetUtils.getLoadingDialog(requireContext())
            .setIconScale(0.4f)
            .setLoadingSpeed(8)
            .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        mLoadingDialog!!.show()
        // The network call runs off the main thread, and results come back only through myHandler.
        val thread = Thread {
            try {
                //网络访问
                val returnContent = HttpUtils.sendPostMessage(
                    "https://app.evidence.example:8443/evidence//api/information/taskList",
                    map, "UTF-8", headerMap
                )
                //请求结果
                val returnMessage = JSONObject(returnContent)
                // A missing or non-boolean "result" throws, and the catch reports it as -1.
                val isSuccess = returnMessage.getBoolean("result")
                if (isSuccess) {
                    val msg = Message()
                    msg.what = 27
                    // Sent as raw text and parsed on the main thread in case 27.
                    msg.obj = returnMessage.getString("dataList")
                    myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = returnMessage.getString("message")
                    myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                // Any failure, from the network or from JSON parsing, becomes a -1 message
                // carrying the exception text.
                e.printStackTrace()
                val msg = Message()
                msg.what = -1
                msg.obj = e.toString()
                myHandler.sendMessage(msg)
            }
        }
        thread.start()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FinishedTaskListFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FinishedTaskListFragment().apply {
                // These arguments are read back in onCreate, just before the request is started.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
