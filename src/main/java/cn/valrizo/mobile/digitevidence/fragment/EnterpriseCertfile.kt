/*
 * Shows the signed-in user's enterprises as a list and lets the user re-download the certificate
 * for a row. The list comes from a GET request on a worker thread, which posts its JSON result as
 * a Message to myHandler; the handler then builds CertModel rows on its own thread. A download tap
 * deletes the matching local certificate, queries the server's record on a worker thread and posts
 * code 10003. The handler then chooses one of three steps by the record's status: a new
 * application, a reapplication with the old key, or revoke-then-reapply. Worker threads pass the
 * server record to the handler through the certInfo and certStatus fields, and most paths end in a
 * 10002, -2 or -1 message that hides the loading dialog or reports an error.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import cn.com.talvevo.mctk.cert.exception.PNXCertException
import cn.com.talvevo.mctk.cert.pojo.CertChange
import cn.com.talvevo.mctk.cert.pojo.CertEntry
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert
import cn.com.talvevo.mctk.cert.support.CertSupport
import cn.valrizo.mobile.digitevidence.R
import cn.valrizo.mobile.digitevidence.activity.PreAddEnterpriseActivity
import cn.valrizo.mobile.digitevidence.activity.ShowCertDetail
import cn.valrizo.mobile.digitevidence.adapter.CertItemAdapter
import cn.valrizo.mobile.digitevidence.model.CertModel
import cn.valrizo.mobile.digitevidence.utils.CertUtils
import cn.valrizo.mobile.digitevidence.utils.DeviceIdUtils
import cn.valrizo.mobile.digitevidence.utils.DialogUtils
import cn.valrizo.mobile.digitevidence.utils.HttpUtils
import com.xuexiang.xui.utils.WidgetUtils
import com.xuexiang.xui.widget.dialog.LoadingDialog
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Argument keys for the factory; their values match the literal keys that onCreate reads and
 * newInstance writes.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * 企业证书文件
 */
class EnterpriseCertfile : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * One loading dialog is shared by the list load and the download flow. Each flow replaces it
     * with a new instance before showing it, and the handler hides whichever instance is current.
     */
    var mLoadingDialog: LoadingDialog? = null
    /**
     * Kept so createEnterpriseList can find the ListView after the asynchronous load returns; it
     * is set in onCreateView before the load starts.
     */
    private var rootView: View? = null
    /**
     * Rows behind the list adapter. createEnterpriseList replaces this with a new list on each
     * load, and downloadCert and the row click index into it by position.
     */
    var list: ArrayList<CertModel> = ArrayList<CertModel>()
    /**
     * Row index of the last tapped download button; it stays -1 until one is tapped.
     */
    private var position = -1
    /**
     * First server-side certificate record found by checkServerCert or revokeServerCert. It is
     * written on a worker thread and read by the handler's 10003 branch for its serial numbers.
     */
    private var certInfo: QryMcsCert? = null
    /**
     * Status of that record, or empty when the server returned none. The 10003 branch switches on
     * it, and certInfo is read only when this is not blank.
     */
    private var certStatus: String = ""

    /*
      模拟机构图片资源
     */
    private val certs = arrayOf(
            R.drawable.enter_cert,
            R.drawable.enter_cert_2
    )

    /**
     * Reads the two optional factory arguments; a fragment created without arguments keeps both
     * null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
         // Inflates the layout and starts the enterprise list load at once, so a new load runs
         // each time the view is created.
         rootView = inflater.inflate(R.layout.fragment_enterprise_certfile, container, false)
         initEnterpriseList(rootView!!)
        val btnAddEnterprise = rootView!!.findViewById<Button>(R.id.addEnterprise)
        btnAddEnterprise.setOnClickListener(ClickListener())
        return rootView
    }
    /**
     * Loads the user's enterprise list over HTTP on a new thread and reports back through
     * myHandler: what 0 carries the dataList array, and what -1 carries the server message or the
     * exception text. The userId from the login preferences is sent as a query parameter, and two
     * headers come from string resources. The loading dialog shown here stays up until the handler
     * hides it, either in the error branch or at the end of createEnterpriseList.
     */
    private fun initEnterpriseList(v: View){
        val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        val userId: String? = sp.getString("userId","").toString()
        val params = HashMap<String,String>()
        params["userId"] = userId!!
        val headers = HashMap<String,String>()
        headers.put("appId", v.context.getString(R.string.appId))
        headers.put("appSecret", v.context.getString(R.string.appSecret))
        mLoadingDialog = WidgetUtils.getLoadingDialog(v.context)
                .setIconScale(0.4f)
                .setLoadingSpeed(8)
                .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在加载...")
        mLoadingDialog!!.show()
        // The request runs off the main thread; its results reach the UI only through myHandler.
        val thread = Thread(Runnable {
            try {
                // 发送GET请求
                val url = "https://app.evidence.example:8443/evidence//api/account/userEnterpriseList"
                // Runs synchronously on this worker thread. Any network or parse failure,
                // including a missing result or dataList key, lands in the catch below and becomes
                // a what -1 message.
                val returnContent = HttpUtils.sendGetMessage(url, params, "UTF-8", headers)
                val result = returnContent

                val result_obj = JSONObject(result)
                // The response must hold a boolean result field; getBoolean throws when it is
                // absent.
                val isSuccess: Boolean = result_obj.getBoolean("result")
                if (isSuccess) {
                    val msg = Message()
                    msg.what = 0
                    // The JSONArray itself is posted; the handler turns it back into a string and
                    // parses it again before building rows.
                    msg.obj = result_obj.getJSONArray("dataList")
                    myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = -1
                    msg.obj = result_obj.getString("message")
                    myHandler.sendMessage(msg)
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
                val msg = Message()
                msg.what = -1
                msg.obj = "加载出错，" + e2.message
                myHandler.sendMessage(msg)
            }
        })
        thread.start()
    }

    /**
     * 重新下载指定的机构证书
     * @param position
     */
    fun downloadCert(position: Int) {
        val certModel: CertModel = list.get(position)
        val enterpriseName: String = certModel.unitName
        // The row's unitCode was built as enterpriseCode-mobile in createEnterpriseList, so the
        // part before the first dash recovers the enterprise code; for example, E100-555 gives
        // E100.
        val enterpriseCode = certModel.unitCode.substringBefore("-")
        val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        val userId: String = sp.getString("userId","")!!
        val mobile: String = sp.getString("userName","")!!
        // The subject and the unique sign both use enterpriseCode-mobile. With name Acme, code
        // E100 and mobile 555, the subject is CN=Acme,T=E100-555,C=CN and the unique sign is
        // E100-555.
        val subject = "CN=$enterpriseName,T=$enterpriseCode-$mobile,C=CN"
        val certInfo: CertEntry? = CertUtils.getCert(requireContext() ,subject, userId)
        // The local copy, if one exists, is deleted under the same unique sign before the server
        // is checked.
        if(certInfo!==null){
            CertUtils.deleteCert(requireContext(), userId, "$enterpriseCode-$mobile", certInfo)
        }
        mLoadingDialog = WidgetUtils.getLoadingDialog(requireContext(), "正在下载证书...")
                .setIconScale(0.4f)
                .setLoadingSpeed(8)
                .setLoadingIcon(R.drawable.logo)
        mLoadingDialog!!.setTitle("正在下载证书...")
        mLoadingDialog!!.show()

        // Because the sign type is enterprise, a successful download reports code 2 in the 10002
        // branch, which shows the success dialog.
        this.checkServerCert(
                "enterprise",
                enterpriseName,
                mobile,
                "$enterpriseCode-$mobile"
        )
    }
    /*
     检查服务器证书
     */
    private fun checkServerCert(
            signType: String,
            signName: String,
            signMobile: String,
            uniqueSign: String
    ) {
        // Queries the server for certificates under uniqueSign and stores the first record and its
        // status in certInfo and certStatus. It then posts 10003 with the four arguments joined by
        // commas so the handler can choose the next step. The fields are written before the
        // message is sent.
        Thread(java.lang.Runnable {
            try {
                val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
                val userId: String = sp.getString("userId", "")!!
                // CertSupport is obtained per user id. If none is returned, the non-null assertion
                // below throws, and the generic catch reports it as -2.
                val certSupport: CertSupport? = CertUtils.getCertSupport(requireContext(),userId)
                val attrs = HashMap<String, String>()
                attrs["name"] = signName
                // This local list shadows the fragment's list field and holds only server records;
                // only the first record is used.
                val list = certSupport!!.getMcsCerts(
                        "ca.evidence.example",
                        50625,
                        "certApply_sm2_double",
                        uniqueSign,
                        attrs
                )
                if (list.size > 0) {
                    certInfo = list.get(0)
                    certStatus = certInfo!!.certInfo.certStatus
                } else {
                    // An empty status sends the handler to a fresh application with a new key.
                    certStatus = ""
                }
                val nMsg = Message()
                nMsg.what = 10003
                // The handler splits this on commas, so it recovers the four values only when none
                // of them contains a comma.
                nMsg.obj = signType + "," + signName + "," + signMobile + "," + uniqueSign
                myHandler.sendMessage(nMsg)
            } catch (e: PNXCertException) {
                // Error code C0100139 is handled, per the note below, as no certificate on the
                // server. It goes straight to a new application from this worker thread instead of
                // through the handler. Any other certificate error is reported as -2.
                if (StringUtils.equals("C0100139", e.errorCode)) {
                    // 服务器不存在证书
                    startNewDownloadCert(
                            signType,
                            signName,
                            signMobile,
                            uniqueSign
                    )
                } else {
                    val nMsg = Message()
                    nMsg.obj = "检查服务器证书出错，" + e.errorDesc
                    nMsg.what = -2
                    myHandler.sendMessage(nMsg)
                }
            } catch (e: java.lang.Exception) {
                val nMsg = Message()
                nMsg.obj = "检查服务器证书出错，" + e.message
                nMsg.what = -2
                myHandler.sendMessage(nMsg)
            }
        }).start()
    }


    /*
     新申请证书
     */
    fun startNewDownloadCert(
            signType: String,
            signName: String,
            signMobile: String,
            uniqueSign: String
    ) {
        // Applies for a new certificate on a worker thread. It asks the service to send an SMS
        // identify code for the mobile and unique sign, passing the device's Android id and the
        // name attribute, then lets CertUtils.executeDownloadCertByCode finish the download. The
        // boolean result becomes a 10002 message whose obj is 0 on failure, 1 for the personal
        // sign type (compared ignoring case) and 2 for any other type; exceptions become -2.
        Thread(java.lang.Runnable {
            try {
                val userId = requireActivity().getSharedPreferences("login",Context.MODE_PRIVATE).getString("userId","")!!
                val mobileId = DeviceIdUtils.getAndroidId(requireActivity())
                val certSupport: CertSupport? = CertUtils.getCertSupport(requireContext(),userId)
                val attrMap = HashMap<String, String>()
                attrMap["name"] = signName
                certSupport!!.sendSmsWithIdentifyCode(
                        signMobile,
                        uniqueSign,
                        "certApply_sm2_double",
                        "ca.evidence.example",
                        50625,
                        mobileId,
                        attrMap
                )
                val result = CertUtils.executeDownloadCertByCode(
                        certSupport,
                        userId,
                        uniqueSign)
                if (result) {
                    val nMsg = Message()
                    nMsg.what = 10002
                    if (StringUtils.equalsIgnoreCase(signType, "personal")) {
                        nMsg.obj = 1
                    } else {
                        nMsg.obj = 2
                    }
                    myHandler.sendMessage(nMsg)
                } else {
                    val nMsg = Message()
                    nMsg.what = 10002
                    nMsg.obj = 0
                    myHandler.sendMessage(nMsg)
                }
            } catch (e: java.lang.Exception) {
                val nMsg = Message()
                nMsg.obj = "下载证书出错，" + e.message
                nMsg.what = -2
                myHandler.sendMessage(nMsg)
            }
        }).start()
    }

    /*
    服务器证书已吊销，使用旧密钥重新申请并下载证书
     */
    private fun startDownloadCert(
            signType: String,
            signName: String,
            signMobile: String,
            uniqueSign: String,
            doubleCertSN: String
    ) {
        // Follows the same flow as startNewDownloadCert, except that the task is created with
        // createCertNewTaskWithOldKey and the double certificate serial number of the revoked
        // record. In this class, only the handler's Revoke branch calls it.
        Thread(java.lang.Runnable {
            try {
                val userId = requireActivity().getSharedPreferences("login",Context.MODE_PRIVATE).getString("userId","")!!
                val mobileId = DeviceIdUtils.getAndroidId(requireActivity())
                val certSupport: CertSupport? = CertUtils.getCertSupport(requireContext(),userId)
                val attrMap = HashMap<String, String>()
                attrMap["name"] = signName
                certSupport!!.createCertNewTaskWithOldKey(
                        signMobile,
                        uniqueSign,
                        "certApply_sm2_double",
                        "ca.evidence.example",
                        50625,
                        mobileId,
                        doubleCertSN,
                        attrMap
                )
                val result = CertUtils.executeDownloadCertByCode(
                        certSupport,
                        userId,
                        uniqueSign)
                if (result) {
                    val nMsg = Message()
                    nMsg.what = 10002
                    if (StringUtils.equalsIgnoreCase(signType, "personal")) {
                        nMsg.obj = 1
                    } else {
                        nMsg.obj = 2
                    }
                    myHandler.sendMessage(nMsg)
                } else {
                    val nMsg = Message()
                    nMsg.what = 10002
                    nMsg.obj = 0
                    myHandler.sendMessage(nMsg)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                val nMsg = Message()
                nMsg.obj = "下载证书出错，" + e.message
                nMsg.what = -2
                myHandler.sendMessage(nMsg)
            }
        }).start()
    }

    /*
     服务器证书为在用，本地无证书，则吊销服务器证书，下载新证书
     */
    fun revokeServerCert(
            signType: String,
            certSN: String,
            doubleCertSN: String,
            signName: String,
            signMobile: String,
            uniqueSign: String
    ) {
        // Runs on a worker thread for a server record that is still in use. It revokes the record
        // by certSN with reason CAUSE0, queries the server again without attributes and reads the
        // first record's status. Only when that status is now Revoke, compared ignoring case, does
        // it reapply with the old key through doubleCertSN and download, reporting 10002 as the
        // other flows do; otherwise it reports -2, telling the user to contact an administrator.
        Thread(java.lang.Runnable {
            try {
                val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
                val userId: String = sp.getString("userId", "")!!
                val mobileId = DeviceIdUtils.getAndroidId(requireActivity())
                val certSupport: CertSupport? = CertUtils.getCertSupport(requireContext(), userId)
                certSupport!!.certRevokeWithSN(
                        certSN,
                        CertChange.Status.REVOKE,
                        CertChange.Reason.CAUSE0,
                        "重新下载",
                        "ca.evidence.example",
                        50625
                )
                val list = certSupport.getMcsCerts(
                        "ca.evidence.example",
                        50625,
                        "certApply_sm2_double",
                        uniqueSign,null
                )
                // The fields are overwritten here, so certInfo and certStatus end up describing
                // the record as it stands after the revocation.
                if (list.size > 0) {
                    certInfo = list.get(0)
                    certStatus = certInfo!!.certInfo.certStatus
                } else {
                    certStatus = ""
                }
                if (StringUtils.equalsIgnoreCase(certStatus, "Revoke")) {
                    val attrMap = HashMap<String, String>()
                    attrMap["name"] = signName
                    certSupport.createCertNewTaskWithOldKey(
                            signMobile,
                            uniqueSign,
                            "certApply_sm2_double",
                            "ca.evidence.example",
                            50625,
                            mobileId,
                            doubleCertSN,
                            attrMap
                    )
                    val result = CertUtils.executeDownloadCertByCode(
                            certSupport,
                            userId,
                            uniqueSign)
                    if (result) {
                        val nMsg = Message()
                        nMsg.what = 10002
                        if (StringUtils.equalsIgnoreCase(signType, "personal")) {
                            nMsg.obj = 1
                        } else {
                            nMsg.obj = 2
                        }
                        myHandler.sendMessage(nMsg)
                    } else {
                        val nMsg = Message()
                        nMsg.what = 10002
                        nMsg.obj = 0
                        myHandler.sendMessage(nMsg)
                    }
                } else {
                    val nMsg = Message()
                    nMsg.obj = "注销旧证书失败，请联系管理员"
                    nMsg.what = -2
                    myHandler.sendMessage(nMsg)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                val nMsg = Message()
                nMsg.obj = "检查服务器证书出错，" + e.message
                nMsg.what = -2
                myHandler.sendMessage(nMsg)
            }
        }).start()
    }
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment, and handleMessage runs there. Worker threads send all their
     * results here, so dialogs and views are touched only on that thread. Messages are dropped
     * once the fragment is no longer added, which keeps requireContext from throwing after the
     * user leaves.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (!isAdded) return
            // Codes: -2 is an error from the certificate flows, -1 an error from the list load, 0
            // the loaded list, 10003 the result of the server status check, and 10002 the download
            // outcome.
            when (msg.what) {
                -2 -> {
                    mLoadingDialog?.hide()
                    DialogUtils.showSimpleDialog(
                        "错误",
                        msg.obj.toString(),
                        requireContext()
                    )
                }
                -1 -> {
                    // Code -1 comes from initEnterpriseList and uses the host activity as the
                    // dialog context; otherwise it behaves like -2.
                    mLoadingDialog?.hide()
                    DialogUtils.showSimpleDialog(
                        "错误",
                        msg.obj.toString(),
                        activity!!
                    )
                }
                0 -> {
                    if (msg.obj != null) {
                        // obj is the JSONArray posted by the loader; converting it with toString
                        // and parsing it again yields an array with the same entries.
                        val listObj = JSONArray(msg.obj.toString())
                        createEnterpriseList(listObj)
                    } else {
                        // Without data there are no rows to build, so only the dialog is hidden.
                        mLoadingDialog?.hide()
                    }
                }
                10003 -> {
                    var certSN: String = ""
                    var doubleCertSN: String = ""
                    // Serial numbers are read only when the server returned a record. With an
                    // empty status both stay empty, and the branches that use them are not
                    // reached.
                    if (!StringUtils.isBlank(certStatus)) {
                        certSN = certInfo!!.certInfo.certSN
                        doubleCertSN = certInfo!!.certInfo.doublecertsn
                    }
                    val result = msg.obj.toString()
                    // Splits the comma-joined string from checkServerCert back into sign type,
                    // name, mobile and unique sign, in that order.
                    val arrResult = result.split(",").toTypedArray()
                    val signType = arrResult[0]
                    val signName = arrResult[1]
                    val signMobile = arrResult[2]
                    val uniqueSign = arrResult[3]
                    // Statuses are matched exactly, case included. Empty, UnknownRevoke and
                    // Unknown start a new application with a new key; Revoke reapplies with the
                    // old key; Use revokes the server record first; Hold shows a message and hides
                    // the loading dialog when it is dismissed. Any other status matches no branch,
                    // and the loading dialog stays shown.
                    when (certStatus) {
                        "" -> this@EnterpriseCertfile.startNewDownloadCert(
                                signType,
                                signName,
                                signMobile,
                                uniqueSign
                        )
                        "UnknownRevoke" -> this@EnterpriseCertfile.startNewDownloadCert(
                                signType,
                                signName,
                                signMobile,
                                uniqueSign
                        )
                        "Revoke" -> this@EnterpriseCertfile.startDownloadCert(
                                signType,
                                signName,
                                signMobile,
                                uniqueSign,
                                doubleCertSN
                        )
                        "Use" -> this@EnterpriseCertfile.revokeServerCert(
                                signType,
                                certSN,
                                doubleCertSN,
                                signName,
                                signMobile,
                                uniqueSign
                        )
                        "Unknown" -> {
                            // 本地无证书，而服务器有证书，旧证书状态为未知，则可重新申请，产生一个新私钥进行申请
                            startNewDownloadCert(
                                    signType,
                                    signName,
                                    signMobile,
                                    uniqueSign
                            )
                        }
                        "Hold" -> DialogUtils.showCallbackSimpleDialog("错误", "此证书已经被冻结，请联系管理员", requireContext(),
                                0) { dialog: MaterialDialog, _: DialogAction ->
                            dialog.dismiss()
                            mLoadingDialog?.hide()
                        }
                    }
                }
                10002 -> {
                    // obj is the Int 0, 1 or 2 set by a download flow; it is read through its
                    // string form.
                    val result = msg.obj.toString().toInt()
                    when (result) {
                        0 -> {
                            mLoadingDialog?.hide()
                            DialogUtils.showSimpleDialog("错误", "下载证书失败", requireContext())
                        }
                        // Code 1 is produced only for the personal sign type, which no call in
                        // this class passes, so this branch leaves the dialog as it is.
                        1 -> {
                        }
                        2 -> {
                            mLoadingDialog?.hide()
                            DialogUtils.showSimpleDialog(
                                "提示",
                                "下载证书成功",
                                requireContext(),
                                1
                            )
                        }
                    }
                }
            }
        }
    }
    /**
     * Turns the dataList array into CertModel rows and binds them to the ListView through a
     * CertItemAdapter, with the inner download-button listener and a row-click handler, then hides
     * the loading dialog. It must run after onCreateView, because it reads rootView, and after
     * initEnterpriseList, which created the dialog. A JSONException from any missing field
     * propagates to the caller.
     */
    @Throws(JSONException::class)
    fun createEnterpriseList(jsonArray: JSONArray){
        val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
        val mobile: String = sp.getString("userName","").toString()
        // userType defaults to 0 when it is not stored, and every row receives the same value.
        val userType = sp.getInt("userType",0)
        var obj: JSONObject
        var addition: String // 附加信息
        // Dates are formatted in the device's default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // A fresh list replaces the old one, so positions from later taps index the rows built
        // here.
        list = ArrayList()
        for (i in 0 until jsonArray.length()) {
            obj = jsonArray.get(i) as JSONObject
            val type = obj.getInt("type")
            val isConfirm = obj.getBoolean("isConfirm")
            // Type 1 picks the first drawable and type 2 the second; any other type leaves the
            // value at 0.
            var certId = 0 //利用证书的类型来区分证书图片
            when (type) {
                1 -> {
                    certId = certs[0]
                }
                2 -> {
                    certId = certs[1]
                }
            }
            val effectDate = Date(obj.getLong("effectDate"))
            val expireDate = Date(obj.getLong("expireDate"))
            // Despite its name, this value holds the validity range: the effect and expire
            // epoch-millisecond fields, each formatted as year-month-day and joined with 至.
            val certSN = sdf.format(effectDate) + " 至 " + sdf.format(expireDate)
            val unitName: String = obj.getString("name")
            // Reset for each row. A type 2 row that is not confirmed gets both markers, giving
            // (副锁)（临时）.
            addition = ""
            if (type == 2) {
                addition += "(副锁)"
            }
            if (!isConfirm) {
                addition += "（临时）"
            }
            val unitId: String = obj.getString("id")
            val unitCode: String = obj.getString("enterpriseCode")
            val certBody: String = obj.getString("legalPerson")
            val certPublickey = ""
            val certSignDegist = "证书颁发者：国密SM2 示例科技"
            // The unit code stored in the row is enterpriseCode-mobile, which downloadCert later
            // splits at the first dash. The constant 2 and the issuer text are the same for every
            // row.
            list.add(
                    CertModel(
                            certId,
                            unitId,
                            unitName,
                            "$unitCode-$mobile",
                            certBody,
                            certSN,
                            certPublickey,
                            certSignDegist,
                            2,
                            addition,
                            mobile,
                            userType
                    )
            )
        }
        val oListView: ListView = rootView!!.findViewById(R.id.enterpriseList)
        val adapter: CertItemAdapter = CertItemAdapter(
                requireContext(),
                list)
        // The adapter's inner listener receives the download-button taps, while the row click
        // opens ShowCertDetail with the row's unitId.
        adapter.setOnInnerItemOnCLickListener(InnerClickListener())
        oListView.adapter = adapter
        // Tapping a row opens that enterprise's certificate details.
        oListView.setOnItemClickListener { _, _, i, _ ->
            startActivity(Intent(requireContext(), ShowCertDetail::class.java).putExtra("enterpriseId", list[i].unitId))
        }
        // The non-null assertion relies on initEnterpriseList having created the dialog before
        // this call.
        mLoadingDialog!!.hide()
    }
    // 列表中内嵌控件的点击事件监听器
    inner class InnerClickListener : CertItemAdapter.InnerItemOnClickListener{
        /**
         * Handles the download button inside a row; the button's tag must be the row index as an
         * Int, or the cast throws. If write-storage permission is granted, the download starts at
         * once. Otherwise the listener requests the permission with request code 1, and the
         * download does not start on this tap.
         */
        override fun itemClick(v: View) {
            when (v.id) {
                R.id.btnDownloadCert -> {
                    position = v.tag as Int
                    val checkPermission = ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                        downloadCert(position)
                    } else {
                        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                    }
                }
            }
        }
    }
    // 按钮的点击事件监听器
    inner class ClickListener : View.OnClickListener {
        /**
         * Only the add button is handled, and v is asserted non-null before its id is read.
         */
        override fun onClick(v: View?) {
            if (v!!.id == R.id.addEnterprise) {
                val intent = Intent(v.context, PreAddEnterpriseActivity::class.java)
                startActivity(intent)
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
         * @return A new instance of fragment EnterpriseCertfile.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): EnterpriseCertfile {
            // Stores both values in the arguments bundle under the keys onCreate reads, so they
            // survive when the system recreates the fragment.
            val fragment = EnterpriseCertfile()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
