/*
 * Lists the signed-in user's personal certificate and drives its download through worker threads
 * that report to a main-thread Handler. onCreateView fetches the user record over HTTP, and
 * handler code 22 stores the identity fields and builds a one-row list. Once write-storage
 * permission is held, that row's download button calls downloadCert, which removes any local
 * certificate for the user's subject and starts checkServerCert. checkServerCert posts code 10003
 * with the server status in certStatus. The handler then starts a new download, a
 * revoke-and-reissue or a reissue with the old key, each reporting code 10002 or error -2.
 */
package cn.valrizo.mobile.digitevidence.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import cn.com.talvevo.mctk.cert.exception.PNXCertException
import cn.com.talvevo.mctk.cert.pojo.CertChange
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert
import cn.valrizo.mobile.digitevidence.R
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
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PersonalCertfile.newInstance] factory method to
 * create an instance of this fragment.
 */
class PersonalCertfile : Fragment() {
    /**
     * Inflated layout kept so that createPersonalList, which runs later from the handler, can find
     * the list view.
     */
    private var rootView: View? = null
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set from the fetched user record in handler code 22 and 0 until that arrives; downloadCert
     * treats only the value 1 specially.
     */
    private var userType: Int = 0
    private var list: ArrayList<CertModel> = ArrayList()
    private var position: Int = -1
    private var hasStorage = false
    /**
     * Last certificate returned by a server query. checkServerCert and revokeServerCert write it
     * on worker threads, and handler code 10003 reads its serial numbers.
     */
    private var certInfo : QryMcsCert? = null
    /**
     * Server status of certInfo, or empty when the query returned no certificates; handler code
     * 10003 switches on its exact value.
     */
    private var certStatus : String  = ""
    private var userId : String  = ""
    private var mobile : String  = ""
    private var identifiedNumber : String  = ""
    private var trueName : String  = ""
    private var mobileId : String  = ""
    /**
     * Created in downloadCert and hidden by the handler's outcome and error branches. It is null
     * until a download starts, so its readers use ?. or a null check.
     */
    var mLoadingDialog : LoadingDialog? = null
    /**
     * Drawable ids for the list row icon; createPersonalList uses index 0.
     */
    private var certs = arrayOf(
        R.drawable.person_cert,
        R.drawable.enter_cert
    )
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
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_personal_certfile, container, false)
        initPersonalList(rootView!!);
        return rootView
    }

    /**
     * The request runs on a plain worker thread and never touches views. Its outcome reaches the
     * UI only through myHandler: code 22 with the data object, or -1 with a message.
     */
    private fun initPersonalList(v:View){
        // Read from preferences rather than from the userId field, which stays empty until code 22
        // arrives.
        val userId = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getString("userId","").toString()
        val request: MutableMap<String, String> = HashMap()
        request["id"] = userId
        val headers: MutableMap<String, String> = HashMap()
        // appId and appSecret come from string resources and are sent as request headers.
        headers["appId"] = v.context.getString(R.string.appId)
        headers["appSecret"] = v.context.getString(R.string.appSecret)
        val getThread1 = Thread {
            try {
                var result: String =
                    HttpUtils.sendGetMessage("https://app.evidence-portal.example:8443/evidence//api/account/getUser", request, "UTF-8", headers)
                val json = JSONObject(result)
                // A false result flag sends the server's message text as a -1 error; a missing key
                // throws and is reported by the catch below instead.
                if (json.getBoolean("result")) {
                    val message = Message()
                    message.what = 22
                    message.obj = json.getJSONObject("data")
                    myHandler.sendMessage(message)
                } else {
                    val message = Message()
                    message.what = -1
                    message.obj = json.getString("message")
                    myHandler.sendMessage(message)
                }
            } catch (e: java.lang.Exception) {
                // Any failure, including a body that is not JSON, ends as a -1 message carrying
                // the exception text.
                e.printStackTrace()
                val message = Message()
                message.what = -1
                message.obj = e.toString()
                myHandler.sendMessage(message)
            }
        }
        getThread1.start()

    }

    private fun downloadCert() {
        // With userType 1 only the success dialog appears and no certificate call is made; any
        // other value takes the full download path.
        if (userType == 1){
            DialogUtils.showSimpleDialog("信息","下载成功",requireContext())
        } else{
            val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
            val userId: String = sp.getString("userId", "")!!
            val mobile: String  = sp.getString("userName", "")!!
            val trueName: String  = sp.getString("trueName", "")!!
            val identifiedNumber : String  = sp.getString("identifiedNumber", "")!!
            // Subject used to look up the local certificate; for example, trueName X and
            // identifiedNumber 123 give CN=X,T=123,C=CN.
            var subject = "CN=" + trueName + ",T=" + identifiedNumber + ",C=CN"
            val certInfo = CertUtils.getCert(requireContext(), subject, userId)
            // The lookup and the delete run on the main thread, before the loading dialog appears.
            if(certInfo != null){
                //delete origin cert
                CertUtils.deleteCert(requireContext(), userId,identifiedNumber,certInfo)
            }
            // The loading dialog stays up across the whole chain of worker threads; only the -2,
            // 10002 and Hold handling hide it.
            mLoadingDialog = WidgetUtils.getLoadingDialog(requireContext(), "正在下载证书...")
                .setIconScale(0.4f)
                .setLoadingSpeed(8).setLoadingIcon(R.drawable.logo)
            mLoadingDialog!!.setTitle("正在下载证书...")
            mLoadingDialog!!.show()
            // The sign type passed from here is always personal, so the download paths report
            // outcome 1 on success.
            checkServerCert("personal",trueName,mobile,identifiedNumber)
        }
    }
    /**
     * Queries the server for this user's certificates and records the status, but does not choose
     * the next step. It posts 10003 so that the handler makes that choice on the main thread.
     */
    private fun checkServerCert(signType: String,signName: String,signMobile: String,uniqueSign:String) {
        Thread {
            try {
                val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
                val userId: String = sp.getString("userId", "")!!
                var certSupport = CertUtils.getCertSupport(requireContext(), userId)!!
                val attrList: HashMap<String, String> = HashMap()
                attrList["name"] = signName
                // Only the first certificate in the returned list is used.
                val certList = certSupport.getMcsCerts("admin.evidence-portal.example", 50625, "certApply_sm2_double",uniqueSign, attrList)
                if(certList.size > 0){
                    certInfo = certList[0]
                    certStatus = certInfo!!.certInfo.certStatus
                }else{
                    certStatus = ""
                }
                val message = Message()
                message.what = 10003
                // The four arguments travel joined by commas and the handler splits them back by
                // position, so none of them may contain a comma.
                message.obj = "$signType,$signName,$signMobile,$uniqueSign"
                myHandler.sendMessage(message)
            } catch (e: PNXCertException) {
                // For this one error code a new download starts directly from this worker thread
                // instead of reporting an error; any other certificate error becomes a -2 message.
                if (StringUtils.equals("C0100139", e.errorCode)){
                    startNewDownloadCert(signType,signName,signMobile,uniqueSign)
                }else{
                    val message = Message()
                    message.obj = "检查服务器证书出错，" + e.errorDesc
                    message.what = -2
                    myHandler.sendMessage(message)
                }
            } catch (e: java.lang.Exception) {
                val message = Message()
                message.obj = "检查服务器证书出错，" + e.message
                message.what = -2
                myHandler.sendMessage(message)
            }
        }.start()
    }


    /**
     * New-certificate path. It calls sendSmsWithIdentifyCode for the mobile and unique sign, then
     * passes certSupport to CertUtils.executeDownloadCertByCode, whose boolean becomes the 10002
     * outcome.
     */
    fun startNewDownloadCert(signType: String,signName: String,signMobile: String,uniqueSign:String){
        Thread {
            try {
                val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
                val userId: String = sp.getString("userId", "")!!
                // The Android ID is passed as the mobileId argument of the SMS call.
                val mobileId = DeviceIdUtils.getAndroidId(requireActivity())
                val certSupport = CertUtils.getCertSupport(requireContext(), userId)!!
                Log.w("mobileId","mobileId:$mobileId")
                val attrList: HashMap<String, String> = HashMap()
                attrList["name"] = signName
                certSupport.sendSmsWithIdentifyCode(signMobile, uniqueSign,"certApply_sm2_double", "admin.evidence-portal.example", 50625, mobileId,attrList)
                val success = CertUtils.executeDownloadCertByCode(certSupport, userId, uniqueSign)
                if (success) {
                    val msg = Message()
                    msg.what = 10002
                    // Outcome codes are 1 for a personal sign type, 2 for any other type and 0 on
                    // failure; the handler hides the loading dialog and shows a result only for 1
                    // and 0.
                    if(StringUtils.equalsIgnoreCase(signType,"personal")){
                        msg.obj = 1
                    }else{
                        msg.obj = 2
                    }
                    myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = 10002
                    msg.obj = 0
                    myHandler.sendMessage(msg)
                }
            } catch (e: java.lang.Exception) {
                // Every exception here becomes a -2 message, so the handler also hides the loading
                // dialog.
                val message = Message()
                message.obj = "下载证书出错，" + e.message
                message.what = -2
                myHandler.sendMessage(message)
            }
        }.start()
    }

    /**
     * Path for a certificate whose status is Revoke. It calls createCertNewTaskWithOldKey with
     * doubleCertSN, then downloads and reports through 10002 the same way startNewDownloadCert
     * does.
     */
    private fun startDownloadCert(signType: String,signName: String,signMobile: String,uniqueSign:String,doubleCertSN:String){
        Thread {
            try {
                val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
                val userId: String = sp.getString("userId", "")!!
                val mobileId = DeviceIdUtils.getAndroidId(requireActivity())
                val certSupport = CertUtils.getCertSupport(requireContext(), userId)!!
                val attrList: HashMap<String, String> = HashMap()
                attrList["name"] = signName
                certSupport.createCertNewTaskWithOldKey(signMobile, uniqueSign, "certApply_sm2_double", "admin.evidence-portal.example", 50625, mobileId,doubleCertSN,attrList)
                val success = CertUtils.executeDownloadCertByCode(certSupport, userId, uniqueSign)
                if (success) {
                    val msg = Message()
                    msg.what = 10002
                    if(StringUtils.equalsIgnoreCase(signType,"personal")){
                        msg.obj = 1
                    }else{
                        msg.obj = 2
                    }
                    myHandler.sendMessage(msg)
                } else {
                    val msg = Message()
                    msg.what = 10002
                    msg.obj = 0
                    myHandler.sendMessage(msg)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                val message = Message()
                message.obj = "下载证书出错，" + e.message
                message.what = -2
                myHandler.sendMessage(message)
            }
        }.start()
    }

    /**
     * Path for a certificate in Use. It revokes by serial number and queries the server again,
     * then reissues only if the first certificate now reports Revoke, compared ignoring case. Any
     * other status after revocation yields a -2 error and creates no new task.
     */
    fun revokeServerCert(signType: String,certSN:String,doubleCertSN: String,signName: String,signMobile: String,uniqueSign:String){
        Thread {
            try {
                val sp = requireActivity().getSharedPreferences("login", Context.MODE_PRIVATE)
                val userId: String = sp.getString("userId", "")!!
                val mobileId = DeviceIdUtils.getAndroidId(requireActivity())
                val certSupport = CertUtils.getCertSupport(requireContext(), userId)!!
                certSupport.certRevokeWithSN(certSN, CertChange.Status.REVOKE, CertChange.Reason.CAUSE0, "重新下载", "admin.evidence-portal.example", 50625)
                // Unlike the query in checkServerCert, this one passes no attribute map, and its
                // result overwrites certInfo and certStatus.
                val certList = certSupport.getMcsCerts("admin.evidence-portal.example", 50625, "certApply_sm2_double",uniqueSign, null)
                if(certList.size > 0){
                    certInfo = certList[0]
                    certStatus = certInfo!!.certInfo.certStatus
                }else{
                    certStatus = ""
                }
                if(StringUtils.equalsIgnoreCase(certStatus,"Revoke")){
                    val attrList: HashMap<String, String> = HashMap()
                    attrList["name"] = signName
                    certSupport.createCertNewTaskWithOldKey(signMobile, uniqueSign, "certApply_sm2_double", "admin.evidence-portal.example", 50625, mobileId,doubleCertSN,attrList)
                    val success = CertUtils.executeDownloadCertByCode(certSupport, userId, uniqueSign)
                    if (success) {
                        val msg = Message()
                        msg.what = 10002
                        if(StringUtils.equalsIgnoreCase(signType,"personal")){
                            msg.obj = 1
                        }else{
                            msg.obj = 2
                        }
                        myHandler.sendMessage(msg)
                    } else {
                        val msg = Message()
                        msg.what = 10002
                        msg.obj = 0
                        myHandler.sendMessage(msg)
                    }
                }else{
                    val message = Message()
                    message.obj = "注销旧证书失败，请联系管理员"
                    message.what = -2
                    myHandler.sendMessage(message)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                val message = Message()
                message.obj = "检查服务器证书出错，" + e.message
                message.what = -2
                myHandler.sendMessage(message)
            }
        }.start()
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment. When that is the main
     * thread, messages from the worker threads are handled where views and dialogs can be used.
     */
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Messages that arrive after the fragment is detached are dropped, since
            // requireContext would throw.
            if (!isAdded) return
            when (msg.what) {
                -2 -> {
                    // -2 comes from the certificate paths, so the loading dialog is hidden before
                    // the error shows. -1 comes from the user fetch, which shows no loading
                    // dialog.
                    mLoadingDialog?.hide()
                    val tip = msg.obj.toString()
                    DialogUtils.showSimpleDialog("错误",  tip,requireContext())
                }
                -1 -> {
                    val tip = msg.obj.toString()
                    DialogUtils.showSimpleDialog("错误",  tip,requireContext())
                }
                // Shows the same success dialog as outcome 1 of code 10002 but leaves the loading
                // dialog alone.
                10005 -> {
                    DialogUtils.showSimpleDialog("提示", "下载证书成功",requireContext(),1)
                }
                10003 -> {
                    var certSN : String =""
                    var doubleCertSN : String =""
                    // Serial numbers are read only when a status was found; with a blank status
                    // certInfo may still be null and both stay empty.
                    if(!StringUtils.isBlank(certStatus)){
                        certSN = certInfo!!.certInfo.certSN
                        doubleCertSN = certInfo!!.certInfo.doublecertsn
                    }
                    val strs = msg.obj.toString().split(",").toMutableList()
                    val signType = strs[0]
                    val signName = strs[1]
                    val signMobile = strs[2]
                    val uniqueSign = strs[3]
                    // Empty, Unknown and UnknownRevoke start a new download; Use revokes and then
                    // reissues; Revoke reissues with the old key; Hold shows an error dialog whose
                    // callback hides the loading dialog. Matching is exact and case-sensitive, and
                    // any other status starts nothing and leaves the loading dialog up.
                    when(certStatus){
                        "" -> {
                            startNewDownloadCert(signType,signName,signMobile,uniqueSign)
                        }
                        "Use" -> {
                            revokeServerCert(signType,certSN,doubleCertSN,signName,signMobile,uniqueSign)
                        }
                        "Revoke" -> {
                            startDownloadCert(signType,signName,signMobile,uniqueSign,doubleCertSN)
                        }
                        "Hold" -> {
                            DialogUtils.showCallbackSimpleDialog("错误", "此证书已经被冻结，请联系管理员", requireContext(),0,{dialog: MaterialDialog, _: DialogAction ->
                                dialog.dismiss()
                                mLoadingDialog?.hide()
                            })
                        }
                        "Unknown" -> {
                            //new user download cert
                            startNewDownloadCert(signType,signName,signMobile,uniqueSign)
                        }
                        "UnknownRevoke" -> {
                            //new user download cert
                            startNewDownloadCert(signType,signName,signMobile,uniqueSign)
                        }
                    }
                }
                10002 -> {
                    // obj is the Int set by the download paths, parsed back from its string form.
                    // Value 2 matches neither branch, so it neither hides the dialog nor shows a
                    // result.
                    val type = Integer.parseInt(msg.obj.toString())
                    if(type == 1){
                        if (mLoadingDialog != null) {
                            mLoadingDialog!!.hide()
                        }
                        DialogUtils.showSimpleDialog("提示", "下载证书成功",requireContext(),1)
                    }else if (type == 0) {
                        if (mLoadingDialog != null) {
                            mLoadingDialog!!.hide()
                        }
                        DialogUtils.showSimpleDialog("错误", "下载证书失败",requireContext())
                    }
                }
                22 -> {
                    // obj is the data JSONObject from initPersonalList, re-parsed from its JSON
                    // text. Each key read below must be present, because getString and getInt
                    // throw JSONException otherwise.
                    if (msg.obj != null) {
                        val body = JSONObject(msg.obj.toString())
                        mobileId = DeviceIdUtils.getAndroidId(requireContext())
                        userId = body.getString("id")
                        mobile = body.getString("mobile")
                        identifiedNumber = body.getString("identifiedNumber")
                        trueName = body.getString("trueName")
                        userType = body.getInt("userType")
                        createPersonalList(body)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch as a single personal-certificate row and attaches a new
     * adapter on each call.
     */
    fun createPersonalList(body:JSONObject){
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        var certId = certs[0]
        // createDate and effectDate are epoch milliseconds formatted as yyyy-MM-dd in the device's
        // default time zone and joined by a fixed separator; for example, 0 and 86400000 become
        // 1970-01-01 and 1970-01-02 in UTC.
        val startDate = Date(body.getLong("createDate"))
        val endDate = Date(body.getLong("effectDate"))
        val effectDate = sdf.format(startDate) + " 至 " +  sdf.format(endDate)
        list  = ArrayList()
        list.add(
            CertModel(
            certId, body.getString("id"),
            body.getString("trueName"), body.getString("identifiedNumber"),
            body.getString("mobile"), effectDate, "",
                "证书颁发者：国密SM2 示例机构",1,"",
            body.getString("mobile"),body.getInt("userType")
        )
        )
        val oListView = rootView!!.findViewById<ListView>(R.id.enterpriseList)
            val adapter = CertItemAdapter(requireContext(), list)
            // The adapter reports row button taps to InnerClickListener rather than through list
            // item clicks.
            adapter.setOnInnerItemOnCLickListener(InnerClickListener())
            oListView.setAdapter(adapter)

    }

    inner class InnerClickListener : CertItemAdapter.InnerItemOnClickListener {
        override fun itemClick(v: View) {
            when (v.id) {
                R.id.btnDownloadCert -> {
                    // The tag must be an Int set by the adapter; any other type fails the cast.
                    position = v.tag as Int
                    // If write-storage permission is already granted the download starts at once;
                    // otherwise the permission is requested with code 1, which
                    // onRequestPermissionsResult checks.
                    if (ActivityCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        hasStorage = true
                        downloadCert()
                    } else {// 该权限没有授予过则向用户申请获取
                        ActivityCompat
                            .requestPermissions(
                                requireActivity(),
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                1
                            )
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 1, the one InnerClickListener uses, is handled. The storage result is
        // found by permission name rather than by assuming index 0.
        if (requestCode == 1) {
            val writeIndex = findPermissionIndex(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions)
            if (writeIndex >= 0) {
                // 如果该权限被授予
                if (grantResults[writeIndex] == PackageManager.PERMISSION_GRANTED) {
                    hasStorage = true
                    downloadCert()
                } else {
                    // 如果该权限被拒绝的情况，给出提示
                    DialogUtils.showSimpleDialog("错误", "无法获取读写存储权限",requireContext(),0)
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun findPermissionIndex(
        permission: String,
        permissions: Array<String>
    ): Int {
        // Returns -1 when the permission is absent, and the caller then does nothing.
        return permissions.indexOfFirst { TextUtils.equals(permission, it) }
    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PersonalCertfile.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            PersonalCertfile().apply {
                // The keys are written as literals that match the ones onCreate reads.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
