/*
 * Shows enterprise and legal-person details passed in the starting Intent and lets the user choose
 * between company verification and legal-person verification. callbackType and handleJson are read
 * from the Intent in onCreate and forwarded unchanged to whichever verification screen is opened.
 * Both buttons share one ClickListener, which picks the target activity by view id.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.widget.actionbar.TitleBar

/**
 * 显示企业信息，用于选择企业认证还是法人认证
 */
class EnterpriseHelperActivity : AppCompatActivity() {
    /**
     * Defaults to 0 when the Intent has no "callbackType" extra.
     */
    private var callbackType = 0
    /**
     * Defaults to an empty string when no "handleJson" extra was passed.
     */
    private var handleJson = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enterprise_helper)

        // A missing extra becomes an empty string, so the matching label is shown with nothing
        // after it.
        val enterpriseName = if (intent.hasExtra("enterpriseName")) intent.getStringExtra("enterpriseName")!! else ""
        val enterpriseCode = if (intent.hasExtra("enterpriseCode")) intent.getStringExtra("enterpriseCode")!! else ""
        val lawPersonName = if (intent.hasExtra("lawPersonName")) intent.getStringExtra("lawPersonName")!! else ""
        val lawPersonNumber = if (intent.hasExtra("lawPersonNumber")) intent.getStringExtra("lawPersonNumber")!! else ""

        this.initEnterpriseInfo( enterpriseName, enterpriseCode, lawPersonName, lawPersonNumber )

        val btnCompanyVerify = findViewById<Button>(R.id.btnCompanyVerify)
        // Clicks are handled on the main thread only after onCreate returns, so the listener sees
        // the callbackType and handleJson read further down.
        btnCompanyVerify.setOnClickListener( ClickListener() )

        val btnLawPersonVerify = findViewById<Button>(R.id.btnLawPersonVerify)
        btnLawPersonVerify.setOnClickListener(ClickListener())

        val titleBar: TitleBar = findViewById(R.id.titlebar)
        titleBar.leftText.visibility = View.GONE

        if (intent.hasExtra("callbackType")) {
            // The current value is passed as the fallback, so a mistyped extra still leaves 0.
            this.callbackType = intent.getIntExtra("callbackType", this.callbackType)
        }

        if (intent.hasExtra("handleJson")) {
            this.handleJson = intent.getStringExtra("handleJson")!!
        }

    }



    /**
     * Each value is appended to the text the layout already holds, so that text acts as a label;
     * calling this twice would append every value a second time.
     */
    private fun initEnterpriseInfo(enterpriseName: String, enterpriseCode: String, lawPersonName: String, lawPersonNumber: String) {
        val txtEnterpriseName = findViewById<TextView>(R.id.enterpriseName)
        val txtEnterpriseCode = findViewById<TextView>(R.id.enterpriseCode)
        val txtLawPersonName = findViewById<TextView>(R.id.lawPersonName)
        val txtLawPersonNumber = findViewById<TextView>(R.id.lawPersonNumber)

        txtEnterpriseName.text = txtEnterpriseName.text.toString() + enterpriseName
        txtEnterpriseCode.text = txtEnterpriseCode.text.toString() + enterpriseCode
        txtLawPersonName.text = txtLawPersonName.text.toString() + lawPersonName
        txtLawPersonNumber.text = txtLawPersonNumber.text.toString() + lawPersonNumber
    }

    inner class ClickListener: View.OnClickListener {
        override fun onClick (v: View?) {
            when (v!!.id) {
                R.id.btnCompanyVerify -> {
                    val intent = Intent(this@EnterpriseHelperActivity, CompanyVerifyActivity().javaClass)

                    // Both targets receive the same two extras, passing the caller's context one
                    // step further.
                    intent.putExtra("callbackType", this@EnterpriseHelperActivity.callbackType)
                    intent.putExtra("handleJson", this@EnterpriseHelperActivity.handleJson)

                    this@EnterpriseHelperActivity.startActivity(intent)

                }

                R.id.btnLawPersonVerify -> {
                    // LawPersonVerifyActivity
                    val intent = Intent(this@EnterpriseHelperActivity, LawPersonVerifyActivity().javaClass)

                    // Same forwarded extras as the company branch.
                    intent.putExtra("callbackType", this@EnterpriseHelperActivity.callbackType)
                    intent.putExtra("handleJson", this@EnterpriseHelperActivity.handleJson)

                    this@EnterpriseHelperActivity.startActivity(intent)
                }
            }
        }
    }
}
