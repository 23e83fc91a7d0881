package cn.valrizo.mobile.digitevidence.model

/*
* 企业
*/
class EnterpriseModel(val id: String, val name: String, val createDate: String, val isConfirm: Boolean)
