/*
 * Adapts a list of AnnouncementTypeModel to ListView rows that show only the type name, reusing a
 * recycled row view when the list supplies one.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.AnnouncementTypeModel

/**
 * One row per announcement type, showing its name (Home's announcement list).
 */
class AnnouncementItemAdapter(var context: Context, var datas: ArrayList<AnnouncementTypeModel>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is a row of this same layout from another position, so only its
        // text needs resetting.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.announcement_item, parent, false)
        view.findViewById<TextView>(R.id.typeName).text = datas[position].name
        return view
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    /**
     * Ids are list positions, so they change whenever datas is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return datas.size
    }
}
