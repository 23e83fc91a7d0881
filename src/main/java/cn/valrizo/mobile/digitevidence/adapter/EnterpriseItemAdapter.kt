/*
 * Binds EnterpriseModel entries to enterprise_item rows showing a name, a creation date and a
 * confirmation status, recycling rows through an EnterpriseItemHolder kept in the view tag. Each
 * bind rewrites every field, so a recycled row shows only its current entry.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.EnterpriseModel

import java.util.ArrayList

class EnterpriseItemAdapter(var context: Context, var dataList: ArrayList<EnterpriseModel>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val enterpriseItemHolder: EnterpriseItemHolder
        val view: View
        // A new row is inflated and its three text views are looked up once; later binds reuse
        // them from the holder.
        if (convertView == null) {
            enterpriseItemHolder = EnterpriseItemHolder()
            view = LayoutInflater.from(context).inflate(R.layout.enterprise_item, null)

            enterpriseItemHolder.txtEnterpriseName = view.findViewById(R.id.txtEnterpriseName)
            enterpriseItemHolder.txtCreateDate = view.findViewById(R.id.txtCreateDate)
            enterpriseItemHolder.txtStatus = view.findViewById(R.id.txtStatus)

            view.tag = enterpriseItemHolder
        } else {
            view = convertView
            enterpriseItemHolder = view.tag as EnterpriseItemHolder
        }

        enterpriseItemHolder.txtEnterpriseName.text = dataList[position].name
        enterpriseItemHolder.txtCreateDate.text = dataList[position].createDate
        // isConfirm chooses one of two fixed status texts, confirmed or unconfirmed.
        if (dataList[position].isConfirm) {
            enterpriseItemHolder.txtStatus.text = "已确认"
        } else {
            enterpriseItemHolder.txtStatus.text = "未确认"
        }

        return view
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    /**
     * The id is the position, so it changes if dataList is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataList.size
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    inner class EnterpriseItemHolder {
        lateinit var txtEnterpriseName: TextView
        lateinit var txtCreateDate: TextView
        lateinit var txtStatus: TextView
    }
}
