/*
 * Shows a list of AppFeeModel records as list rows, each with a certificate owner label, the app
 * name, an end date and an icon loaded from the network. getView inflates a row only when no
 * recycled view is passed in, and stores the looked-up child views in an AppFeeItemHolder kept in
 * the view's tag so later binds skip findViewById. getCount, getItem and getItemId all index
 * straight into dataList, so an item's id is its list position.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.AppFeeModel

import com.bumptech.glide.Glide
import com.xuexiang.xui.widget.imageview.IconImageView

class AppFeeAdapter(var context: Context, var dataList: ArrayList<AppFeeModel>) : BaseAdapter() {
    /**
     * The lateinit fields are set only when a new row is inflated, so a recycled row must carry
     * the holder in its tag before they are read.
     */
    inner class AppFeeItemHolder {
        lateinit var imageId: IconImageView
        lateinit var appNameView: TextView
        lateinit var unitNameView: TextView
        lateinit var dateView: TextView
    }
    override fun getCount(): Int = dataList.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(position: Int): Any = dataList[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val layoutId = R.layout.app_fee_item

        val holder: AppFeeItemHolder
        var view : View
        if(convertView == null) {
            holder = AppFeeItemHolder()
            view = LayoutInflater.from(context).inflate(layoutId, null)
            holder.imageId = view.findViewById(R.id.appIcon)
            holder.unitNameView = view.findViewById(R.id.unitName)
            holder.appNameView = view.findViewById(R.id.appName)
            holder.dateView = view.findViewById(R.id.date)
            view.tag = holder
        } else {
            view = convertView
            // Any convertView handed back must have been built by this method, or the tag cast
            // fails.
            holder = view.tag as AppFeeItemHolder
        }
        val item = dataList[position]
        // Personal certificate when the enterprise id equals the user id
        if(TextUtils.equals(item.enterpriseId, item.userId)) {
            holder.unitNameView.text = "个人证书：" + item.trueName
        } else {
            holder.unitNameView.text = "企业证书：" + item.enterpriseName
        }
        holder.appNameView.text = item.appName
        holder.dateView.text = "有效期至 " + item.endDate
        // The appIcon file name is appended to a fixed base address, and Glide cancels any earlier
        // load into the same recycled image view.
        Glide.with(context).load("https://files.example:8443/evidence//uploads/appinfo/" + dataList[position].appIcon).into(holder.imageId)
        return view
    }

}
