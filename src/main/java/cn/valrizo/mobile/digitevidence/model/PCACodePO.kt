package cn.valrizo.mobile.digitevidence.model

/*
* 地区代码 省级代码
*/
data class PCACodePO(
        val code:String,
        val name: String,
        val children:List<CCodePO>)
