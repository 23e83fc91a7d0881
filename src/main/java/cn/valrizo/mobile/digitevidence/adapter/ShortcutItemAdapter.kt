/*
 * Shows a list of IotResource items as image-only rows built from the shortcut_item layout, with
 * one drawable per item. getView inflates a row once and keeps its ImageView and RelativeLayout in
 * a ShortcutItemHolder stored on the row's tag. A recycled row passed in as convertView reuses
 * that holder, and each bind then sets the drawable and clears the backgrounds. The count and the
 * items come straight from datas.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.IotResource

import java.util.ArrayList

class ShortcutItemAdapter(var context: Context, var datas: ArrayList<IotResource>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var shortcutItemHolder: ShortcutItemHolder
        if (convertView == null) {
            shortcutItemHolder = ShortcutItemHolder()
            view = LayoutInflater.from(context).inflate(R.layout.shortcut_item, null)
            shortcutItemHolder.imageId = view.findViewById(R.id.shortcutItemImage)
            shortcutItemHolder.mRelative = view.findViewById(R.id.shortcutItemRelative)
            view.tag = shortcutItemHolder
        } else {
            view = convertView
            shortcutItemHolder = view.tag as ShortcutItemHolder
        }
        // imageId goes to setImageResource, so it must be a drawable resource id rather than a URL
        // or file name.
        shortcutItemHolder.imageId.setImageResource(datas[position].imageId)
        // Both backgrounds are reset to transparent on every bind, reused rows included, so no
        // earlier background carries over.
        shortcutItemHolder.imageId.setBackgroundColor(Color.TRANSPARENT)
        shortcutItemHolder.mRelative.setBackgroundColor(Color.TRANSPARENT)
        return view
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    /**
     * The id is the position itself, so it names a slot in datas rather than a particular
     * IotResource.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return datas.size
    }

    inner class ShortcutItemHolder {
        lateinit var imageId: ImageView
        lateinit var text: TextView
        lateinit var mRelative: RelativeLayout
    }
}
