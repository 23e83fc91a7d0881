/*
 * Hosts a two-tab switcher above a child-fragment container, starting on the unfinished-task list
 * and swapping the child when a tab is clicked. onCreate only copies the two optional string
 * arguments. onCreateView inflates the layout, hides the title bar's left text, commits the first
 * child and registers the tab listener. On each click the listener looks up a child by tag: if one
 * is found it shows that child, otherwise it replaces the container's contents with a new
 * instance. newInstance packs the arguments that onCreate later reads.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.widget.actionbar.TitleBar
import com.xuexiang.xui.widget.tabbar.EasyIndicator

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [TaskListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TaskListFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    /**
     * These fields are set when a child is created, but the click handler finds existing children
     * by tag rather than through these fields.
     */
    private var unFinishedTaskListFragment:UnFinishedTaskListFragment? = null
    private var finishedTaskListFragment:FinishedTaskListFragment? = null
    /**
     * Order matters: the listener maps index 0 to the unfinished list and index 1 to the finished
     * list.
     */
    private val taskTabTitles = arrayOf("待完成","已完成")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment is built with the no-argument constructor, arguments is null and both
        // params stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_task_list, container, false)
        view.findViewById<TitleBar>(R.id.titlebar).leftText.visibility = View.GONE
        unFinishedTaskListFragment = UnFinishedTaskListFragment()
        // The child manager ties the child's lifecycle to this fragment, and replace removes
        // whatever the container held before.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, unFinishedTaskListFragment as UnFinishedTaskListFragment)
            .commit()
        val tabTask = view.findViewById<EasyIndicator>(R.id.taskTab)
        tabTask.setTabTitles(taskTabTitles)
        // Any index other than 0 or 1 falls through both branches and changes nothing.
        tabTask.setOnTabClickListener{
                _: String, index: Int ->
            if (index==0) {
                val currentFragment = childFragmentManager.findFragmentByTag("unFinishedTaskList")
                // A missing tag means a fresh instance replaces the container; a found fragment is
                // only made visible by show, which removes nothing else.
                if (currentFragment==null) {
                    unFinishedTaskListFragment = UnFinishedTaskListFragment()
                    childFragmentManager.beginTransaction().replace(
                        R.id.fragment_container,
                        unFinishedTaskListFragment as UnFinishedTaskListFragment
                    ).commit()
                } else {
                    childFragmentManager.beginTransaction().show(currentFragment).commit()
                }
            } else if(index==1) {
                val currentFragment = childFragmentManager.findFragmentByTag("finishedTaskList")
                if (currentFragment==null) {
                    finishedTaskListFragment = FinishedTaskListFragment()
                    childFragmentManager.beginTransaction().replace(
                        R.id.fragment_container,
                        finishedTaskListFragment as FinishedTaskListFragment
                    ).commit()
                } else {
                    childFragmentManager.beginTransaction().show(currentFragment).commit()
                }
            }
        }
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                TaskListFragment().apply {
                    // These keys must match the ones onCreate reads back.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
