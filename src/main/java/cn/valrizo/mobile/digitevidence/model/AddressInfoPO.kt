package cn.valrizo.mobile.digitevidence.model

/*
* 地区代码 区县级代码
*/
data class AddressInfoPO(
        val code: String,
        val name: String)
