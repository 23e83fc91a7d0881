package cn.valrizo.mobile.digitevidence.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Toast

import androidx.core.content.ContextCompat

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog

/**
 * Message, confirm and input dialogs (XUI MaterialDialog). Callers may be on any thread, so every
 * dialog is built and shown on the main thread. type 0 is the error style (red button), 1 the
 * info style. A context that is not an Activity cannot hold a dialog window: the content is then
 * shown as a toast.
 */
object DialogUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun showSimpleDialog(title: String, content: String, context: Context) {
        showSimpleDialog(title, content, context, 1)
    }

    fun showSimpleDialog(title: String, content: String, context: Context, type: Int) {
        showCallbackSimpleDialog(title, content, context, type) { dialog, _ -> dialog.dismiss() }
    }

    fun showCallbackSimpleDialog(title: String, content: String, context: Context, type: Int, action: MaterialDialog.SingleButtonCallback) {
        show(context, content) { activity ->
            dialog(activity, title, content, if (type == 0) R.color.bgRed else R.color.colorPrimary, action).show()
        }
    }

    fun showCallbackConfirmDialog(title: String, content: String, context: Context, action: MaterialDialog.SingleButtonCallback, cancel: MaterialDialog.SingleButtonCallback) {
        show(context, content) { activity -> confirmDialog(activity, title, content, action, cancel).show() }
    }

    /**
     * The typed text is read by action from dialog.inputEditText (a password, so it is masked).
     */
    fun showInputDialog(title: String, content: String, context: Context, action: MaterialDialog.SingleButtonCallback, cancel: MaterialDialog.SingleButtonCallback) {
        show(context, content) { activity ->
            confirmDialog(activity, title, content, action, cancel)
                .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input("", "", false, MaterialDialog.InputCallback { _, _ -> })
                .show()
        }
    }

    /** Icon, title, content and the confirm button (in the colour colorRes) running action; not cancelable. */
    private fun dialog(activity: Activity, title: String, content: String, colorRes: Int, action: MaterialDialog.SingleButtonCallback): MaterialDialog.Builder =
        MaterialDialog.Builder(activity)
            .iconRes(R.mipmap.icon_tip)
            .title(title)
            .content(content)
            .positiveText(R.string.confirm)
            .positiveColor(ContextCompat.getColorStateList(activity, colorRes)!!)
            .onPositive(action)
            .cancelable(false)

    /** The dialog above with a blue confirm and a red cancel button running cancel. */
    private fun confirmDialog(activity: Activity, title: String, content: String, action: MaterialDialog.SingleButtonCallback, cancel: MaterialDialog.SingleButtonCallback): MaterialDialog.Builder =
        dialog(activity, title, content, R.color.colorPrimary, action)
            .negativeText(R.string.cancel)
            .negativeColor(ContextCompat.getColorStateList(activity, R.color.bgRed)!!)
            .onNegative(cancel)

    private fun show(context: Context, content: String, build: (Activity) -> Unit) {
        val task = Runnable {
            val activity = findActivity(context)
            if (activity == null) {
                Toast.makeText(context.applicationContext, content, Toast.LENGTH_LONG).show()
            } else if (!activity.isFinishing && !activity.isDestroyed) {
                build(activity)
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }

    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) {
                return c
            }
            c = c.baseContext
        }
        return null
    }
}
