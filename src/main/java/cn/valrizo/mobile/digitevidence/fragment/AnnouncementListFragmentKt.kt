package cn.valrizo.mobile.digitevidence.fragment

/**
 * These strings equal the argument keys AnnouncementListFragment uses literally.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
