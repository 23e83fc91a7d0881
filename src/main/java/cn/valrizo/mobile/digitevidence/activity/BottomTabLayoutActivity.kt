/*
 * Hosts a ViewPager whose pages come from SectionsPagerAdapter, built with this activity and its
 * support fragment manager. A TabLayout is linked to the pager, so the tabs follow its pages and
 * selecting a tab changes the page.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.ui.main.SectionsPagerAdapter

import com.google.android.material.tabs.TabLayout

class BottomTabLayoutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottom_tab_layout)
        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(viewPager)
    }
}
