/*
 * Adapts AnnouncementTypeModel entries to rows made of a type header plus one inflated child row
 * per entry in announcementList. The header row is recycled, while the child rows are rebuilt on
 * every getView call.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.AnnouncementTypeModel

/**
 * One row per announcement type: its name, then the title and date of each announcement it
 * carries (the latest few).
 */
class AnnouncementTypeAdapter(var context: Context, var datas: ArrayList<AnnouncementTypeModel>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        val view = convertView ?: inflater.inflate(R.layout.announcement_type_item, parent, false)
        val type = datas[position]
        view.findViewById<TextView>(R.id.typeName).text = type.name
        val items = view.findViewById<LinearLayout>(R.id.announcementItems)
        // A recycled row still holds the previous type's children. Without clearing, a type with 1
        // announcement drawn into a row that held 3 would show 4.
        items.removeAllViews()
        for (announcement in type.announcementList) {
            // Inflated with items as parent but not attached, so the row gets LinearLayout layout
            // params before addView.
            val row = inflater.inflate(R.layout.extend_announcement_item, items, false)
            row.findViewById<TextView>(R.id.title).text = announcement.title
            row.findViewById<TextView>(R.id.date).text = announcement.date
            items.addView(row)
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    /**
     * Ids are list positions, not announcement ids.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return datas.size
    }
}
