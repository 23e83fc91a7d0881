package cn.valrizo.mobile.digitevidence.model

/*
* 智能助手消息
*/
class HelpModel(val id: String, val title: String)
