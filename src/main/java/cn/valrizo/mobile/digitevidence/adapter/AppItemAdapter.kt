/*
 * Shows a list of AppModel records as rows with the app name, the company name and a remark, using
 * the same view-holder pattern. A new row is inflated and its three text views are cached in its
 * tag, while a recycled row gets them back from the tag.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.AppModel

class AppItemAdapter(var context: Context, var dataList: ArrayList<AppModel>) : BaseAdapter() {
    override fun getCount(): Int = dataList.size


    override fun getItem(position: Int): Any {
        return dataList[position]
    }


    /**
     * Ids are just positions, so an item's id changes if dataList is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val layoutId = R.layout.app_item

        val holder: AppItemHolder
        val view : View
        if(convertView == null) {
            holder = AppItemHolder()
            view = LayoutInflater.from(context).inflate(layoutId, null)
            holder.appNameView = view.findViewById(R.id.appName)
            holder.companyNameView = view.findViewById(R.id.companyName)
            holder.appRemarkView = view.findViewById(R.id.appRemark)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as AppItemHolder
        }
        // All three fields are written on every bind, so a recycled row keeps no text from the
        // item it showed before.
        holder.appNameView.text = dataList[position].appName
        holder.companyNameView.text = dataList[position].companyName
        holder.appRemarkView.text = dataList[position].appRemark
        return view
    }

    inner class AppItemHolder {
        lateinit var appNameView: TextView
        lateinit var companyNameView: TextView
        lateinit var appRemarkView: TextView
    }

}
