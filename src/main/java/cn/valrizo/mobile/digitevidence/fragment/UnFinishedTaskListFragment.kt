/*
 * Fetches the current user's unfinished tasks from a remote endpoint when the fragment is created,
 * then fills a list or shows an empty state once the reply arrives. onCreate reads userId from the
 * "login" preferences and then calls initTaskList. initTaskList shows a loading dialog and starts
 * a background thread for the POST. That thread never touches views. It sends myHandler a Message
 * with code 27 and the dataList JSON text, or code -1 and an error text. The handler parses the
 * data, binds the list and hides the dialog. mLoadingDialog is shared by both sides, so it must be
 * assigned before the thread starts.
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
 * Use the [UnFinishedTaskListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UnFinishedTaskListFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * This stays empty when no userId was stored, and the request is still sent with that empty
     * value.
     */
    private var userId: String = ""
    var mLoadingDialog: LoadingDialog? = null
    private var taskList: ArrayList<TaskModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        val sharedPreferences = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        userId = sharedPreferences.getString("userId","").toString()

        // The request starts before onCreateView inflates the layout, so all view lookups wait for
        // the handler's message.
        initTaskList()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_un_finished_task_list, container, false)
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs there rather than on the network thread.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Once the fragment is detached, requireActivity and requireContext would throw
            // IllegalStateException, so only the dialog is hidden.
            if (!isAdded) {
                mLoadingDialog?.hide()
                return
            }
            when (msg.what) {
                27 -> {
                    // createDate is read as epoch milliseconds, and a timestamp on 7 March at
                    // 14:05 local time becomes "03-07 14:05".
                    val sdf = SimpleDateFormat("MM-dd HH:mm")
                    val result = msg.obj.toString()
                    val taskArray = JSONArray(result)
                    // A fresh list is built for each reply. Every object must carry id, title,
                    // content and createDate, because getString and getLong throw JSONException
                    // otherwise.
                    taskList = arrayListOf()
                    for (i in 0 until taskArray.length()) {
                        val taskInstance = taskArray.getJSONObject(i)
                        val taskId = taskInstance.getString("id")
                        val title = taskInstance.getString("title")
                        val content = taskInstance.getString("content")
                        val createDate = taskInstance.getLong("createDate")
                        val createDateStr = sdf.format(Date(createDate))
                        val taskInfo = TaskModel(taskId,title,content,createDateStr)
                        taskList!!.add(taskInfo)
                    }
                    // The views are found through the activity, so each id resolves to its first
                    // match in the whole activity hierarchy.
                    var taskLayout = requireActivity().findViewById<LinearLayout>(R.id.taskLayout)
                    val emptyImage = requireActivity().findViewById<ImageView>(R.id.emptyImage)
                    val title = requireActivity().findViewById<TextView>(R.id.title)
                    // An empty dataList array hides the list and shows the empty image and title
                    // instead.
                    if (taskList!!.size > 0) {
                        taskLayout.visibility = View.VISIBLE
                        emptyImage.visibility = View.GONE
                        title.visibility = View.GONE
                    } else {
                        taskLayout.visibility = View.GONE
                        emptyImage.visibility = View.VISIBLE
                        title.visibility = View.VISIBLE
                    }
                    var listView = requireActivity().findViewById<ListView>(R.id.taskList)
                    // A new adapter is built over the new list for each reply rather than an
                    // existing one being updated.
                    val adapter = ExtendTaskItemAdapter(
                        requireContext(),
                        taskList!!
                    )
                    listView.adapter = adapter
                    mLoadingDialog!!.hide()
                }
                -1 -> {
                    val result = msg.obj.toString()
                    DialogUtils.showSimpleDialog("错误", result, requireContext())
                    if (mLoadingDialog!!.isShowing) {
                        mLoadingDialog!!.hide()
                    }
                }
            }
        }
    }


    private fun initTaskList() {
        // Every value, including offset 0 and limit 10, is sent as a string parameter.
        val taskParams = hashMapOf(
            "userId" to userId,
            "isFinished" to "false",
            "start" to "0",
            "limit" to "10"
        )
        // Both credentials come from string resources and are sent as request headers.
        val headers = hashMapOf(
            "appId" to getString(R.string.appId),
            "appSecret" to getString(R.string.appSecret)
        )
        //加载
        mLoadingDialog = WidgetUtils.getLoadingDialog(requireContext())
            ?.setIconScale(0.4f)
            ?.setLoadingSpeed(8)
            ?.setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        mLoadingDialog!!.show()
        // Android rejects network calls on the main thread, so the request runs on a separate
        // thread and hands its result back through myHandler.
        val getTaskListThread = Thread {
            try {
                val result = HttpUtils.sendPostMessage(
                    "https://api.example:8443/evidence//api/information/taskList",
                    taskParams,
                    "UTF-8",
                    headers
                )
                val resultJsonObject = JSONObject(result)
                // The boolean "result" field picks the path: true sends the dataList text with
                // code 27, false sends the message text with code -1.
                val resultCode = resultJsonObject.getBoolean("result")
                if (resultCode) {
                    val message = Message()
                    message.what = 27
                    message.obj = resultJsonObject.getString("dataList")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = resultJsonObject.getString("message")
                    myHandler.sendMessage(message)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                val message = Message()
                message.what = -1
                message.obj = e.toString()
                myHandler.sendMessage(message)
            }
        }
        getTaskListThread.start()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            UnFinishedTaskListFragment().apply {
                // These keys must match the ones onCreate reads back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
