package cn.valrizo.mobile.digitevidence.model

/*
* 证书信息
*/
class CertModel(
        val imageId:Int,
        val unitId:String,
        val unitName:String,
        val unitCode:String,
        val unitPerson:String,
        val effectDate:String,
        val algorithm:String,
        val issuer:String,
        val certType:Int,
        val nameAddition:String,
        val mobile:String,
        val userType:Int=0)
