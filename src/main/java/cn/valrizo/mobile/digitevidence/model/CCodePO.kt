package cn.valrizo.mobile.digitevidence.model

/*
* 地区代码 市级代码
*/
data class CCodePO(
        val code: String,
        val name: String,
        val children: List<AddressInfoPO>)
