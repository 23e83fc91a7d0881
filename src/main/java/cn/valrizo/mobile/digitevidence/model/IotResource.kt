package cn.valrizo.mobile.digitevidence.model

/*
* IOT 资源 模型
*/
class IotResource(val imageId:Int, val text:String, val colorId:Int)
