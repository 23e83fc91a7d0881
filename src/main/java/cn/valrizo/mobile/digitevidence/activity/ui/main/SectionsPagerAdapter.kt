/*
 * Supplies three ViewPager pages, and getCount is taken from TAB_TITLES so the page count and the
 * titles stay aligned. Each getItem call builds a new fragment. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed.
 */
package cn.valrizo.mobile.digitevidence.activity.ui.main

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.ui.dashboard.DashboardFragment
import cn.valrizo.mobile.digitevidence.ui.home.HomeFragment
import cn.valrizo.mobile.digitevidence.ui.notifications.NotificationsFragment

private val TAB_TITLES = arrayOf(R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3)

/**
 * The pages of BottomTabLayoutActivity: home, dashboard and notifications, titled for the tabs.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // Any position above 1 yields NotificationsFragment; the pager only asks for positions
        // below getCount.
        return when (position) {
            0 -> HomeFragment()
            1 -> DashboardFragment()
            else -> NotificationsFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        // position indexes TAB_TITLES directly, so it must lie between 0 and 2.
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return TAB_TITLES.size
    }
}
