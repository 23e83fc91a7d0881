package cn.valrizo.mobile.digitevidence.model

/*
* 公告
*/
class AnnouncementModel(val id:String,val title:String,val date:String,val content:String="")
