/*
 * Displays the static share layout. The title bar's left action is its only behaviour, and it
 * closes the screen.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cn.valrizo.mobile.digitevidence.R
import com.xuexiang.xui.widget.actionbar.TitleBar

class ShowShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_share)

        val titlebar: TitleBar =findViewById(R.id.titlebar)
        titlebar.setLeftClickListener(LeftClickListener())
    }

    /**
     * Bound to the title bar's left action in onCreate.
     */
    inner class LeftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            this@ShowShareActivity.finish()
        }
    }
}
