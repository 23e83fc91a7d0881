package cn.valrizo.mobile.digitevidence.model

/*
* 公告类型
*/
class AnnouncementTypeModel(val id:String,val name:String,val announcementList:ArrayList<AnnouncementModel>)
