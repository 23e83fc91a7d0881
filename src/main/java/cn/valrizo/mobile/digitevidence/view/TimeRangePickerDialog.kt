package cn.valrizo.mobile.digitevidence.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView
import android.widget.TimePicker

import cn.valrizo.mobile.digitevidence.R

/**
 * Dialog to pick a time range of one day: a start and an end time. The range comes back as
 * "HH:mm-HH:mm".
 */
class TimeRangePickerDialog(context: Context, private val title: String, private val action: ConfirmAction) : Dialog(context) {

    /**
     * Left button: cancel; right button: confirm with the chosen range.
     */
    interface ConfirmAction {
        fun onLeftClick()
        fun onRightClick(startAndEndTime: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_time_range_picker)
        val titleView = findViewById<TextView>(R.id.timeRangeTitle)
        titleView.text = if (TextUtils.isEmpty(title)) "请选择时间段" else title
        val startPicker = findViewById<TimePicker>(R.id.startTimePicker)
        val endPicker = findViewById<TimePicker>(R.id.endTimePicker)
        startPicker.setIs24HourView(true)
        endPicker.setIs24HourView(true)
        findViewById<Button>(R.id.btnTimeCancel).setOnClickListener {
            action.onLeftClick()
            dismiss()
        }
        findViewById<Button>(R.id.btnTimeConfirm).setOnClickListener {
            @Suppress("DEPRECATION")
            val range = String.format("%02d:%02d-%02d:%02d", startPicker.currentHour, startPicker.currentMinute, endPicker.currentHour, endPicker.currentMinute)
            action.onRightClick(range)
            dismiss()
        }
    }
}
