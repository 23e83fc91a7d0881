/*
 * Shows the enterprise and legal-person details carried by the starting Intent and, on Next,
 * passes them on to EnterpriseHelperActivity. A missing string extra shows as empty text, and a
 * missing callbackType becomes 0, so the screen still opens with no extras.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.widget.actionbar.TitleBar

/**
 * 企业信息：显示待认证企业的信息，下一步选择认证方式（EnterpriseHelperActivity）
 */
class EnterpriseInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enterprise_info)

        val enterpriseName = intent.getStringExtra("enterpriseName") ?: ""
        val enterpriseCode = intent.getStringExtra("enterpriseCode") ?: ""
        val lawPersonName = intent.getStringExtra("lawPersonName") ?: ""
        val lawPersonCode = intent.getStringExtra("lawPersonCode") ?: ""
        val callbackType = intent.getIntExtra("callbackType", 0)
        val handleJson = intent.getStringExtra("handleJson") ?: ""

        findViewById<TextView>(R.id.txtEnterpriseName).text = enterpriseName
        findViewById<TextView>(R.id.txtEnterpriseCode).text = enterpriseCode
        findViewById<TextView>(R.id.txtLawPersonName).text = lawPersonName
        findViewById<TextView>(R.id.txtLawPersonCode).text = lawPersonCode

        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        // The title bar's back arrow only closes this screen.
        titlebar.setLeftClickListener { finish() }

        // EnterpriseHelperActivity reads the legal person's ID number as lawPersonNumber.
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            val next = Intent(this, EnterpriseHelperActivity::class.java)
            next.putExtra("enterpriseName", enterpriseName)
            next.putExtra("enterpriseCode", enterpriseCode)
            next.putExtra("lawPersonName", lawPersonName)
            next.putExtra("lawPersonNumber", lawPersonCode)
            // callbackType and handleJson are passed on unchanged; this screen reads neither of
            // them.
            next.putExtra("callbackType", callbackType)
            next.putExtra("handleJson", handleJson)
            startActivity(next)
            // Finishing right after the start takes this screen off the back stack, so Back from
            // EnterpriseHelperActivity does not return here.
            finish()
        }
    }
}
