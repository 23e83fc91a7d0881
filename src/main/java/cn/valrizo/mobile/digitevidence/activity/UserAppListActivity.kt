/*
 * Shows one of two fragments in fragment_container, switched by an EasyIndicator tab bar. The
 * first page is placed without a click, and each tab click replaces the shown fragment with a
 * fresh instance.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.fragment.MyApplListFragment
import cn.valrizo.mobile.digitevidence.fragment.PayAppListFragment

import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.tabbar.EasyIndicator

/**
 * 我的应用：用过的应用和已付费的应用两页
 */
class UserAppListActivity : AppCompatActivity() {

    private val appTabTitles: Array<String> = arrayOf("我的应用", "付费应用")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_app_list)

        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener { finish() }

        // Places the first tab's page at startup, before any tab has been clicked.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, MyApplListFragment()).commit()

        val appTab: EasyIndicator = findViewById(R.id.appTab)
        appTab.setTabTitles(appTabTitles)
        appTab.setOnTabClickListener { _, position ->
            val page = if (position == 0) MyApplListFragment() else PayAppListFragment()
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, page).commit()
        }
    }
}
