package cn.valrizo.mobile.digitevidence.fragment

/**
 * Argument keys, private to this file and unused by the code shown here.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
