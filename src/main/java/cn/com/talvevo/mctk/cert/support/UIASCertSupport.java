package cn.com.talvevo.mctk.cert.support;

import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.manager.UIASCertManager;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.net.exception.NetException;

import java.util.List;

/**
 * 
 * @description 证书服务管理实现对外接口类
 */
public class UIASCertSupport extends PNXClientSupport<UIASCertManager> {

	public UIASCertSupport(){
		super(new UIASCertManager());
	}
	@Override
	public String getErrorInfo(String errCode) {
		return CertExceptionCodeDec.getDec(errCode);
	}

	/**
	 * @description 设置申请证书的参数对象
	 * @param certHandler
	 */
	public void setCertHandler(ICertHandler certHandler) {
		pnxManager.setCertHandler(certHandler);
	}

	/**
	 * @description 获得证书列表
	 * @return
	 */
	public List<CertEntry> getCertList() throws PNXCertException {
		return pnxManager.getCertList();
	}

	/**
	 * @description 删除证书密钥库
	 * @param alias
	 */
	protected boolean deleteCert(String alias) throws PNXCertException {
		return pnxManager.deleteCert(alias);
	}

	/**
	 * @description 改变硬密码
	 * @param oldPin
	 *            旧PIN码
	 * @param newPin
	 *            新PIN码
	 */
	public boolean changeJHardPin(String oldPin, String newPin)
			throws PNXCertException {
		return pnxManager.changeCertPwd("", oldPin, newPin);
	}

	/**
	 * @description 改变证书密钥库的密码
	 * @param alias
	 *            密钥库别名
	 * @param oldPwd
	 *            原密码
	 * @param newPwd
	 *            新密码
	 */
	public boolean changeCertPassword(String alias, String oldPwd, String newPwd)
			throws PNXCertException {
		return pnxManager.changeCertPwd(alias, oldPwd, newPwd);
	}

	/**
	 * @description 发送短信
	 * @param personNo
	 * @param mcsIp
	 *            短信验证码服务地址
	 * @param mcsPort
	 *            短信验证码服务端口
	 * @throws NetException
	 *             网络连接
	 */
	public ApplyResult sendSmsWithIdentifyCode(String personNo, String mcsIp,
			int mcsPort) throws PNXCertException, NetException {
		return pnxManager.sendSmsWithIdentifyCode(personNo, mcsIp, mcsPort);
	}

	/**
	 * @description 请求sm2证书
	 * @param credential
	 *            证件号码
	 * @param pwd
	 *            证书密钥库保护密码
	 * @param gatewayIp
	 *            网关地址
	 * @param gatewayPort
	 *            网关端口
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean requestSM2Cert(String credential, String pwd,
			String gatewayIp, int gatewayPort) throws PNXCertException,
			NetException {
		return pnxManager.genSM2Cert(credential, pwd, gatewayIp, gatewayPort);
	}

	/**
	 * @description 请求RSA证书
	 * @param credential
	 *            证件号码
	 * @param pwd
	 *            证书密钥库保护密码
	 * @param gatewayIp
	 *            网关地址
	 * @param gatewayPort
	 *            网关端口
	 * @param keySize
	 *            密钥长度
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean requestCert(String credential, String pwd,
			String gatewayIp, int gatewayPort, int keySize)
					throws PNXCertException,
					NetException {
		return pnxManager.genRSACert(credential, pwd, gatewayIp, gatewayPort, keySize);
	}
	/**
	 * 
	 * @description 请求sm2或RSA证书
	 * @param credential
	 *            证件号码
	 * @param pwd
	 *            证书密钥库保护密码
	 * @param gatewayIp
	 *            网关地址
	 * @param gatewayPort
	 *            网关端口
	 * @param keySize
	 *            密钥长度
	 * @param certType
	 *            请求证书类型
	 * @throws PNXCertException 
	 * @throws NetException 
	 */
	public boolean requestCerts(String credential, String pwd,
			String gatewayIp, int gatewayPort, int keySize, String certType)
					throws PNXCertException, NetException {
		return pnxManager.genCerts(credential, pwd, gatewayIp, gatewayPort, keySize, certType);
	}

}
