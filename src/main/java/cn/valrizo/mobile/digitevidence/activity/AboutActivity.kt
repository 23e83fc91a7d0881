/*
 * Shows the about screen, which sets a fixed version text, closes from the title bar's left
 * button, and opens one of two bundled .docx documents when its panel is tapped. For a tapped
 * panel, ClickListener copies the asset into the app's files directory under a Chinese file name,
 * applies QbSdk's TBS settings, and then hands the copied file's path to QbSdk.openFileReader. The
 * copy has to come first, because the reader is given a path under filesDir built from that same
 * target name.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.utils.AssetsUtils
import com.tencent.smtt.sdk.QbSdk
import com.xuexiang.xui.widget.actionbar.TitleBar
import java.io.File

class AboutActivity : AppCompatActivity() {

    private lateinit var titlebar : TitleBar;

    private lateinit var txtSettingView : TextView;
    private lateinit var privacyPanelView : LinearLayout;
    private lateinit var agreementPanelView : LinearLayout;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        txtSettingView = findViewById(R.id.about_version_code);
        // The version shown is this literal, set each time the screen is created.
        txtSettingView.setText("1.0.3");

        titlebar = findViewById(R.id.titlebar);
        // The title bar's left button only calls finish(), which returns to the previous screen.
        titlebar.setLeftClickListener(LeftClickListener());

        privacyPanelView = findViewById(R.id.privacyPanel);
        // Both panels share the ClickListener class, which tells them apart by view id.
        privacyPanelView.setOnClickListener(ClickListener());

        agreementPanelView = findViewById(R.id.agreementPanel);
        agreementPanelView.setOnClickListener(ClickListener());
    }

    inner class LeftClickListener: View.OnClickListener {
        override fun onClick(v : View) {
            finish()
        }
    }

    inner class ClickListener: View.OnClickListener {
        override fun onClick(v : View) {
            when(v.id) {
                R.id.privacyPanel -> {
                    val fileName = "privacy.docx"
                    val fileName2 = "数字证据隐私政策.docx"
                    AssetsUtils.copyAssetsFile2Phone(this@AboutActivity, fileName, fileName2, true)
                    // This path assumes the copy landed in filesDir under fileName2, so the two
                    // names must stay in step.
                    val targetFileName = this@AboutActivity.filesDir.absolutePath + File.separator + fileName2
                    var map: HashMap<String, Any> = HashMap();
                    map.put("use_speedy_classloader", true);
                    map.put("use_dexloader_service", true);
                    // The settings map is applied again before every open, so each tap sets it
                    // before the reader starts.
                    QbSdk.initTbsSettings(map);
                    var params2 = HashMap<String, String>()
                    params2.put("style", "1")
                    params2.put("local", "true")
                    // Parameter values are passed as strings, and with a null callback the result
                    // of opening is not observed.
                    QbSdk.openFileReader(this@AboutActivity, targetFileName, params2, null)
                }
                // This branch follows the same steps as the privacy branch, using the agreement
                // asset and its own target name.
                R.id.agreementPanel -> {
                    val fileName = "agreement.docx"
                    val fileName2 = "数字证据用户协议.docx"
                    AssetsUtils.copyAssetsFile2Phone(this@AboutActivity, fileName, fileName2, true)
                    val targetFileName = this@AboutActivity.filesDir.absolutePath + File.separator + fileName2
                    var map: HashMap<String, Any> = HashMap();
                    map.put("use_speedy_classloader", true);
                    map.put("use_dexloader_service", true);
                    QbSdk.initTbsSettings(map);
                    var params2 = HashMap<String, String>()
                    params2.put("style", "1")
                    params2.put("local", "true")
                    QbSdk.openFileReader(this@AboutActivity, targetFileName, params2, null)
                }
            }
        }
    }
}
