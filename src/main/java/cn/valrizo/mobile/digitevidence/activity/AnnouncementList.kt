/*
 * Shows the first page of announcements in a list. On create the activity opens a loading dialog
 * and starts a background thread. That thread posts a start/limit request with app credential
 * headers and turns the JSON reply into a Message for myHandler: code 25 carries the dataList
 * string, and -1 carries an error text. The handler runs on the main thread. It parses each entry
 * into an AnnouncementModel, binds the list to the ListView through ExtendAnnouncementItemAdapter
 * and hides the dialog. On -1 it shows an error dialog instead. mLoadingDialog must exist before
 * the thread starts, because both handler branches dereference it with !!.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.ExtendAnnouncementItemAdapter
import cn.valrizo.mobile.digitevidence.model.AnnouncementModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class AnnouncementList : AppCompatActivity() {
    /**
     * Rebuilt from scratch on each code-25 message and stays null until the first successful
     * reply.
     */
    private var announcementList : ArrayList<AnnouncementModel>? = null
    @SuppressLint("HandlerLeak")
    private val myHandler : Handler = object : Handler() {
            // Both branches touch views and the loading dialog, so the worker thread sends its
            // results here instead of updating the UI itself.
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    25 -> {
                        // Keeps only month, day, hour and minute, so a createDate whose local time
                        // is 5 March 14:07 renders as 03-05 14:07 and the year is dropped.
                        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("MM-dd HH:mm")
                        // msg.obj is the raw dataList string, parsed here on the main thread,
                        // outside the worker's try block.
                        val jsonArray = JSONArray(msg.obj.toString())
                        announcementList = ArrayList()
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val id = jsonObject.getString("id")
                            val title = jsonObject.getString("title")
                            // createDate is read as epoch milliseconds and formatted in the
                            // device's default time zone.
                            val d = sdf.format(Date(jsonObject.getLong("createDate")))
                            val content = jsonObject.getString("content")
                            val announcment = AnnouncementModel(
                                id,
                                title,
                                d,
                                content
                            )
                            announcementList!!.add(announcment)
                        }
                        val listview = findViewById<ListView>(R.id.announcementList)
                        listview!!.adapter = ExtendAnnouncementItemAdapter(
                            this@AnnouncementList,
                            announcementList!!
                        )
                        // Reached only after every entry has parsed without a JSONException.
                        mLoadingDialog!!.hide()
                    }
                    -1 -> {
                        DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@AnnouncementList)
                        if (mLoadingDialog!!.isShowing) {
                            mLoadingDialog!!.hide()
                        }
                    }
                }
            }
        }

    /**
     * Assigned in initAnnouncementList before the worker thread starts, so the handler's !! uses
     * find it set.
     */
    var mLoadingDialog: LoadingDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_list)
        initAnnouncementList()
    }

    override fun onDestroy() {
        // The ?. skips the call if no dialog was ever created, and dismiss removes the dialog's
        // window before the activity goes away.
        mLoadingDialog?.dismiss()
        super.onDestroy()
    }

    private fun initAnnouncementList() {
        val requestMap = HashMap<String, String>()
        // Asks for offset 0 with at most 10 items, which is the first page only.
        requestMap["start"] = "0"
        requestMap["limit"] = "10"
        val customHeader = HashMap<String, String>()
        // Credentials come from string resources and travel as request headers, not as form
        // fields.
        customHeader["appId"] = getString(R.string.appId)
        customHeader["appSecret"] = getString(R.string.appSecret)
        mLoadingDialog = WidgetUtils.getLoadingDialog(this)
            .setIconScale(0.4f)
            .setLoadingSpeed(8)
            .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        mLoadingDialog!!.show()
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    // This call blocks on network I/O, which Android does not allow on the main
                    // thread; that is why it runs inside this Thread.
                    val recv = HttpUtils.sendPostMessage(
                        "https://app.evidence-provider.example:8443/evidence//api/information/announcementList",
                        requestMap,
                        "UTF-8",
                        customHeader
                    )
                    val jsonRecv = JSONObject(recv)
                    // A false result means the server refused the request, and its message text
                    // becomes the body of the error dialog.
                    if (jsonRecv.getBoolean("result")) {
                        val msg = Message()
                        msg.what = 25
                        msg.obj = jsonRecv.getString("dataList")
                        myHandler.sendMessage(msg)
                    } else {
                        val msg = Message()
                        msg.what = -1
                        msg.obj = jsonRecv.getString("message")
                        myHandler.sendMessage(msg)
                    }
                } catch (ee: Exception) {
                    ee.printStackTrace()
                    // Any network or parse failure ends in the same -1 branch, carrying the
                    // exception's toString.
                    myHandler.obtainMessage(-1, ee.toString()).sendToTarget()
                }
            }
        }
        thread.start()
    }
}
