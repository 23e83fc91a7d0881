/*
 * Shows the screen that confirms a company certificate request has finished. Pressing btnFinish
 * opens a dialog, and its callback routes by the callbackType extra: 0 opens MainActivity, and 1
 * opens QrcodeActivity with the handleJson extra passed through. The callback takes no action for
 * any other value.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.DialogUtils

class CompanyVerifyActivity : AppCompatActivity() {

    private var callbackType: Int = 0
    private var handleJson: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_verify)

        val btnFinish = findViewById<Button>(R.id.btnFinish)
        btnFinish.setOnClickListener(ClickListener())

        // callbackType stays 0 when the extra is absent, so the default route is MainActivity.
        if (intent.hasExtra("callbackType")) callbackType = intent.getIntExtra("callbackType", callbackType)
        // handleJson stays empty when the extra is absent, and that empty value is forwarded only
        // on the QrcodeActivity route.
        if (intent.hasExtra("handleJson")) handleJson = intent.getStringExtra("handleJson")!!

    }

    /**
     * Inner class, so the dialog callback can read callbackType and handleJson and call finish on
     * the activity.
     */
    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnFinish -> {
                    DialogUtils.showCallbackSimpleDialog("提示", "申请企业证书完成", this@CompanyVerifyActivity, 1) { dialog, action ->
                        when (callbackType) {
                            0 -> {
                                val intent = Intent(this@CompanyVerifyActivity, MainActivity::class.java)
                                // MainActivity receives isFirst false and showPage "1".
                                intent.putExtra("isFirst", false)
                                intent.putExtra("showPage", "1")
                                startActivity(intent)
                                dialog.dismiss()
                                // The dialog is dismissed and this activity finished after the
                                // next activity is started, so back navigation does not return
                                // here.
                                finish()
                            }
                            1 -> {
                                val intent = Intent(this@CompanyVerifyActivity, QrcodeActivity::class.java)
                                intent.putExtra("handleJson", handleJson)
                                startActivity(intent)
                                dialog.dismiss()
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }
}
