/*
 * Shows the current user's personal and enterprise certificate pages, using a two-tab indicator
 * above one fragment container. onCreate adds a PersonalCertfile under the tag "personalCertfile".
 * Each tab click looks up its fragment by tag: it shows an existing one, or replaces the container
 * with a new instance. The title bar's left button closes the screen, and ClickListener opens
 * AddEnterpriseActivity for the addEnterprise view.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.fragment.EnterpriseCertfile
import cn.valrizo.mobile.digitevidence.fragment.PersonalCertfile

import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.tabbar.EasyIndicator

/**
 * 当前用户的证书文件
 */
class CertFileActivity : AppCompatActivity() {
    /**
     * 证书页标签
     */
    private var certTabTitles: Array<String> = arrayOf("个人证书", "企业证书")

    /**
     * 个人证书页面
     */
    private var personalCertfile: PersonalCertfile? = null

    /**
     * 企业证书页面
     */
    private var enterpriseCertfile: EnterpriseCertfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert_file)

        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        //titlebar的左侧按钮事件
        titlebar.setLeftClickListener(LeftClickListener())

        personalCertfile = PersonalCertfile()
        // The tag lets the tab-0 branch find this instance later instead of creating a new one.
        this.supportFragmentManager.beginTransaction().add(R.id.fragment_container, personalCertfile!!, "personalCertfile").commit()

        val certTab: EasyIndicator = findViewById(R.id.certTab)
        certTab.setTabTitles(certTabTitles)
        // Position 0 is personal and 1 is enterprise, matching the order of certTabTitles.
        certTab.setOnTabClickListener { _, position ->
            when (position) {
                0 -> {
                    var fragment = this.supportFragmentManager.findFragmentByTag("personalCertfile")
                    if (fragment == null) {
                        personalCertfile = PersonalCertfile()
                        this.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, personalCertfile!!).commit()
                    } else {
                        this.supportFragmentManager.beginTransaction().show(fragment).commit()
                    }
                }
                1 -> {
                    val fragment = this.supportFragmentManager.findFragmentByTag("enterpriseCertfile")
                    if (fragment == null) {
                        enterpriseCertfile = EnterpriseCertfile()
                        // replace removes every fragment in the container, including the tagged
                        // personal one, so the next tab-0 click finds no fragment and builds a new
                        // PersonalCertfile.
                        this.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, enterpriseCertfile!!, "enterpriseCertfile").commit()
                    } else {
                        this.supportFragmentManager.beginTransaction().show(fragment).commit()
                    }
                }
            }
        }
    }

    /**
     * 返回按钮点击事件
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            this@CertFileActivity.finish()
        }
    }

    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Only the addEnterprise id is handled; clicks from other views do nothing.
            when (v!!.id) {
                //点击了添加企业按钮
                R.id.addEnterprise -> {
                    val intent = Intent(v.context, AddEnterpriseActivity::class.java)
                    this@CertFileActivity.startActivity(intent)
                }
            }
        }
    }
}
