/*
 * Loads this user's auto-sign periods for one app from the server each time the screen returns to
 * the foreground and shows them as one text row per period. The Add button opens the period editor
 * for the same app.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import com.xuexiang.xui.widget.actionbar.TitleBar

import org.json.JSONObject

/**
 * 自动签名：说明自动签名，列出本应用（extra appInfoId）已设置的自动签名时段，并进入时段的设置
 */
class UserAutoSignActivity : AppCompatActivity() {

    /**
     * Taken from the appInfoId extra, "" when missing. It is sent as the appId request parameter
     * and passed on to AddUserAutoSignActivity.
     */
    private var appInfoId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_auto_sign)
        appInfoId = intent.getStringExtra("appInfoId") ?: ""

        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener { finish() }

        findViewById<Button>(R.id.btnAddAutoSign).setOnClickListener {
            startActivity(Intent(this, AddUserAutoSignActivity::class.java).putExtra("appInfoId", appInfoId))
        }
    }

    /** Reloads on each return, so a schedule saved in AddUserAutoSignActivity shows up. */
    override fun onResume() {
        super.onResume()
        val params = HashMap<String, String>()
        params["userId"] = getSharedPreferences("login", MODE_PRIVATE).getString("userId", "").toString()
        params["appId"] = appInfoId
        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // The POST runs off the main thread; the list is set through runOnUiThread.
        Thread {
            try {
            val jsonObject = JSONObject(HttpUtils.sendPostMessage("https://api.sample-host.example:8443/evidence//api/app/userAutoSignList", params, "UTF-8", headers))
            // When "result" is false the server's message is shown and the list is left as it was.
            if (!jsonObject.getBoolean("result")) {
                DialogUtils.showSimpleDialog("错误", jsonObject.getString("message"), this, 0)
                return@Thread
            }
            val dataList = jsonObject.getJSONArray("dataList")
            // "1,3,5," and "09:00-17:30" read as "周一、周三、周五 09:00-17:30".
            val rows = (0 until dataList.length()).map { i ->
                val item = dataList.getJSONObject(i)
                // A trailing comma yields an empty piece, which is filtered out. Day numbers 1 to
                // 7 map to 一 through 日, so "7" reads 周日. Any other number or text throws, and the
                // catch below drops the whole update.
                item.getString("weekList").split(",").filter { it.isNotEmpty() }
                    .joinToString("、") { "周" + "一二三四五六日"[it.toInt() - 1] } + " " + item.getString("timeList")
            }
            runOnUiThread {
                // The adapter is replaced as a whole, so the list always mirrors the latest
                // response.
                findViewById<ListView>(R.id.autoSignList).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
            }
            } catch (e: Exception) {
                // 网络或返回数据异常时保留当前列表
            }
        }.start()
    }
}
