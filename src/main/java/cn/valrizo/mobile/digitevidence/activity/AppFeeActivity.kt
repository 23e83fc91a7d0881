/*
 * Loads a fee order for an application, lets the user pick Alipay or WeChat Pay, and then drives
 * the chosen payment. Each server call runs on its own background thread and posts a Message to
 * myHandler. The handler's what code picks the next step on the main thread: 45 shows the order,
 * 41 starts Alipay, 42 reads Alipay's result, 46 builds a WeChat request, 47 signs and sends it,
 * and -1 shows the server's error text. The order set by code 45 must exist before either pay path
 * runs, because both read its order number. WeChat outcomes come back separately as local
 * broadcasts, caught by the inner receiver registered in onCreate.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.OrderModel
import cn.valrizo.mobile.digitevidence.model.PayResult
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xuexiang.xui.widget.actionbar.TitleBar
import java.util.Date
import org.json.JSONObject

/**
 * Both pay paths share one pattern: a POST to the server returns JSON with a boolean "result",
 * plus "data" on success or "message" on failure, and the outcome goes back to myHandler as a
 * Message.
 */
class AppFeeActivity : AppCompatActivity() {
    /**
     * Stays null until message 45 arrives; both order-creation methods force-unwrap it, so the pay
     * button only works once the order has been fetched.
     */
    private var order: OrderModel? = null
    private var userId: String = ""
    private var enterpriseId: String = ""
    private var appId: String = ""
    /**
     * 0 means no method chosen yet, 1 means WeChat Pay and 2 means Alipay; only ClickListener sets
     * it.
     */
    private var payType = 0
    private var alipayOrderInfo: String = ""
    private var wxOrderInfo:String = ""
    private var wxPayBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Created in startWePay when message 46 arrives, and completed with the server signature in
     * message 47, so 46 must come before 47.
     */
    private var request:PayReq? = null
    private var api: IWXAPI? = null
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread during construction, so handleMessage may safely update views and show dialogs.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -1 -> {
                    // Carries the server's "message" text from a failed call.
                    DialogUtils.showSimpleDialog("错误", msg.obj.toString(), this@AppFeeActivity)
                }
                41 -> {
                    //返回支付宝支付信息
                    alipayOrderInfo = msg.obj.toString()
                    // The "data" string from the server is the full order string that the Alipay
                    // SDK expects.
                    startAlipay(alipayOrderInfo)
                }
                42 -> {
                    //支付宝支付返回值
                    val payResult: Map<String, String?> = msg.obj as Map<String, String?>
                    val result = PayResult(payResult)
                    //对结果进行解析
                    val resultStatus = result.resultStatus
                    //判断是否成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功
                        DialogUtils.showCallbackSimpleDialog("提示", "支付成功", this@AppFeeActivity, 1
                        ) { dialog, _ ->
                            dialog.dismiss()
                            finish()
                        }
                    } else {
                        //支付失败
                        DialogUtils.showCallbackSimpleDialog("提示", "支付失败", this@AppFeeActivity, 1) { dialog, _ -> dialog.dismiss() }
                    }
                }
                45 -> {
                    //获取订单信息返回值
                    val jsonObject: JSONObject = JSONObject(msg.obj.toString())
                    // For an applicationName of "X" this builds "应用X缴费".
                    val orderName = "应用${jsonObject.getString("applicationName")}缴费"
                    order = OrderModel(
                        jsonObject.getString("orderNo"),
                        orderName,
                        jsonObject.getString("amount")
                    )
                    initOrderInfo()
                }
                46 -> {
                    //返回微信支付信息
                    wxOrderInfo = msg.obj.toString()
                    // The data here is expected to be "prepayId,nonceStr", which startWePay
                    // splits.
                    startWePay(wxOrderInfo)
                }
                47 -> {
                    //微信支付签名数据
                    val sign = msg.obj.toString()
                    // The request fields were already filled in startWePay; only the sign from the
                    // server is added before the request goes to WeChat.
                    request!!.sign = sign
                    api!!.sendReq(request)
                }
            }
        }
    }

    /**
     * The three extras are required, and a missing one throws at the force-unwrap. The order fetch
     * starts here, so the pay button cannot work until message 45 has been handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_fee)
        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())
        appId = intent.getStringExtra("appId")!!
        enterpriseId = intent.getStringExtra("enterpriseId")!!
        userId = intent.getStringExtra("userId")!!
        val btnPay = findViewById<Button>(R.id.BtnPay)
        btnPay.setOnClickListener(ClickListener())
        val radioAlipay = findViewById<RadioButton>(R.id.radioAlipay)
        val radioWePay = findViewById<RadioButton>(R.id.radioWePay)
        radioAlipay.setOnClickListener(ClickListener())
        radioWePay.setOnClickListener(ClickListener())
        getOrderInfo()
        // The null check makes sure only one receiver instance is created for this activity.
        if (wxPayBroadcastReceiver == null) {
            wxPayBroadcastReceiver = WxPayBroadcastRecrier()
        }
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("cn.valrizo.digitevidence.wxpaysuccess")
        intentFilter.addAction("cn.valrizo.digitevidence.wxpaycancel")
        intentFilter.addAction("cn.valrizo.digitevidence.wxpayerror")
        // Registration goes through LocalBroadcastManager, so only broadcasts sent through that
        // manager in this process, with one of these three actions, reach the receiver.
        broadcastManager.registerReceiver(wxPayBroadcastReceiver!!, intentFilter)
    }

    /**
     * Asks the server to create the order for this app, user and enterprise, and posts 45 with the
     * order JSON or -1 with the error text. Network or JSON exceptions are only printed, so in
     * that case no message reaches the handler and the screen shows no order.
     */
    private fun getOrderInfo() {
        val params: MutableMap<String, String> = HashMap()
        params["appId"] = appId
        params["userId"] = userId
        params["enterpriseId"] = enterpriseId
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        val thread1 = Thread(Runnable {
            try {
                val returnContent = HttpUtils.sendPostMessage(
                    "https://app.service.example:8443/evidence//api/app/createOrder",
                    params,
                    "UTF-8",
                    headers
                )
                val jsonObject = JSONObject(returnContent)
                // getBoolean throws if "result" is absent, which lands in the catch below.
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 45
                    // The "data" value is itself a JSON string, which message 45 parses for
                    // orderNo, applicationName and amount.
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        thread1.start()
    }

    /**
     * Asks the server for an Alipay order string for the current order number and posts it as 41.
     * Calling this before message 45 has set order fails at the force-unwrap.
     */
    private fun createAlipayOrder() {
        val params: MutableMap<String, String> = HashMap()
        params["appId"] = appId
        params["orderNo"] = order!!.orderNo!!
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        val thread1 = Thread(Runnable {
            try {
                val returnContent = HttpUtils.sendPostMessage(
                    "https://app.service.example:8443/evidence//api/alipay/createAlipayOrder", params, "UTF-8",
                    headers
                )
                val jsonObject = JSONObject(returnContent)
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 41
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        thread1.start()
    }

    /**
     * Same as createAlipayOrder, but calls the WeChat endpoint and posts the result as 46.
     */
    private fun createWxPayOrder() {
        val params: MutableMap<String, String> = HashMap()
        params["appId"] = appId
        params["orderNo"] = order!!.orderNo!!
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        val thread1 = Thread(Runnable {
            try {
                val returnContent = HttpUtils.sendPostMessage(
                    "https://app.service.example:8443/evidence//api/wxpay/createWxOrder", params, "UTF-8",
                    headers
                )
                val jsonObject = JSONObject(returnContent)
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 46
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        thread1.start()
    }

    /**
     * Runs on the main thread from message 45, after order has been assigned.
     */
    private fun initOrderInfo() {
        val txtOrderNo = findViewById<TextView>(R.id.txtOrderNo)
        txtOrderNo.text = "订单号：" + order!!.orderNo
        val txtOrderName = findViewById<TextView>(R.id.txtOrderName)
        txtOrderName.text = "订单内容：" + order!!.orderName
        val txtAmount = findViewById<TextView>(R.id.txtAmount)
        txtAmount.text = "订单金额：" + order!!.amount
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on its own thread. Its true argument
     * asks the SDK to show its loading indicator. The result map comes back to the handler as
     * message 42.
     */
    private fun startAlipay(orderInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this@AppFeeActivity)
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.obj = result
            msg.what = 42
            myHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Builds a WeChat PayReq from the server's "prepayId,nonceStr" string. For example, "p1,n1"
     * gives prepayId p1 and nonceStr n1. A string without a comma throws when index 1 is read.
     */
    private fun startWePay(orderInfo: String) {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api!!.registerApp("YOUR_WECHAT_APP_ID")
        // orderInfo: "prepayId,nonceStr"
        val arrOrderInfo = orderInfo.split(",")
        // Date().time is in milliseconds since the epoch, and this decimal string is used both in
        // the request and in the signing parameters.
        val timestamp = Date().time.toString()
        request = PayReq()
        request!!.appId = "YOUR_WECHAT_APP_ID"
        request!!.partnerId = "YOUR_WECHAT_PARTNER_ID"
        request!!.prepayId = arrOrderInfo[0]
        request!!.packageValue = "Sign=WXPay"
        request!!.nonceStr = arrOrderInfo[1]
        request!!.timeStamp = timestamp

        // These values match the request fields exactly, so the signature the server returns
        // covers the same data that sendReq later submits.
        val params: MutableMap<String, String> = HashMap()
        params["prepayId"] = arrOrderInfo[0]
        params["packageValue"] = "Sign=WXPay"
        params["nonceStr"] = arrOrderInfo[1]
        params["timeStamp"] = timestamp
        val headers: MutableMap<String, String> = HashMap()
        headers["appId"] = getString(R.string.appId)
        headers["appSecret"] = getString(R.string.appSecret)
        // A successful signature is posted as 47, which puts it on request and sends it.
        val thread1 = Thread(Runnable {
            try {
                val returnContent = HttpUtils.sendPostMessage(
                    "https://app.service.example:8443/evidence//api/wxpay/getWxSign", params, "UTF-8",
                    headers
                )
                val jsonObject = JSONObject(returnContent)
                if (jsonObject.getBoolean("result")) {
                    val message = Message()
                    message.what = 47
                    message.obj = jsonObject.getString("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = jsonObject.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        thread1.start()
    }

    /**
     * The title bar's left button simply closes the activity.
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }
    }

    /**
     * The two radio buttons are toggled by hand, so only one stays checked, and each records its
     * choice in payType. The pay button then creates an order with the matching provider.
     */
    inner class ClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.radioAlipay -> {
                    val radioAlipay = findViewById<RadioButton>(R.id.radioAlipay)
                    val radioWePay = findViewById<RadioButton>(R.id.radioWePay)
                    radioAlipay.isChecked = true
                    radioWePay.isChecked = false
                    payType = 2
                }
                R.id.radioWePay -> {
                    val radioAlipay = findViewById<RadioButton>(R.id.radioAlipay)
                    val radioWePay = findViewById<RadioButton>(R.id.radioWePay)
                    radioAlipay.isChecked = false
                    radioWePay.isChecked = true
                    payType = 1
                }
                R.id.BtnPay -> {
                    // With no method chosen, a prompt is shown and no server call is made.
                    if (payType == 0) {
                        DialogUtils.showSimpleDialog("提示", "请选择支付方式", this@AppFeeActivity, 1)
                    } else {
                        when (payType) {
                            1 -> {
                                createWxPayOrder()
                            }
                            2 -> {
                                createAlipayOrder()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the three WeChat Pay result actions registered in onCreate. Each shows a dialog and
     * finishes the activity once it is dismissed, and any other action is ignored.
     */
    inner class WxPayBroadcastRecrier : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (TextUtils.equals(intent!!.action, "cn.valrizo.digitevidence.wxpaysuccess")) {
                DialogUtils.showCallbackSimpleDialog("信息", "支付成功", this@AppFeeActivity, 1
                ) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
            } else if (TextUtils.equals(intent.action, "cn.valrizo.digitevidence.wxpaycancel")) {
                DialogUtils.showCallbackSimpleDialog("信息", "您取消了支付，请重新扫码付费", this@AppFeeActivity, 1
                ) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
            } else if (TextUtils.equals(intent.action, "cn.valrizo.digitevidence.wxpayerror")) {
                DialogUtils.showCallbackSimpleDialog(
                    "信息",
                    "支付发生错误，请到我的订单查看详情",
                    this@AppFeeActivity,
                    1
                ) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
            }
        }
    }


}
