/*
 * Main tabbed screen that, on launch, reads the saved login and, for a logged-in user whose
 * userType is 0, makes sure signing certificates for the person and for each linked enterprise
 * exist on this device. Each server step runs on its own worker thread through CertUtils' cert
 * support or HttpUtils and reports back as a Message code to myHandler on the main thread, which
 * decides and starts the next step. The steps go local lookup, then user-record device comparison
 * or server status query, then revoke, reuse the old key, or request a new certificate, then the
 * enterprise list walked by currentIndex, and finally updateUser. Worker threads write certStatus
 * and certInfo, and handler case 10003 reads them, so each query must finish before its message is
 * handled. Alongside this it checks for a newer build and downloads and installs the APK, shows a
 * splash and a one-time privacy consent, offers WeChat and QQ sharing, and swaps four fragments as
 * tabs are selected.
 */
package cn.valrizo.mobile.digitevidence

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import cn.com.talvevo.mctk.cert.exception.PNXCertException
import cn.com.talvevo.mctk.cert.pojo.CertChange
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert
import cn.valrizo.mobile.digitevidence.exception.CrashHandler
import cn.valrizo.mobile.digitevidence.fragment.AnnouncementListFragment
import cn.valrizo.mobile.digitevidence.fragment.Home
import cn.valrizo.mobile.digitevidence.fragment.PersonFragment
import cn.valrizo.mobile.digitevidence.fragment.TaskListFragment
import cn.valrizo.mobile.digitevidence.service.NetWorkStateReceiver
import cn.valrizo.mobile.digitevidence.tencent.BaseUIListener
import cn.valrizo.mobile.digitevidence.utils.AssetsUtils
import cn.valrizo.mobile.digitevidence.utils.BitmapUtils
import cn.valrizo.mobile.digitevidence.utils.CertUtils
import cn.valrizo.mobile.digitevidence.utils.DeviceIdUtils
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import cn.valrizo.mobile.digitevidence.utils.PermissionUtils

import com.jpeng.jptabbar.JPTabBar
import com.jpeng.jptabbar.OnTabSelectListener
import com.jpeng.jptabbar.anno.NorIcons
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import com.tencent.tauth.Tencent
import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog
import com.xuexiang.xui.widget.dialog.bottomsheet.BottomSheet

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OnTabSelectListener so the JPTabBar set up in initFragment reports taps to
 * onTabSelect; tab indices 0 to 3 follow the order of the icons array.
 */
class MainActivity : AppCompatActivity(), OnTabSelectListener {

    /**
     * Time of the last Back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast, because the current time minus 0 is far above 2000 ms.
     */
    private var exitTime = 0L
    /**
     * Created lazily in onResume and reused afterwards, registered there and unregistered in
     * onPause, so each registration is paired with exactly one unregistration.
     */
    private var netWorkStateReceiver: NetWorkStateReceiver? = null
    /**
     * Set when onTabSelect or initFragment creates a new fragment; navigation itself goes through
     * supportFragmentManager and fragment tags.
     */
    private var homeFragment: Home? = null
    private var taskFramenet: TaskListFragment? = null
    private var announcementFrag: AnnouncementListFragment? = null
    private var personFragment: PersonFragment? = null
    /**
     * Position in enterpriseList of the enterprise whose certificate is being processed.
     * executeEnterpriseCert sets it, and handler case 10002 with result 2 advances it by one.
     */
    private var currentIndex: Int = 0

    /**
     * Full-screen splash built only on the first initFragment call. A 3-second timer dismisses it,
     * and the permission result for code 20002 hides it through a non-null assertion.
     */
    private var splashDialog: Dialog? = null
    /**
     * Bound from the update dialog's layout when that dialog is built. down() dereferences it with
     * !!, so a download must only start from that dialog's button.
     */
    private var progressBar: ProgressBar? = null

    /**
     * True unless the launching intent carries an "isFirst" extra. initFragment clears it after
     * showing the splash, so later calls made after privacy consent or permission results skip the
     * splash.
     */
    private var isFirst = true

    /**
     * Status string of the first server certificate from the latest query, or "" when the server
     * returned none. Worker threads write it, and handler case 10003 switches on it to pick
     * revoke, reuse, freeze, or new download.
     */
    private var certStatus: String = ""
    /**
     * First certificate from that same query. It is only read in case 10003 when certStatus is not
     * blank, so an empty list never leads to a null dereference there.
     */
    private var certInfo: QryMcsCert? = null

    /**
     * Login values copied from the "login" preferences in onCreate; mobile is read from the stored
     * "userName" key.
     */
    private var userId = ""
    private var mobile = ""
    /**
     * Android ID of this device, filled only when certificates are checked. Handler case 22
     * compares it with the server's stored mobileId, and updateUser sends it to the server.
     */
    private var mobileId = ""
    /**
     * Only the value 0 makes onCreate start the certificate checks.
     */
    private var userType = 0
    private var trueName = ""
    private var identifiedNumber = ""
    /**
     * JSON array of the user's enterprises. It is non-null only after handler case 3 received a
     * non-empty list, and executeEnterpriseCert and case 10002 index into it.
     */
    private var enterpriseList: JSONArray? = null

    /**
     * These flags are set when the matching permission in onRequestPermissionsResult comes back
     * granted.
     */
    private var hasAccessNetwork = false
    private var hasAudio = false
    private var hasCamera = false
    private var hasInternet = false
    private var hasStorage = false

    /**
     * Requested with request code 1 from the update dialog's download button.
     * onRequestPermissionsResult has no branch for code 1, so the download only starts on a later
     * tap once storage is granted.
     */
    private val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @NorIcons
    var icons = intArrayOf(R.drawable.home1, R.drawable.task, R.drawable.info, R.drawable.my1)

    /**
     * Progress dialog shown while certificates are fetched, created in checkLocalCert or in
     * handler case 22. Several handler branches hide it through !!, which relies on one of those
     * two having created it first.
     */
    var mLoadingDialog: LoadingDialog? = null

    /**
     * True only for a logged-in userType 0 user. The result for request code 20001 uses it to
     * resume checkLocalCert after the storage prompt.
     */
    private var isCheckCert = false

    /**
     * Selects tab 3 (person) on the tab bar. This and the next three helpers use the same indices
     * as onTabSelect.
     */
    fun toPerson() {
        findViewById<JPTabBar>(R.id.tabbar).setSelectTab(3)
    }

    fun toMain() {
        findViewById<JPTabBar>(R.id.tabbar).setSelectTab(0)
    }

    fun toAnnouncement() {
        findViewById<JPTabBar>(R.id.tabbar).setSelectTab(2)
    }

    fun toTask() {
        findViewById<JPTabBar>(R.id.tabbar).setSelectTab(1)
    }

    /**
     * 创建分享实例
     */
    private var api: IWXAPI? = null

    /**
     * Suppresses the lint warning for reading the Android ID in checkLocalCert's path. The order
     * matters: isFirst must be read before initFragment, and the login fields before the
     * certificate check. checkUpdate and initFragment always run, so the UI loads while
     * certificate work continues in the background.
     */
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api!!.registerApp("YOUR_WECHAT_APP_ID")
        // When the extra is absent, isFirst keeps its default of true and the splash is shown.
        if (intent.hasExtra("isFirst")) {
            isFirst = intent.getBooleanExtra("isFirst", false)
        }
        CrashHandler().init(this)
        val sp: SharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE)
        userId = sp.getString("userId", "").toString()
        identifiedNumber = sp.getString("identifiedNumber", "").toString()
        trueName = sp.getString("trueName", "").toString()
        mobile = sp.getString("userName", "").toString()
        userType = sp.getInt("userType", 0)

        // Certificate checks need a saved userId and userType 0. A logged-out user, or any other
        // type, skips straight to the update check and the UI.
        if (!TextUtils.isEmpty(userId) && userType == 0) {
            isCheckCert = true
            mobileId = DeviceIdUtils.getAndroidId(this)
            val storagePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Without storage permission, PermissionUtils asks under request code 20001, and
            // onRequestPermissionsResult calls checkLocalCert once the prompt ends.
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.handlePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "读写文件", 20001, this, this)
            } else {
                checkLocalCert()
            }
        }
        checkUpdate()
        initFragment()
    }

    /**
     * Looks for the personal certificate stored on the device, keyed by a subject of the form
     * "CN=<trueName>,T=<identifiedNumber>,C=CN"; for example, trueName "Li" and number "123" give
     * "CN=Li,T=123,C=CN". If none is found, it shows the loading dialog and asks the server, with
     * the identity number as the unique sign. If one is found, checkUser compares this device with
     * the server's record.
     */
    private fun checkLocalCert() {
        val cn = "CN=" + trueName + ",T=" + identifiedNumber + ",C=CN"
        val localCertInfo = try { CertUtils.getCert(this, cn, userId) } catch (e: Exception) {
            // A failing lookup is reported through handler code -2, which shows an error dialog,
            // and no further certificate step runs.
            myHandler.obtainMessage(-2, "检查服务器证书出错，" + e.message).sendToTarget()
            return
        }
        if (localCertInfo == null) {
            mLoadingDialog = WidgetUtils.getLoadingDialog(this, "正在下载证书...")
                    .setIconScale(0.4f)
                    .setLoadingSpeed(8)
                    .setLoadingIcon(R.drawable.logo)
            mLoadingDialog!!.setTitle("正在下载证书...")
            mLoadingDialog!!.show()
            checkServerCert("personal", trueName, mobile, identifiedNumber)
        } else {
            checkUser(userId)
        }
    }

    /**
     * Asks the server for the current app version on a worker thread, with no query parameters and
     * the appId and appSecret headers from resources. A true "result" posts code 57 with the
     * "data" object as a string, and false posts -1 with the server's message. Network or JSON
     * exceptions are only printed, so a failed check shows nothing to the user.
     */
    private fun checkUpdate() {
        val pmaps = HashMap<String, String>()

        val headMaps = HashMap<String, String>()
        headMaps["appId"] = getString(R.string.appId)
        headMaps["appSecret"] = getString(R.string.appSecret)

        val _this = this
        val thread = Thread {
            try {
                val result = HttpUtils.sendGetMessage("https://app.example:8443/evidence//api/information/getCurrentAppVersion", pmaps, "UTF-8", headMaps)
                val jsonObject = JSONObject(result)
                // Despite the variable name, a true value here means the request succeeded.
                val errCode = jsonObject.getBoolean("result")
                if (errCode) {
                    val msg = Message()
                    msg.what = 57
                    msg.obj = jsonObject.getJSONObject("data").toString()
                    _this.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = jsonObject.getString("message")
                    _this.myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Runs after the personal certificate download reports result 1. It fetches the enterprises
     * linked to userId and posts code 3 with the "dataList" array as a string, or -1 with the
     * server message.
     */
    private fun checkEnterpriseCert() {
        val pmaps = HashMap<String, String>()
        pmaps["userId"] = userId

        val headMaps = HashMap<String, String>()
        headMaps["appId"] = getString(R.string.appId)
        headMaps["appSecret"] = getString(R.string.appSecret)

        val _this = this
        val thread = Thread {
            try {
                val result = HttpUtils.sendGetMessage("https://app.example:8443/evidence//api/account/userEnterpriseList", pmaps, "UTF-8", headMaps)
                val jsonObject = JSONObject(result)
                val errCode = jsonObject.getBoolean("result")
                if (errCode) {
                    val msg = Message()
                    msg.what = 3
                    msg.obj = jsonObject.getJSONArray("dataList").toString()
                    _this.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = jsonObject.getString("message")
                    _this.myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Processes the enterprise at index, which must be below enterpriseList's length. The subject
     * is "CN=<name>,T=<enterpriseCode>-<mobile>,C=CN", and the unique sign is
     * "<enterpriseCode>-<mobile>"; for example, code "E01" and mobile "138" give "E01-138". Any
     * stored certificate for that subject is deleted first, so the server step always replaces it.
     * Unlike checkLocalCert, an exception from getCert is not caught here.
     */
    private fun executeEnterpriseCert(index: Int) {
        currentIndex = index
        val jsonObject = enterpriseList!![index] as JSONObject
        val name = jsonObject.getString("name")
        val enterpriseCode = jsonObject.getString("enterpriseCode")
        val cn = "CN=" + name + ",T=" + enterpriseCode + "-" + mobile + ",C=CN"
        val localCertInfo = CertUtils.getCert(this, cn, userId)
        if (localCertInfo != null) {
            CertUtils.deleteCert(this, userId, enterpriseCode + "-" + mobile, localCertInfo)
        }
        checkServerCert("enterprise", name, mobile, enterpriseCode + "-" + mobile)
    }

    /**
     * Shows a consent dialog that cannot be dismissed by Back or an outside tap. Two links open
     * the agreement documents. Cancel closes the activity. Agree stores "isFirstTime" as false and
     * calls initFragment again, which rebuilds the home fragment without showing this dialog or
     * the splash a second time.
     */
    private fun showDialog() {
        val mDialog = Dialog(this, R.style.Teldialog)
        mDialog.setContentView(R.layout.privacy_dialog)
        mDialog.setCanceledOnTouchOutside(false)
        mDialog.setCancelable(false)

        mDialog.show()

        val tv_content = mDialog.findViewById<TextView>(R.id.tv_content)
        val content : String = "请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供电子签名、数据加密等服务，我们需要收集您的手机号码、身份信息和照片等个人信息。你可阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击“同意”接受我们的服务。"
        val ssb:SpannableStringBuilder = SpannableStringBuilder()
        ssb.append(content)

        //第一次出现的位置
        var start = content.indexOf("《")
        // The span runs from the first "《" over 6 characters, which is exactly the length of
        // 《用户协议》 including both marks. Changing the text means this length must still cover the
        // title.
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Copies the bundled agreement out of assets and opens it with the QbSdk file
                // reader. The path opened is filesDir joined with fullFileName, so this relies on
                // the copy writing to that location.
                val fileName = "agreement.docx"
                val fullFileName = "数字证据用户协议.docx"
                AssetsUtils.copyAssetsFile2Phone(this@MainActivity, fileName, fullFileName, true)
                val targetFileName = getFilesDir().getAbsolutePath() + File.separator + fullFileName
                val params = HashMap<String, Any>()
                params["use_speedy_classloader"] = true
                params["use_dexloader_service"] = true
                QbSdk.initTbsSettings(params)
                val bars2 = HashMap<String, String>()
                bars2["style"] = "1"
                bars2["local"] = "true"
                QbSdk.openFileReader(this@MainActivity, targetFileName, bars2, null)
            }
            override fun updateDrawState(ds: TextPaint) {
                //去掉下划线
                super.updateDrawState(ds)
                // Link text is drawn in the primary colour.
                ds.setColor(resources.getColor(R.color.colorPrimary))
                ds.setUnderlineText(false)
            }
        }, start, start+6, 0)

        //最后一次出现的位置
        start = content.lastIndexOf("《")
        // Same span setup for the second title, 《隐私政策》, which is also 6 characters long.
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val fileName = "privacy.docx"
                val fullFileName = "数字证据隐私协议.docx"
                AssetsUtils.copyAssetsFile2Phone(this@MainActivity, fileName, fullFileName, true)
                val targetFileName = getFilesDir().getAbsolutePath() + File.separator + fullFileName
                val params = HashMap<String, Any>()
                params["use_speedy_classloader"] = true
                params["use_dexloader_service"] = true
                QbSdk.initTbsSettings(params)
                val bars2 = HashMap<String, String>()
                bars2["style"] = "1"
                bars2["local"] = "true"
                QbSdk.openFileReader(this@MainActivity, targetFileName, bars2, null)
            }
            override fun updateDrawState(ds: TextPaint) {
                //去掉下划线
                super.updateDrawState(ds)
                ds.setColor(resources.getColor(R.color.colorPrimary))
                ds.setUnderlineText(false)
            }
        }, start, start+6, 0)

        tv_content.setMovementMethod(LinkMovementMethod.getInstance()) //开始响应点击事件
        //设置文本
        tv_content.setText(ssb, TextView.BufferType.SPANNABLE)
        // A transparent highlight stops a tapped link from flashing a background colour.
        tv_content.setHighlightColor(ContextCompat.getColor(this,R.color.transparent));

        // Declining consent closes the activity, so the app cannot be used without agreeing.
        mDialog.findViewById<View>(R.id.tv_cancel).setOnClickListener { v ->
            mDialog.dismiss()
            finish()
        }

        mDialog.findViewById<View>(R.id.tv_sure).setOnClickListener { v ->
            mDialog.dismiss()
            getSharedPreferences("showPrivacy", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstTime", false)
                    .apply()
            initFragment()
        }

    }

    /**
     * Fetches the server's user record on a worker thread. Success posts code 22 with the "data"
     * object as a string, and handler case 22 then checks whether this device's Android ID still
     * matches.
     */
    private fun checkUser(id:String) {
        val pmaps = HashMap<String, String>()
        pmaps["id"] = id

        val headMaps = HashMap<String, String>()
        headMaps["appId"] = getString(R.string.appId)
        headMaps["appSecret"] = getString(R.string.appSecret)

        val _this = this
        val thread = Thread {
            try {
                val result = HttpUtils.sendGetMessage("https://app.example:8443/evidence//api/account/getUser", pmaps, "UTF-8", headMaps)
                val jsonObject = JSONObject(result)
                val errCode = jsonObject.getBoolean("result")
                if (errCode) {
                    val msg = Message()
                    msg.what = 22
                    msg.obj = jsonObject.getJSONObject("data").toString()
                    _this.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = jsonObject.getString("message")
                    _this.myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Posts this device's brand, model, manufacturer, OS release and Android ID to the server, as
     * the last step after all certificates are downloaded. Success posts code 56, which matches no
     * handler branch, so success is silent. A server failure shows its message through code -1.
     */
    private fun updateUser(id:String) {
        val brand = Build.BRAND
        val mobileOs = "Android"
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val version = Build.VERSION.RELEASE

        val pmaps = HashMap<String, String>()
        pmaps["id"] = id
        pmaps["mobileBrand"] = brand
        pmaps["mobileOs"] = mobileOs
        pmaps["mobileModel"] = model
        pmaps["mobileManufacturer"] = manufacturer
        pmaps["mobileId"] = mobileId
        pmaps["version"] = version

        val headMaps = HashMap<String, String>()
        headMaps["appId"] = getString(R.string.appId)
        headMaps["appSecret"] = getString(R.string.appSecret)

        val _this = this
        val thread = Thread {
            try {
                val result = HttpUtils.sendPostMessage("https://app.example:8443/evidence//api/account/updateUser", pmaps, "UTF-8", headMaps)
                val jsonObject = JSONObject(result)
                val errCode = jsonObject.getBoolean("result")
                if (errCode) {
                    val msg = Message()
                    msg.what = 56
                    _this.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = jsonObject.getString("message")
                    _this.myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Queries the server for certificates under uniqueSign, with the signer's name as an
     * attribute, and stores the first one in certInfo and certStatus for handler case 10003. The
     * four arguments travel in one comma-joined string, so none of them may contain a comma, or
     * the handler's split would shift the fields. A null cert support fails the !! and is reported
     * as error -2.
     */
    private fun checkServerCert(signType: String, signName: String, signMobile: String, uniqueSign: String) {
        val _this = this
        Thread {
            try {
                val certSupport = CertUtils.getCertSupport(_this, userId)!!
                //获取服务器用户证书：
                val attributeMap = HashMap<String, String>()
                attributeMap["name"] = signName
                Log.w("uniqueSign", "uniqueSign:" + uniqueSign)
                val certList = certSupport.getMcsCerts("admin.example", 50625, "certApply_sm2_double", uniqueSign, attributeMap)
                Log.w("certList", "certList:" + certList.size)
                if (certList.size > 0) {
                    // The first certificate in the list is taken as the current one.
                    certInfo = certList[0]
                    certStatus = certInfo!!.certInfo.certStatus
                } else {
                    certStatus = ""
                }

                val message = Message()
                message.what = 10003
                // The field order here is signType, signName, signMobile, uniqueSign, which is the
                // order case 10003 reads back by position.
                message.obj = signType + "," + signName + "," + signMobile + "," + uniqueSign
                _this.myHandler.sendMessage(message)
            } catch (pe: PNXCertException) {
                // This one library error code leads directly to a fresh certificate request
                // instead of an error dialog. startNewDownloadCert starts its own thread, so
                // calling it from this worker thread is fine.
                if (StringUtils.equals("C0100139", pe.errorCode)) {
                    startNewDownloadCert(signType, signName, signMobile, uniqueSign)
                } else {
                    val msg = Message()
                    msg.obj = "检查服务器证书出错，" + pe.errorDesc
                    msg.what = -2
                    _this.myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                val msg = Message()
                msg.obj = "检查服务器证书出错，" + e.message
                msg.what = -2
                _this.myHandler.sendMessage(msg)
            }
        }.start()
    }

    /**
     * Used when the server holds a certificate in "Use" state, for example after a phone change.
     * It revokes that certificate by serial number, queries again, and only if the status now
     * reads "Revoke" (ignoring case) creates a task that reuses the old key pair through
     * doubleCertSN and downloads it. The outcome goes to code 10002 as 1 for personal, 2 for
     * enterprise, or 0 for a failed download.
     */
    fun revokeServerCert(signType: String, certSN:String, doubleCertSN: String, signName: String, signMobile: String, uniqueSign: String) {
        val _this = this
        Thread {
            try {
                val certSupport = CertUtils.getCertSupport(_this, userId)!!
                certSupport.certRevokeWithSN(certSN, CertChange.Status.REVOKE, CertChange.Reason.CAUSE0, "重新下载", "admin.example", 50625)
                //获取服务器用户证书：
                val certList = certSupport.getMcsCerts("admin.example", 50625, "certApply_sm2_double", uniqueSign, null)
                if (certList.size > 0) {
                    certInfo = certList[0]
                    certStatus = certInfo!!.certInfo.certStatus
                } else {
                    certStatus = ""
                }
                if (StringUtils.equalsIgnoreCase(certStatus, "Revoke")) {
                    //创建下载任务：
                    val attributeMap = HashMap<String, String>()
                    attributeMap["name"] = signName
                    certSupport.createCertNewTaskWithOldKey(signMobile, uniqueSign, "certApply_sm2_double", "admin.example", 50625, mobileId, doubleCertSN, attributeMap)

                    val flag = CertUtils.executeDownloadCertByCode(certSupport, userId, uniqueSign)
                    if (flag) {
                        val msg = Message()
                        msg.what = 10002
                        if (StringUtils.equalsIgnoreCase(signType, "personal")) {
                            msg.obj = 1
                        } else {
                            msg.obj = 2
                        }
                        _this.myHandler.sendMessage(msg)
                    } else {
                        val msg = Message()
                        msg.what = 10002
                        msg.obj = 0
                        _this.myHandler.sendMessage(msg)
                    }
                } else {
                    // 对话框只能在主线程中创建
                    _this.runOnUiThread {
                        DialogUtils.showSimpleDialog("错误", "注销旧证书失败，请联系管理员", _this)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val msg = Message()
                msg.obj = "检查服务器证书出错，" + e.message
                msg.what = -2
                _this.myHandler.sendMessage(msg)
            }
        }.start()
    }

    /**
     * Used when the server certificate is already revoked. It skips revocation and creates a new
     * task that reuses the old key through doublecertsn, then reports through code 10002 with the
     * same 1, 2 and 0 values as revokeServerCert.
     */
    private fun startDownloadCert(signType: String, signName: String, signMobile: String, uniqueSign: String, doublecertsn: String) {
        val _this = this
        Thread {
            try {
                val certSupport = CertUtils.getCertSupport(_this, userId)!!
                //创建下载任务：
                val attributeMap = HashMap<String, String>()
                attributeMap["name"] = signName
                certSupport.createCertNewTaskWithOldKey(signMobile, uniqueSign, "certApply_sm2_double", "admin.example", 50625, mobileId, doublecertsn, attributeMap)

                val flag = CertUtils.executeDownloadCertByCode(certSupport, userId, uniqueSign)
                if (flag) {
                    val msg = Message()
                    msg.what = 10002
                    if (StringUtils.equalsIgnoreCase(signType, "personal")) {
                        msg.obj = 1
                    } else {
                        msg.obj = 2
                    }
                    _this.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = 10002
                    msg.obj = 0
                    _this.myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                val msg = Message()
                msg.obj = "下载证书出错，" + e.message
                msg.what = -2
                _this.myHandler.sendMessage(msg)
            }
        }.start()
    }

    /**
     * Requests a brand-new certificate when the server has none, or only an unknown-state one. It
     * asks the library to send an SMS identify code for uniqueSign, then downloads the certificate
     * by code, reporting 1, 2 or 0 through code 10002. It is public and is also called from
     * checkServerCert's worker thread; it always starts its own thread.
     */
    fun startNewDownloadCert(signType: String, signName: String, signMobile: String, uniqueSign: String) {
        val _this = this
        Thread {
            try {
                val certSupport = CertUtils.getCertSupport(_this, userId)!!
                //生成新证书
                Log.w("uniqueSign2", "uniqueSign:" + uniqueSign)
                Log.w("mobileId", "mobileId:" + mobileId)
                Log.w("signName", "signName:" + signName)
                Log.w("signMobile", "signMobile:" + signMobile)
                val attributeMap = HashMap<String, String>()
                attributeMap["name"] = signName
                certSupport.sendSmsWithIdentifyCode(signMobile, uniqueSign, "certApply_sm2_double","admin.example", 50625, mobileId, attributeMap)

                // A false result means the download by code did not succeed, and it is sent as 0,
                // which makes the handler close the activity.
                val flag = CertUtils.executeDownloadCertByCode(certSupport, userId, uniqueSign)
                if (flag) {
                    val msg = Message()
                    msg.what = 10002
                    if (StringUtils.equalsIgnoreCase(signType, "personal")) {
                        msg.obj = 1
                    } else {
                        msg.obj = 2
                    }
                    _this.myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = 10002
                    msg.obj = 0
                    _this.myHandler.sendMessage(msg)
                }
            } catch (e: Exception) {
                val msg = Message()
                msg.obj = "下载证书出错，" + e.message
                msg.what = -2
                _this.myHandler.sendMessage(msg)
            }
        }.start()
    }

    /**
     * Builds the screen. On the first call it shows a 3-second splash. Every call replaces the
     * container with a new Home tagged "home" and attaches the tab listener and share button
     * again. It is called from onCreate, after privacy consent, and after several permission
     * results, so each of those calls resets the visible fragment to Home.
     */
    private fun initFragment() {
        if(isFirst) {
            isFirst = false
            val display: Display = windowManager.defaultDisplay
            val root = LinearLayout(this)
            // The minimum size is taken from the display so the splash fills the screen.
            root.minimumHeight = display.height
            root.minimumWidth = display.width
            root.orientation = LinearLayout.VERTICAL
            root.setBackgroundColor(Color.BLACK)
            root.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // This background resource replaces the black colour set just above, so the splash
            // background is white.
            root.setBackgroundResource(R.color.xui_config_color_white)

            val iv = ImageView(this)
            iv.setImageResource(R.mipmap.splash)
            iv.scaleType = ImageView.ScaleType.FIT_START
            iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            root.addView(iv)

            splashDialog = Dialog(this@MainActivity, android.R.style.Theme_Translucent_NoTitleBar)
            val window: Window = window // 得到当前窗口
            //如果当前activity是全屏，启动页也全屏显示
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                splashDialog!!.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN)//设置启动页窗体为全屏显示
            }

            splashDialog!!.setContentView(root)
            //用户无法取消。
            splashDialog!!.setCancelable(false)
            //显示dialog
            splashDialog!!.show()
            // The timer runs 3000 ms in total with a 1000 ms tick. Ticks do nothing, and only
            // onFinish closes the splash.
            val timeCount = object : CountDownTimer((3 * 1000).toLong(), 1000) {
                //复写onTick方法
                override fun onTick(millisUntilFinished: Long) {
                }

                // 复写onFinish方法
                override fun onFinish() {
                    splashDialog!!.hide()
                    splashDialog!!.dismiss()
                }
            }
            //开启定时器
            timeCount.start()
        }
        homeFragment = Home()
        // The "home" tag is what onTabSelect(0) looks up to reuse this fragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, homeFragment as Fragment, "home").commit()
        val tabbar = findViewById<JPTabBar>(R.id.tabbar)
        tabbar.setTabListener(this)

        // When the tab bar has a middle button, tapping it opens a grid sheet with three share
        // targets. Each item's tag is the int passed to addItem, which picks the share method
        // below.
        if (tabbar.middleView != null) {
            tabbar.middleView.setOnClickListener {
                val builder = BottomSheet.BottomGridSheetBuilder(this@MainActivity)
                val TAG_SHARE_WECHAT_FRIEND = 0
                val TAG_SHARE_WECHAT_FRIEND_GROUP = 1
                builder.addItem(R.drawable.wechat, "分享到微信", TAG_SHARE_WECHAT_FRIEND, 0)
                        .addItem(R.drawable.friend, "分享到朋友圈", TAG_SHARE_WECHAT_FRIEND_GROUP, 0)
                        .addItem(R.drawable.qq, "分享到QQ", 2, 0)
                        .setOnSheetItemClickListener { dialog, itemView ->
                            dialog.dismiss()
                            when (itemView.tag as Int) {
                                TAG_SHARE_WECHAT_FRIEND -> shareToWechat()
                                TAG_SHARE_WECHAT_FRIEND_GROUP -> shareToWechatGroup()
                                2 -> shareToQQ()
                            }
                        }
                        .build().show()
            }
        }

        // A missing preference defaults to true, so a fresh install sees the consent dialog until
        // the user agrees.
        val isFirstTime = getSharedPreferences("showPrivacy", Context.MODE_PRIVATE).getBoolean("isFirstTime", true)
        if (isFirstTime) {
            showDialog()
        }
    }

    /**
     * Shares a link card to QQ. The SDK is told that permission was granted before the instance is
     * created, and BaseUIListener receives the share result.
     */
    private fun shareToQQ() {
        Tencent.setIsPermissionGranted(true)

        val mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        val params = Bundle();
        params.putInt("req_type", 1);
        params.putString("title", "数字证据");
        params.putString("summary", "数字证据是一款以保证数据安全的App");
        params.putString("targetUrl", "http://download.example:8112/");
        params.putString("imageUrl", "https://app.example/static/images/logo.png");
        params.putString("appName", "数字证据");
        mTencent.shareToQQ(this, params, BaseUIListener(this));
    }

    /**
     * Shares the download page as a web-page card to WeChat Moments (WXSceneTimeline). A random
     * UUID marks the request's transaction, and the thumbnail comes from the app logo through
     * BitmapUtils.
     */
    private fun shareToWechatGroup() {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = "http://download.example:8112/"
        val msg = WXMediaMessage(webpage)
        msg.title = "数字证据"
        msg.description = "数字证据是一款以保证数据安全的App"
        val thumbBmp = BitmapFactory.decodeResource(resources, R.drawable.logo)
        msg.thumbData = BitmapUtils.getBytesFromBitmap(thumbBmp, 32)

        val req = SendMessageToWX.Req()
        req.transaction = UUID.randomUUID().toString()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneTimeline
        api!!.sendReq(req)

    }

    /**
     * Same card as shareToWechatGroup, but sent to a single chat (WXSceneSession).
     */
    private fun shareToWechat() {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = "http://download.example:8112/"
        val msg = WXMediaMessage(webpage)
        msg.title = "数字证据 "
        msg.description = "数字证据是一款以保证数据安全的App"
        val thumbBmp = BitmapFactory.decodeResource(resources, R.drawable.logo)
        msg.thumbData = BitmapUtils.getBytesFromBitmap(thumbBmp, 32)

        val req = SendMessageToWX.Req()
        req.transaction = UUID.randomUUID().toString()
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        api!!.sendReq(req)
    }

    /**
     * Created while the activity is constructed, so this no-argument Handler is bound to the main
     * thread's looper, and every dialog below is shown on the UI thread. Worker threads post
     * results here as codes: -2 and -1 for errors, 57 for version info, 22 for the user record, 3
     * for the enterprise list, 10002 for a download result, and 10003 for a server certificate
     * status. Any other code is ignored.
     */
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                -2 -> {
                    val s = msg.obj.toString()
                    DialogUtils.showSimpleDialog("错误", s, this@MainActivity)
                    if (mLoadingDialog != null) {
                        mLoadingDialog!!.hide()
                    }
                }
                // Shows the update dialog only when the server's buildNo is greater than 106. For
                // example, buildNo 107 shows it and 106 does not.
                57 -> {
                    val jObj = JSONObject(msg.obj.toString())
                    val downloadUrl = jObj.getString("downloadUrl")
                    val buildNo = jObj.getInt("buildNo")

                    // 106 为当前版本号
                    if (106 < buildNo) {

                        // dialog参数设置
                        val builder = AlertDialog.Builder(this@MainActivity, R.style.MyDialogStyle) //先得到构造器
                        val view = LayoutInflater.from(this@MainActivity).inflate(R.layout.dialog_update, null)
                        builder.setView(view)
                        builder.setCancelable(true) //设置是否可以通过点击Back键取消
                        // Returning true for Back consumes the key, so Back does not close this
                        // dialog even though it is built as cancelable.
                        builder.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->

                            if (keyCode == KeyEvent.KEYCODE_BACK)//表示按返回键 时的操作
                            {
                                return@OnKeyListener true    //已处理
                            }
                            false
                        })
                        val button = view.findViewById<Button>(R.id.button)
                        progressBar = view.findViewById(R.id.progressBar)
                        val textView1 = view.findViewById<TextView>(R.id.textView1)
                        val textView2 = view.findViewById<TextView>(R.id.textView2)
                        val textView3 = view.findViewById<TextView>(R.id.textView3)
                        val title = this@MainActivity.title
                        val size = "新版本大小：未知"
                        val info = "1、优化api接口。\r\n2、添加使用demo演示。\r\n3、新增自定义更新服务API接口。\r\n4、优化更新提示界面。"

                        textView1.text = title
                        textView2.text = size
                        textView3.text = info

                        // Without storage permission, the tap only requests it. With it, the
                        // button is hidden and a worker thread downloads the APK, waits 3 s, then
                        // hands the file to installApk on the UI thread. Download errors are only
                        // printed.
                        button.setOnClickListener {
                            val storagePermission = ActivityCompat.checkSelfPermission(this@MainActivity.application, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this@MainActivity, PERMISSIONS_STORAGE, 1)
                            } else {
                                button.visibility = View.INVISIBLE
                                Thread {
                                    try {
                                        // down returns null when external storage is not mounted,
                                        // and installApk then returns without doing anything.
                                        var apkFile = this@MainActivity.down(downloadUrl)
                                        Thread.sleep(3000)
                                        this@MainActivity.runOnUiThread { this@MainActivity.installApk(apkFile) }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }.start()
                            }
                        }

                        builder.show()
                    }

                }
                // Compares this device's Android ID with the one on the server, ignoring case. If
                // they match, the stored certificate is kept and nothing else happens. If not, the
                // user confirms a re-download, which deletes the local personal certificate and
                // queries the server using the identity details from the server record. Declining
                // closes the activity.
                22 -> {
                    val jObj = JSONObject(msg.obj.toString())
                    val oMobileId = jObj.getString("mobileId")
                    if (!StringUtils.equalsIgnoreCase(mobileId, oMobileId)) {
                        DialogUtils.showCallbackConfirmDialog("提示", "系统发现您可能更换了手机，需要重新下载证书。下载证书后，旧手机的证书将注销，您确认要重新下载吗？", this@MainActivity, fun (dialog, _) {
                            mLoadingDialog = WidgetUtils.getLoadingDialog(this@MainActivity, "正在更新证书...")
                                    .setIconScale(0.4f)
                                    .setLoadingSpeed(8)
                                    .setLoadingIcon(R.drawable.logo)
                            mLoadingDialog!!.setTitle("正在更新证书...")
                            mLoadingDialog!!.show()

                            val identifiedNumber = jObj.getString("identifiedNumber").toString()
                            val signName = jObj.getString("trueName").toString()
                            val signMobile = jObj.getString("mobile").toString()
                            val cn = "CN=" + signName + ",T=" + identifiedNumber + ",C=CN"
                            val localCertInfo = CertUtils.getCert(this@MainActivity, cn, userId)
                            if (localCertInfo != null) {
                                CertUtils.deleteCert(this@MainActivity, userId, identifiedNumber, localCertInfo)
                            }
                            checkServerCert("personal", signName, signMobile, identifiedNumber)

                            dialog.dismiss()
                        }, fun (dialog, _) {
                            this@MainActivity.finish()
                            dialog.dismiss()
                        })
                    }
                }
                // A non-empty list starts the enterprise walk at index 0. An empty list ends the
                // flow right away: device details are sent, success is shown and the loader is
                // hidden.
                3 -> {
                    val jArr = JSONArray(msg.obj.toString())
                    if (jArr.length() > 0) {
                        enterpriseList = jArr
                        executeEnterpriseCert(0)
                    } else {
                        updateUser(userId)
                        DialogUtils.showSimpleDialog("提示", "下载证书成功", this@MainActivity, 1)
                        mLoadingDialog!!.hide()
                    }
                }
                // Result 0 closes the activity after an error dialog. Result 1 (personal done)
                // moves on to the enterprise list. Result 2 advances to the next enterprise. For
                // example, with two enterprises, index 0 then index 1 are processed, and the third
                // result makes currentIndex 2, which is not below 2, so updateUser runs and
                // success is shown.
                10002 -> {
                    when (msg.obj.toString().toInt()) {
                        0 -> {
                            mLoadingDialog!!.hide()
                            DialogUtils.showSimpleDialog("错误", "下载证书失败", this@MainActivity)
                            this@MainActivity.finish()
                        }
                        1 -> this@MainActivity.checkEnterpriseCert()
                        2 -> {
                            currentIndex += 1
                            if (currentIndex < enterpriseList!!.length()) {
                                executeEnterpriseCert(currentIndex)
                            } else {
                                updateUser(userId)
                                DialogUtils.showSimpleDialog("提示", "下载证书成功", this@MainActivity, 1)
                                mLoadingDialog!!.hide()
                            }
                        }
                    }
                }
                // Picks the next certificate step from the status the last query stored. "Use"
                // revokes and reissues with the old key. "Revoke" reissues with the old key.
                // "Hold" reports a frozen certificate and closes the activity. "UnknownRevoke",
                // "Unknown" and an empty status request a new certificate. Any other status
                // matches no branch, so nothing further runs.
                10003 -> {
                    var certId = ""
                    var doublecertsn = ""
                    if (!StringUtils.isBlank(certStatus)) {
                        certId = certInfo!!.certInfo.certSN
                        doublecertsn = certInfo!!.certInfo.doublecertsn
                    }
                    val result = msg.obj.toString()
                    // Reads the fields back in the order checkServerCert joined them.
                    val arrResult = result.split(",")
                    val signType = arrResult[0]
                    val signName = arrResult[1]
                    val signMobile = arrResult[2]
                    val uniqueSign = arrResult[3]
                    Log.w("CertStatus", "CertStatus:" + certStatus)
                    when (certStatus) {
                        "Use" -> {
                            revokeServerCert(signType, certId, doublecertsn, signName, signMobile, uniqueSign)
                        }
                        "Revoke" -> {
                            startDownloadCert(signType, signName, signMobile, uniqueSign, doublecertsn)
                        }
                        "Hold" -> {
                            DialogUtils.showCallbackSimpleDialog("错误", "此证书已经被冻结，请联系管理员", this@MainActivity, 0, fun (d, _) {
                                d.dismiss()
                                this@MainActivity.finish()
                            })
                        }
                        "UnknownRevoke" -> {
                            startNewDownloadCert(signType, signName, signMobile, uniqueSign)
                        }
                        "Unknown" -> {
                            startNewDownloadCert(signType, signName, signMobile, uniqueSign)
                        }
                        "" -> {
                            startNewDownloadCert(signType, signName, signMobile, uniqueSign)
                        }
                    }
                }
                10005 -> {
                    DialogUtils.showSimpleDialog("提示", "下载证书成功", this@MainActivity, 1)
                }
                -1 -> {
                    DialogUtils.showCallbackSimpleDialog("错误", msg.obj.toString(), this@MainActivity, 0, fun (dialog, _){
                        dialog.dismiss()
                        if (mLoadingDialog != null) {
                            mLoadingDialog!!.hide()
                        }
                    })
                }
                else -> {}
            }
        }
    }

    /**
     * For each tab, a fragment with that tag is shown if it exists. Otherwise a new one replaces
     * the container's contents. Only the "home" fragment is added with a tag, in initFragment.
     */
    override fun onTabSelect(index: Int) {
        when (index) {
            0 -> {
                val currentFragment = supportFragmentManager.findFragmentByTag("home")
                if (currentFragment == null) {
                    homeFragment = Home()
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, homeFragment as Fragment).commit()
                } else {
                    supportFragmentManager.beginTransaction().show(currentFragment).commit()
                }
            }
            1 -> {
                val currentFragment = supportFragmentManager.findFragmentByTag("task")
                if (currentFragment == null) {
                    taskFramenet = TaskListFragment()
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, taskFramenet as Fragment).commit()
                } else {
                    supportFragmentManager.beginTransaction().show(currentFragment).commit()
                }
            }
            2 -> {
                val currentFragment = supportFragmentManager.findFragmentByTag("announcement")
                if (currentFragment == null) {
                    announcementFrag = AnnouncementListFragment()
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, announcementFrag as Fragment).commit()
                } else {
                    supportFragmentManager.beginTransaction().show(currentFragment).commit()
                }
            }
            3 -> {
                val currentFragment = supportFragmentManager.findFragmentByTag("person")
                if (currentFragment == null) {
                    personFragment = PersonFragment()
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, personFragment as Fragment).commit()
                } else {
                    supportFragmentManager.beginTransaction().show(currentFragment).commit()
                }
            }
            else -> {}
        }
    }

    /**
     * Returning false lets every tab selection proceed.
     */
    override fun onInterruptSelect(index: Int) = false

    /**
     * Listens for connectivity changes only while the activity is in the foreground.
     */
    override fun onResume() {
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = NetWorkStateReceiver()
        }
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(netWorkStateReceiver, filter)
        super.onResume()
    }

    override fun onPause() {
        unregisterReceiver(netWorkStateReceiver)
        super.onPause()
    }

    /**
     * Continues permission chains by request code. Storage (103) leads to recording (104), then
     * network state (105), then initFragment. Internet (101) leads to the camera prompt. Each
     * denial shows an error and still builds the screen. For 20001 the grant result is not read,
     * and the certificate check resumes either way.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.w("Request Code 123", requestCode.toString())
        when (requestCode) {
            101 -> {
                // findPermissionIndex returns -1 when the permission is missing from the result
                // arrays, for example after a cancelled request, and then this branch does
                // nothing.
                var index = findPermissionIndex(Manifest.permission.INTERNET, permissions)
                if (index >= 0) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        hasInternet = true
                        val cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                            PermissionUtils.handlePermission(Manifest.permission.CAMERA, "相机", 102, this, this)
                        } else {
                            this.initFragment()
                        }
                    } else {
                        DialogUtils.showSimpleDialog("错误", "无法获取网络访问权限", this, 0)
                        this.initFragment()
                    }
                }
            }
            105 -> {
                var index = findPermissionIndex(Manifest.permission.ACCESS_NETWORK_STATE, permissions)
                if (index >= 0) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        hasAccessNetwork = true
                    } else {
                        DialogUtils.showSimpleDialog("错误", "无法获取网络状态检测权限", this, 0)
                    }
                }
                // Code 105 builds the screen whether or not the permission was found in the
                // result.
                this.initFragment()
            }
            103 -> {
                val index = findPermissionIndex(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions)
                if (index >= 0) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        hasStorage = true
                        val recordPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        if (recordPermission != PackageManager.PERMISSION_GRANTED) {
                            PermissionUtils.handlePermission(Manifest.permission.RECORD_AUDIO, "录制", 104, this, this)
                        } else {
                            this.initFragment()
                        }
                    } else {
                        DialogUtils.showSimpleDialog("错误", "无法获取读写存储权限", this, 0)
                        this.initFragment()
                    }
                }
            }
            20002 -> {
                var index = findPermissionIndex(Manifest.permission.CAMERA, permissions)
                if (index >= 0) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        hasCamera = true
                    } else {
                        DialogUtils.showSimpleDialog("错误", "无法获取摄像头权限", this, 0)
                    }
                }
                // This requires the splash to exist, which holds only after the first initFragment
                // call.
                this.splashDialog!!.hide()
            }
            104 -> {
                var index = findPermissionIndex(Manifest.permission.RECORD_AUDIO, permissions)
                if (index >= 0) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        hasAudio = true
                        val accessNetworkPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
                        if (accessNetworkPermission != PackageManager.PERMISSION_GRANTED) {
                            PermissionUtils.handlePermission(Manifest.permission.ACCESS_NETWORK_STATE, "网络检测", 105, this, this)
                        } else {
                            this.initFragment()
                        }
                    } else {
                        DialogUtils.showSimpleDialog("错误", "无法获取录制音频", this, 0)
                        this.initFragment()
                    }
                }
            }
            // Resumes only for users who need certificates.
            20001 -> {
                if (isCheckCert) {
                    checkLocalCert()
                }
            }
        }
    }

    /**
     * Linear search for permission in the result array, using TextUtils.equals to compare. Returns
     * -1 when absent, which callers treat as no result for that permission.
     */
    private fun findPermissionIndex(permission: String, permissions: Array<out String>): Int {
        for (i in permissions.indices) {
            if (TextUtils.equals(permission, permissions[i])) {
                return i
            }
        }
        return -1
    }

    /**
     * Back asks for a second press within 2000 ms before closing. For example, a press at 10000 ms
     * shows the toast and stores 10000, and a press at 11500 ms closes the activity. A press at
     * 12500 ms would show the toast again. Only ACTION_DOWN is handled, and event is asserted
     * non-null.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        //主要是针对于back键做一个监听
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            when (event!!.action) {
                KeyEvent.ACTION_DOWN -> {
                    // 2秒内再次按下返回键，则退出程序
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        Toast.makeText(applicationContext, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                        exitTime = System.currentTimeMillis()
                    } else {
                        finish()
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Downloads the APK to "digitevidence.apk" in the external storage root, overwriting any
     * earlier copy, and returns that file, or null when storage is not mounted. The connect
     * timeout is 5000 ms, and the progress maximum is the server's content length. The inner
     * finally closes the streams and the outer one disconnects. Exceptions reach the caller's
     * catch.
     */
    private fun down(downloadUrl: String):File? {
        //sdcard卡的状态良好，也就是说sdcard存在并已经挂载并具有读写权限的时候
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {

            val url = URL(downloadUrl)
            //开启URL的链接，得到HTTPconnection对象
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 5000
                //设置进度条的最大值
                progressBar!!.max = conn.contentLength
                //获取连接的输入流
                val `is` = conn.inputStream

                //创建apk文件

                val apkfile = File(Environment.getExternalStorageDirectory(), "digitevidence.apk");
                //将输入流的内容输出到输出流

                val fos = FileOutputStream(apkfile)
                val bis = BufferedInputStream(`is`)

                try {
                    //每次读取1024字节
                    val bt = ByteArray(1024)
                    //临时变量、变量的内容有多少个字节

                    var len: Int = 0
                    //临时变量、已经下载的内容的进度值

                    var total = 0

                    // also stores each read count in len before the comparison. The loop ends when
                    // read returns -1 at end of stream, and each chunk of up to 1024 bytes is
                    // written and added to the progress total.
                    while (bis.read(bt).also { len = it } != -1) {
                        //将读取到的len个字节写到输出流中

                        fos.write(bt, 0, len)
                        total += len
                        //表示已下载的文件内容的大小
                        progressBar!!.progress = total

                    }
                    //下载完成做了之后的操作
                } finally {
                    //关闭输出流、关闭输入流

                    fos.close()

                    bis.close()

                    `is`.close()
                }
                return apkfile;
            } finally {
                conn.disconnect()
            }
        }
        return null;
    }

    private fun installApk(apkfile: File?) {
        // no file when the download could not be stored
        if (apkfile == null) return
        //打开下载好的安装包进行安装
        val intent = Intent().apply {

            // 跳到新的界面是Action为ACTION_VIEW

            action = Intent.ACTION_VIEW

            // 文件作为数据源; above Android 7.0 through the app's FileProvider, which the installer may read
            val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must equal that of a FileProvider declared for this app, and the
                // file's location must be covered by its paths; otherwise getUriForFile throws
                // IllegalArgumentException.
                FileProvider.getUriForFile(this@MainActivity, "cn.valrizo.mobile.digitevidence.fileprovider", apkfile)
            } else {
                Uri.fromFile(apkfile)
            }
            setDataAndType(apkUri,

                    // 设置文件的MIME类型
                    "application/vnd.android.package-archive")
        }
        // Hands the package to whichever installer handles the package-archive MIME type.
        startActivity(intent)
    }
}
