/*
 * Opens the file named by the "fileName" extra in the QbSdk file reader. The SDK settings are
 * applied before the layout is set and before the reader is opened.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cn.valrizo.mobile.digitevidence.R
import com.tencent.smtt.sdk.QbSdk

class ShowWordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These settings go to QbSdk.initTbsSettings. They are applied ahead of openFileReader so
        // that they are in place when the reader opens.
        val map: MutableMap<String, Any> = HashMap()
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)
        setContentView(R.layout.activity_show_word)

        // The extra is nullable, and its value is passed to openFileReader unchanged.
        val fileName:String? = intent.getStringExtra("fileName")
        val params2: HashMap<String, String> = HashMap()
        params2.put("style", "1");
        params2.put("local", "true");
        // Passes the "style" and "local" options. The last argument is null, so no callback is
        // registered.
        QbSdk.openFileReader(this, fileName, params2,null);
    }
}
