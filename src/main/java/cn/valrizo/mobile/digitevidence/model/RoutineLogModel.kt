package cn.valrizo.mobile.digitevidence.model

/*
* 行业 常规日志
*/
class RoutineLogModel(
    val appId:String,
    val appName:String,
    val appIcon:String,
    val logDate:String,
    val tag:String,
    val logType:Int,
    val certType:Int,
    val userTrueName:String,
    val enterpriseName:String)
