package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.UpdateApplyResponse;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * @Dec 证书业务的管理
 */
public class CertManager extends BaseManager {
	/**
	 * Every operation dereferences this right after reset(), so it must be set by then.
	 */
	ICertHandler certHandler = null;

	/**
	 * Dispatches on the key type that certType finds for certAlias in the certificate list; a
	 * null, empty or unrecognised type throws C0100114.
	 */
	public boolean delayAllCertAdapter(String certAlias, String pwd, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
		String keyType = certType(getCertList(),certAlias);
		if(keyType == null || keyType.equals("")){
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		boolean result = false;
		if(keyType.equals("SM2")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeSM2Cert ");
			result = delaySM2Cert(certAlias,pwd,gatewayIp,gatewayPort);
		}else if(keyType.equals("RSA")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeRSACert ");
			result = delayRSACert(certAlias,pwd,gatewayIp,gatewayPort);
		}else{
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		return result;
	}
	
	public boolean delaySM2Cert(String certAlias, String pwd, String gatewayIp, int gatewayPort)
			throws PNXCertException, NetException {
		reset();
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			KeyEntry keyentry = certHandler.getSm2KeyEntry(certAlias, pwd);
			if (keyentry == null) {
				MLog.e(CertManager.class.getSimpleName(), "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			String serialNumber = keyentry.getCert().getStringSerialNumber();
			String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
			if (CommonUtil.isEmpty(signData)) {
				MLog.e(CertManager.class.getSimpleName(), "signData is empty");
				throw new PNXCertException("C0100135");
			}
			byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
			String p7SignData = new String(Base64.encode(p7SignDataByte));
			
			Session session =certHandler.getSession();
			P10RequestData p10RequestData = getOldSM2P10(signData,session,keyentry);
			String p10 = p10RequestData.getP10Request();
			
			String p10alias = genP10Alias(p10);
			boolean is16 = false;
			MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >"+p10alias+",certAlias = >"+certAlias);
			// The same P10 string is sent both as the P10 and as the envelope P10.
			CertResponse certRep = delayCertsFromCA(p7SignData,p10,p10, gatewayIp, gatewayPort);
			// Any raReturnResult of "0" to "3" has already thrown inside delayCertsFromCA, so only
			// other values get here.
			if (verfiyCertResponseFail(certRep,"SM2",is16)) {
				return false;
			}
			String raReturnResult = certRep.getRaReturnResult();
			// The renewed certificate is stored under the new P10 alias only when the result is
			// "4"; any other surviving value returns true without saving.
			if (raReturnResult.equals("4")) {
				String ckid = p10RequestData.getCKID();
				saveSM2Cert(certRep,p10alias,pwd,ckid,is16);
			}
			return true;
		} catch (PNXCertException e) {
			MLog.e("delaySM2Cert","request SM2 cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("delaySM2Cert","request SM2 cert NetException" , e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("delaySM2Cert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("delaySM2Cert","request SM2 cert Exception" , e);
			throw new PNXCertException("C0100103", e);
		}
	}
	
	public boolean delayRSACert(String certAlias, String pwd, String gatewayIp, int gatewayPort) throws PNXCertException,
			NetException {
		reset();
		try {
			// Never assigned, so saveRSACert always receives null here.
			JKeyPair mKeyPair = null;
			KeyEntry keyentry = certHandler.getKeyEntry(certAlias, pwd);
			if (keyentry == null) {
				MLog.e(CertManager.class.getSimpleName(), "upgradeRSACert error: keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			String serialNumber = keyentry.getCert().getStringSerialNumber();
			MLog.e(CertManager.class.getSimpleName(), "serialNumber:" + serialNumber);
			MLog.e(CertManager.class.getSimpleName(), "certAlias:" + certAlias);
			MLog.e(CertManager.class.getSimpleName(), "ckid:" + keyentry.getAilas());
			// The RSA public key bit string is a DER sequence whose first element is the modulus.
			byte[] bspcb = keyentry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			ASN1Sequence p = DERSequence.getInstance(Parser.writeBytes2DERObj(bspcb));
			Object obj = p.getObjectAt(0);
			BigInteger b;
			if (obj instanceof DERInteger) {
				b = ((DERInteger) obj).getValue();
			} else {
				MLog.e(CertManager.class.getSimpleName(), "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}
			// The key size is the modulus bit length, e.g. a 256-byte modulus with a nonzero top
			// byte gives 2048, which is then passed to genOldRSAP10.
			int len = b.bitLength();
			MLog.i("upgradeRSACert", "RSACert keysize =>" + len);
			
			String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
			byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
			String p7SignData = new String(Base64.encode(p7SignDataByte));
			certHandler.setPrivateKeyPassWord(pwd);

			// 产生P10
			P10RequestData p10RequestData = genOldRSAP10(signData, len, keyentry);// 获取P10请求
			String p10 = p10RequestData.getP10Request();

			String p10alias = genP10Alias(p10);

			boolean is16 = false;
			//请求更新接口
			CertResponse certRep = delayCertsFromCA(p7SignData,p10,p10, gatewayIp, gatewayPort);
			if (verfiyCertResponseFail(certRep,"RSA",is16)) {
				return false;
			}
			String raReturnResult = certRep.getRaReturnResult();
			if (raReturnResult.equals("4")) {
				String ckid = p10RequestData.getCKID();
				saveRSACert(certRep,p10alias,ckid,is16,mKeyPair);  
			}
			return true;
		} catch (PNXCertException e) {
			MLog.e("delayRSACert","request RSA cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("delayRSACert","request RSA cert NetException" , e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("delayRSACert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (PKIException e) {
			MLog.e("delayRSACert","request RSA cert PKIException" , e);
			throw new PNXCertException("C0100103", e);
		} catch (Exception e) {
			MLog.e("delayRSACert","request RSA cert Exception" , e);
			throw new PNXCertException("C0100103",e);
		}
	}
	
	/**
	 * 向CA请求签发证书
	 * @param p7SignData
	 *            P7SignData请求串
	 * @param p10
	 *            P10请求串
	 * @param envP10
	 *            envP10请求串
	 * @param gatewayIp
	 *            网关服务器ip
	 * @param gatewayPort
	 *            网关服务器port
	 * @return CertResponse
	 * @throws PNXCertException
	 * @throws NetException
	 */
	private CertResponse delayCertsFromCA(String p7SignData, String p10,String envP10, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
		// The body goes to the MCTKEXTEND service, named both in the Service-Type header and in
		// ConnectParam.
		String req = MessageAssembly.appendDLCertCABodyRequest(p7SignData, p10, envP10).toString();
		MLog.i("delayCertsFromCA", "INPARAM:" + req);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "MCTKEXTEND");
		ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "MCTKEXTEND", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(req);
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		CertResponse certResponse = GwReponseParse.parserCertResponse(retxml);
		// A gateway errorcode other than "0" throws C0100105 with detail built as errorcode, "[",
		// errormsg, "]", e.g. "12[timeout]".
		if (!certResponse.getErrorcode().equals("0")) {
			String errorcodeStr = CommonUtil.buildString(certResponse.getErrorcode(),"[",certResponse.getErrormsg(),"]");
			throw new PNXCertException("C0100105", errorcodeStr);
		}
		
		String raReturnResult = certResponse.getRaReturnResult();
		// raReturnResult "0" also fails with C0100105, "1" to "3" map to C0100141 to C0100143, and
		// any other value is returned to the caller.
		if (raReturnResult.equals("0")) {
			String errorcodeStr = CommonUtil.buildString(certResponse.getErrorcode(),"[",certResponse.getErrormsg(),"]");
			throw new PNXCertException("C0100105", errorcodeStr);
		}
		
		if (raReturnResult.equals("1")) {
			throw new PNXCertException("C0100141");
		} else if (raReturnResult.equals("2")) {
			throw new PNXCertException("C0100142"); 
		} else if (raReturnResult.equals("3")) {
			throw new PNXCertException("C0100143"); 
		}
		
		return certResponse;
	}
	
	public boolean genSM2CertUpdate(String credential, String pwd, String gatewayIp, int gatewayPort,
			 Map<CertAndroidAttrEnum, String> androidAttrMap,String oldalais) throws PNXCertException,
			NetException {
		try {
		reset();
		// Stays false unless the new certificate was saved, so the finally block deletes the old
		// one only after a successful save.
		boolean isPassUpgrade = false;
		int lenght = 1024;
		// true here, while both delay paths pass false to verfiyCertResponseFail and saveSM2Cert.
		boolean is16 = true;
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			//产生P10
			P10RequestData p10RequestData = genSM2P10(credential, lenght);//获取P10请求
			String p10 = p10RequestData.getP10Request();
			String p10alias = genP10Alias(p10);
			MLog.i("p10alias", "sm2 p10alias:" + p10alias);
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			CertResponse certRep = requestCertsFromCA(credential, p10,p10, gatewayIp, gatewayPort, mcsCertMap);
			if (verfiyCertResponseFail(certRep,"SM2",is16)) {
				return false;
			}
			String ckid = p10RequestData.getCKID();
			saveSM2Cert(certRep,p10alias,pwd,ckid,is16);  
			isPassUpgrade = true;
			return true;
		} catch (PNXCertException e) {
			MLog.e("genSM2Cert","request SM2 cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("genSM2Cert","request SM2 cert NetException" , e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genSM2Cert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genSM2Cert","request SM2 cert Exception" , e);
			// A PKIException keeps its own code and description, falling back to C1111111 and
			// e.toString() when either is empty.
			if (e instanceof PKIException) {
				String errorCode = ((PKIException) e).getErrCode();
				errorCode = TextUtils.isEmpty(errorCode) ? "C1111111" : errorCode;
				String errorMsg = ((PKIException) e).getErrDesc();
				errorMsg = TextUtils.isEmpty(errorMsg) ? e.toString() : errorMsg;
				
				throw new PNXCertException(errorCode, errorMsg, e);
			} else {
				throw new PNXCertException("C0100103", e);
			}
		} 
		finally{
			// If deleteCert throws here, that exception replaces the true that was already
			// returned.
			if (isPassUpgrade) {
				// 删除原国密证书
				this.deleteCert(oldalais, pwd);
			}
		}
		} catch (Throwable ec) {
			// Every throwable, including one from the old-certificate deletion, goes through
			// rethrow$.
			throw rethrow$(ec);
		}
	}
	
	/**
	 * An RSA key only logs and leaves result false; SM2 is the only type sent to the CA.
	 */
	public boolean upgradeApplyAllCertAdpter(String certAlias, String pwd, String gatewayIp, int gatewayPort, int days) throws PNXCertException, NetException {
	    boolean result = false;
		String keyType = certType(getCertList(),certAlias);
		if(keyType == null || keyType.equals("")){
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		if(keyType.equals("SM2")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeSM2Cert ");
			result = upgradeApplySM2Cert(certAlias,pwd,gatewayIp,gatewayPort,days);
		}else if(keyType.equals("RSA")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeRSACert ");
		}else{
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		return result;
	}
	
	public boolean upgradeApplySM2Cert(String certAlias, String pwd, String gatewayIp, int gatewayPort,int days)
			throws PNXCertException, NetException {
		reset();
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			KeyEntry keyentry = certHandler.getSm2KeyEntry(certAlias, pwd);
			if (keyentry == null) {
				MLog.e(CertManager.class.getSimpleName(), "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			String serialNumber = keyentry.getCert().getStringSerialNumber();
			String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
			if (CommonUtil.isEmpty(signData)) {
				MLog.e(CertManager.class.getSimpleName(), "signData is empty");
				throw new PNXCertException("C0100135");
			}
			byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
			String p7SignData = new String(Base64.encode(p7SignDataByte));
			
			// Returns false rather than throwing when the gateway sends back an empty body; the
			// error code is then C0100133.
			boolean result = upgradeApplyCertsFromCA(p7SignData, gatewayIp, gatewayPort,days);
			return result;
		} catch (PNXCertException e) {
			MLog.e("upgradeApplySM2Cert","request SM2 cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("upgradeApplySM2Cert","request SM2 cert NetException" , e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("upgradeApplySM2Cert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("upgradeApplySM2Cert","request SM2 cert Exception" , e);
			throw new PNXCertException("C0100103", e);
		}
		
	}
	/**
	 * 向CA申请证书更新
	 * @param p7SignData
	 *            P7SignData请求串
	 * @param gatewayIp
	 *            网关服务器ip
	 * @param gatewayPort
	 *            网关服务器port
	 * @param days
	 *            天数
	 * @return boolean
	 * @throws Exception
	 */
	private boolean upgradeApplyCertsFromCA(String p7SignData, String gatewayIp, int gatewayPort,int days)
			throws Exception {
		// days goes into the request body, and the request uses the CERTUPDATEADD service in both
		// header and ConnectParam.
		String req = MessageAssembly.appendUdApplyCertCABodyRequest(p7SignData, days).toString();
		MLog.d("upgradeApplyCertsFromCA", "INPARAM:" + req);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "CERTUPDATEADD");
		ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "CERTUPDATEADD", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(req);
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		// An empty response sets C0100133 and returns false, while a non-"0" errorcode throws
		// C0100133 with "code[msg]" detail.
		if (CommonUtil.isEmpty(retxml)) {
			this.setErrorCode("C0100133");
			return false;
		} else{
			MLog.d("upgradeApplyCertsFromCA", "OUTPARAM:" + new String(retxml,"UTF-8"));
			UpdateApplyResponse certUpdateApply = GwReponseParse.updateApplyCertResponse(retxml);
			if (!certUpdateApply.getErrorcode().equals("0")) {
				String errorcodeStr = CommonUtil.buildString(certUpdateApply.getErrorcode(),"[",certUpdateApply.getErrormsg(),"]");
				throw new PNXCertException("C0100133", errorcodeStr);
			} 
		}
		return true;
	}
}
