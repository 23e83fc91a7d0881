/*
 * Loads the logged-in user's routine log entries into a list, or shows an empty-state image and
 * title when there are none. onCreate reads userId from the login preferences and opens
 * LoginActivity if it is empty; otherwise it calls initRoutineLogList. That method shows a loading
 * dialog and sends the paged request on a worker thread. The worker reports to myHandler as
 * message 8 with the dataList JSON, or as -1 with error text. The handler rebuilds routineLogList,
 * toggles the empty state and hides the dialog, which onDestroy later dismisses.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.RoutineLogItemAdapter
import cn.valrizo.mobile.digitevidence.model.RoutineLogModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class PersonAppLogListActivity : AppCompatActivity() {

    private var userId = ""
    /**
     * start and limit form the paging window sent to the server. Neither is reassigned here, so
     * each request asks for entries from offset 0 with at most 10 items.
     */
    private var limit: Int = 10
    private var start = 0
    private var routineLogList : ArrayList<RoutineLogModel>? = null
    /**
     * Assigned in initRoutineLogList before the worker starts, so any message reaching the handler
     * finds it non-null, which its !! calls rely on.
     */
    var mLoadingDialog: LoadingDialog? = null

    /**
     * Constructed along with the activity on the main thread, so it uses that thread's looper and
     * handleMessage may update views.
     */
    private val myHandler = object : Handler(){
        override fun handleMessage(msg: Message) {
            when(msg.what){
                8 -> {
                    // Epoch milliseconds are shown as month-day and hour:minute in the default
                    // time zone, with no year.
                    val sdf = SimpleDateFormat("MM-dd HH:mm")
                    val strLog = msg.obj.toString()
                    val jsonArray = JSONArray(strLog)
                    routineLogList = ArrayList()
                    for(i in 0 until jsonArray.length()){
                        val jsonObject = jsonArray.getJSONObject(i)
                        val appId = jsonObject.getString("appId")
                        val appName = jsonObject.getString("appName")
                        val appIcon = jsonObject.getString("appIcon")
                        val dateL = jsonObject.getLong("createDate")
                        val logDate = sdf.format(Date(dateL))
                        val tag = jsonObject.getString("tag")
                        val logType = jsonObject.getInt("logType")
                        val certType = jsonObject.getInt("certType")
                        val enterpriseName = jsonObject.getString("enterpriseName")
                        val userTrueName = jsonObject.getString("userTrueName")
                        val routineLog = RoutineLogModel(appId,appName,appIcon,logDate,tag,logType,certType,userTrueName,enterpriseName)
                        routineLogList!!.add(routineLog)
                    }
                    val emptyImage = findViewById<ImageView>(R.id.emptyImage)
                    val title = findViewById<TextView>(R.id.title)
                    // Every response replaces the whole list, so an empty array brings up the
                    // empty-state views even after earlier data.
                    if(jsonArray.length()==0){
                        emptyImage.visibility = View.VISIBLE
                        title.visibility = View.VISIBLE
                    }else{
                        emptyImage.visibility = View.GONE
                        title.visibility = View.GONE
                    }
                    val listview = findViewById<ListView>(R.id.routineLogList)
                    listview.adapter = RoutineLogItemAdapter(this@PersonAppLogListActivity,routineLogList!!)
                    // The dialog is only hidden here; it is dismissed in onDestroy.
                    mLoadingDialog!!.hide()
                }
                -1 -> {
                    // The text is the server's message, or the exception string when it comes from
                    // the worker's catch block.
                    DialogUtils.showSimpleDialog("错误",msg.obj.toString(),this@PersonAppLogListActivity)
                    if(mLoadingDialog!!.isShowing){
                        mLoadingDialog!!.hide()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_app_log_list)
        userId = getSharedPreferences("login",Context.MODE_PRIVATE).getString("userId","").toString()
        // An empty value, which includes the default when the preference is absent, sends the user
        // to login, and no request is made.
        if(TextUtils.isEmpty(userId)){
            var intent = Intent(this,LoginActivity().javaClass)
            startActivity(intent)
        }else{
            initRoutineLogList()
        }
    }

    override fun onDestroy() {
        // The ?. covers the login path, where no dialog is ever created; dismiss removes the
        // dialog's window before the activity goes away.
        mLoadingDialog?.dismiss()
        super.onDestroy()
    }

    private fun initRoutineLogList(){
        val params = HashMap<String,String>()
        params["userId"] = userId
        params["start"] = start.toString()
        params["limit"] = limit.toString()
        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        mLoadingDialog = WidgetUtils.getLoadingDialog(this)
            .setIconScale(0.4F)
            .setLoadingSpeed(8)
            .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        // Shown before the thread starts, so it stays visible for the whole request and the
        // handler can hide it on either outcome.
        mLoadingDialog!!.show()
        val activity = this
        val thread = Thread(Runnable {
            try {
                val returnContent = HttpUtils.sendPostMessage("https://api.example:8443/evidence//api/routine/routineLogList",params,"UTF-8",
                    headers)
                val result = JSONObject(returnContent)

                if(result.getBoolean("result")){
                    val message = Message()
                    message.what = 8
                    // getString returns the array's JSON text, which the handler parses again.
                    message.obj = result.getString("dataList")
                    activity.myHandler.sendMessage(message)
                }else{
                    val message = Message()
                    message.what = -1
                    message.obj = result.getString("message")
                    activity.myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An exception also reaches the user: obtainMessage builds a -1 message with the
                // exception's text, and the handler shows it and hides the loading dialog.
                activity.myHandler.obtainMessage(-1, e.toString()).sendToTarget()
            }
        })
        thread.start()
    }
}
