package cn.valrizo.mobile.digitevidence.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import cn.valrizo.mobile.digitevidence.R

import com.xuexiang.xui.widget.actionbar.TitleBar

/**
 * 自动签名：说明自动签名并进入自动签名时段的设置
 */
class UserAutoSignActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_auto_sign)

        val titlebar = findViewById<TitleBar>(R.id.titlebar)
        titlebar.setLeftClickListener { finish() }

        findViewById<Button>(R.id.btnAddAutoSign).setOnClickListener {
            startActivity(Intent(this, AddUserAutoSignActivity::class.java))
        }
    }
}
