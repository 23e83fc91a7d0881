package cn.valrizo.mobile.digitevidence.model

/*
* 应用
*/
class AppModel(val id:String,
               val appName:String,
               val companyName:String,
               val appRemark:String,
               var appIcon:String="")
