package cn.valrizo.mobile.digitevidence.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cn.valrizo.mobile.digitevidence.R

/**
 * Bottom sheet shown when an app is activated: how its fee is paid (Alipay or WeChat Pay, when
 * the first signing request of the app asks for it, see AppFeeActivity).
 */
class PayDetailFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pay_detail, container, false)
        view.findViewById<Button>(R.id.btnPayConfirm).setOnClickListener { dismiss() }
        return view
    }
}
