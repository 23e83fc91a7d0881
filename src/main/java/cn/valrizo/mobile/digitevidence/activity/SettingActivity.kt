/*
 * Shows an about/settings page: the version text from string resources, with a label in front, is
 * put in the version view, and the title bar's left button closes the page. The page has no
 * network work and keeps no state.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.widget.actionbar.TitleBar

/**
 * 数字证据取证系统设置
 */
class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        val txtVersion = findViewById<TextView>(R.id.about_version_code)
        txtVersion.text = "版本号：" + getString(R.string.version)

        val titleBar = findViewById<TitleBar>(R.id.titlebar)
        titleBar.setLeftClickListener(LeftClickListener())

    }

    /**
     * Tied to the title bar's left button; it only finishes, which returns to the previous screen.
     */
    inner class LeftClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            finish()
        }
    }
}
