/*
 * Hosts two fragments in one container and switches between them from a two-tab indicator:
 * PersonalSignFragment for tab 0 and EnterpriseStampFragment for tab 1. onCreate adds the personal
 * fragment under a tag. Each tab click looks its fragment up by tag, showing it if found, or
 * creating a new one and replacing the container's contents. The screen is locked to portrait, and
 * the title bar's left action closes it.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.fragment.EnterpriseStampFragment
import cn.valrizo.mobile.digitevidence.fragment.PersonalSignFragment
import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.tabbar.EasyIndicator

class SignActivity : AppCompatActivity(){

    private var personalSignFragment: PersonalSignFragment?= null
    private var enterpriseStampFragment: EnterpriseStampFragment?= null
    /**
     * Tab order must match the indexes handled in the click listener: index 0 is personal, index 1
     * is enterprise.
     */
    private var certTabTitles = arrayOf("个人签名", "企业电子章")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)
        // Fixes the orientation, so rotation does not recreate the activity and its fragments.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val titlebar: TitleBar = findViewById(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())

        personalSignFragment = PersonalSignFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // The tag is what the tab 0 lookup searches for. Without it, the first tab 0 click would
        // always create a new fragment.
        transaction.add(R.id.fragment_container, personalSignFragment!!, "personalSignFragment").commit()
        val tabCertFile:EasyIndicator = findViewById(R.id.certTab)
        tabCertFile.setTabTitles(certTabTitles)
        // The first lambda parameter is ignored. Only the tab index i selects the fragment.
        tabCertFile.setOnTabClickListener { _, i ->
            when (i) {
                0 -> {
                    // This local shadows the field. The field is reassigned only when a new
                    // fragment has to be created.
                    var personalSignFragment: Fragment? = supportFragmentManager.findFragmentByTag("personalSignFragment")
                    if (personalSignFragment == null) {
                        this@SignActivity.personalSignFragment = PersonalSignFragment()
                        val transaction = supportFragmentManager.beginTransaction()
                        // replace removes every fragment currently in fragment_container before
                        // adding the new one.
                        transaction.replace(R.id.fragment_container, this@SignActivity.personalSignFragment!!)
                        transaction.commit()
                    } else {
                        supportFragmentManager.beginTransaction().show(personalSignFragment).commit()
                    }
                }

                // After this tab's replace, the tagged personal fragment is removed from the
                // container, so a later tab 0 click finds nothing by tag and creates a new one.
                1 -> {
                    var enterpriseStampFragment = supportFragmentManager
                        .findFragmentByTag("enterpriseStampFragment")
                    if (enterpriseStampFragment == null) {
                        this@SignActivity.enterpriseStampFragment = EnterpriseStampFragment()
                        val transaction = supportFragmentManager.beginTransaction()
                        // The tag makes later tab 1 clicks find this instance while it is still in
                        // the container.
                        transaction.replace(R.id.fragment_container, this@SignActivity.enterpriseStampFragment!!,
                            "enterpriseStampFragment"
                        ).commit()
                    } else {
                        // show only clears a hidden state. Nothing in this class hides fragments,
                        // so this leaves the current instance displayed.
                        supportFragmentManager.beginTransaction().show(enterpriseStampFragment).commit()
                    }
                }
            }
        }
    }

    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /**
     * Bound to the title bar's left action in onCreate. It closes this screen.
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            this@SignActivity.finish()
        }
    }
}
