package cn.valrizo.mobile.digitevidence.model

/*
* 应用计费
*/
class AppFeeModel(
        val id: String,
        val appId: String,
        val appName: String,
        val appIcon: String,
        val enterpriseId: String,
        val enterpriseName: String,
        val userId: String,
        val trueName: String,
        val startDate: String,
        val endDate: String
)
