/*
 * Feeds a list view with announcement rows taken from datas by position. getView inflates the
 * announcement item layout only when no recycled row is passed in. It caches that row's title and
 * date views in a holder stored as the row's tag. Every call, for a new or a recycled row, then
 * writes the title and date of the entry at that position.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.AnnouncementModel

class ExtendAnnouncementItemAdapter(var context: Context, var datas: ArrayList<AnnouncementModel>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: AnnouncementItemHolder?
        var view = convertView
        if (convertView == null) {
            holder = AnnouncementItemHolder()
            // 填充自定义界面
            view = LayoutInflater.from(context).inflate(R.layout.extend_announcement_item, null)
            holder.title = view!!.findViewById(R.id.title)
            holder.date = view.findViewById(R.id.date)
            view.tag = holder
        } else {
            // The cast works because every row this adapter creates gets its holder as the tag in
            // the branch above.
            holder = view!!.tag as AnnouncementItemHolder
        }

        // 修改TextView的显示的内容
        holder.title.text = datas[position].title
        holder.date.text = datas[position].date

        // 返回自定义界面（这个界面就是一组数据）
        return view
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are the positions themselves, so they follow the slot in the list, not the
        // announcement that fills it.
        return position.toLong()
    }

    override fun getCount(): Int {
        return datas.size
    }

    internal inner class AnnouncementItemHolder {
        lateinit var title: TextView
        lateinit var date: TextView
        lateinit var content: TextView
    }
}
