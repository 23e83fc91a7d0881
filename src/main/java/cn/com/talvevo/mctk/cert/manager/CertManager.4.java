package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.util.EnumMap;
import java.util.Map;

/**
 * 证书管理类
 */
public class CertManager extends BaseManager {
	ICertHandler certHandler = null;

	/**
	 * SM2证书申请和导入(带拓展属性)
	 * 
	 * @param credential
	 *            用户申请证书凭据
	 * @param pwd
	 *            私钥保护口令
	 * @param gatewayIp
	 *            外网网关IP地址
	 * @param gatewayPort
	 *            外网网关IP端口
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 证书导入成功返回true，CA返回的证书校验失败返回false
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean genSM2CertWithEncAttribute(String credential, String pwd, String gatewayIp, int gatewayPort,
			Map<String, String> androidAttrMap) throws PNXCertException, NetException {
		this.reset();

		int keySize = 1024;
		// P10的别名，用于证书导入失败时删除证书
		String p10alias = null;
		// CA返回的证书信息，导入成功时判断旧证书是否需要删除
		CertResponse certRep = null;
		// P10申请信息，硬证书导入失败时按其ckid删除
		P10RequestData p10Data = null;
		// 证书是否导入成功,true成功，false失败
		boolean isCertSave = false;
		try {
			// isCertSave becomes true only after saveSM2Cert returns, so any exception or the
			// early false return below leaves the newly generated key entry to be deleted in
			// finally.
			this.certHandler.setPrivateKeyPassWord(pwd);
			// 生成P10申请信息
			p10Data = this.genSM2P10(credential, keySize);
			String p10 = p10Data.getP10Request();
			// 生成p10别名
			p10alias = this.genP10Alias(p10);
			MLog.i("p10alias", "sm2 p10alias:" + p10alias);

			// 向CA请求证书
			certRep = this.requestCertsFromCAByEnc(credential, p10, p10, gatewayIp, gatewayPort, androidAttrMap);
			if (this.verfiyCertResponseFail(certRep, "SM2", true)) {
				// The false return still runs finally, so the key entry created for this request
				// is removed even though no exception was thrown.
				return false;
			}
			this.saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
			isCertSave = true;
			return true;
		} catch (PNXCertException e) {
			MLog.e("genSM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genSM2Cert", "request SM2 cert NetException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genSM2Cert", "request SM2 cert Exception", e);
			// 非PKIException的异常统一转为C0100103
			if (!(e instanceof PKIException)) {
				throw new PNXCertException("C0100103", e);
			}

			// A PKIException keeps its own code and description. An empty code becomes C1111111
			// and an empty description becomes e.toString().
			String errCode = ((PKIException) e).getErrCode();
			errCode = TextUtils.isEmpty(errCode) ? "C1111111" : errCode;
			String errMsg = ((PKIException) e).getErrDesc();
			errMsg = TextUtils.isEmpty(errMsg) ? e.toString() : errMsg;
			throw new PNXCertException(errCode, errMsg, e);
		} finally {
			// 删除导入失败的证书
			if (!isCertSave && p10alias != null) {
				if (this.certHandler instanceof HardHandler) {
					if (p10Data != null) {
						this.deleteExistCert(p10Data.getCKID());
					}
				} else {
					this.deleteExistCert(p10alias);
				}
			}
			// 删除旧证书
			else if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
				this.delOldCert(certRep.getOldCertSn());
			}
		}
	}

	/**
	 * SM2申请和入库证书（带拓展属性和别名）
	 * 
	 * @param credential
	 *            用户申请证书凭据
	 * @param pwd
	 *            私钥保护口令
	 * @param gatewayIp
	 *            外网网关IP地址
	 * @param gatewayPort
	 *            外网网关IP端口
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 证书入库别名
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public String genSM2CertWithAlias(String credential, String pwd, String gatewayIp, int gatewayPort,
			EnumMap<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException, NetException {

		this.reset();
		String p10alias = null;
		P10RequestData p10Data = null;
		boolean isOk = false;

		int keySize = 1024;
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			// 生成P10申请信息
			p10Data = this.genSM2P10(credential, keySize);
			String p10 = p10Data.getP10Request();
			// 生成p10别名
			p10alias = genP10Alias(p10);
			MLog.i("p10alias", "sm2 p10alias:" + p10alias);
			// 转换证书扩展属性
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			// 向CA请求证书
			CertResponse certRep = this.requestCertsFromCA(credential, p10, p10, gatewayIp, gatewayPort, mcsCertMap);
			// This method throws C0100105 where genSM2CertWithEncAttribute returns false. Either
			// way, finally deletes the new key entry.
			if (verfiyCertResponseFail(certRep, "SM2", true)) {
				throw new PNXCertException("C0100105");
			}
			this.saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
			isOk = true;
			return p10alias;
		} catch (PNXCertException e) {
			MLog.e("genSM2CertWithAlias", "request SM2 cert PNXClientException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genSM2CertWithAlias", "request SM2 cert NetException", e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genSM2CertWithAlias", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("Exception", "request SM2 cert Exception", e);
			// All remaining exceptions, PKIException included, become C0100103 here without
			// keeping the PKIException code.
			throw new PNXCertException("C0100103", e);
		} finally {
			if (!isOk && p10alias != null) {
				if (this.certHandler instanceof HardHandler) {
					if (p10Data != null) {
						this.deleteExistCert(p10Data.getCKID());
					}
				} else {
					this.deleteExistCert(p10alias);
				}
			}
		}
	}

	/**
	 * 异步申请SM2证书
	 * 
	 * @param credential
	 *            申请证书凭据信息
	 * @param pwd
	 *            证书密码
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 异步导入证书所需的信息
	 * @throws PNXCertException
	 */
	public SelfCertAlias asyGenSM2Cert(String credential, String pwd, Map<CertAndroidAttrEnum, String> androidAttrMap)
			throws PNXCertException {

		this.reset();
		String p10alias = null;
		P10RequestData p10Data = null;
		SelfCertAlias selfCertAlias = null;
		boolean isOk = false;

		int keySize = 1024;
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			// 生成P10申请信息
			p10Data = this.genSM2P10(credential, keySize);
			String p10 = p10Data.getP10Request();
			// 生成p10别名
			p10alias = genP10Alias(p10);
			MLog.e("-+-+-+-+ p10alias", "sm2 p10alias:" + p10alias + ",ckid:" + p10Data.getCKID() + "-+-+-+-+");
			// 转换证书扩展属性
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			// 异步请求证书信息（SelfCertAlias对象）
			selfCertAlias = this.asyGetImportCertInfo(credential, p10, p10, mcsCertMap);
			// 补充异步导入所需的参数
			selfCertAlias.setCkid(p10Data.getCKID());
			selfCertAlias.setAlias(p10alias);
			selfCertAlias.setType("SM2");
			selfCertAlias.setPwd(pwd);
			// On success the generated key entry is kept on purpose, because the certificate is
			// imported later by asyImportSM2Cert.
			isOk = true;
		} catch (PNXCertException e) {
			MLog.e("asyGenSM2Cert", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("asyGenSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyGenSM2Cert", "Exception", e);
			// 非PKIException的异常统一转为C0100103
			if (!(e instanceof PKIException)) {
				throw new PNXCertException("C0100103", e);
			}

			String errCode = ((PKIException) e).getErrCode();
			errCode = TextUtils.isEmpty(errCode) ? "C1111111" : errCode;
			String errMsg = ((PKIException) e).getErrDesc();
			errMsg = TextUtils.isEmpty(errMsg) ? e.toString() : errMsg;
			throw new PNXCertException(errCode, errMsg, e);
		} finally {
			// Cleanup runs only when the request did not complete, using the same CKID-or-alias
			// rule as the synchronous methods.
			if (!isOk && p10alias != null) {
				if (this.certHandler instanceof HardHandler) {
					if (p10Data != null) {
						this.deleteExistCert(p10Data.getCKID());
						MLog.e("asyGenSM2Cert", "del ckid:" + p10Data.getCKID() + ",success");
					}
				} else {
					this.deleteExistCert(p10alias);
					MLog.e("asyGenSM2Cert", "del p10alias:" + p10alias + ",success");
				}
			}
		}
		return selfCertAlias;
	}

	/**
	 * 异步导入SM2证书
	 * 
	 * @param selfAlias
	 *            异步申请返回的证书信息
	 * @throws PNXCertException
	 */
	public void asyImportSM2Cert(SelfCertAlias selfAlias) throws PNXCertException {
		// These checks come before reset() and outside the try, so a rejected input skips the
		// cleanup in finally.
		if (selfAlias == null) {
			throw new PNXCertException("C0100101", "selfAlias is null");
		}
		if (TextUtils.isEmpty(selfAlias.getPwd())) {
			throw new PNXCertException("C0100101");
		}
		MLog.i("asyImportSM2Cert", "selfAlias:" + selfAlias);
		this.reset();

		// CA返回的证书信息，导入成功时判断旧证书是否需要删除
		CertResponse certRep = null;
		boolean isCertSave = false;
		try {
			certHandler.setPrivateKeyPassWord(selfAlias.getPwd());
			// 解析导入证书的xml数据信息
			certRep = this.asyParseImportCertXml(selfAlias);
			if (this.verfiyCertResponseFail(certRep, "SM2", true)) {
				throw new PNXCertException("C0100105");
			}
			this.saveSM2Cert(certRep, selfAlias.getAlias(), selfAlias.getPwd(), selfAlias.getCkid(), true);
			isCertSave = true;
		} catch (PNXCertException e) {
			MLog.e("asyImportSM2Cert", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("asyImportSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyImportSM2Cert", "Exception", e);
			// 非PKIException的异常统一转为C0100111
			if (!(e instanceof PKIException)) {
				// Import failures use C0100111 so they can be told apart from request failures
				// (C0100103).
				throw new PNXCertException("C0100111", e);
			}

			String errCode = ((PKIException) e).getErrCode();
			errCode = TextUtils.isEmpty(errCode) ? "C1111111" : errCode;
			String errMsg = ((PKIException) e).getErrDesc();
			errMsg = TextUtils.isEmpty(errMsg) ? e.toString() : errMsg;
			throw new PNXCertException(errCode, errMsg, e);
		} finally {
			if (!isCertSave) {
				// The cleanup key is chosen from the stored data, not the handler type. A
				// non-empty ckid wins; otherwise the alias is used, and if both are empty nothing
				// is deleted.
				if (TextUtils.isEmpty(selfAlias.getCkid())) {
					if (!TextUtils.isEmpty(selfAlias.getAlias())) {
						this.deleteExistCert(selfAlias.getAlias());
						MLog.e("asyImportSM2Cert", "del alias:" + selfAlias.getAlias());
					}
				} else {
					this.deleteExistCert(selfAlias.getCkid());
					MLog.e("asyImportSM2Cert", "del ckid:" + selfAlias.getCkid());
				}
			} else {
				// 删除旧证书
				if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
					this.delOldCert(certRep.getOldCertSn());
					MLog.e("asyImportSM2Cert", "del sn:" + certRep.getOldCertSn());
				}
			}
		}
	}

	/**
	 * 异步申请RSA证书
	 * 
	 * @param credential
	 *            申请证书凭据信息
	 * @param pwd
	 *            证书密码
	 * @param keySize
	 *            密钥长度
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 异步导入证书所需的信息
	 * @throws PNXCertException
	 */
	public SelfCertAlias asyGenRsaCert(String credential, String pwd, int keySize,
			Map<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException {

		SelfCertAlias selfAlias = null;
		String p10_str = null;
		String p10_alias = null;
		boolean isOk = false;
		P10RequestData p10req = null;

		try {
			MLog.i("CertSize", "keySize:" + keySize);
			certHandler.setPrivateKeyPassWord(pwd);
			p10req = this.genRSAP10(credential, keySize);
			p10_str = p10req.getP10Request();
			p10_alias = this.genP10Alias(p10_str);
			MLog.e("-+-+-+-+ p10alias", "sm2 p10alias:" + p10_alias + ",ckid:" + p10req.getCKID() + "-+-+-+-+");
			// 转换证书扩展属性
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			// 异步请求证书信息（SelfCertAlias对象）
			selfAlias = this.asyGetImportCertInfo(credential, p10_str, p10_str, mcsCertMap);

			// 补充异步导入所需的参数
			selfAlias.setAlias(p10_alias);
			// Type "RSA" and the password are stored so the later import has what it needs to save
			// this RSA certificate.
			selfAlias.setCkid(p10req.getCKID());
			selfAlias.setType("RSA");
			selfAlias.setPwd(pwd);
			isOk = true;
		} catch (PNXCertException e) {
			MLog.e("asyGenRsaCert", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("asyGenRsaCert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyGenRsaCert", "Exception", e);
			// Every non-client exception, PKIException included, is reported as C0100103.
			throw new PNXCertException("C0100103", e);
		} finally {
			// A failure before the alias exists leaves nothing to delete. Otherwise the entry is
			// removed by CKID for a HardHandler and by alias for any other handler.
			if (!isOk && p10_alias != null) {
				if (this.certHandler instanceof HardHandler) {
					if (p10req != null) {
						this.deleteExistCert(p10req.getCKID());
						MLog.e("asyGenRsaCert", "del ckid:" + p10req.getCKID());
					}
				} else {
					this.deleteExistCert(p10_alias);
					MLog.e("asyGenRsaCert", "del p10alias:" + p10_alias);
				}
			}
		}
		return selfAlias;
	}
}
