/*
 * Keeps the library's simple list adapter as it is, except that each view holder the base class
 * creates has its title text set to the white colour resource before it is returned.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.View

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.adapter.simple.AdapterItem
import com.xuexiang.xui.adapter.simple.ViewHolder
import com.xuexiang.xui.adapter.simple.XUISimpleAdapter

class ExtendXUISimpleAdapter(context: Context, data: Array<AdapterItem>) : XUISimpleAdapter(context, data) {

    override fun newViewHolder(convertView: View): ViewHolder {
        val holder = super.newViewHolder(convertView)
        holder.mTvTitle.setTextColor(getColor(R.color.xui_config_color_white))
        return holder
    }

}
