/*
 * Displays the activity_industry_list layout without loading any data or attaching any listeners.
 */
package cn.valrizo.mobile.digitevidence.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cn.valrizo.mobile.digitevidence.R

class IndustryListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_industry_list);
    }
}
