/*
 * Fetches, from a server, the file hash tied to the token the service was started with, and opens
 * SignSealActivity with that hash once it is non-empty. onStartCommand stores the token and calls
 * getFileHash. getFileHash posts on a worker thread and hands the reply to myHandler as a Message.
 * The handler either schedules another fetch after 500 ms or starts the activity. context is set
 * in onStartCommand and dereferenced with !! in getFileHash and in the handler, so onStartCommand
 * must run first.
 */
package cn.valrizo.mobile.digitevidence.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.TextUtils

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.business.SignSealActivity
import cn.valrizo.mobile.digitevidence.utils.HttpUtils

import org.json.JSONObject

class CheckSignLogService : Service() {
    private var context: Context? = null
    private var token: String = ""
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        context = this
        // The sign request's token, handed on by the screen that started the service.
        token = intent?.getStringExtra("token") ?: ""
        getFileHash()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Created with the looper of the thread that constructs the service, so replies sent from the
     * worker thread are handled there; only what 48 is acted on.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // file hash received
                48 -> {
                    val fileHash = msg.obj.toString()
                    if (TextUtils.isEmpty(fileHash)) {
                        // An empty hash means it is not ready yet, so the handler polls again in
                        // 500 ms and keeps repeating until a non-empty hash arrives.
                        postDelayed({ getFileHash() }, 500)
                    } else {
                        val intent = Intent(context, SignSealActivity()::class.java)
                        intent.putExtra("fileHash", fileHash)
                        // Needed because the activity is started from a service context, not from
                        // an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context!!.startActivity(intent)
                    }
                }
            }
        }
    }


    fun getFileHash(){
        val params: MutableMap<String, String> = HashMap()
        params["token"] = token
        //添加http头信息
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = context!!.getString(R.string.appId)
        headers["appSecret"] = context!!.getString(R.string.appSecret)
        val thread = Thread {
            try {
                val string = HttpUtils.sendPostMessage("https://app.notary.example:8443/evidence//api/routine/getSignLogFilehash", params, "UTF-8", headers)
                val jsonObject = JSONObject(string)
                if (jsonObject.getBoolean("result")) {
                    val msg = Message()
                    msg.what = 48
                    msg.obj = jsonObject.getString("data")
                    myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = jsonObject.getString("message")
                    myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }
}
