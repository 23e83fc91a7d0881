/*
 * Shows the signed-in user's profile page and sends each menu row to its screen, reading identity
 * fields from the private "login" shared preferences. onCreateView inflates the layout, registers
 * a local broadcast receiver, decides whether the enterprise row is shown, then calls initView.
 * initView fills the name and mobile texts and attaches the click handlers. Most rows open
 * LoginActivity instead of their own target while the stored mobile is empty. When the login
 * action is broadcast, the receiver runs initView again on the same retained view, and logout
 * clears the stored credentials before handing control to MainActivity.toMain.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.valrizo.mobile.digitevidence.MainActivity
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.AboutActivity
import cn.valrizo.mobile.digitevidence.activity.AutoSignAppListActivity
import cn.valrizo.mobile.digitevidence.activity.CertFileActivity
import cn.valrizo.mobile.digitevidence.activity.LoginActivity
import cn.valrizo.mobile.digitevidence.activity.MyEnterpriseListActivity
import cn.valrizo.mobile.digitevidence.activity.ResetPasswordActivity
import cn.valrizo.mobile.digitevidence.activity.ShowShareActivity
import cn.valrizo.mobile.digitevidence.activity.SignActivity
import cn.valrizo.mobile.digitevidence.activity.UserAppListActivity
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import com.leon.lib.settingview.LSettingItem
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PersonFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PersonFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Retained root view: the broadcast receiver re-runs initView on it after login, and onDestroy
     * takes its context to unregister the receiver.
     */
    private var thisView: View? = null

    /**
     * Filled by initView from the userName key. Every gated row and the login/logout button choice
     * test its emptiness to decide whether a user is signed in.
     */
    private var mobile: String = ""
    private var password: String = ""
    private var trueName: String = ""
    private var userId: String = ""
    /**
     * Read only in onCreateView. Together with a non-empty userId it decides both the enterprise
     * row's visibility and whether that row gets a click handler.
     */
    private var isLegalPerson: Boolean = false

    /**
     * Kept in a field so the same instance that was registered can be passed to unregisterReceiver
     * in onDestroy.
     */
    private var loginBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        thisView = inflater.inflate(R.layout.fragment_person, container, false)

        // Created once per fragment instance, so a recreated view reuses the existing receiver
        // object.
        if (loginBroadcastReceiver == null) {
            loginBroadcastReceiver = LoginBroadcastRecrier()
        }
        val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(thisView!!.context)
        val intentFilter: IntentFilter = IntentFilter()
        // This action string must match what the login flow broadcasts and what
        // LoginBroadcastRecrier compares against, or the refresh never runs.
        intentFilter.addAction("cn.valrizo.digitevidence.login")
        broadcastManager.registerReceiver(loginBroadcastReceiver!!, intentFilter)

        // Same preferences file that initView reads and logout writes; missing keys fall back to
        // an empty string or false.
        val sp = requireActivity().getSharedPreferences("login", AppCompatActivity.MODE_PRIVATE)
        userId = sp.getString("userId", "").toString()
        isLegalPerson = sp.getBoolean("isLegalPerson", false)

        // The row is shown only when a userId is stored and the user is flagged as a legal person,
        // so userId "" with isLegalPerson true still hides it. Visibility is decided only here, so
        // a later initView call from the broadcast does not change it.
        if (!TextUtils.isEmpty(userId) && isLegalPerson) {
            val settingItemMyEnterprise: LSettingItem =
                thisView!!.findViewById(R.id.myEnterpriseList)
            settingItemMyEnterprise.visibility = View.VISIBLE
        } else {
            val settingItemMyEnterprise: LSettingItem =
                thisView!!.findViewById(R.id.myEnterpriseList)
            settingItemMyEnterprise.visibility = View.GONE
        }

        initView(thisView!!)

        return thisView!!
    }

    /**
     * Re-reads mobile, password and trueName from preferences on each call, then rebinds texts and
     * handlers. This lets it run both at view creation and after a login broadcast without keeping
     * stale values.
     */
    fun initView(view: View) {
        val sp = requireActivity().getSharedPreferences("login", AppCompatActivity.MODE_PRIVATE)
        mobile = sp.getString("userName", "").toString()
        password = sp.getString("password", "").toString()
        trueName = sp.getString("trueName", "").toString()

        val txtTrueName: TextView = view.findViewById(R.id.trueName)
        // An empty stored name shows a fixed not-signed-in label instead of a blank field.
        if (TextUtils.isEmpty(trueName)) {
            txtTrueName.setText("未登录")
        } else {
            txtTrueName.setText(trueName)
        }

        val txtMobile: TextView = view.findViewById(R.id.mobile)
        txtMobile.setText(mobile)

        val txtCertification: LSettingItem = view.findViewById(R.id.certification)

        // The certification, handwriting, autosign and application rows all follow this pattern:
        // with no stored mobile the tap opens LoginActivity, otherwise it opens the row's own
        // screen.
        txtCertification.setmOnLSettingItemClick {
            if (TextUtils.isEmpty(mobile)) {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(activity, CertFileActivity::class.java)
                startActivity(intent)
            }
        }

        // Same condition as in onCreateView, using the userId and isLegalPerson read there, so the
        // handler is only attached to a row that was made visible.
        if (!TextUtils.isEmpty(userId) && isLegalPerson) {
            val settingItemMyEnterprise: LSettingItem =
                view.findViewById(R.id.myEnterpriseList)
            settingItemMyEnterprise.setmOnLSettingItemClick {
                val intent = Intent(activity, MyEnterpriseListActivity::class.java)
                startActivity(intent)
            }
        }

        val txtAbout: LSettingItem = view.findViewById(R.id.about)
        txtAbout.setmOnLSettingItemClick {
            val intent = Intent(activity, AboutActivity::class.java)
            startActivity(intent)
        }

        val txtSignStamp: LSettingItem = view.findViewById(R.id.handwriting)
        txtSignStamp.setmOnLSettingItemClick {
            if (TextUtils.isEmpty(mobile)) {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(activity, SignActivity::class.java)
                startActivity(intent)
            }
        }

        val txtAutoSign: LSettingItem = view.findViewById(R.id.autosign)
        txtAutoSign.setmOnLSettingItemClick {
            if (TextUtils.isEmpty(mobile)) {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(activity, AutoSignAppListActivity::class.java)
                startActivity(intent)
            }
        }

        val txtApplication: LSettingItem = view.findViewById(R.id.application)
        txtApplication.setmOnLSettingItemClick {
            if (TextUtils.isEmpty(mobile)) {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(activity, UserAppListActivity::class.java)
                startActivity(intent)
            }
        }

        // The reset-password and share rows open their screens without checking for a signed-in
        // user.
        val txtResetPassword: LSettingItem = view.findViewById(R.id.resetPassword)
        txtResetPassword.setmOnLSettingItemClick {
            val intent = Intent(activity, ResetPasswordActivity::class.java)
            startActivity(intent)
        }

        val txtShare: LSettingItem = view.findViewById(R.id.share)
        txtShare.setmOnLSettingItemClick {
            val intent = Intent(activity, ShowShareActivity::class.java)
            startActivity(intent)
        }

        val btnLogout: Button = view.findViewById(R.id.logout)
        val btnLogin: Button = view.findViewById(R.id.btnLogin)
        // Exactly one of the two buttons is shown; INVISIBLE rather than GONE keeps both occupying
        // their layout space.
        if (TextUtils.isEmpty(mobile)) {
            btnLogout.visibility = View.INVISIBLE
            btnLogin.visibility = View.VISIBLE

            btnLogin.isClickable = true;
            btnLogin.setOnClickListener {
                val intent = Intent(activity, LoginActivity::class.java)
                startActivity(intent)
            }
        } else {
            btnLogin.visibility = View.INVISIBLE
            btnLogout.visibility = View.VISIBLE

            btnLogout.isClickable = true
            btnLogout.setOnClickListener {
                // The preferences are cleared inside the dialog callback, so the session ends only
                // when that callback fires. Only userName, password, trueName and userId are
                // reset; isLegalPerson and identifiedNumber keep their stored values.
                DialogUtils.showCallbackSimpleDialog("信息", "退出成功", view.context, 1) { dialog: MaterialDialog, _: DialogAction ->
                    sp.edit()
                        .putString("userName", "")
                        .putString("password", "")
                        .putString("trueName", "")
                        .putString("userId", "")
                        .apply()
                    // The host must be a MainActivity: a different host fails the cast, and a null
                    // activity fails the !! before toMain runs.
                    val parentActivity: MainActivity? = activity as MainActivity?
                    parentActivity!!.toMain()
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Unregisters the receiver that onCreateView registered, through the LocalBroadcastManager
     * obtained from the view's context.
     */
    override fun onDestroy() {
        val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(thisView!!.context)
        broadcastManager.unregisterReceiver(loginBroadcastReceiver!!)

        super.onDestroy()
    }

    /**
     * Local broadcasts are delivered on the main thread, so initView may touch views directly from
     * onReceive.
     */
    inner class LoginBroadcastRecrier : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Checks the action again, although the registered IntentFilter already admits only
            // that action.
            if (TextUtils.equals(intent!!.action, "cn.valrizo.digitevidence.login")) {
                initView(thisView!!)
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PersonFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                PersonFragment().apply {
                    // Arguments travel in a Bundle so they survive recreation; onCreate reads them
                    // back under the same keys.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
