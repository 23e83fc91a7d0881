/*
 * Shows the logged-in user's routine log entries in a list. onCreate reads userId from the "login"
 * preferences, and initMessageList either sends the user to LoginActivity when none is stored or
 * fetches the list with a GET request on a background thread. The thread posts the JSON array as a
 * string to MyHandler. The handler parses it on the main thread, and createMessageList turns each
 * entry into a RoutineLogModel and sets the list adapter. Request failures reach the same handler
 * and show as an error dialog.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.RoutineLogItemAdapter
import cn.valrizo.mobile.digitevidence.model.RoutineLogModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class RoutineLogListActivity : AppCompatActivity(){

    private var userId="";
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        val sharedPreferences = getSharedPreferences("login", MODE_PRIVATE)
        userId = sharedPreferences.getString("userId", "").toString()
        setContentView(R.layout.activity_routine_log_list)
        initMessageList()
        val titleBar =findViewById<TitleBar>(R.id.titlebar);
        titleBar.setLeftClickListener(LeftClickListener());
    }

    private fun initMessageList(){
        // With no stored user there is nothing to fetch, so the screen opens login and finishes
        // itself so it does not stay on the back stack.
        if(TextUtils.isEmpty(userId)){
            val intent = Intent(this, LoginActivity::class.java);
            startActivity(intent);
            finish();
        }else{
            val params = HashMap<String, String>();
            params["userId"] = userId;
            val headers = HashMap<String, String>()
            headers["appId"] = getString(R.string.appId);
            headers["appSecret"] = getString(R.string.appSecret);
            // The request runs on a worker thread, and results reach the UI only through MyHandler
            // messages.
            val thread1 = Thread {
                try {
                    val returnContent = HttpUtils.sendGetMessage("https://app.evidence-platform.example:8443/evidence//api/routine/routineLogList", params, "UTF-8", headers)
                    val jsonObject =JSONObject(returnContent!!);
                    if(jsonObject.getBoolean("result")){
                        val message = Message()
                        message.what = 8
                        // The array crosses threads as a string and is parsed again in the
                        // handler.
                        message.obj = jsonObject.getJSONArray("dataList").toString()
                        MyHandler.sendMessage(message)
                    }else{
                        val message = Message()
                        message.what = -1
                        message.obj = jsonObject.getString("message")
                        MyHandler.sendMessage(message)
                    }

                } catch (e:Exception) {
                    e.printStackTrace();
                    val message = Message()
                    message.what = -1
                    // e.message can be null, so toString is the fallback and the dialog always has
                    // some text.
                    message.obj = e.message ?: e.toString()
                    MyHandler.sendMessage(message)
                }
            }

            thread1.start()

        }
    }

    // -1: show the error message, 8: log list received
    private val MyHandler = object : Handler() {
        // MyHandler is bound to the main thread's looper because the activity creates it there, so
        // building the list and the adapter here touches views on the UI thread.
        override fun handleMessage(msg: Message) {
            when (msg.what){
                -1 ->{
                    DialogUtils.showSimpleDialog("错误",msg.obj.toString(),this@RoutineLogListActivity);
                }
                8 ->{
                    val jsonArray = JSONArray(msg.obj.toString());
                    createMessageList(jsonArray);
                }
            }
        }
    }

    /**
     * Each element must be a JSONObject with all nine keys, because getString, getLong and getInt
     * throw JSONException when a key is absent; an empty array gives an empty list.
     */
    fun createMessageList(jsonArray: JSONArray){
        // createDate is read as epoch milliseconds and formatted in the device's default time
        // zone, so 09:05 local time on March 7 displays as "03-07 09:05".
        val sdf = SimpleDateFormat("MM-dd HH:mm")
        val routineLogList = ArrayList<RoutineLogModel>()
        for(i in 0 until jsonArray.length()){
            val jsonObject = jsonArray.get(i) as JSONObject
            routineLogList.add(RoutineLogModel(jsonObject.getString("appId"), jsonObject.getString("appName"),
                jsonObject.getString("appIcon"), sdf.format(Date(jsonObject.getLong("createDate"))),
                jsonObject.getString("tag"), jsonObject.getInt("logType"), jsonObject.getInt("certType"),
                jsonObject.getString("userTrueName"), jsonObject.getString("enterpriseName")))
        }
        // Each call replaces the adapter with a new one built from the current list.
        findViewById<ListView>(R.id.routineLogList).adapter = RoutineLogItemAdapter(this, routineLogList)
    }

    inner class LeftClickListener : View.OnClickListener{
        override fun onClick(v: View) {
            finish();
        }
    }
}
