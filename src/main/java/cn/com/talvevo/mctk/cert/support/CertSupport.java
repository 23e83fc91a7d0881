package cn.com.talvevo.mctk.cert.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertAttrEnum;
import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.manager.CertManager;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodes;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertExportEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.common.util.CodeUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 展示AMD PNaX证书相关功能
 */
public class CertSupport extends PNXClientSupport<CertManager> {

    public CertSupport() {
        // Each CertSupport creates and owns its own CertManager. State set through this object,
        // such as the certificate handler, is not shared between instances.
        super(new CertManager());
    }

    public void setCertHandler(ICertHandler certHandler) {
        // The handler is stored on this instance's own manager only.
        this.pnxManager.setCertHandler(certHandler);
    }

    /*
    生成验证码
     */
    public String getIdentifyCode(int length) {
        return CodeUtil.createIdentifyCode(length);
    }

    /**
     * 获取所有证书信息
     *
     * @throws PNXCertException
     */
    public List<CertEntry> getCertList() throws PNXCertException {
        return this.pnxManager.getCertList();
    }

    /**
     * PNE默认向证书网关申请证书(网关IP和port已经设置好，MCTU默认向50625申请,RSA)
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param mcsIp      MCS IP地址
     */
    public boolean requestCertFromCMS(String credential, String pwd, String mcsIp) throws PNXCertException, NetException {
        // Defaults are gateway port 50625, a 1024-bit RSA key and no device attributes. The call
        // goes through the five-argument requestCert and so picks up any override of it.
        return this.requestCert(credential, pwd, mcsIp, 50625, 1024);
    }

    /**
     * PNE默认向证书网关申请证书(网关IP和port已经设置好，MCTU默认向50625，用户传递rsa长度)
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param mcsIp      MCS IP地址
     * @param keySize    rsa密钥长度
     */
    public boolean requestCertFromCMS(String credential, String pwd, String mcsIp, int keySize) throws PNXCertException, NetException {
        // Port 50625 is fixed here. This skips the five-argument requestCert and passes a null
        // attribute map straight to the six-argument one.
        return this.requestCert(credential, pwd, mcsIp, 50625, keySize, null);
    }

    /**
     * PNE默认向证书网关申请证书(网关IP和port已经设置好，MCTU默认向50625，用户传递rsa长度，传递AMD设备属性)
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param mcsIp      MCS IP地址
     * @param keySize    rsa密钥长度
     * @param attrMap    ANDROID 设备属性
     */
    public boolean requestCertFromCMS(String credential, String pwd, String mcsIp, int keySize, EnumMap<CertAndroidAttrEnum, String> attrMap) throws PNXCertException, NetException {
        // Port 50625 is fixed. The caller's attribute map, which may be null, is passed through
        // unchanged.
        return this.requestCert(credential, pwd, mcsIp, 50625, keySize, attrMap);
    }

    /**
     * PNE定制接口，需要MCTU和PNE定制时约定，进行参数传递
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     * @param keySize    rsa长度
     */
    public boolean requestCert(String credential, String pwd, String gatewayIp, int gatePort, int keySize) throws PNXCertException, NetException {
        // Delegates with no device attributes, so the attribute map is null.
        return this.requestCert(credential, pwd, gatewayIp, gatePort, keySize, null);
    }

    /**
     * PNE定制接口，可以定制申请参数，需要MCTU和PNE作定制约定
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     * @param keySize    rsa长度
     * @param attrMap    证书属性
     */
    public boolean requestCert(String credential, String pwd, String gatewayIp, int gatePort, int keySize, EnumMap<CertAndroidAttrEnum, String> attrMap) throws PNXCertException, NetException {
        return this.pnxManager.genRSACert(credential, pwd, gatewayIp, gatePort, keySize, attrMap);

    }

    public boolean requestCertWithAttribute(String credential, String pwd, String gatewayIp, int gatePort, int keySize, Map<String,String> attrMap ) throws PNXCertException, NetException {

        return this.pnxManager.genRSACertWithAttribute(credential, pwd, gatewayIp, gatePort, keySize, attrMap);
    }

    /**
     * PNE定制接口，可以定制申请参数，需要MCTU和PNE作定制约定
     *
     * @param transactionID 事务id
     * @param authCode    验证码
     * @param pwd         用户重置密码
     * @param httpType    0 ：非HTTPS ,1 HTTPS
     * @param gatewayIp   网关IP
     * @param gatePort    网关端口
     * @param interfaceUrl    申请接口
     * @param keySize     rsa长度
     * @param subjectMsg  证书主题
     * @param attrMap     证书属性
     */
    public boolean requestCert(String transactionID, String authCode, String pwd, int httpType, String gatewayIp, int gatePort, String interfaceUrl, int keySize, String subjectMsg,EnumMap<CertAndroidAttrEnum, String> attrMap) throws PNXCertException, NetException {
        return this.pnxManager.genRSACertWithSubject(transactionID,authCode, pwd, httpType, gatewayIp, gatePort, interfaceUrl, keySize, subjectMsg, attrMap);

    }


    /**
     * PNE定制接口，可以定制升级参数，需要MCTU和PNE作定制约定
     *
     * @param transactionID 事务id
     * @param certalias  证书主题别名
     * @param pwd        用户重置密码
     * @param httpType   0: 非 HTTPS ，1：HTTPS
     * @param mcs        MCS地址
     * @param upgradtype 升级类型
     * @param gatePort   网关端口
     * @param reqInterface   申请接口
     * @param attrMap     证书属性
     */
    public boolean upgradeWMRSACert(String transactionID, String certalias, String pwd, int httpType, String mcs, String upgradtype, int gatePort, String reqInterface,Map<CertAndroidAttrEnum, String> attrMap) throws PNXCertException, NetException {
        // The third argument passed to the manager is an empty string. All other values come from
        // the caller in the same order.
        return this.pnxManager.upgradeWMRSACert(transactionID,certalias, "", pwd, httpType, mcs, upgradtype, gatePort, reqInterface, attrMap);

    }

    /**
     * RSA证书申请，返回证书别名
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     * @param keySize     rsa长度
     * @param attrMap    证书属性
     * @return 证书别名
     */
    public String genRSACertWithAlias(String credential, String pwd, String gatewayIp, int gatePort, int keySize, EnumMap<CertAndroidAttrEnum, String> attrMap) throws PNXCertException, NetException {
        return this.pnxManager.genRSACertWithAlias(credential, pwd, gatewayIp, gatePort, keySize, attrMap);

    }


    /**
     * 删除所有的证书（已废弃，调用时抛出异常）
     */
    @Deprecated
    public boolean DeleteAllCert(Context context, String certID, String pwd) throws PNXCertException {
        throw new RuntimeException("stub");
    }

    /**
     * 获取证书在sharePerference中的密码
     *
     * @return sharePerference中的密码。默认为空字符串""。
     */
    public String GetCertPassword(Context context, String certID) throws PNXCertException {
        // The value comes from the app-private preferences file "SP" under the key "certpassword".
        // An empty string is returned when nothing is stored under that key.
        SharedPreferences preferences = context.getSharedPreferences("SP",
                Context.MODE_PRIVATE);
        String credential_str = preferences.getString("certpassword",
                "");
        return credential_str;
    }

    /**
     * SM2证书申请方法
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     */
    public boolean requestSM2Cert(String credential, String pwd, String gatewayIp, int gatePort) throws PNXCertException, NetException {
        // Delegates with a null attribute map.
        return this.requestSM2Cert(credential, pwd, gatewayIp, gatePort, null);
    }

    /**
     * SM2证书申请方法
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     * @param attrMap    AMD中根据智能设备而定的属性
     */
    public boolean requestSM2Cert(String credential, String pwd, String gatewayIp, int gatePort, EnumMap<CertAndroidAttrEnum, String> attrMap) throws PNXCertException, NetException {
        return this.pnxManager.genSM2Cert(credential, pwd, gatewayIp, gatePort, attrMap);
    }

    /**
     * SM2证书申请方法(传递map，可以merge到任意属性)
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     * @param attrMap    AMD中根据智能设备而定的属性
     */
    public boolean requestSM2CertWithAttribute(String credential, String pwd, String gatewayIp, int gatePort, Map<String,String> attrMap ) throws PNXCertException, NetException {

        return this.pnxManager.genSM2CertWithAttribute(credential, pwd, gatewayIp, gatePort,attrMap);
    }

    /**
     * SM2证书申请方法(传递map，可以merge到任意属性)
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     * @param attrMap    AMD中根据智能设备而定的属性
     */
    public boolean requestSM2CertWithEncAttribute(String credential, String pwd, String gatewayIp, int gatePort, Map<String,String> attrMap ) throws PNXCertException, NetException {

        return this.pnxManager.genSM2CertWithEncAttribute(credential, pwd, gatewayIp, gatePort,attrMap);
    }

    /**
     * 申请的SM2证书返回别名
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     * @param gatePort   网关端口
     * @param attrMap    AMD中根据智能设备而定的属性
     */
    public String requestSM2CertWitchAlias(String credential, String pwd, String gatewayIp, int gatePort, EnumMap<CertAndroidAttrEnum, String> attrMap) throws PNXCertException, NetException {
        return this.pnxManager.genSM2CertWithAlias(credential, pwd, gatewayIp, gatePort, attrMap);
    }


    /**
     * SM2证书申请方法(默认与证书网关交互端口号50625)
     *
     * @param credential 用户凭证
     * @param pwd        用户重置密码
     * @param gatewayIp  网关IP
     */
    public boolean requestSM2CertFromMCS(String credential, String pwd, String gatewayIp) throws PNXCertException, NetException {
        // The port is fixed at 50625. This calls the manager directly and does not go through
        // either requestSM2Cert overload, so overrides of those are not used.
        return this.pnxManager.genSM2Cert(credential, pwd, gatewayIp, 50625);
    }


    /**
     * 证书删除
     *
     * @param certAlias 证书别名
     */
    protected boolean deleteCert(String certAlias) throws PNXCertException {
        // This single-argument delete does no password check. Being protected, it is reached from
        // outside only through deleteCertWithIdentifyCode, after the code has been verified.
        return this.pnxManager.deleteCert(certAlias);
    }

    /**
     * （支持传递密码，检测密码的正确性，在进行删除动作）
     *
     * @param certAlias 证书别名
     * @param password  证书密码
     */
    public boolean deleteCert(String certAlias, String password) throws PNXCertException {
        return this.pnxManager.deleteCert(certAlias, password);
    }

    /**
     * 证书删除(验证码校验失败时返回false)
     *
     * @param certAlias          证书别名
     * @param SingleUseIdentCode 验证码
     */
    public boolean deleteCertWithIdentifyCode(String certAlias, String SingleUseIdentCode) throws PNXCertException {
        // If verification fails, nothing is deleted and false is returned. If it succeeds, the
        // result and any PNXCertException come from the password-less deleteCert.
        if (CodeUtil.verifyIdentifyCode(SingleUseIdentCode)) {
            return this.deleteCert(certAlias);
        }
        return false;
    }

    /**
     * JHard SDK修改硬件秘钥PIN类似
     *
     * @param oldPIN 旧PIN
     * @param newPIN 新PIN
     */
    public boolean changeJHardPin(String oldPIN, String newPIN) throws PNXCertException {
        // An empty string is passed as the alias, so this goes through the same changeCertPwd path
        // as changeCertPassword.
        return this.pnxManager.changeCertPwd("", oldPIN, newPIN);
    }

    /**
     * 证书密码修改接口
     *
     * @param certAlias 证书别名
     * @param oldPassword  旧密码
     * @param newPassword  新密码
     */
    public boolean changeCertPassword(String certAlias, String oldPassword, String newPassword) throws PNXCertException {
        return this.pnxManager.changeCertPwd(certAlias, oldPassword, newPassword);
    }

    /**
     * 证书导出 （传递别名，返回证书路径（AMD 平台），不常用接口)
     *
     * @param certAlias 证书别名
     * @param password  证书密码
     */
    public String getCertFilePath (String certAlias, String password) throws PNXCertException {
        return this.pnxManager.getCertPfxFilePath(certAlias, password);
    }

    /**
     * 证书导出 （传递别名，路径，存储路径），废弃
     *
     * @param certeAlias 证书别名
     * @param exportPath 存储路径
     * @param pwd        证书密码
     */
    @Deprecated
    public boolean exportCert(String certeAlias, String exportPath, String pwd) throws PNXCertException {
        return this.pnxManager.exportP12File(certeAlias, exportPath, pwd);
    }

    /**
     * SM2 证书导出 ，传递别名，存储地址，（不常用接口）
     *
     * @param certeAlias 证书别名
     * @param exportPath 存储路径
     * @param pwd        证书密码
     */
    public boolean exportSm2Cert(String certeAlias, String exportPath, String pwd) throws PNXCertException {
        return this.pnxManager.exportSm2P12File(certeAlias, exportPath, pwd);
    }

    /**
     * 导出SM2证书。
     * */
    public CertExportEntry exportsm2CertData(String certeAlias, String pwd) throws PNXCertException {
        return this.pnxManager.exportsm2CertData(certeAlias, pwd);
    }

    /**
     * 导出RSA证书。
     * */
    public CertExportEntry exportRsaCertData(String certeAlias, String pwd) throws PNXCertException {
        return this.pnxManager.exportRsaCertData(certeAlias, pwd);
    }

    /**
     * RSA证书升级（默认网关端口50625）
     *
     * @param certAlias   证书别名
     * @param password    证书密码
     * @param certRequest 证书申请地址
     * @param reUseKey    升级类型
     */
    public boolean upgradeRSACert(String certAlias, String password, String certRequest, String reUseKey) throws PNXCertException, NetException {
        // The default gateway port is 50625, and the call goes through the port overload below.
        return this.upgradeRSACert(certAlias, password, certRequest, reUseKey, 50625);
    }

    /**
     * RSA证书升级（指定网关端口）
     *
     * @param certalias   证书别名
     * @param password    证书密码
     * @param certRequest 证书申请地址
     * @param reUseKey    升级类型
     * @param port        网关端口
     */
    public boolean upgradeRSACert(String certalias, String password, String certRequest, String reUseKey, int port) throws PNXCertException, NetException {
        // The second argument passed to the manager is an empty string. Only alias, password,
        // request address, type and port come from the caller.
        return this.pnxManager.upgradeRSACert(certalias, "", password, certRequest, reUseKey, port);
    }

    /**
     * SM2证书升级（默认网关端口50625）
     *
     * @param certAlias   证书别名
     * @param password    证书密码
     * @param certRequest 证书申请地址
     * @param reUseKey    升级类型
     */
    public boolean upgradeSM2Cert(String certAlias, String password, String certRequest, String reUseKey) throws PNXCertException, NetException {
        // The default gateway port is 50625, and the call goes through the port overload below.
        return this.upgradeSM2Cert(certAlias, password, certRequest, reUseKey,50625);
    }

    /**
     * SM2证书升级（指定网关端口）
     *
     * @param certalias   证书别名
     * @param password    证书密码
     * @param certRequest 证书申请地址
     * @param reUseKey    升级类型
     * @param port        网关端口
     */
    public boolean upgradeSM2Cert(String certalias, String password, String certRequest, String reUseKey,int port) throws PNXCertException, NetException {
        // The second argument passed to the manager is an empty string, as in the RSA upgrade.
        return this.pnxManager.upgradeSM2Cert(certalias, "", password, certRequest, reUseKey,port);
    }

    /**
     * 证书全部升级（默认网关端口50625）
     *
     * @param certAlias   证书别名
     * @param password    证书密码
     * @param certRequest 证书申请地址
     * @param flag        升级类型
     */
    public boolean upgradeAllCert(String certAlias, String password, String certRequest, String flag) throws PNXCertException, NetException {
        // The default gateway port 50625 is passed last. Note that the manager takes flag before
        // port.
        return this.pnxManager.upgradeAllCertAdpter(certAlias, password, certRequest, flag, 50625);
    }

    /**
     * 证书全部升级（指定网关端口）
     *
     * @param certAlias   证书别名
     * @param password    证书密码
     * @param certRequest 证书申请地址
     * @param flag        升级类型
     */
    public boolean upgradeAllCert(String certAlias, String password, String certRequest, int port, String flag) throws PNXCertException, NetException {
        // The public signature puts port before flag, but the manager receives flag first and port
        // last.
        return this.pnxManager.upgradeAllCertAdpter(certAlias, password, certRequest, flag, port);
    }

    /**
     * 短信验证码获取接口(默认与证书网关交互端口号50625)----- 废弃
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String phoneNo, String appID, String certType, String gatewayIp) throws PNXCertException, NetException {
        // The port defaults to 50625. There is no deviceId on this path, so the C0100128 check
        // does not apply.
        this.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, 50625);
    }

    /**
     * 短信验证码获取接口(指定网关端口号)---- 废弃
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     * @param port      网关port
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String phoneNo, String appID, String certType, String gatewayIp, int port) throws PNXCertException, NetException {
        this.pnxManager.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, port);
    }

    /**
     * 短信验证码发送接口(三证合一，默认网关50625)--- 废弃
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     * @param deviceId  设备唯一标识发号码
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String phoneNo, String appID, String certType, String gatewayIp, String deviceId) throws PNXCertException, NetException {
        // The port defaults to 50625. The call then passes through the overload that rejects an
        // empty deviceId.
        this.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, 50625, deviceId);
    }

    /**
     * 短信验证码发送接口(三证合一---IAMBUILD)----- 废弃
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     * @param port      网关端口
     * @param deviceId  设备唯一标识发号码，为空时抛出异常
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId) throws PNXCertException, NetException {
        // An empty or null deviceId is rejected with C0100128 before any network call is made. The
        // five-argument default-port overload routes through this check.
        if(TextUtils.isEmpty(deviceId)){
            throw new PNXCertException("C0100128");
        }
        this.pnxManager.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, port, deviceId);
    }

    /**
     * 短信验证码发送接口(三证合一---IAMBUILD)带有智能设备属性接口--- 废弃
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     * @param deviceId  设备唯一标识发号码
     * @param attrMap   安卓属性
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String phoneNo, String appID, String certType, String gatewayIp, String deviceId, HashMap<String, String> attrMap) throws PNXCertException, NetException {
        // The port defaults to 50625. This routes to the HashMap overload, which does not check
        // deviceId.
        this.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, 50625, deviceId, attrMap);
    }

    /**
     * 短信验证码发送接口(三证合一---IAMBUILD) 带有智能设备属性接口--- 废弃
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     * @param port      网关端口
     * @param deviceId  设备唯一标识发号码
     * @param attrMap   安卓属性
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId, HashMap<String, String> attrMap) throws PNXCertException, NetException {
        this.pnxManager.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, port, deviceId, attrMap);
    }

    /**
     * 短信验证码发送接口(三证合一---IAMBUILD,带有智能设备属性接口) --- 废弃
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     * @param port      网关端口
     * @param deviceId  设备唯一标识发号码
     * @param attrMap   安卓ENUM属性，内部通过getCertAttrMap转换
     */
    @Deprecated
    public void sendSmsWithIdentifyCode(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId, EnumMap<CertAttrEnum, String> attrMap) throws PNXCertException, NetException {
        // The enum-keyed map is converted only when it is present, so a null attrMap reaches the
        // manager as null. A bare null for this parameter is ambiguous against the HashMap
        // overload, so callers must cast it.
        Map<String, String> androidAttrMap = null;
        if (attrMap != null) {
            androidAttrMap = this.pnxManager.getCertAttrMap(attrMap);
        }
        this.pnxManager.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, port, deviceId, androidAttrMap);
    }


    /**
     * 获取短信授权码
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param gatewayIp 网关ip
     * @param port      网关端口
     * @param deviceId  设备唯一标识发号码
     */
    public void getSmsAuthorizeCode(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId) throws PNXCertException, NetException {
        this.pnxManager.getSmsAuthorizeCode(phoneNo, appID, certType, gatewayIp, port, deviceId);
    }

    /**
     * 异步非对称证书申请
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param deviceId  设备唯一标识发号码，为空时抛出异常
     * @param attrMap   安卓属性
     */
    public SelfCert asySelfCertReq(String phoneNo, String appID, String certType, String deviceId, HashMap<String, String> attrMap) throws PNXCertException {
        // An empty or null deviceId is logged with its text from CertExceptionCodeDec, then
        // rejected with C0100128. The manager is never reached in that case.
        if(TextUtils.isEmpty(deviceId)){
            MLog.e("asySelfCertReq", CertExceptionCodeDec.getDec("C0100128"));
            throw new PNXCertException("C0100128");
        }
        return this.pnxManager.asySelfCertReq(phoneNo, appID, certType, deviceId, attrMap);
    }

    /**
     * 异步非对称解析
     *
     * @throws PNXCertException
     */
    public void asySelfCertParse(SelfCert selfEntity) throws PNXCertException {
        this.pnxManager.asySelfCertParse(selfEntity);
    }

    /**
     * (异步非对称证书申请：不带银盾链接接口)---phone 端申请
     *
     * @param phoneNo   手机号
     * @param appID     应用ID
     * @param certType  证书类型
     * @param deviceId  设备唯一标识发号码
     */
    public SelfCert asyGetSmsCode(String phoneNo, String appID, String certType, String deviceId) throws PNXCertException {
        return this.pnxManager.asyGetSmsCode(phoneNo, appID, certType, deviceId);
    }

    /**
     * --GetSMS(异步非对称证书申请：不带银盾链接接口)
     *
     * @param selfEntity
     * @throws PNXCertException
     */
    public void asyParseSmsCode(SelfCert selfEntity) throws PNXCertException {
        this.pnxManager.asyParseSmsCode(selfEntity);
    }

    /**
     * 异步生成SM2证书
     *
     * @param ckid       用户凭证
     * @param Pwd        密码
     * @param deviceProp 设备属性
     * @return 返回SM2证书内容
     */
    public SelfCertAlias asyGenSm2Cert(String ckid, String Pwd, EnumMap<CertAndroidAttrEnum, String> deviceProp) throws PNXCertException {
        return this.pnxManager.asyGenSM2Cert(ckid, Pwd, deviceProp);
    }

    /**
     * 导入SM2证书
     *
     * @param selfExtend sm2证书对象
     */
    public void asyImportSm2Cert(SelfCertAlias selfExtend) throws PNXCertException {
        this.pnxManager.asyImportSM2Cert(selfExtend);
    }


    /**
     * 异步生成RSA证书
     *
     * @param ckid       用户凭证
     * @param Pwd        密码
     * @param deviceProp 设备属性
     * @return 返回RSA证书对象
     */
    public SelfCertAlias asyGenRsaCert(String ckid, String Pwd, int keySize, EnumMap<CertAndroidAttrEnum, String> deviceProp) throws PNXCertException {
        return this.pnxManager.asyGenRsaCert(ckid, Pwd, keySize, deviceProp);
    }

    /**
     * 导入RSA证书
     *
     * @param selfExtend，RSA证书对象
     */
    public void asyImportRsaCert(SelfCertAlias selfExtend) throws PNXCertException {
        this.pnxManager.asyImportRSACert(selfExtend);
    }


    /**
     * ANDROID 导入证书
     *
     * @param fileName
     * @param password
     * @throws PNXCertException
     */
    public void importCert(String fileName, String password) throws PNXCertException {
        // The same password is supplied for both password arguments of importP12.
        this.pnxManager.importP12(fileName, password, password);
    }

    /**
     * AMDRIOD导入SM2证书
     *
     * @param sm2Data  P12证书文件二进制数据
     * @param password pin
     * @throws PNXCertException
     */
    public void importSmCert(byte[] sm2Data, String password) throws PNXCertException {
        this.pnxManager.importSm2P12(sm2Data, password);
    }


    /**
     * 验证证书密码是否正确
     *
     * @param keyID    证书别名
     * @param password 密码
     * @throws PNXCertException
     */

    public boolean verifyPwd(String keyID, String password) throws PNXCertException {
        return this.pnxManager.verifyPwd(keyID, password);
    }

    /**
     * 生成P10
     *
     * @param subject   证书主题
     * @param pwd       证书密码
     * @param keySize   RSA密钥长度
     * @param certType  证书类型
     */
    public String requestP10WitchCredential(String subject, String pwd, int keySize, String certType) throws PNXCertException {
        return this.pnxManager.requestP10WitchCredential(subject, pwd, keySize, certType);
    }

    /**
     * 证书申请 业务AMD申请，包含P7B的解析
     *
     * @param credential 证书申请唯一验证码
     * @param p10        P10数据
     * @param gatewayIp  证书网关地址
     * @param gatePort   证书网关端口
     * @param certType   非对称证书类型
     * @return 返回证书对象，注意返回对象持有证书自身数据信息
     */
    @Deprecated
    public CertResponse getCertResponse(String credential, String p10, String gatewayIp,  int gatePort, int certType) throws Exception {
        return this.pnxManager.getCertResponse(credential, p10, gatewayIp, gatePort, certType);
    }


    /**
     * P7B证书导入
     *
     * @param certpwd   证书密码[必填]
     * @param certType  证书类型[必填]
     * @param p7b       证书数据[必填]
     * @param doublep7b 证书数据[双证] [非必填]
     * @param doubleEncryptedPrivateKey 双证密钥对包[双证] [非必填]
     * @param sessionKeyAlg 会话密钥算法[双证] [非必填]
     * @param doubleEncryptedSessionKey   会话密钥[双证] [非必填]
     */
    public boolean importCertWithP7b(String certpwd, String certType, String p7b, String doublep7b, String doubleEncryptedPrivateKey, String sessionKeyAlg, String doubleEncryptedSessionKey) throws PNXCertException {
        return this.pnxManager.importCertWithP7b(certType, certpwd, p7b, doublep7b, doubleEncryptedPrivateKey, sessionKeyAlg, doubleEncryptedSessionKey);
    }


    /**
     * 证书导入
     * @param certPwd  证书密码
     * @param certType 证书类型
     * @param p7bData P7B内容
     */
    public boolean importCertWithP7b(String certPwd, String certType, String p7bData) throws PNXCertException {
        return this.pnxManager.importCertWithP7b(certPwd, certType, p7bData);
    }

    /**
     * 获取证书的Hash数据
     *
     * @param certData 证书数据
     * @param hashMode 摘要算法
     * @return 返回证书的hash值
     */
    public byte[] getCertHashData(byte[] certData,String hashMode) throws PNXCertException {
        return this.pnxManager.getCertHashData(certData, hashMode);
    }

    /**
     * 验证证书
     *
     * @param pubCert  根证书数据
     * @param certData 要验证的证书数据
     * @return true/false
     */
    public boolean verifyCert(byte[] pubCert, byte[] certData) throws PNXCertException {
        return this.pnxManager.verifyCert(pubCert, certData);
    }

    /**
     * 通用证书机制获取CKID
     */

    public String getCKID() {
        return this.pnxManager.getCKID();
    }

    /**
     * 获取RsaCKID
     */
    public String getRsaCKID() {
        return this.pnxManager.getRsaCKID();
    }

    /**
     * 删除CKID对应的已存在证书
     * @param alias
     */
    public void deleteCkID(String alias){
        this.pnxManager.deleteExistCert(alias);
    }

    /**
     * 证书的集中变更操作
     */
    public void certStatusChange(String tranID,String password,CertChange.Status status,CertChange.Reason reason,String disableDate,String gateWay,int port) throws PNXCertException, NetException {
        this.pnxManager.certStatusChange(tranID,password, status,reason,disableDate, gateWay,port);
    }

    /**
     * 证书撤销的操作
     */
    public void certRevokeWithSN(String tranID, CertChange.Status status, CertChange.Reason reason, String disableDate, String gateWay, int port) throws PNXCertException, NetException {
        this.pnxManager.certRevoke(tranID,status,reason,disableDate, gateWay,port);
    }


    @Override
    public String getErrorInfo(String errCode) {
        // Error codes thrown by this class, such as C0100108, C0100111 and C0100128, are turned
        // into descriptions through the same CertExceptionCodeDec table used for logging in
        // asySelfCertReq.
        return CertExceptionCodeDec.getDec(errCode);
    }

    /**
     * 根据证书SN申请机制对象
     * @param certSerialNumber 证书的SN
     * @param interFaceURL 集中接口的URL
     * @param port 集中接口的端口号
     * @return 返回机制对象的申请实体
     * @throws PNXCertException
     */
    public UserAndorg genMechanismWithCertSN(String certSerialNumber, String interFaceURL, int port) throws PNXCertException, NetException {
        return this.pnxManager.genMechanismSN(certSerialNumber, interFaceURL, port);
    }


    /**
     * 根据凭证向集中授权接口申请机制对象
     * @param credential 集中授权申请给的集中编号
     * @param phoneNum 用户唯一标识
     * @param interFaceURL 集中接口的URL
     * @param port 集中接口的端口号
     * @return 返回机制对象的申请实体
     */
    public UserAndorg genMechanismWithCredential(String credential,String phoneNum,String interFaceURL, int port) throws PNXCertException, NetException {
        return this.pnxManager.genMechanismCredential(credential,phoneNum,interFaceURL, port);
    }

    /**
     * 根据手机号获取身份唯一标识接口
     * @param authCode 手机号
     * @param interFaceURL 集中接口的URL
     * @param port 集中接口的端口号
     * @return 返回身份唯一标识和授权码实体
     */
    public ApplicationCodes getIdentifierWithPhone(String authCode, String interFaceURL, int port) throws PNXCertException, NetException {
        return this.pnxManager.genIdentifierWithPhone(authCode,interFaceURL,port);
    }

    /**
     * 根据统一编码获取身份唯一标识接口
     * @param UnionCode 统一编码
     * @param interFaceURL 集中接口的URL
     * @param port 集中接口的端口号
     * @return 返回身份唯一标识和授权码实体
     */
    public ApplicationCodes getIdentifierWithUnionCode(String UnionCode, String interFaceURL, int port) throws PNXCertException, NetException {
        return this.pnxManager.genIdentifierWithPhone(UnionCode,interFaceURL,port);
    }


    /**
     * 解锁用户PIN
     * @param newUserPin 新的用户PIN
     */
    public boolean unLockUserPin(String newUserPin) throws Exception {
        // An empty string is passed as the first argument. The caller supplies only the new PIN.
        return this.pnxManager.unLockUserPin("",newUserPin);
    }


    /**
     * 证书延期接口
     * @param tranID 证书别名
     * @param password 证书密码
     * @param interFaceURL 证书网关接口地址
     * @param port 证书网关接口端口
     * @return true 延期成功，false，延期失败
     */
    public boolean  delayAllCert(String tranID,String password, String interFaceURL,int port) throws PNXCertException, NetException {
        return this.pnxManager.delayAllCertAdapter(tranID,password,interFaceURL,port );
    }

    /**
     * 获取身份唯一标识
     * @param authcode  手机号
     * @param interFaceURL 接口地址
     * @param port 接口端口
     * @return 返回信息唯一标识以及一个信息加密密钥
     */
    public ApplicationCodes getIdentifierPowerGuangZhou(String authcode, String interFaceURL, int port) throws PNXCertException, NetException {
        return this.pnxManager.genIdentifierGZ(authcode,interFaceURL,port);
    }


    /**
     * 证书集中变更接口
     * @param credential 集中授权码
     * @param certPassword 证书密码
     * @param interFaceURL 证书网关接口地址
     * @param port 证书网关接口端口
     * @param oldCertSn 旧证书别名
     */

    public boolean requestSM2CertUpdate( String credential, String certPassword, String interFaceURL, int port,String oldCertSn) throws PNXCertException, NetException {
        // The cast gives the null a Map type for overload resolution. No device attributes are
        // sent with the update.
        return  this.pnxManager.genSM2CertUpdate(credential,certPassword,interFaceURL,port,(Map) null,oldCertSn);
    }


    /**
     * 证书延期申请
     * @param tranID 证书别名
     * @param password 证书密码
     * @param interFaceURL 证书网关接口地址
     * @param port 证书网关接口端口
     * @param days 证书延期天数
     */
    public boolean upgradeApplyAllCert(String tranID, String password, String interFaceURL, int port, int days) throws PNXCertException, NetException {
        return this.pnxManager.upgradeApplyAllCertAdpter(tranID, password, interFaceURL, port, days);
    }


    /**
     * 获取P10数据
     * @param p10Type  证书密钥算法类型
     * @param tranID  证书别名
     * @param password  证书密码
     * @return p10
     */
    public final String getP10ByAlias(P10Enum p10Type,String tranID, String password) throws PNXCertException {
        // Both checks throw C0100108 and differ only in the message, so callers that tell the two
        // cases apart must read the description, not the code. The method is final, so subclasses
        // cannot skip these checks.
        if (TextUtils.isEmpty(tranID)) {
            throw new PNXCertException("C0100108", "证书别名为空");
        }
        if (TextUtils.isEmpty(password)) {
            throw new PNXCertException("C0100108", "密码为空");
        }
        return this.pnxManager.getP10Byalias(p10Type,tranID, password);
    }

    /**
     * 导入证书 ，导入失败异常
     * @param tranID
     * @param password
     * @param p7b1
     * @param p7b2
     * @param privateKey
     * @param encrySessionKeyAlg
     * @param encrySessionKey
     */
    public final void importCertbyAlias(String tranID, String password, String p7b1, String p7b2, String privateKey, String encrySessionKeyAlg, String encrySessionKey) throws PNXCertException {
        // An empty alias, password or first P7B is rejected with C0100111 before the manager is
        // called. p7b2, the private key and the session-key arguments are not checked here. The
        // method is final, so these checks always run.
        if (TextUtils.isEmpty(tranID)) {
            throw new PNXCertException("C0100111", "证书别名为空");
        }

        if (TextUtils.isEmpty(password)) {
            throw new PNXCertException("C0100111", "密码为空");
        }

        if (TextUtils.isEmpty(p7b1)) {
            throw new PNXCertException("C0100111", "p7b为空");
        }
        this.pnxManager.importCertByAlias(tranID, password, p7b1, p7b2, privateKey, encrySessionKeyAlg, encrySessionKey);
    }

    /**
     * 获取SM2证书变更信息接口
     *
     * @param tranID     证书别名
     * @param password   证书密码
     * @param P10        证书P10
     * @param gatewayIp  集中接口
     * @param upgradType 升级类型
     * @param port       集中端口
     */
    @Deprecated
    public CertResponse getSm2UpdateData(String tranID, String password, String P10, String gatewayIp, String upgradType, int port) throws PNXCertException, NetException {
        return this.pnxManager.getSm2UpdateData(tranID, password, P10, gatewayIp, upgradType, port);
    }

    /**
     * 获取RSA证书变更信息接口
     *
     * @param tranID     证书别名
     * @param password   证书密码
     * @param P10        证书P10信息
     * @param gatewayIp  集中接口
     * @param upgradType 升级类型
     * @param port       集中接口端口
     * @return certResponse 证书返回
     */
    @Deprecated
    public CertResponse getRSAUpdateData(String tranID, String password, String P10, String gatewayIp, String upgradType, int port)throws PNXCertException, NetException {
        return this.pnxManager.getRSAUpdateData(tranID,password,P10,gatewayIp,upgradType,port);
    }

    /**
     * SM2证书申请下载和导入
     * @param applyCertType 证书申请方法类型
     * @param identification 用户唯一标识
     * @param phone 用户手机号
     * @param pwd 证书密码
     * @param interFaceURL 证书网关接口地址
     * @param port 证书网关接口端口
     * @param attrMap 安卓设备属性
     * @return 是否申请成功
     */
    public boolean  applyAndDownSM2Cert(String applyCertType, String identification, String phone, String pwd, String interFaceURL, int port,Map<String, String>  attrMap) throws PNXCertException, NetException {
        return this.pnxManager.applyAndDownSM2Cert(applyCertType,identification,phone,pwd,interFaceURL,port,attrMap );
    }

    /**
     * RSA证书申请下载和导入
     * @param applyCertType 证书申请方法类型
     * @param identification 用户唯一标识
     * @param phone 用户手机号
     * @param pwd 证书密码
     * @param interFaceURL 网关
     * @param port 网关端口
     * @param keySize    证书密钥长度(1024/2048)
     * @param attrMap 安卓设备属性
     * @return 是否申请成功
     */
    public boolean  applyAndDownCert(String applyCertType, String identification, String phone, String pwd, String interFaceURL, int port,int keySize, Map<String, String>  attrMap) throws PNXCertException, NetException {
        return this.pnxManager.applyAndDownCert( applyCertType, identification, phone, pwd, interFaceURL,port,keySize,attrMap);
    }

    /**
     * 根据证书申请方法类型申请下载、导入SM2或RSA证书
     *
     * @param identification 用户唯一标识
     * @param applyCertType 证书申请方法类型（包含sm2或rsa）
     * @param Pwd      证书密码
     * @param gateWay  证书网关地址
     * @param port     证书网关端口
     * @param KeyLen   RSA证书密钥长度(1024/2048)
     * @param attrMap  安卓设备属性，内部通过getCertAttrMap转换
     * @throws PNXCertException
     */
    public void requestCertByIdentification(String identification, String applyCertType, String Pwd, String gateWay, int port, int KeyLen, EnumMap<CertAttrEnum, String> attrMap) throws PNXCertException, NetException {
        // A null attrMap stays null and is passed on as is. Otherwise the enum keys are converted
        // by getCertAttrMap into the string-keyed map that the apply methods take.
        Map<String, String> androidAttrMap = null;
        if (attrMap != null) {
            androidAttrMap = this.pnxManager.getCertAttrMap(attrMap);
        }
        // The match is case-sensitive and tests "sm2" first. A type containing both "sm2" and
        // "rsa" therefore goes down the SM2 path. A type containing neither does nothing and
        // raises no error. A null applyCertType throws NullPointerException here. The phone number
        // is always sent as an empty string on this path.
        if(applyCertType.contains("sm2"))
        {
            // The phone number is passed as an empty string, and the map is the converted one, or
            // null.
            this.applyAndDownSM2Cert(applyCertType, identification, "", Pwd, gateWay, port,  androidAttrMap);
        }
        else if(applyCertType.contains("rsa"))
        {
            // The RSA path passes KeyLen through unchanged. The applyCertType chosen by the caller
            // decides the request type.
            this.applyAndDownCert( applyCertType, identification, "", Pwd, gateWay, port, KeyLen, androidAttrMap );
        }
    }

    /**
     * SM2证书与RSA 双证申请下载、导入
     *
     * @param identification 用户唯一标识
     * @param Pwd      证书密码
     * @param gateWay  证书网关地址
     * @param port     证书网关端口
     * @param KeyLen   RSA证书密钥长度(1024/2048)
     * @param attrMap  安卓设备属性，内部通过getCertAttrMap转换
     * @throws PNXCertException
     */
    public void requestCertByIdentification(String identification, String Pwd, String gateWay, int port, int KeyLen, EnumMap<CertAttrEnum, String> attrMap) throws PNXCertException, NetException {
        // Converted the same way as the single-type overload: null passes through, anything else
        // goes through getCertAttrMap.
        Map<String, String> androidAttrMap = null;
        if (attrMap != null) {
            androidAttrMap = this.pnxManager.getCertAttrMap(attrMap);
        }
        // SM2 is always applied for before RSA. If the SM2 call throws, no RSA certificate is
        // requested. If it returns false, that result is ignored and the RSA request still goes
        // ahead.
        this.applyAndDownSM2Cert("certApplyAndDown_sm2_double", identification, "", Pwd, gateWay, port,  androidAttrMap);

        // Only exactly 1024 selects the 1024 apply type. Every other value, such as 2048, 3072 or
        // 0, selects "certApplyAndDown_rsa_double_2048" while still passing the caller's KeyLen.
        // For example, KeyLen 3072 sends the 2048 type together with a key size of 3072.
        if(KeyLen == 1024)
        {
            this.applyAndDownCert( "certApplyAndDown_rsa_double_1024", identification, "", Pwd, gateWay, port, KeyLen, androidAttrMap );
        }
        else
        {
            this.applyAndDownCert( "certApplyAndDown_rsa_double_2048", identification, "", Pwd, gateWay, port, KeyLen, androidAttrMap );
        }
    }

    /**
     * SM2证书与RSA 双证申请下载、导入
     *
     * @param identification 用户唯一标识
     * @param Pwd      证书密码
     * @param gateWay  证书网关地址
     * @param port     证书网关端口
     * @param KeyLen   RSA证书密钥长度(1024/2048)
     * @param map  安卓设备属性
     * @throws PNXCertException
     */
    public void requestCertByIdentification(String identification, String Pwd, String gateWay, int port, int KeyLen, Map<String, String>  map) throws PNXCertException, NetException {
        // Same sequence as the EnumMap overload: SM2 first, then RSA, and the SM2 boolean is
        // ignored. The map goes through unconverted. Passing a bare null as the last argument will
        // not compile, because neither this overload nor the EnumMap one is more specific. Cast
        // the null to pick one.
        this.applyAndDownSM2Cert("certApplyAndDown_sm2_double", identification, "", Pwd, gateWay, port,  map);

        // Any KeyLen other than 1024 takes the 2048 apply type, but the original KeyLen is still
        // passed along.
        if(KeyLen == 1024)
        {
            this.applyAndDownCert( "certApplyAndDown_rsa_double_1024", identification, "", Pwd, gateWay, port, KeyLen, map );
        }
        else
        {
            this.applyAndDownCert( "certApplyAndDown_rsa_double_2048", identification, "", Pwd, gateWay, port, KeyLen, map );
        }
    }

    /**
     * SM2证书与RSA 双证申请下载、导入
     *
     * @param identification 用户唯一标识
     * @param phoneNum 用户手机号
     * @param Pwd      证书密码
     * @param gateWay  证书网关地址
     * @param port     证书网关端口
     * @param KeyLen   RSA证书密钥长度(1024/2048)
     * @param map  安卓设备属性
     * @throws PNXCertException
     */
    public void requestCertByIdentification(String identification, String phoneNum, String Pwd, String gateWay, int port, int KeyLen, Map<String, String>  map) throws PNXCertException, NetException {
        // Unlike the other double-certificate overloads, the caller's phone number is sent with
        // both requests. An SM2 exception stops the RSA request; an SM2 false result does not.
        this.applyAndDownSM2Cert("certApplyAndDown_sm2_double", identification, phoneNum, Pwd, gateWay, port, map);

        // Same rule as the other overloads: only 1024 selects the 1024 type, and every other
        // length selects the 2048 type.
        if(KeyLen == 1024)
        {
            this.applyAndDownCert( "certApplyAndDown_rsa_double_1024", identification, phoneNum, Pwd, gateWay, port, KeyLen, map );
        }
        else
        {
            this.applyAndDownCert( "certApplyAndDown_rsa_double_2048", identification, phoneNum, Pwd, gateWay, port, KeyLen, map );
        }
    }


    /**
     * 传递应用来源，调用统一认证接口生成证书任务
     * @param phoneNo  手机号
     * @param appID    应用唯一标识
     * @param certType  证书类型，必填
     * @param gatewayIp   集中网关的IP
     * @param port     网关端口
     * @param deviceId 设备ID
     * @param map 需要传递的属性
     * @throws PNXCertException
     */
    public void createCertTaskByIAM(String phoneNo, String appID, String certType,String gatewayIp, int port, String deviceId, Map<String, String>  map) throws PNXCertException, NetException {
        this.pnxManager.createCertTaskByIAM(phoneNo, appID, certType, gatewayIp, port, deviceId, map);
    }

    /**
     * 调用统一认证接口获取证书验证码
     * @param phoneNo  手机号
     * @param appID  应用唯一标识
     * @param certType 证书类型，必填
     * @throws PNXCertException
     */
    public void getCertCodeByIAM(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId) throws PNXCertException, NetException {
        this.pnxManager.getCertCodeByIAM(phoneNo, appID, certType, gatewayIp, port, deviceId);
    }

    /**
     * 云盾备份密钥
     * @param keyId    密钥容器别名
     * @param password 密钥密码
     * @return 返回密钥数据
     * @throws PNXCertException
     */
    public byte[] backupKeypair(String keyId,  String password) throws PNXCertException, PKIException {
        return this.pnxManager.backupKeypair(keyId, password);
    }

    /**
     * 云盾恢复密钥
     * @param keyId    密钥ID
     * @param encode   密钥编码
     * @param password 恢复时的密钥密码
     * @param keypair  云盾密钥数据
     * @throws PNXCertException
     */
    public void restoreKeypair(String keyId, String encode, String password, byte[] keypair) throws PNXCertException, PKIException {
        this.pnxManager.restoreKeypair(keyId, encode, password, keypair);
    }

    /**
     * 从集中获取证书申请码
     *
     * @param mcsIp          集中网关地址
     * @param gatewayPort    服务端口号
     * @param certApplyType  证书申请方法类型
     * @param identification 用户唯一标识
     * @param attrMap        属性map
     * @throws PNXCertException
     */
    public ApplyCodes getCertApplyFromMCS508(String mcsIp, int gatewayPort, String certApplyType, String identification, HashMap<String,String > attrMap ) throws PNXCertException, NetException {
        return this.pnxManager.getAppCodesFormMCS( mcsIp,  gatewayPort,  certApplyType,  identification, attrMap);
    }

    /**
     * 传递应用来源，生成证书任务
     * @param phoneNo  手机号
     * @param appID    应用唯一标识
     * @param certType  证书类型，必填
     * @param gatewayIp   集中网关的IP
     * @param port     网关端口
     * @param deviceId 设备ID
     * @param attrMap 需要传递的属性
     * @throws PNXCertException
     */
    public void createCertNewTask(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId,  HashMap<String,String > attrMap) throws PNXCertException, NetException {
        // This goes through the seven-argument HashMap overload. That overload passes deviceId
        // straight to the manager and does not run the emptiness check that the six-argument
        // overload does.
        this.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, port, deviceId, attrMap);
    }

    /**
     * 拉取验证码（不传设备ID）
     * @param phoneNo  手机号
     * @param appID  应用唯一标识
     * @param certType 证书类型，必填
     * @throws PNXCertException
     */
    public void getCertNewSmsCode(String phoneNo, String appID, String certType, String gatewayIp, int port) throws PNXCertException, NetException {
        // A null deviceId is passed straight to the manager, without the deviceId emptiness check.
        this.pnxManager.sendSmsWithIdentifyCode(phoneNo, appID, certType, gatewayIp, port, null);
    }


    /**
     * 生成证书任务并拉取验证码，任务已存在（AE01120403）时直接拉取验证码
     * @param phoneNo  手机号
     * @param appID    应用唯一标识
     * @param certType  证书类型，必填
     * @param gatewayIp   集中网关的IP
     * @param port     网关端口
     * @param deviceId 设备ID
     * @param attrMap 需要传递的属性
     * @throws PNXCertException
     */
    public void createTaskAndgetCode(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId,  HashMap<String,String > attrMap) throws PNXCertException, NetException {
        // Both steps share one catch. If creating the task fails with AE01120403, the code is
        // fetched once. If creation succeeds and the fetch itself fails with AE01120403, the fetch
        // is tried a second time. Any other PNXCertException is rethrown unchanged. NetException
        // is not caught at all and goes straight to the caller.
        try{
            // The task is created first, and the code is fetched only after creation returns
            // without an exception.
            this.createCertNewTask( phoneNo,  appID,  certType,  gatewayIp,  port,  deviceId,attrMap);
            this.getCertNewSmsCode( phoneNo,  appID,  certType,  gatewayIp,  port);
        }catch (PNXCertException e){
            // The already-exists code AE01120403 counts as a match if it appears anywhere in the
            // error description, or if it equals the error code exactly. The description is
            // checked first.
            if(e.getErrorDesc().contains("AE01120403") || e.getErrorCode().equals("AE01120403")){
                // This retry is not wrapped in a try, so if it fails, that exception reaches the
                // caller, not the original one.
                this.getCertNewSmsCode( phoneNo,  appID,  certType,  gatewayIp,  port);
            }else{
                throw e;
            }
        }
    }

    /**
     * 查询集中证书
     * @param gatewayIp
     * @param port
     * @param certApplyType
     * @param identification
     * @param properties
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    public List<QryMcsCert> getMcsCerts(String gatewayIp, int port, String certApplyType, String identification, HashMap<String,String > properties ) throws PNXCertException, NetException {
        return this.pnxManager.getMcsCerts(gatewayIp, port, certApplyType, identification, properties);
    }

    /**
     * 使用旧密钥生成证书新任务
     * @param phoneNo
     * @param appID
     * @param certType
     * @param gatewayIp
     * @param port
     * @param deviceId
     * @param certsn
     * @param attrMap
     * @throws PNXCertException
     * @throws NetException
     */
    public void createCertNewTaskWithOldKey(String phoneNo, String appID, String certType, String gatewayIp, int port, String deviceId, String certsn, HashMap<String,String > attrMap ) throws PNXCertException, NetException {
        this.pnxManager.createCertNewTaskWithOldKey( phoneNo, appID, certType, gatewayIp, port, deviceId, certsn, attrMap);
    }

    /**
     * 获取 PIN 口令错误次数
     */
    public int getPinErrNum(){
        return this.pnxManager.getPinErrNum();
    }
    /**
     * 获取管理员口令错误次数
     */
    public int getAdminErrNum() {
        return this.pnxManager.getAdminErrNum();
    }
}
