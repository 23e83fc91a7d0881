package cn.valrizo.mobile.digitevidence

import android.app.Application
import android.content.Context

import com.xuexiang.xui.XUI

/**
 * The application: initialises XUI (its toasts and widgets read XUI's context) and keeps the
 * application context for screens that start activities from callbacks.
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        XUI.init(this)
    }

    companion object {
        private lateinit var instance: MainApplication

        @JvmStatic
        fun getContext(): Context {
            return instance.applicationContext
        }
    }
}
