/*
 * Shows a list of AppModel entries as rows of the single_app_item layout, each with an app name
 * and an icon. getView caches the name and icon views in a SimpleAppHolder stored on the row's tag
 * and reuses that holder for recycled rows. It chooses the icon source from the form of appIcon
 * and hands the load to Glide. The count and the items come from dataList.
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

import java.util.ArrayList
import java.util.regex.Pattern

class SimpleAppAdapter(var context: Context, var dataList : ArrayList<AppModel>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var appItemHolder: SimpleAppHolder
        if (convertView == null) {
            appItemHolder = SimpleAppHolder()
            view = LayoutInflater.from(context).inflate(R.layout.single_app_item, null)
            appItemHolder.appNameView = view.findViewById(R.id.appName)
            appItemHolder.iconView = view.findViewById(R.id.appIcon)
            view.tag = appItemHolder
        } else {
            view = convertView
            appItemHolder = view.tag as SimpleAppHolder
        }
        // A numeric icon is a local drawable resource id, anything else is a file name on the server
        val num = Pattern.compile("^[-+]?[\\d]+$")
        // For example, "2131165300", "-5" and "+5" all match and are loaded as Int resource ids,
        // while "icon.png" does not match and is appended to the upload path; a digit string
        // outside the Int range also matches, and toInt then throws NumberFormatException.
        if(num.matcher(dataList[position].appIcon).matches()) {
            Glide.with(context).load(dataList[position].appIcon.toInt()).into(appItemHolder.iconView)
        } else {
            Glide.with(context).load("https://app.service.example:8443/evidence//uploads/appinfo/" + dataList[position].appIcon).into(appItemHolder.iconView)
        }
        // The name is set on every bind, so a reused row never keeps the previous app's name.
        appItemHolder.appNameView.text = dataList[position].appName
        return view
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    /**
     * The id is the position itself, not a value taken from AppModel.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataList.size
    }

    inner class SimpleAppHolder {
        lateinit var appNameView: TextView
        lateinit var iconView: ImageView
    }
}
