package cn.valrizo.mobile.digitevidence.fragment

/**
 * These are file-private, so the same names in other fragments do not clash.
 */
private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"
