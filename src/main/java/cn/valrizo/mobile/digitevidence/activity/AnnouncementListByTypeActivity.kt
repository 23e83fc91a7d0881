/*
 * Lists the announcements of one type, named by the announcementTypeId intent extra, and opens a
 * tapped one in ShowAnnouncementActivity. When the extra is present, onCreate starts two
 * independent background threads. One fetches the type record and sends code 44 with its data; the
 * other fetches the first ten announcements and sends code 25 with the dataList. myHandler, on the
 * main thread, sets the title bar from the type name, or fills the ListView and attaches the click
 * listener, or shows an error dialog for -1. The replies may arrive in either order because each
 * branch updates a different view.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.ExtendAnnouncementItemAdapter
import cn.valrizo.mobile.digitevidence.model.AnnouncementModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class AnnouncementListByTypeActivity : AppCompatActivity() {
    /**
     * Filled by the code-25 branch. ItemClickListener indexes it by row position, which lines up
     * because the adapter is built from this same list.
     */
    private var announcementList : ArrayList<AnnouncementModel>? = null
    /**
     * Empty until onCreate copies the intent extra into it, and both requests send it.
     */
    private var announcementTypeId = ""
    /**
     * Written from the type reply and used only as the title bar text.
     */
    private var announcemenTypeName = ""

    @SuppressLint("HandlerLeak")
    private val myHandler : Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    44->{
                        // msg.obj is the type's data object as a JSON string, and only its name
                        // field is read.
                        val jsonObject = JSONObject(msg.obj.toString())
                        announcemenTypeName = jsonObject.getString("name")
                        val titleBar = findViewById<TitleBar>(R.id.titlebar)
                        titleBar.setTitle(announcemenTypeName)
                    }
                    -1 -> {
                        // The callback only dismisses the dialog, so the screen stays open with
                        // whatever has already loaded.
                        DialogUtils.showCallbackSimpleDialog("错误", msg.obj.toString(), this@AnnouncementListByTypeActivity, 0) { dialog, _ ->
                            dialog.dismiss()
                        }
                    }
                    25->{
                        // Same month-day hour:minute format as the plain list, in the default time
                        // zone, for example 03-05 14:07.
                        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("MM-dd HH:mm")
                        val jsonArray = JSONArray(msg.obj.toString())
                        announcementList = ArrayList()
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val id = jsonObject.getString("id")
                            val title = jsonObject.getString("title")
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
                            this@AnnouncementListByTypeActivity,
                            announcementList!!
                        )
                        // Attached together with the adapter, so announcementList is already set
                        // whenever a click arrives.
                        listview.onItemClickListener = ItemClickListener()
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_list_by_type)
        if (intent.hasExtra("announcementTypeId")) {
            // hasExtra is checked first, but getStringExtra still returns null, and !! throws, if
            // the extra is not a String.
            announcementTypeId = intent.getStringExtra("announcementTypeId")!!
            initAnnouncementType()
            initAnnouncementList()
        }
        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        // Wired outside the if, so the back arrow works even when no type id was passed and
        // nothing loads.
        titleBar.setLeftClickListener(LeftClickListener())
    }

    private fun initAnnouncementType(){
        val requestMap = HashMap<String, String>()
        // The type is looked up by the same id that filters the announcement list.
        requestMap["id"] = announcementTypeId
        val customHeader = HashMap<String, String>()
        customHeader["appId"] = getString(R.string.appId)
        customHeader["appSecret"] = getString(R.string.appSecret)
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    val recv = HttpUtils.sendPostMessage(
                        "https://app.evidence-provider.example:8443/evidence//api/common/getAnnouncementType",
                        requestMap,
                        "UTF-8",
                        customHeader
                    )
                    val jsonRecv = JSONObject(recv)
                    // On a false result the server's message goes to the shared -1 error dialog.
                    if (jsonRecv.getBoolean("result")) {
                        val msg = Message()
                        msg.what = 44
                        msg.obj = jsonRecv.getString("data")
                        myHandler.sendMessage(msg)
                    } else {
                        val msg = Message()
                        msg.what = -1
                        msg.obj = jsonRecv.getString("message")
                        myHandler.sendMessage(msg)
                    }
                } catch (ee: Exception) {
                    // A failure of the type request is only printed and sends no message, so the
                    // title keeps its previous text.
                    ee.printStackTrace()
                }
            }
        }
        thread.start()
    }

    private fun initAnnouncementList() {
        val requestMap = HashMap<String, String>()
        // Same paging as the unfiltered list, offset 0 and at most 10 items, narrowed by type id.
        requestMap["announcementTypeId"] = announcementTypeId
        requestMap["start"] = "0"
        requestMap["limit"] = "10"
        val customHeader = HashMap<String, String>()
        customHeader["appId"] = getString(R.string.appId)
        customHeader["appSecret"] = getString(R.string.appSecret)
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    val recv = HttpUtils.sendPostMessage(
                        "https://app.evidence-provider.example:8443/evidence//api/information/announcementList",
                        requestMap,
                        "UTF-8",
                        customHeader
                    )
                    val jsonRecv = JSONObject(recv)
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
                    // Network or parse failures reach the -1 branch as the exception's text.
                    myHandler.obtainMessage(-1, ee.toString()).sendToTarget()
                }
            }
        }
        thread.start()
    }

    inner class ItemClickListener : AdapterView.OnItemClickListener {
        override fun onItemClick(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // position indexes the list the adapter was built from, so row n maps to
            // announcementList[n].
            val tmpAnnouncement = announcementList!![position]
            val announcementId = tmpAnnouncement.id
            val intent = Intent(view!!.context, ShowAnnouncementActivity().javaClass)
            // Only the selected announcement's id is passed on, under the key announcementId.
            intent.putExtra("announcementId", announcementId)
            startActivity(intent)
        }
    }

    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Closes this screen, which returns to the previous activity on the back stack.
            finish()
        }
    }
}
