/*
 * Feeds a list view with task rows drawn from datas by position. getView inflates the task item
 * layout only when the list offers no recycled row. It looks up the title, date and content views
 * once and keeps them in a holder set as the row's tag. Every call, new or recycled, then
 * overwrites all three with the task's name, date and introduction.
 */
package cn.valrizo.mobile.digitevidence.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.model.TaskModel

class ExtendTaskItemAdapter(var context: Context, var datas: ArrayList<TaskModel>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: TaskItemHolder?
        var view = convertView
        // A null convertView means the list has no spare row to reuse, so only this branch pays
        // for inflation and view lookups.
        if (convertView == null) {
            holder = TaskItemHolder()
            // 填充自定义界面
            view = LayoutInflater.from(context).inflate(R.layout.extend_task_item, null)
            holder.title = view!!.findViewById(R.id.title)
            holder.date = view.findViewById(R.id.date)
            holder.content = view.findViewById(R.id.content)
            view.tag = holder
        } else {
            holder = view!!.tag as TaskItemHolder
        }

        // 修改TextView的显示的内容
        holder.title.text = datas[position].name
        holder.date.text = datas[position].date
        holder.content.text = datas[position].introduction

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

    internal inner class TaskItemHolder {
        lateinit var title: TextView
        lateinit var date: TextView
        lateinit var content: TextView
    }
}
