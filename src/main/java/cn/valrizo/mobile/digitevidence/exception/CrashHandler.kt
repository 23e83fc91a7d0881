package cn.valrizo.mobile.digitevidence.exception

import android.content.Context
import android.os.Looper

import cn.valrizo.mobile.digitevidence.utils.DialogUtils

/**
 *
 * 全局异常捕获，捕获以后现实dialog信息，不退出应用程序；主线程的异常交由原默认异常处理器处理
 *
 *  在init方法中对默认的未捕获异常处理进行替换，由CrashHandler来对进程中的未捕获异常进行处理。
 */
class CrashHandler : Thread.UncaughtExceptionHandler {

    private var context: Context? = null
    private var handler: Thread.UncaughtExceptionHandler? = null

    override fun uncaughtException(t: Thread, e: Throwable) {
        // The main thread's loop has ended, so no dialog can show there: the previous handler ends
        // the app.
        if (t === Looper.getMainLooper().thread) handler?.uncaughtException(t, e)
        // context is set only by init, so init must run before any uncaught exception reaches this
        // handler.
        DialogUtils.showSimpleDialog("错误", "抱歉，系统出现异常，请与管理员联系", context!!)
    }


    /**
     * 设置默认异常捕获对象
     */
    fun init(context: Context) {
        this.context = context
        handler = Thread.getDefaultUncaughtExceptionHandler()
        // From here on, uncaught exceptions on threads without their own handler come to
        // uncaughtException instead of the previous default.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }


}
