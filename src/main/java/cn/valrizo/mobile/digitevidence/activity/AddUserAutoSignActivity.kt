/*
 * Lets the user pick weekdays and a time range for automatic signing of one app and submits them
 * to a server. The time picker writes its result into txtTime. The confirm button builds a comma
 * list of the checked days, requires both a day and a time, and then calls addUserAutoSign. That
 * method posts the login userId, the appInfoId extra and both lists on a worker thread and reports
 * the outcome in a dialog; dismissing the success dialog closes the screen.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.view.TimeRangePickerDialog

import com.xuexiang.xui.widget.actionbar.TitleBar

import org.json.JSONObject

class AddUserAutoSignActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and dereferenced with !! in the click handlers, so it must be set
     * before any click; its text becomes timeList.
     */
    var txtTime: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user_auto_sign)
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())

        val btnSelectTime = findViewById<Button>(R.id.btnSelectTime)
        btnSelectTime.setOnClickListener(ClickListener())

        txtTime = findViewById<TextView>(R.id.txtTime)

        val btnConfirm = findViewById<Button>(R.id.confirm)
        btnConfirm.setOnClickListener(ClickListener())
    }

    private fun addUserAutoSign(weekList: String, timeList: String){
        val params = HashMap<String, String>()
        params["userId"] = getSharedPreferences("login", MODE_PRIVATE).getString("userId", "").toString()
        // The app sent as a parameter comes from the appInfoId extra and is empty when that extra
        // is absent; the appId header is a separate client credential.
        params["appId"] = intent.getStringExtra("appInfoId") ?: ""
        params["weekList"] = weekList
        params["timeList"] = timeList
        val headers = HashMap<String, String>()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // DialogUtils shows its dialogs on the main thread, so the worker answers through it.
        val thread = Thread {
            try {
                val jsonObject = JSONObject(HttpUtils.sendPostMessage("https://api.sample-host.example:8443/evidence//api/app/addUserAutoSign", params, "UTF-8", headers))
                if (jsonObject.getBoolean("result")) {
                    // On success the dialog callback closes the screen; on a server error the
                    // dialog only informs, and the user stays on the form to try again.
                    DialogUtils.showCallbackSimpleDialog("信息", "设置成功", this@AddUserAutoSignActivity, 1) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                } else {
                    DialogUtils.showSimpleDialog("错误", jsonObject.getString("message"), this@AddUserAutoSignActivity, 0)
                }
            } catch (e: Exception) {
                // Network failures and malformed JSON both end here, showing the exception text.
                DialogUtils.showSimpleDialog("错误", e.toString(), this@AddUserAutoSignActivity, 0)
            }
        }
        thread.start()
    }

    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Back only finishes, returning to whichever screen started this one.
            this@AddUserAutoSignActivity.finish()
        }
    }

    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnSelectTime -> {
                    // The picker opens with an empty preset; only its right button updates
                    // txtTime, with the string exactly as the dialog formats it, and the left
                    // button does nothing.
                    val timeRangePickerDialog = TimeRangePickerDialog(this@AddUserAutoSignActivity, "", object : TimeRangePickerDialog.ConfirmAction{
                        override fun onLeftClick() {
                        }

                        override fun onRightClick(startAndEndTime: String) {
                            txtTime!!.text = startAndEndTime
                        }
                    })
                    timeRangePickerDialog.show()
                }
                R.id.confirm -> {
                    val checkWeek1 = findViewById<CheckBox>(R.id.checkWeek1)
                    val checkWeek2 = findViewById<CheckBox>(R.id.checkWeek2)
                    val checkWeek3 = findViewById<CheckBox>(R.id.checkWeek3)
                    val checkWeek4 = findViewById<CheckBox>(R.id.checkWeek4)
                    val checkWeek5 = findViewById<CheckBox>(R.id.checkWeek5)
                    val checkWeek6 = findViewById<CheckBox>(R.id.checkWeek6)
                    val checkWeek7 = findViewById<CheckBox>(R.id.checkWeek7)
                    // Days are appended in box order, each followed by a comma; with boxes 1 and 3
                    // checked this gives "1,3,", and the trailing comma is sent as is.
                    var weekList = ""
                    if (checkWeek1.isChecked) {
                        weekList += "1,"
                    }
                    if (checkWeek2.isChecked) {
                        weekList += "2,"
                    }
                    if (checkWeek3.isChecked) {
                        weekList += "3,"
                    }
                    if (checkWeek4.isChecked) {
                        weekList += "4,"
                    }
                    if (checkWeek5.isChecked) {
                        weekList += "5,"
                    }
                    if (checkWeek6.isChecked) {
                        weekList += "6,"
                    }
                    if (checkWeek7.isChecked) {
                        weekList += "7,"
                    }
                    // An empty list means no box is checked, so the day check comes first and the
                    // time range is checked only after it passes.
                    if (TextUtils.isEmpty(weekList)) {
                        DialogUtils.showSimpleDialog("错误", "请至少选择一天", this@AddUserAutoSignActivity, 1)
                    } else {
                        val timeList = txtTime!!.text.toString()
                        if (TextUtils.isEmpty(timeList)) {
                            DialogUtils.showSimpleDialog("错误", "请选择时间段", this@AddUserAutoSignActivity, 1)
                        } else {
                            addUserAutoSign(weekList, timeList)
                        }
                    }
                }
            }
        }
    }
}
