/*
 * Fetches the enterprises linked to the logged-in user and shows them as a list, opening
 * ConfirmEnterpriseActivity for the entry that is tapped. onCreate wires the title bar's back
 * action and calls initEnterpriseList. That method reads the stored userId, checks connectivity,
 * then sends the request on a background thread. The worker passes the outcome to myHandler as
 * message 50 with the dataList JSON, or as -1 with the server's message. The handler then builds
 * the rows through createEnterpriseList, and the click listener indexes enterpriseList by
 * position, so it must match the adapter's contents.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.EnterpriseItemAdapter
import cn.valrizo.mobile.digitevidence.model.EnterpriseModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.utils.NetUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class MyEnterpriseListActivity : AppCompatActivity() {

    private var userId = ""
    /**
     * Replaced with a new list on each createEnterpriseList call; ItemClickListener reads it by
     * clicked position, so it must stay the same list that was given to the adapter.
     */
    private var enterpriseList : ArrayList<EnterpriseModel>? = ArrayList()

    /**
     * Built with the no-argument Handler constructor while the activity is created on the main
     * thread, so handleMessage runs there and may update views. Code 50 carries the dataList array
     * as JSON text; -1 carries the server's message for an error dialog.
     */
    private val myHandler = object : Handler(){
        override fun handleMessage(msg: Message) {
            when(msg.what){
                50 -> {
                    val jsonArray = JSONArray(msg.obj.toString())
                    createEnterpriseList(jsonArray)
                }
                -1 -> {
                    DialogUtils.showSimpleDialog("错误",msg.obj.toString(),this@MyEnterpriseListActivity)
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_enterprise_list)
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())
        initEnterpriseList()
    }

    private fun initEnterpriseList(){
        // A missing userId preference becomes an empty string, which is still sent as the request
        // parameter.
        userId = getSharedPreferences("login",Context.MODE_PRIVATE).getString("userId","").toString()
        val params = HashMap<String,String>()
        params["userId"] = userId
        val headers = HashMap<String,String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // Returning here means no request is made and the list area stays unfilled.
        if(!NetUtils.netWorkCheck(this)){
            DialogUtils.showSimpleDialog("错误","无法连接网络，请检查",this)
            return
        }
        val activity = this
        // Network I/O runs off the main thread, and results reach the UI only through myHandler.
        // An exception, including a JSON parse failure, is only printed, so no message is sent and
        // the screen stays unchanged.
        val thread = Thread(Runnable {
            try {
                val returnContent = HttpUtils.sendPostMessage("https://api.example:8443/evidence//api/account/enterpriseList",params,"UTF-8",headers)
                val jsonObject = JSONObject(returnContent)
                if(jsonObject.getBoolean("result")){
                    val message = Message()
                    message.what = 50
                    // The array is turned into a string so the handler can parse it again on the
                    // main thread.
                    message.obj = jsonObject.getJSONArray("dataList").toString()
                    activity.myHandler.sendMessage(message)
                }else{
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        })
        thread.start()
    }

    fun createEnterpriseList(jsonArray: JSONArray){
        // createDate arrives as epoch milliseconds and is formatted as year/month/day with
        // slashes, in the device's default time zone.
        val sdf = SimpleDateFormat("yyyy/MM/dd")
        enterpriseList = ArrayList()
        for(i in 0 until jsonArray.length()){
            val jsonObject = jsonArray.getJSONObject(i)
            val id = jsonObject.getString("id")
            val name = jsonObject.getString("name")
            val createDateL = jsonObject.getLong("createDate")
            val createDate = sdf.format(Date(createDateL))
            val isConfirm = jsonObject.getBoolean("isConfirm")
            val enterprise = EnterpriseModel(id,name,createDate,isConfirm)
            enterpriseList!!.add(enterprise)
        }
        var listview = findViewById<ListView>(R.id.enterpriseList)
        listview.adapter = EnterpriseItemAdapter(this,enterpriseList!!)
        listview.onItemClickListener = ItemClickListener()
        // Must run after the adapter is assigned, because the height is computed from the
        // adapter's own row views.
        setGridViewHeightBasedOnChildren(listview)
    }

    // Sizes the list to the summed height of all its items
    private fun setGridViewHeightBasedOnChildren(listview: ListView){
        // Each row is inflated fresh and measured with 0 specs, which is MeasureSpec.UNSPECIFIED,
        // so only content decides its height. For example, three rows measuring 120, 120 and 80 px
        // set the list height to 320.
        val listAdapter = listview.adapter
        var totalHeight = 0
        val len = listAdapter.count
        for (i in 0 until len) {
            val listItem = listAdapter.getView(i, null, listview)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        val params = listview.layoutParams
        params.height = totalHeight
        listview.layoutParams = params
    }

    inner class LeftClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            // The title bar's left action closes this screen and returns to the previous one.
            finish()
        }

    }

    inner class ItemClickListener: AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // position indexes enterpriseList directly, relying on the adapter showing items in
            // the same order. The id is passed to the next screen as the enterpriseId extra.
            val enterpriseId = enterpriseList!![position].id
            val intent = Intent(view!!.context,ConfirmEnterpriseActivity().javaClass)
            intent.putExtra("enterpriseId",enterpriseId)
            startActivity(intent)
        }
    }
}
