/*
 * Shows the apps that match a search term passed in the "name" extra. onCreate reads the saved
 * login userId and the term, and puts the term in the search box. initAppList then sends the query
 * on a worker thread. The reply reaches myHandler on the main thread as message 10 (a JSON array
 * as text) or -1 (an error text). Message 10 is parsed into AppModel objects and handed to
 * createAppList, which shows either the empty-state views or a grid. Item taps read appInfoList,
 * so they only work once createAppList has stored it, and they lead to login when no userId is
 * saved.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.adapter.IndustryAppItemAdapter
import cn.valrizo.mobile.digitevidence.model.AppModel
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog

import org.json.JSONArray
import org.json.JSONObject

class SearchResultActivity : AppCompatActivity() {

    /**
     * The search term from the intent, sent unchanged as the "name" request parameter.
     */
    private var name = ""
    private var userId = ""
    private var appInfoList: ArrayList<AppModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_result)


        // An empty default stands for "not logged in"; GridViewListener tests exactly that with
        // TextUtils.isEmpty.
        this.userId = getSharedPreferences("login", Context.MODE_PRIVATE).getString("userId", "")!!

        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        titleBar.setLeftClickListener(LeftClickListener())

        // Throws if the launching intent has no "name" extra, so every caller must supply one.
        this.name = intent.getStringExtra("name")!!

        val txtSearchView: SearchView = findViewById(R.id.txtSearch)
        // Passing false only fills the box and does not submit the query again.
        txtSearchView.setQuery(name, false)

        this.initAppList()
    }


    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there; the
     * worker thread must go through it to touch views.
     */
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // These codes must match the ones initAppList sends: -1 carries an error text, 10
            // carries the dataList array text.
            when (msg.what) {
                -1 -> {
                    DialogUtils.showCallbackSimpleDialog("错误", msg.obj.toString(), this@SearchResultActivity, 0) { dialog, _ -> dialog.dismiss() }
                }
                10 -> {
                    val result = msg.obj.toString()
                    val jsonArray = JSONArray(result)
                    val list = ArrayList<AppModel>()

                    var i = 0
                    val len = jsonArray.length()
                    while (i < len) {
                        // Each element must be an object with id, name, enterpriseName, remark and
                        // appIcon; getString throws JSONException when a key is missing, and
                        // nothing in this handler catches it.
                        val jsonObject = jsonArray[i] as JSONObject
                        val id = jsonObject.getString("id")
                        val name = jsonObject.getString("name")
                        val enterpriseName = jsonObject.getString("enterpriseName")
                        val detail = jsonObject.getString("remark")
                        val iconPath = jsonObject.getString("appIcon")
                        val photoList = AppModel(id, name, enterpriseName, detail, iconPath)
                        list.add(photoList)
                        i++
                    }

                    this@SearchResultActivity.createAppList(list)
                }
            }
        }
    }

    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }
    }

    private fun initAppList() {

        val params = HashMap<String, String>()
        params["name"] = this.name
        params["start"] = "-1"
        params["limit"] = "-1"

        val headers = HashMap<String, String>()
        val appId = getString(R.string.appId)
        // appId and appSecret come from string resources and go out as request headers, not as
        // parameters.
        headers["appId"] = appId

        val appSecret = getString(R.string.appSecret)
        headers["appSecret"] = appSecret

        // The request runs off the main thread, and its results reach the views only through
        // myHandler messages.
        val thread = Thread(Runnable {
            try {

                val resultMessage = HttpUtils.sendPostMessage("https://app.service.example:8443/evidence//api/app/appInfoList", params, "UTF-8", headers)

                val jsonObject = JSONObject(resultMessage)

                // getBoolean throws when "result" is missing or not a boolean; the catch below
                // turns that, like any network or parse exception, into a -1 message.
                val result = jsonObject.getBoolean("result")

                when (result) {
                    false -> {
                        val message = Message()
                        message.what = -1
                        message.obj = jsonObject.getString("message")
                        this.myHandler.sendMessage(message)
                    }
                    true -> {
                        val message = Message()
                        message.what = 10
                        // dataList is forwarded as raw text and parsed a second time, as a
                        // JSONArray, in the handler.
                        message.obj = jsonObject.getString("dataList")
                        this.myHandler.sendMessage(message)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                val message = Message()
                message.what = -1
                // An exception's message can be null, so toString is the fallback that keeps the
                // dialog text non-empty.
                message.obj = e.message ?: e.toString()
                this.myHandler.sendMessage(message)
            }
        })
        thread.start()
    }

    private fun createAppList(appInfoList: ArrayList<AppModel>) {
        // Kept so GridViewListener can map a tapped position back to its AppModel; the adapter is
        // given this same list.
        this.appInfoList = appInfoList

        val emptyImage = findViewById<ImageView>(R.id.emptyImage)
        val title = findViewById<TextView>(R.id.title)

        // With zero results the placeholder image and title are shown and the grid is left
        // unchanged.
        if (appInfoList.size == 0) {
            emptyImage.visibility = View.VISIBLE
            title.visibility = View.VISIBLE
        } else {
            emptyImage.visibility = View.GONE
            title.visibility = View.GONE

            val appListView = findViewById<GridView>(R.id.appList)!!
            appListView.adapter = IndustryAppItemAdapter(this, this.appInfoList!!)
            appListView.onItemClickListener = GridViewListener()
        }
    }

    inner class GridViewListener : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

            // userId is read only once, in onCreate, so a login made after this screen opened is
            // not seen here until the activity is created again.
            if (TextUtils.isEmpty(userId)) {
                val mainActivity = this@SearchResultActivity
                DialogUtils.showCallbackSimpleDialog("提醒", "本应用需要登录，请登录后进入", view!!.context, 1,
                        MaterialDialog.SingleButtonCallback { dialog, _ ->
                            val intent = Intent(mainActivity, LoginActivity::class.java)

                            startActivity(intent)
                            dialog.dismiss()
                        }
                )
            } else {
                // position indexes the same list the adapter was built from, so it matches the
                // tapped cell.
                val appInfo = this@SearchResultActivity.appInfoList!![position]
                val intent = Intent(this@SearchResultActivity, ShowAppInfoActivity::class.java)
                intent.putExtra("appInfoId", appInfo.id)
                this@SearchResultActivity.startActivity(intent)
            }
        }
    }
}
