/*
 * Wraps a certificate SDK for finding, deleting and downloading certificates. getCertSupport
 * prepares a keystore directory on external storage and writes user and server settings into
 * static PKIConstant fields and CertUrlUtil.JSONMODEL_PATH. It then initialises the keystore and
 * returns a CertSupport. getCert and deleteCert call it on each use, while
 * executeDownloadCertByCode takes a CertSupport from the caller. Because those settings are
 * static, every call overwrites them with its own userId.
 */
package cn.valrizo.mobile.digitevidence.utils

import android.content.Context
import android.os.Environment

import cn.com.talvevo.android.ida.util.ini.PKIConstant
import cn.com.talvevo.mctk.cert.PNXCertContext
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum
import cn.com.talvevo.mctk.cert.exception.PNXCertException
import cn.com.talvevo.mctk.cert.net.CertUrlUtil
import cn.com.talvevo.mctk.cert.pojo.ApplyCode
import cn.com.talvevo.mctk.cert.pojo.ApplyCodes
import cn.com.talvevo.mctk.cert.pojo.CertEntry
import cn.com.talvevo.mctk.cert.support.CertSupport
import cn.com.talvevo.mctk.common.exception.PNXClientException
import cn.com.talvevo.mctk.common.init.PNXClientContext
import cn.com.talvevo.mctk.net.exception.NetException
import cn.com.talvevo.mctk.os.context.PnxContext

import java.io.File
import java.util.EnumMap

import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

object CertUtils {

    /**
     * Builds a fresh CertSupport and scans its certList in order, returning the first entry whose
     * subject equals subject exactly (case-sensitive), or null when none matches.
     */
    fun getCert(context: Context, subject: String, userId: String): CertEntry? {
        val certSupport = getCertSupport(context, userId)
        var certInfo: CertEntry? = null
        val certlist = certSupport.certList
        for (i in certlist.indices) {
            if (StringUtils.equals(certlist[i].subject, subject)) {
                certInfo = certlist[i]
                break
            }
        }
        return certInfo
    }

    @Throws(PNXClientException::class, JSONException::class)
    fun getCertSupport(context: Context, userId: String): CertSupport {
        // keystore directory on external storage
        val authorityPath = Environment.getExternalStoragePublicDirectory("").absolutePath
        // Created if absent, before the SDK context and keystore are set up.
        val disk = File(authorityPath + "/data/keystore/")
        if (!disk.exists()) {
            disk.mkdirs()
        }
        val pnxCtx = PnxContext.createPnxContext(context)
        val clientContext = PNXClientContext.getInstance(pnxCtx, "0")
        val userInfo = JSONObject()
        userInfo.put("userCode", userId)
        userInfo.put("pluginId", "emailPlugin")
        // Stored in static fields, so a later getCertSupport with another userId replaces them.
        PKIConstant.setJUserInfo(userInfo.toString())
        PKIConstant.setJServerIp("admin.notary.example")
        PKIConstant.setJServerPort("64438")
        clientContext.initKeyStore("STORAGEAREA", "JITMODEL_CO")

        CertUrlUtil.JSONMODEL_PATH = "api/mcs/v1"
        val net = PNXCertContext.getInstance(clientContext)
        return net.createCertSupport()
    }

    /**
     * 删除证书
     */
    fun deleteCert(context: Context, userId: String, unitCode: String, certInfo: CertEntry) {
        val certSupport = getCertSupport(context, userId)
        val culture = certInfo.ailas
        // The password is the last six characters of unitCode, e.g. "91A0123456" gives "123456"; a
        // unitCode shorter than six characters makes substring throw.
        val password = unitCode.substring(unitCode.length - 6)
        certSupport.deleteCert(culture, password)
    }

    @Throws(PNXCertException::class, NetException::class)
    fun executeDownloadCertByCode(certSupport: CertSupport,certId:String,certSerialNumber:String):Boolean{
        val applicationCodes: ApplyCodes = certSupport.getCertApplyFromMCS508("admin.notary.example", 50625, "certApply_sm2_double", certSerialNumber, null)
        var applyCode: String = ""
        // Only the first apply code is used; with none, applyCode stays an empty string and is
        // still passed to requestSM2Cert.
        if (applicationCodes.data.isNotEmpty()){
            val evidenceInformation: ApplyCode = applicationCodes.data[0]
            applyCode = evidenceInformation.identifier
        }
        val ret: Boolean
        // Same last-six-characters rule as deleteCert, applied to certSerialNumber.
        val password = certSerialNumber.substring(certSerialNumber.length - 6)
        val androidAttrMap: EnumMap<CertAndroidAttrEnum, String> = EnumMap(CertAndroidAttrEnum::class.java)
        androidAttrMap[CertAndroidAttrEnum.USERID] = certId
        androidAttrMap[CertAndroidAttrEnum.DEVICE_TYPE] = "AndroidPhone"
        // The result is the SDK's own success flag, returned unchanged.
        ret = certSupport.requestSM2Cert(applyCode, password, "admin.notary.example", 50625, androidAttrMap)
        return ret
    }
}
