/*
 * Binds a list of RoutineLogModel records to rows of the routine_log_item layout, one row per
 * record, showing app name, date, tag, an activity label chosen by logType, a certificate line
 * chosen by certType and an app icon loaded by Glide. getView either inflates a new row and keeps
 * its child views in a RoutineLogItemHolder stored as the row's tag, or takes that holder back
 * from a recycled row. It then fills every field from datas[position]. getCount, getItem and
 * getItemId all read the same datas list.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.RoutineLogModel

import com.bumptech.glide.Glide

import java.util.ArrayList

class RoutineLogItemAdapter(var context: Context, var datas: ArrayList<RoutineLogModel>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var routineLogItemHolder : RoutineLogItemHolder
        // The holder is created only when a row is first inflated, and the else branch recovers it
        // from the tag, so every convertView handed back must be a row this method built.
        if (convertView == null) {
            routineLogItemHolder = RoutineLogItemHolder()
            view = LayoutInflater.from(context).inflate(R.layout.routine_log_item, null)
            routineLogItemHolder.iconView = view.findViewById(R.id.appIcon)
            routineLogItemHolder.appNameView = view.findViewById(R.id.appName)
            routineLogItemHolder.dateView = view.findViewById(R.id.date)
            routineLogItemHolder.tagView = view.findViewById(R.id.tag)
            routineLogItemHolder.actionTypeView = view.findViewById(R.id.actionType)
            routineLogItemHolder.certNameView = view.findViewById(R.id.certName)
            view.tag = routineLogItemHolder
        } else {
            view = convertView
            routineLogItemHolder = view.tag as RoutineLogItemHolder
        }
        routineLogItemHolder.appNameView.text = datas[position].appName
        routineLogItemHolder.dateView.text = datas[position].logDate
        // logType 1 to 4 each select a fixed activity label; any other value sets nothing, so a
        // reused row keeps the label it showed before.
        when (datas[position].logType) {
            1 -> {
                routineLogItemHolder.actionTypeView.text = "活动：身份认证"
            }
            2 -> {
                routineLogItemHolder.actionTypeView.text = "活动：文件签章"
            }
            3 -> {
                routineLogItemHolder.actionTypeView.text = "活动：文件加密"
            }
            4 -> {
                routineLogItemHolder.actionTypeView.text = "活动：文件解密"
            }
        }
        routineLogItemHolder.tagView.text = datas[position].tag
        // Only certType 1 shows userTrueName after the personal-certificate prefix; every other
        // value, 0 included, shows enterpriseName after the enterprise prefix.
        if (datas[position].certType == 1) {
            routineLogItemHolder.certNameView.text = "个人证书：" + datas[position].userTrueName
        } else {
            routineLogItemHolder.certNameView.text = "企业证书：" + datas[position].enterpriseName
        }
        // The icon address is a fixed server path with appIcon appended as the file name; Glide
        // loads it asynchronously into this row's ImageView, so the icon can appear after the text
        // fields.
        Glide.with(context)
            .load("https://app.service.example:8443/evidence//uploads/appinfo/" + datas[position].appIcon)
            .into(routineLogItemHolder.iconView)
        return view
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    /**
     * The id is the position itself, so it identifies a slot in datas rather than a particular
     * record.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return datas.size
    }

    /**
     * Holds the row's child views so that findViewById runs only once per inflated row; getView
     * sets the views it uses right after inflating.
     */
    inner class RoutineLogItemHolder {
        lateinit var iconView: ImageView
        lateinit var appNameView: TextView
        lateinit var dateView: TextView
        lateinit var tagView: TextView
        lateinit var contentView: TextView
        lateinit var actionTypeView: TextView
        lateinit var certNameView: TextView
    }
}
