package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.handler.ISessionHandler;

import java.security.cert.X509Certificate;

/**
 * 
 *证书业务接口服务
 */
public interface ICertHandler extends ICommonExtHandler,ILoadEnv,ISessionHandler {
	/**
	 * 保存证书
	 * 
	 * @param alais
	 *            证书别名
	 * @param x509Cert
	 *            证书内容
	 * @throws Exception
	 */
	public void saveCert(String alais, X509Cert x509Cert) throws Exception;

	/**
	 * 保存证书中对应的私钥,签名私钥和加密私钥分别保存在不同的容器中，用alais加后缀进行区分X509Certsign和X509Certenc
	 * 两个文件 需要分别进行证书操作
	 * 
	 * @param certKey
	 *            证书对应私钥,参照X509Cert中的结构
	 * @throws Exception
	 */
	public void saveKeyCert(KeyEntry certKey) throws Exception;

	/**
	 * PC端保存证书私钥对应的方法，独立生成证书文件
	 * 
	 * @param certKey
	 *            证书对应的私钥
	 * @param alais
	 *            证书别名通过alias文件名进行生成
	 * @throws Exception
	 */
	public void saveKeyCertWithAlias(KeyEntry certKey, String alais)
			throws Exception;

	/**
	 * 获取P10，服务端返回包
	 * 
	 * @param subject
	 *            DN 名字
	 * @return
	 * @throws Exception
	 */
	public P10RequestData genP10Request(String subject, String alias,
			int keyLen) throws Exception;

	/**
	 * 获取待更新的P10，服务端返回包
	 * 
	 * @param subject
	 *            DN 名字
	 * @param alias
	 *            别名
	 * @param oldCert
	 *            原始证书
	 * @return
	 * @throws Exception
	 */
	public P10RequestData genUpdatedP10Request(String subject, String alias,
			KeyEntry oldCert) throws Exception;

	/**
	 * 获取SM2的P10，服务端返回包
	 * 
	 * @param subject
	 *            DN 名字
	 * @return
	 * @throws Exception
	 */
	public P10RequestData genSM2P10Request(String subject, String alias,
			int keyLen) throws Exception;

	/**
	 * 更新证书
	 */
	public void saveDoubleCert(String subject, X509Cert signCert,
			X509Cert encCert, String signCertAlias, String encCertAlias,
			String signKeyAlias, boolean isPropty, JKeyPair keyPair)
			throws Exception;

	/**
	 * 获取SM2版本的签名和加密证书
	 * 
	 * @param signAlias
	 *            签名证书别名
	 * @param encAlias
	 *            加密证书别名
	 * @return
	 */
	public KeyEntry getSm2KeyEntry(String signAlias, String encAlias)
			throws Exception;

	/**
	 * 保存SM2双证书
	 * 
	 * @param isProperUpdate
	 *            true 静保
	 */

	public void saveSM2DoubleCert(String subject, X509Cert signCert,
			X509Cert encCert, byte[] enveLopedKeyBytes, String signCertAlias,
			String encCertAlias, boolean isProperUpdate) throws PKIException, Exception;

	/**
	 * 保存sm2的单证书
	 * 
	 * @param subject
	 * @param cert
	 * @param alias
	 * @param password
	 * @param isProperty
	 * @throws Exception
	 */
	public void saveSM2Cert(String subject, X509Cert cert, String alias,
			String password, boolean isProperty) throws PKIException, Exception;

	/**
	 * 生成p10请求签名
	 * 
	 * @param alias
	 * @param pwd
	 * @return
	 */
	public P10RequestData genP10RequestWithSubject(String alias, String pwd,
			int keyLen, String subject) throws Exception;

	/**
	 * p7b下载双证书保存
	 * 
	 * @param subject
	 * @param alias
	 * @param SignCert
	 * @param EncCert
	 * @param response
	 * @param pin
	 * @throws Exception
	 */
	public void saveSm2DoubleWithP7b(String subject, String alias,
			X509Cert SignCert, X509Cert EncCert, CertResponse response, String pin)
			throws Exception;

	/**
	 * 单证书保存
	 * 
	 * @param subject
	 * @param alias
	 * @param cert
	 * @param pin
	 * @throws Exception
	 */
	public void saveSm2SignleWithP7b(String subject, String alias, X509Cert cert, String pin)
			throws Exception;

	/**
	 * RSA counterpart of saveSm2SignleWithP7b. Unlike that method, it takes no subject parameter.
	 */
	public void saveRsaSignleWithP7b(String alias,X509Cert cert,String pin) throws Exception;

	/**
	 * 
	 * @param signCert
	 * @param encCert
	 * @param response
	 * @param signCertalais
	 * @param encCertAlais
	 * @throws Exception
	 */
	public void saveRsaDoubleWithP7b(X509Cert signCert, X509Cert encCert,CertResponse response, String signCertalais, String encCertAlais)
			throws Exception;

	/**
	 * 使用keyStore对象进行修改密码操作
	 * 
	 * @param keyEntry
	 * @param oldpwd
	 * @param newpwd
	 * @return
	 */
	public boolean updateSM2Pwd(KeyEntry keyEntry, String oldpwd, String newpwd)
			throws PKIException, Exception;

	/**
	 * Re-declared from ICommonExtHandler. The returned entry holds the certificate, and in the
	 * soft-certificate implementation its key slot holds the certificate's public key, not a
	 * private key.
	 */
	@Override
	public KeyEntry getPublicKeyEntry(String alias) throws PNXClientException, Exception;

	/**
	 * 根据证书alias获取加密公钥
	 * 
	 * @param encCertAlias
	 * @return
	 */
	@Override
	public KeyEntry getPublicEncKeyEntry(String encCertAlias) throws PNXClientException,Exception;

	/**
	 * 将证书本体和根证和ra证 按p7b文件的方式组包
	 * 
	 * @param certProvider
	 * @param outPath
	 * @return
	 */
	public PubFileVo getPubCertFileWithP7b(X509Cert[] certProvider,
			String outPath) throws PNXCertException;

	/**
	 * 备份SM2密钥对
	 * 
	 * @param alias
	 *            签名证书别名
	 * @param priKeyPassword
	 *            密钥密码
	 * @return
	 */
	public byte[] backupKeypair(String alias, String priKeyPassword)
			throws PKIException;

	/**
	 * 恢复SM2密钥对
	 * 
	 * @param alias
	 *            签名证书别名
	 * @param oldPriKeyPassword
	 *            原密钥密码(安全介质中密钥密码)
	 * @param newPriKeyPassword
	 *            新密钥密码
	 * @param keyPackage
	 *            密钥包
	 * */
	public void restoreKeypair(String alias, String oldPriKeyPassword,
			String newPriKeyPassword, byte[] keyPackage) throws PKIException;

	/**
	 * 获取错误个数
	 * 
	 * @return
	 */
	public int getPinErrNum();

	
	/**
	 * The admin PIN comes first and the user PIN second. Both are String, so swapping them still
	 * compiles. getAdminErrNum and getPinErrNum report the matching failure counters.
	 */
	public boolean unblockpincode(String AdminPin,String UserPin) throws Exception;

	/**
	 * 获取证书
	 * 
	 * @return
	 */
	public X509Certificate getCert() throws Exception;
	
	/**
	 * Alias-based password change. updateSM2Pwd does the same for an already loaded KeyEntry.
	 */
	public boolean changePassword(String alais, String oldpwd, String newpwd)
			throws Exception; 

	/**
	 * 获取管理员pin码错误次数
	 * 
	 * @return
	 */
	public int getAdminErrNum();
	
	/**
	 * Deletes by alias with no password; the overload below adds one. A literal null second
	 * argument selects that two-argument form.
	 */
	public boolean delKeyEntry(String alais) throws Exception;
	
	public boolean delKeyEntry(String alais, String pwd) throws Exception;
}
