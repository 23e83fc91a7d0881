package cn.valrizo.mobile.digitevidence.model

/*
* 行业
*/
class IndustryModel(val name:String,val id:String,val icon:String)
