/*
 * Shows industry apps as rows of icon, app name and company name, read from dataList by position.
 * A row and its holder are built only when no recycled view is supplied. Each call then fills the
 * texts and starts a Glide icon load.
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
import cn.valrizo.mobile.digitevidence.model.AppModel

import com.bumptech.glide.Glide

class IndustryAppItemAdapter(var context: Context, var dataList: ArrayList<AppModel>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: IndustryAppHolder?
        var view = convertView
        if (convertView == null) {
            holder = IndustryAppHolder()
            // 填充自定义界面
            view = LayoutInflater.from(context).inflate(R.layout.industry_app_item, null)
            holder.appNameView = view!!.findViewById(R.id.appName)
            holder.iconView = view.findViewById(R.id.appIcon)
            holder.companyView = view.findViewById(R.id.companyName)
            view.tag = holder
        } else {
            // A recycled row keeps its old contents until they are overwritten below. Glide binds
            // each request to the target ImageView, so the new icon load replaces any load still
            // pending for the previous position.
            holder = view!!.tag as IndustryAppHolder
        }

        // 修改TextView的显示的内容
        Glide.with(context).load("https://evidence.example:8443/evidence//uploads/appinfo/" + dataList[position].appIcon)
                .into(holder.iconView)
        // The request above joins appIcon to a fixed upload folder, so that field must be a bare
        // file name. The image arrives asynchronously, while these texts show at once.
        holder.appNameView.text = dataList[position].appName
        holder.companyView.text = dataList[position].companyName

        // 返回自定义界面（这个界面就是一组数据）
        return view
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataList.size
    }

    internal inner class IndustryAppHolder {
        lateinit var iconView: ImageView
        lateinit var appNameView: TextView
        lateinit var companyView: TextView
    }
}
