package cn.valrizo.mobile.digitevidence.model

/*
* 订单
*/
class OrderModel(val orderNo:String,val orderName:String,val amount:String)
