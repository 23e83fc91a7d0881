/*
 * Shows a list of TaskModel entries as two-line rows of the task_item layout, with the name in the
 * title view and the introduction below it. getView inflates a row once, keeps both TextViews in a
 * TaskItemHolder stored on the row's tag, and recovers that holder when a row is recycled. The
 * count and items come from datas.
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

import java.util.ArrayList

class TaskItemAdapter(var context: Context, var datas : ArrayList<TaskModel>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var taskItemHolder: TaskItemHolder
        if (convertView == null) {
            taskItemHolder = TaskItemHolder()
            view = LayoutInflater.from(context).inflate(R.layout.task_item, null)
            taskItemHolder.name = view.findViewById(R.id.title)
            taskItemHolder.text = view.findViewById(R.id.text)
            view.tag = taskItemHolder
        } else {
            view = convertView
            taskItemHolder = view.tag as TaskItemHolder
        }
        // Both texts are overwritten on every bind, so a recycled row shows only the current task.
        taskItemHolder.name.text = datas[position].name
        taskItemHolder.text.text = datas[position].introduction
        return view
    }

    override fun getItem(position: Int): Any {
        return datas[position]
    }

    /**
     * The id is the position, not anything stored in TaskModel.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return datas.size
    }

    inner class TaskItemHolder {
        lateinit var name: TextView
        lateinit var text: TextView
    }

}
