package cn.valrizo.mobile.digitevidence.utils

import android.view.View
import android.widget.TextView

/**
 * Reads form values from views.
 */
object ControlUtils {

    /**
     * The trimmed text of the text view viewId under root, or "" when there is none.
     */
    fun getTextInputValue(viewId: Int, root: View): String {
        val view = root.findViewById<View>(viewId)
        return if (view is TextView) view.text.toString().trim() else ""
    }
}
