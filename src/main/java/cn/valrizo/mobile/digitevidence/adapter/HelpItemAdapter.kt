/*
 * Feeds a list view with help rows, one for each HelpModel in datas. A row is inflated and tagged
 * with its holder only when no recycled view is passed in. After that, each call sets the title
 * for the position and the fixed action label.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.HelpModel

import com.xuexiang.xui.utils.ResUtils

class HelpItemAdapter(var context: Context, var datas: ArrayList<HelpModel>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: HelpItemHolder?
        var view = convertView
        if (convertView == null) {
            holder = HelpItemHolder()
            // 填充自定义界面
            view = LayoutInflater.from(context).inflate(R.layout.help_list, null)
            holder.title = view!!.findViewById(R.id.title)
            // Neither colour depends on the position, so both are applied once when the row is
            // built and carry over when the row is recycled.
            holder.title.setTextColor(ResUtils.getColor(R.color.color_black))
            holder.action = view.findViewById(R.id.action)
            holder.action.setTextColor(ResUtils.getColor(R.color.colorPrimary))
            view.tag = holder
        } else {
            holder = view!!.tag as HelpItemHolder
        }

        // 修改TextView的显示的内容
        holder.title.text = datas[position].title
        // Every entry gets the same label; only the title differs between rows.
        holder.action.text = "查看"

        // 返回自定义界面（这个界面就是一组数据）
        return view
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return datas.size
    }

    internal inner class HelpItemHolder {
        lateinit var title: TextView
        lateinit var action: TextView
    }
}
