/*
 * Binds CertModel entries to enterprise_stamp_item rows, showing the unit name, code and
 * responsible person as text and a stamp image loaded by Glide. Rows are recycled through an
 * EnterpriseStampItemHolder in the view tag, and each bind rewrites every field for the current
 * entry.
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
import cn.valrizo.mobile.digitevidence.model.CertModel

import com.bumptech.glide.Glide

import java.util.ArrayList

class EnterpriseStampItemAdapter(var context: Context, var dataList: ArrayList<CertModel>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val enterpriseStampItemHolder: EnterpriseStampItemHolder
        val view: View
        if (convertView == null) {
            enterpriseStampItemHolder = EnterpriseStampItemHolder()
            view = LayoutInflater.from(context).inflate(R.layout.enterprise_stamp_item, null)

            enterpriseStampItemHolder.unitNameView = view.findViewById(R.id.unitName)
            enterpriseStampItemHolder.unitCodeView = view.findViewById(R.id.unitCode)
            enterpriseStampItemHolder.unitPersonView = view.findViewById(R.id.unitPerson)
            enterpriseStampItemHolder.stampImageView = view.findViewById(R.id.imgStamp)

            view.tag = enterpriseStampItemHolder
        } else {
            view = convertView
            enterpriseStampItemHolder = view.tag as EnterpriseStampItemHolder
        }

        // The entry is read once and reused for the text fields below.
        val certModel = dataList[position]

        enterpriseStampItemHolder.unitNameView.text = certModel.unitName
        enterpriseStampItemHolder.unitCodeView.text = certModel.unitCode
        enterpriseStampItemHolder.unitPersonView.text = "法定负责人：" + certModel.unitPerson

        // The image address is a fixed server path followed by the entry's unitId and ".png", so
        // each unitId maps to one image. Glide loads it asynchronously into the holder's view, and
        // calling into again on a recycled row replaces the earlier request for that view.
        Glide.with(context)
                .load("https://evidence.example:8443/evidence//uploads/enterprise/" + dataList[position].unitId + ".png")
                .into(enterpriseStampItemHolder.stampImageView)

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

    /**
     * Caches the row's views so findViewById runs only when a row is inflated.
     */
    inner class EnterpriseStampItemHolder {
        lateinit var unitNameView: TextView
        lateinit var unitCodeView: TextView
        lateinit var unitPersonView: TextView
        lateinit var stampImageView: ImageView
    }
}
