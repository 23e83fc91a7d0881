package cn.valrizo.mobile.digitevidence.model

/*
* 任务实体对象
*/
class TaskModel(
    val id:String, //任务ID
    val name:String, //任务名称
    val introduction:String, //任务简介
    val date:String=""//发布日期
)
