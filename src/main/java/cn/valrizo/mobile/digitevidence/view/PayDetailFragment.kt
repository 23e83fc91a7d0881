package cn.valrizo.mobile.digitevidence.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cn.valrizo.mobile.digitevidence.R

/**
 * Bottom sheet shown when an app is activated: the app's name, fee mode and price (arguments
 * appName, feeMode, price), paid with Alipay or WeChat Pay when the first signing request of the app
 * asks for it (see AppFeeActivity).
 */
class PayDetailFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pay_detail, container, false)
        val args = requireArguments()
        val feeMode = when (args.getInt("feeMode")) {
            1 -> "代付费"
            2 -> "个人付费"
            else -> ""
        }
        view.findViewById<TextView>(R.id.payDetail).text = "应用名称：" + args.getString("appName") +
                "\n收费模式：" + feeMode + "\n价格：" + args.getFloat("price") + "元"
        view.findViewById<Button>(R.id.btnPayConfirm).setOnClickListener { dismiss() }
        return view
    }
}
