/*
 * Fills a list or grid with industry tiles, each an icon and a name taken from datas by position.
 * A tile and its holder are created only when no recycled view is passed in. Each call sets the
 * name and asks Glide to load the icon into the holder's ImageView.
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
import cn.valrizo.mobile.digitevidence.model.IndustryModel

import com.bumptech.glide.Glide

class IndustryItemAdapter(var context: Context, var datas: ArrayList<IndustryModel>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: IndustryItemHolder?
        var view = convertView
        if (convertView == null) {
            holder = IndustryItemHolder()
            // 填充自定义界面
            view = LayoutInflater.from(context).inflate(R.layout.function_item, null)
            holder.icon = view!!.findViewById(R.id.functionItemImage)
            holder.text = view.findViewById(R.id.functionItemText)
            view.tag = holder
        } else {
            holder = view!!.tag as IndustryItemHolder
        }

        // 修改TextView的显示的内容
        holder.text.text = datas[position].name
        // icon is appended to a fixed upload folder, so it must be a file name. Glide binds the
        // request to this ImageView, so a recycled tile's earlier pending load is replaced.
        Glide.with(context).load("https://evidence.example:8443/evidence//uploads/industry/" + datas[position].icon).into(holder.icon)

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

    internal inner class IndustryItemHolder {
        lateinit var icon: ImageView
        lateinit var text: TextView
    }
}
