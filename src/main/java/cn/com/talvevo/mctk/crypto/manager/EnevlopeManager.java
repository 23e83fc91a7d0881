/*
 * Builds and opens PKCS#7 digital envelopes. Each encrypt method validates its input, collects
 * recipient certificates, makes a fresh symmetric key and content mechanism for the requested
 * algorithm, and picks an RSA or SM2 key-wrap mechanism per certificate with
 * handleAsymmetricAlgorithm. It then passes all of these through a P7Param to PKCS7 or
 * PKCS7Android. Recipient certificates come from aliases, from encoded certificate bytes, or from
 * files found by CertFileUtil. Each decrypt method finds the private key by trying storage forms
 * in a fixed order, then parses and opens the envelope with the class that matches the session
 * type. Every path depends on the cryptoHandler field, which must be set through setHandler or
 * setCertHandler first, and on the context and bind fields inherited from BaseManager.
 */
package cn.com.talvevo.mctk.crypto.manager;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS7Android;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7recCertKey;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.handler.SoftHandler;
import cn.com.talvevo.mctk.crypto.pojo.Mechanism2Key;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.List;

/**
 * 描述：数字信封管理类
 *
 */
public class EnevlopeManager extends BaseManager{
	/**
	 * Shared by all instances and written only by loadP7Android after a successful parse, so it
	 * holds the content-encryption mechanism of the last envelope any instance parsed that way.
	 */
	public static Mechanism encMech=null;
	/**
	 * Log tag taken from the runtime class name, so a subclass logs under its own name.
	 */
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Supplies the session, key entries and alias lookups for every operation. It stays null until
	 * one of the two setters runs, and its concrete type (SoftHandler or HardHandler) decides
	 * which alias conventions are tried and whether sm1 is allowed.
	 */
	ICryptoHandler cryptoHandler=null;
	/**
	 * Identical in effect to setHandler; either setter replaces the handler used by every later
	 * call.
	 */
	public void setCertHandler(ICryptoHandler handler){
		this.cryptoHandler=handler;
	}
	
	public void setHandler(ICryptoHandler handler){
		this.cryptoHandler=handler;
	}
	/**
	 * 
	 * 描述：数字信封加密接口 
	 * 该过程完成数字信封加密，使用证书别名找到对应的证书封装成数字信封。
	 * 证书文件为双证书
	 * @param plainData---需要加密的数据，以证书公钥加密，用私钥解密
	 * @param certAilas---多组证书别名，至少一组证书
	 * @param symmetricsEncryptAlgMark--- 用于标识对称加密算法，目前支持sm4、sm1、DES3
	 * @return 数字信封的pkcs#7格式数据
	 * @throws Exception
	 */
	public  byte[] encrypt(String plainData, String[] certAilas, String symmetricsEncryptAlgMark) throws Exception {
		// All argument checks run before any certificate lookup, so a bad argument fails fast with
		// its own code and not with the lookup code C0200019.
		if(plainData == null){
			throw new PNXCryptoException("C0200013");
		}
		if(symmetricsEncryptAlgMark == null || symmetricsEncryptAlgMark.equals("")){
			throw new PNXCryptoException("C0200014");
		}
		// SM1 keys are generated on the handler's own session further down, so a SoftHandler is
		// turned away here with C0200017 before any work is done.
		if(cryptoHandler instanceof SoftHandler&&symmetricsEncryptAlgMark.equalsIgnoreCase("sm1")){
			throw new PNXCryptoException("C0200017");
		}
		KeyEntry[] entrys =new KeyEntry[certAilas.length] ;
		// This one session is used to build the PKCS7 object, and it also generates the key for
		// sm1 and for AES when it is card-backed.
		Session session = cryptoHandler.getSession();
		KeyEntry[] keyEntrys=null;
		try {
			// For SM4 and SM1, a HardHandler reads encryption certificates through
			// getDoubleKeyEntrys and any other handler loads SM2 double-certificate entries from
			// files. Every other algorithm mark always goes through getDoubleKeyEntrys.
			if(symmetricsEncryptAlgMark.equalsIgnoreCase("sm4") 
					|| symmetricsEncryptAlgMark.equalsIgnoreCase("sm1")){
				if(cryptoHandler instanceof HardHandler){
					keyEntrys = getDoubleKeyEntrys(certAilas);
				}else{
					keyEntrys=CertFileUtil.getDoubleSm2CertEntrys(certAilas);
				}
			}else{
				keyEntrys = getDoubleKeyEntrys(certAilas);
			}
		} catch (Exception e) {
			// The original lookup failure is only logged; callers see just C0200019, whatever went
			// wrong inside.
			MLog.e("encrypt","Exception",e);
			throw new PNXCryptoException("C0200019");
		}
		// A null or empty lookup result stops the call with C0200004 before any key is generated,
		// which also guarantees that x509Certs[0] exists for the logging below.
		if(keyEntrys == null || keyEntrys.length == 0){
			throw new PNXCryptoException("C0200004");
		}

		// Certificates are kept in alias order, and handleAsymmetricAlgorithm relies on that order
		// to line up one wrap mechanism per certificate.
		X509Cert[] x509Certs = getX509Cers(keyEntrys);

		P7Param param = null;
		PKCS7 p7 = new PKCS7(session);
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm=null;
		// Each mark is compared without regard to case, so "SM4", "sm4" and "Sm4" all take this
		// branch. SM4 keys are always generated on a separate software session, whatever handler
		// is set.
		if(symmetricsEncryptAlgMark.equalsIgnoreCase("sm4")){
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism keyGen = new Mechanism("SM4");
			// Sixteen here is a key size in bytes for SM4, giving a 128-bit key.
			symmetricsKey = session_soft.generateKey(keyGen, 16);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("sm1"))
		{
			// The SM1 key and its ECB mechanism use the SCB2 names and are generated on the
			// handler session, which is why the SoftHandler check above exists.
			Mechanism keyGen = new Mechanism("SCB2");
			symmetricsKey = session.generateKey(keyGen, 16);
			symmetricsAlgorithm = new Mechanism("SCB2_ECB");
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-ECB"))
		{
			// The two sessions take sizes in different units. A card session gets bytes and the
			// software session gets bits, so AES-192 asks the card for 24 and the software library
			// for 192; both describe the same 192-bit key.
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session.generateKey(keyGen, 16);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 128);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			// The bit length is stored on the mechanism itself, whichever session made the key, so
			// the envelope code can read it from the mechanism.
			symmetricsAlgorithm.setAesKeyLength(128);
			MLog.i(TAG, "AES-128-ECB"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-ECB"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 24);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 192);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
			}
			symmetricsAlgorithm.setAesKeyLength(192);
			MLog.i(TAG, "AES-192-ECB"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-ECB"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 32);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 256);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
			}
			symmetricsAlgorithm.setAesKeyLength(256);
			MLog.i(TAG, "AES-256-ECB"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-CBC"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 16);
				// The CBC variants build their mechanism through handleSymmetricsAlgorithm, which
				// adds a fresh random 16-byte IV on each call.
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 128);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");	
			}
			symmetricsAlgorithm.setAesKeyLength(128);
			MLog.i(TAG, "AES-128-CBC"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-CBC"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 24);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 192);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");	
			}
			symmetricsAlgorithm.setAesKeyLength(192);
			MLog.i(TAG, "AES-192-CBC"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-CBC"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 32);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 256);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			symmetricsAlgorithm.setAesKeyLength(256);
			MLog.i(TAG, "AES-256-CBC"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("DES3-CBC"))
		{
			// DES3-CBC always uses the software library and gets an 8-byte random IV from
			// handleSymmetricsAlgorithm, matching the DES block size.
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism keyGen = new Mechanism("DESede");
			symmetricsKey = session_soft.generateKey(keyGen, 192);
			symmetricsAlgorithm = handleSymmetricsAlgorithm(
					symmetricsEncryptAlgMark, "DESede/CBC/PKCS7Padding");
			MLog.i(TAG, "DES3-CBC"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("DES3"))
		{
			JCrypto jcrypto = JCrypto.getInstance();
			// Plain DES3 means ECB mode with no IV. The session is opened with the single-argument
			// form of openSession.
			Session session_soft = jcrypto.openSession("JSOFT_LIB");
			Mechanism keyGen = new Mechanism("DESede");
			symmetricsKey = session_soft.generateKey(keyGen, 192);
			symmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		}
		else{
			// An unknown mark is only detected after the certificate lookup, so a lookup failure
			// is reported first even when the mark is also invalid.
			throw new PNXCryptoException("C0200034");
		}
		
		// Produces one wrap mechanism per certificate, in the same order as x509Certs.
		Mechanism[] asymmetricAlgorithm = handleAsymmetricAlgorithm(x509Certs);

		param = new P7Param();
		MLog.i("Encrypt","#######################################################################################");
		// Only the first recipient is logged, even when several certificates are present.
		MLog.i("Encrypt","x509Cert："+x509Certs[0].getSubject()+","+x509Certs[0].getStringSerialNumber());
		MLog.i("Encrypt","symmetricsKey=>"+symmetricsKey.getKeyType()+",=>"+symmetricsKey.getKey().length);
		MLog.i("Encrypt","symmetricsAlgorithm=>"+symmetricsAlgorithm.getMechanismType());
		MLog.i("Encrypt","asymmetricAlgorithm=>"+asymmetricAlgorithm[0].getMechanismType());
		MLog.i("Encrypt","########################################################################################");
		// SetEnvParam bundles the content key, the content mechanism, the recipient certificates
		// and their parallel wrap mechanisms for genP7_Env.
		param.SetEnvParam(symmetricsKey, symmetricsAlgorithm, x509Certs,
				asymmetricAlgorithm);
		// plainData is Base64 text, decoded here, so the envelope protects the decoded bytes. Text
		// that is not valid Base64 fails at this step, after the key has already been generated.
		return p7.genP7_Env(Base64.decode(plainData), param);
	}
	
	
	/**
	 * Streams plaintext from the input stream into an envelope written to out. Recipients come
	 * from encoded certificate bytes, and the cipher is chosen by a SysAlgEnum instead of a string
	 * mark. Any Throwable, including errors, is logged and turned into C0200029, and the result is
	 * whatever genP7_Env_flow returns.
	 */
	public long flowEncrypt(InputStream plainData, List<byte[]> certB64, SysAlgEnum sysAlg,OutputStream out) throws PNXCryptoException {
		try {
			Session session = cryptoHandler.getSession();
			X509Cert[] x509Certs = getX509CersByPubkey(certB64);
			PKCS7Android p7 = new PKCS7Android(session);
			// Only the first certificate decides whether PKCS7Android runs in SM mode. With a
			// mixed list, the first entry's key type sets the mode for all recipients.
			X509Cert cert = x509Certs[0];
			if (cert.getPublicKey().getKeyType().equals("SM2_Public")) {
				MLog.i(TAG,"flowEncrypt setIsSMP7");
				p7.setIsSMP7(true);
			}
			JKey symmetricsKey = null;
			Mechanism symmetricsAlgorithm = null;
			JCrypto jcrypto = JCrypto.getInstance();
			// Every symmetric key in this method comes from a software session, even when the
			// handler is card-based; the handler session is used only for the PKCS7Android object.
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			if (sysAlg == SysAlgEnum.SM4_ECB) {
				Mechanism keyGen = new Mechanism("SM4");
				symmetricsKey = session_soft.generateKey(keyGen, 16);
				symmetricsAlgorithm = new Mechanism("SM4_ECB");
			}else if (sysAlg == SysAlgEnum.SM4_CBC) {
				Mechanism keyGen = new Mechanism("SM4");
				symmetricsKey = session_soft.generateKey(keyGen, 16);
				// A new 16-byte IV is drawn for each call, matching the 16-byte SM4 block, and
				// getMech wraps it in a CBCParam.
				SecureRandom sRandom  = new SecureRandom();
				byte[] iv = new byte[16];
				sRandom.nextBytes(iv);
				symmetricsAlgorithm =  getMech("SM4_CBC", iv);
			}else if(sysAlg == SysAlgEnum.AES128ECB || sysAlg == SysAlgEnum.AES192ECB 
					|| sysAlg == SysAlgEnum.AES256ECB){
				Mechanism keyGen = new Mechanism("AES");
				try {
					// getKeyLen turns the enum into a bit count, so AES192ECB asks for a 192-bit
					// key.
					symmetricsKey = session_soft.generateKey(keyGen, getKeyLen(sysAlg));
				} catch (PKIException e) {
					e.printStackTrace();
					throw e;
				}
				// The key type reported by the software session is overwritten with SYMMETRY
				// before the key goes into the envelope parameters.
				symmetricsKey.setKeyType("SYMMETRY");
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
			} else if (sysAlg == SysAlgEnum.AES128CBC
					|| sysAlg == SysAlgEnum.AES192CBC
					|| sysAlg == SysAlgEnum.AES256CBC) {
				Mechanism keyGen = new Mechanism("AES");
				try {
					symmetricsKey = session_soft.generateKey(keyGen,
							getKeyLen(sysAlg));
				} catch (PKIException e) {
					MLog.e("flowEncrypt","PKIException",e);
					throw e;
				}
				symmetricsKey.setKeyType("SYMMETRY");
				SecureRandom sRandom = new SecureRandom();
				byte[] iv = new byte[16];
				sRandom.nextBytes(iv);
				// AES CBC also uses a 16-byte IV, the AES block size, whatever the key length is.
				symmetricsAlgorithm = getMech("AES/CBC/PKCS7Padding", iv);
			}
			
			// Wrap mechanisms follow each certificate's key type, as in the non-streaming methods.
			Mechanism[] asymmetricAlgorithm = handleAsymmetricAlgorithm(x509Certs);
			P7Param param = new P7Param();
			param.SetEnvParam(symmetricsKey, symmetricsAlgorithm, x509Certs,asymmetricAlgorithm);
			return p7.genP7_Env_flow(param, plainData, out);
		} catch (Throwable ex) {
			MLog.e(TAG, "flowEncrypt", ex);
			throw new PNXCryptoException("C0200029");
		}
	}
	
	
	
	/**
	 * 
	 * 描述：数字信封加密接口 该过程完成数字信封加密，使用证书找到对应的证书文件封装成数字信封
	 * @param plainData---需要加密的数据，以证书公钥加密，用私钥解密
	 * @param certs---多组证书文件，至少一组证书
	 * @param symmetricsEncryptAlgMark---
	 *            用于标识对称加密算法，目前支持sm4、sm1、DES3（3DES）
	 * @return 数字信封的pkcs#7格式数据
	 * @throws Exception
	 */
	public byte[] encryptByCert(String plainData, String[] certs,
			String symmetricsEncryptAlgMark) throws Exception {
		// These are the same three checks, in the same order and with the same codes, as in
		// encrypt.
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (symmetricsEncryptAlgMark == null
				|| symmetricsEncryptAlgMark.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		if (cryptoHandler instanceof SoftHandler
				&& symmetricsEncryptAlgMark.equalsIgnoreCase("sm1")) {
			throw new PNXCryptoException("C0200017");
		}
		Session session = cryptoHandler.getSession();

		// Each string in certs is handed to getDoubleKeyEntrys as an alias, so the certificate is
		// looked up through the handler and is not parsed from the string.
		KeyEntry[] keyEntrys = getDoubleKeyEntrys(certs);
		X509Cert[] x509Certs = getX509Cers(keyEntrys);
		P7Param param = null;
		PKCS7 p7 = new PKCS7(session);
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;
		// Only sm4, sm1 and DES3 are accepted here; every AES mark and DES3-CBC fall through to
		// C0200034.
		if (symmetricsEncryptAlgMark.equalsIgnoreCase("sm4")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism keyGen = new Mechanism("SM4");
			symmetricsKey = session_soft.generateKey(keyGen, 16);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("sm1")) {
			Mechanism keyGen = new Mechanism("SCB2");
			symmetricsKey = session.generateKey(keyGen, 16);
			symmetricsAlgorithm = new Mechanism("SCB2_ECB");
		} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("DES3")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB");
			Mechanism keyGen = new Mechanism("DESede");
			symmetricsKey = session_soft.generateKey(keyGen, 192);
			symmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		}else{
			throw new PNXCryptoException("C0200034");
		}
		Mechanism[] asymmetricAlgorithm = handleAsymmetricAlgorithm(x509Certs);
		param = new P7Param();
		param.SetEnvParam(symmetricsKey, symmetricsAlgorithm, x509Certs,asymmetricAlgorithm);
		return p7.genP7_Env(Base64.decode(plainData), param);
	}

	/**
	 * Signs srcData with the private key found under certAilas and envelopes it for the
	 * certificates in certB64s, producing one signed-and-enveloped PKCS#7 structure.
	 */
	public byte[] signAndEncP7(String certAilas, String certPwd, List<byte[]>certB64s, String digestAlg, String symAlg, String asymAlg, 
			byte[] srcData) throws Exception{
		if (srcData == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (symAlg == null
				|| symAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		// Unlike the other methods, the sm1 check and the sm4/sm1 branches below compare
		// case-sensitively. For example, "SM4" fails equals("sm4") and equals("sm1"), matches none
		// of the later marks, and ends in C0200034.
		if (cryptoHandler instanceof SoftHandler
				&& symAlg.equals("sm1")) {
			throw new PNXCryptoException("C0200017");
		}
		Session session = cryptoHandler.getSession();
		
		X509Cert[] x509Certs = getX509CersByPubkey(certB64s);
		PKCS7 p7 = new PKCS7(session);
		JKey CertSymmetricsKey = null;
		Mechanism CertSymmetricsAlgorithm = null;
		P7Param[] p7Params = null;
		if (symAlg.equals("sm4")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism keyGen = new Mechanism("SM4");
			CertSymmetricsKey = session_soft.generateKey(keyGen, 16);
			CertSymmetricsAlgorithm = new Mechanism("SM4_ECB");
		} else if (symAlg.equals("sm1")) {
			Mechanism keyGen = new Mechanism("SCB2");
			CertSymmetricsKey = session.generateKey(keyGen, 16);
			CertSymmetricsAlgorithm = new Mechanism("SCB2_ECB");
		} else if (symAlg.equalsIgnoreCase("AES-128-ECB"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				CertSymmetricsKey = session.generateKey(keyGen, 16);
				CertSymmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				CertSymmetricsKey = session_soft.generateKey(keyGen, 128);
				CertSymmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
		}
		else if(symAlg.equalsIgnoreCase("AES-128-CBC"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				CertSymmetricsKey = session.generateKey(keyGen, 16);
				CertSymmetricsAlgorithm = handleSymmetricsAlgorithm(
				symAlg, "AES/CBC/PKCS7Padding");
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				CertSymmetricsKey = session_soft.generateKey(keyGen, 128);
				CertSymmetricsAlgorithm = handleSymmetricsAlgorithm(
						symAlg, "AES/CBC/PKCS7Padding");	
			}
		}
		else if (symAlg.equalsIgnoreCase("DES3-CBC")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism keyGen = new Mechanism("DESede");
			CertSymmetricsKey = session_soft.generateKey(keyGen, 192);
			CertSymmetricsAlgorithm = handleSymmetricsAlgorithm(
					symAlg, "DESede/CBC/PKCS7Padding");
		} else if (symAlg.equalsIgnoreCase("DES3")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB");
			Mechanism keyGen = new Mechanism("DESede");
			CertSymmetricsKey = session_soft.generateKey(keyGen, 192);
			CertSymmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		}else{
			throw new PNXCryptoException("C0200034");
		}
		// The wrap mechanisms are computed before the signer's key is loaded, so a certificate
		// parse error shows up before any password problem.
		Mechanism[] asymmetricAlgorithm = handleAsymmetricAlgorithm(x509Certs);
		MLog.i("signAndEncP7","x509Cert："+x509Certs[0].getSubject()+","+x509Certs[0].getStringSerialNumber());
		KeyEntry keyentry = null;
		// A null or empty password is replaced with a fixed built-in default before the signer's
		// key is loaded.
		if (certPwd == null || certPwd.equals("")) {
			certPwd = "jitbks";
		}
		try {
			// The signer's key is searched in this order: single .p12 file, then single split
			// file, then the handler. Any failure along the way is logged and reported as
			// C0200019.
			String p12filePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
			if (CertFileUtil.isFileExist(p12filePath)) {
				keyentry = CertFileUtil.loadSM2KeyEntry(certPwd, p12filePath, context, bind);
			} else {
				if (CertFileUtil.isSm2SplitFileExists(certAilas)) {
					keyentry = CertFileUtil.loadSM2SplitFile(certAilas, certPwd, context, bind);
				} else {
					keyentry = cryptoHandler.getKeyEntry(certAilas, certPwd);
				}
			}
		} catch (Exception e) {
			MLog.e("signAndEncP7","Exception",e);
			throw new PNXCryptoException("C0200019");
		}
		
		if (certAilas == null || certAilas.equals("")) {
			throw new PNXCryptoException("C0200004");
		}
		X509Cert x509Cert = keyentry.getCert();
		X509Cert[] x509CertRefs = { x509Cert };
		p7Params = new P7Param[] { new P7Param() };
		if(digestAlg == null || digestAlg.equals("")){
			throw new PNXCryptoException("C0200014");
		}
		// The digest name is trimmed and mapped to a signature mechanism. Choosing SM3 also
		// switches the PKCS7 object into SM mode.
		String signAlgStr = convertAlg(digestAlg.trim());
		if (
				signAlgStr.equals("SM3withSM2Encryption")) {
			p7.setIsSMP7(true);
		} 
		Mechanism signMech = new Mechanism(signAlgStr);
		// The signing parameters carry only the signer's own certificate.
		p7Params[0].SetSignParam(keyentry.getKey(), signMech, x509CertRefs,
				null, null, null);
		// The sign-envelope parameters pass only asymmetricAlgorithm[0], so the first recipient's
		// wrap mechanism is the one given for the whole recipient list.
		p7Params[0].SetSignEnvParam(keyentry.getKey(), signMech, x509Certs,
				null, null, null, CertSymmetricsKey, CertSymmetricsAlgorithm,
				asymmetricAlgorithm[0], x509CertRefs);
		// The array holds exactly one P7Param, which has both the signing and the enveloping
		// settings applied.
		return p7.genP7_SignEnv(srcData, p7Params);
	}
	
	/**
	 * Maps a digest name, compared without regard to case, to a signature mechanism. For example
	 * "sha256" gives SHA256withRSAEncryption and "SM3" gives SM3withSM2Encryption; any other name
	 * throws C0200017.
	 */
	private String convertAlg(String digestAlg) throws PNXCryptoException {
		String signAlgStr;
		if (digestAlg.equalsIgnoreCase("SHA1")) {
			signAlgStr = "SHA1withRSAEncryption";
		} else if (digestAlg.equalsIgnoreCase("SHA256")) {
			signAlgStr = "SHA256withRSAEncryption";
		} else if (digestAlg.equalsIgnoreCase("MD5")) {
			signAlgStr = "MD5withRSAEncryption";
		} else if (digestAlg.equalsIgnoreCase("SM3")) {
			signAlgStr = "SM3withSM2Encryption";
		} else {
			throw new PNXCryptoException("C0200017");
		}
		return signAlgStr;
	}
	
	
	
	/**
	 * 
	 * 描述：数字信封加密接口 该过程完成数字信封加密，使用证书公钥封装成数字信封
	 * @param plainData---需要加密的数据，以证书公钥加密，用私钥解密
	 * @param certB64s---多组证书字节对象
	 * @param symmetricsEncryptAlgMark---
	 *            用于标识对称加密算法，目前支持sm4、sm1、DES3（3DES）
	 * @return 数字信封的pkcs#7格式数据
	 * @throws Exception
	 */
	public byte[] encryptByPubkey(byte[] plainData, List<byte[]> certB64s,
			String symmetricsEncryptAlgMark) throws Exception {
		// Takes raw plaintext bytes instead of Base64 text, and recipients as encoded
		// certificates, but otherwise selects algorithms exactly as encrypt does.
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (symmetricsEncryptAlgMark == null
				|| symmetricsEncryptAlgMark.equals("")) {
			throw new PNXCryptoException("C0200014");
		}
		if (cryptoHandler instanceof SoftHandler
				&& symmetricsEncryptAlgMark.equalsIgnoreCase("sm1")) {
			throw new PNXCryptoException("C0200017");
		}
		Session session = cryptoHandler.getSession();
		X509Cert[] x509Certs = getX509CersByPubkey(certB64s);
		P7Param param = null;
		PKCS7 p7 = new PKCS7(session);
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;

		if (symmetricsEncryptAlgMark.equalsIgnoreCase("sm4")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism keyGen = new Mechanism("SM4");
			symmetricsKey = session_soft.generateKey(keyGen, 16);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("sm1")) {
			Mechanism keyGen = new Mechanism("SCB2");
			symmetricsKey = session.generateKey(keyGen, 16);
			symmetricsAlgorithm = new Mechanism("SCB2_ECB");
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-ECB"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 16);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 128);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			symmetricsAlgorithm.setAesKeyLength(128);
			MLog.i(TAG, "AES-128-ECB"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-ECB"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 24);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 192);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
			}
			symmetricsAlgorithm.setAesKeyLength(192);
			MLog.i(TAG, "AES-192-ECB"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-ECB"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 32);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");	
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 256);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
			}
			symmetricsAlgorithm.setAesKeyLength(256);
			MLog.i(TAG, "AES-256-ECB"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-CBC"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 16);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 128);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");	
			}
			symmetricsAlgorithm.setAesKeyLength(128);
			MLog.i(TAG, "AES-128-CBC"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-CBC"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 24);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 192);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");	
			}
			symmetricsAlgorithm.setAesKeyLength(192);
			MLog.i(TAG, "AES-192-CBC"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-CBC"))
		{
			if(session instanceof JExtCardLib)
			{
				Mechanism keyGen = new Mechanism("AES"); 
				symmetricsKey = session.generateKey(keyGen, 32);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			else
			{
				JCrypto jcrypto = JCrypto.getInstance();
				Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session_soft.generateKey(keyGen, 256);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
			}
			symmetricsAlgorithm.setAesKeyLength(256);
			MLog.i(TAG, "AES-256-CBC"+ " keytype:" + symmetricsKey.getKeyType());
		}
		else if (symmetricsEncryptAlgMark.equalsIgnoreCase("DES3-CBC")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
			Mechanism keyGen = new Mechanism("DESede");
			// Both DESede branches in this method ask the software session for 168 bits, while
			// encrypt and signAndEncP7 ask for 192 for the same marks.
			symmetricsKey = session_soft.generateKey(keyGen, 168);
			symmetricsAlgorithm = handleSymmetricsAlgorithm(
					symmetricsEncryptAlgMark, "DESede/CBC/PKCS7Padding");
		} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("DES3")) {
			JCrypto jcrypto = JCrypto.getInstance();
			Session session_soft = jcrypto.openSession("JSOFT_LIB");
			Mechanism keyGen = new Mechanism("DESede");
			symmetricsKey = session_soft.generateKey(keyGen, 168);
			symmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		}else{
			throw new PNXCryptoException("C0200034");
		}
		Mechanism[] asymmetricAlgorithm = handleAsymmetricAlgorithm(x509Certs);
		param = new P7Param();
		MLog.i("encryptByPubkey","x509Cert："+x509Certs[0].getSubject()+","+x509Certs[0].getStringSerialNumber());
		param.SetEnvParam(symmetricsKey, symmetricsAlgorithm, x509Certs,
				asymmetricAlgorithm);
		return p7.genP7_Env(plainData, param);
	}
	
	/**
	 * Builds an in-memory envelope with the same SysAlgEnum key and IV choices as flowEncrypt. It
	 * returns a Mechanism2Key holding the envelope bytes together with the generated key and
	 * content mechanism, so the caller keeps the content key for later use.
	 */
	public Mechanism2Key inEnvlope(byte[] plainData, List<byte[]>certB64s, SysAlgEnum sysAlg) throws Exception{
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		}

		Session session = cryptoHandler.getSession();
		X509Cert[] x509Certs = getX509CersByPubkey(certB64s);
		PKCS7 p7 = new PKCS7(session);
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;
		JCrypto jcrypto = JCrypto.getInstance();
		// As in flowEncrypt, the symmetric key always comes from a software session, while the
		// PKCS7 object uses the handler's session.
		Session session_soft = jcrypto.openSession("JSOFT_LIB", null);
		if (sysAlg == SysAlgEnum.SM4_ECB) {
			Mechanism keyGen = new Mechanism("SM4");
			symmetricsKey = session_soft.generateKey(keyGen, 16);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		}else if (sysAlg == SysAlgEnum.SM4_CBC) {
			Mechanism keyGen = new Mechanism("SM4");
			symmetricsKey = session_soft.generateKey(keyGen, 16);
			SecureRandom sRandom  = new SecureRandom();
			byte[] iv = new byte[16];
			sRandom.nextBytes(iv);
			symmetricsAlgorithm =  getMech("SM4_CBC", iv);
		}else if(sysAlg == SysAlgEnum.AES128ECB || sysAlg == SysAlgEnum.AES192ECB 
				|| sysAlg == SysAlgEnum.AES256ECB){
			Mechanism keyGen = new Mechanism("AES");
			try {
				symmetricsKey = session_soft.generateKey(keyGen, getKeyLen(sysAlg));
			} catch (PKIException e) {
				e.printStackTrace();
				throw e;
			}
			symmetricsKey.setKeyType("SYMMETRY");
			symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.AES128CBC
				|| sysAlg == SysAlgEnum.AES192CBC
				|| sysAlg == SysAlgEnum.AES256CBC) {
			Mechanism keyGen = new Mechanism("AES");
			try {
				symmetricsKey = session_soft.generateKey(keyGen,
						getKeyLen(sysAlg));
			} catch (PKIException e) {
				MLog.e("flowEncrypt","PKIException",e);
				throw e;
			}
			symmetricsKey.setKeyType("SYMMETRY");
			SecureRandom sRandom = new SecureRandom();
			byte[] iv = new byte[16];
			sRandom.nextBytes(iv);
			symmetricsAlgorithm = getMech("AES/CBC/PKCS7Padding", iv);
		}
		Mechanism[] asymmetricAlgorithm = handleAsymmetricAlgorithm(x509Certs);
		P7Param param = new P7Param();
		MLog.i("encryptByPubkey","x509Cert："+x509Certs[0].getSubject()+","+x509Certs[0].getStringSerialNumber());
		param.SetEnvParam(symmetricsKey, symmetricsAlgorithm, x509Certs,
				asymmetricAlgorithm);
		// The envelope is built before the holder object is filled, so if genP7_Env throws, no
		// partial Mechanism2Key is returned.
		byte[] result = p7.genP7_Env(plainData, param);
		Mechanism2Key m2k  = new Mechanism2Key();
		m2k.setMech(symmetricsAlgorithm);
		m2k.setjKey(symmetricsKey);
		m2k.setEnevlopeData(result);
		return m2k;
	}
	
	/**
	 * 
	 * 描述：用公钥加密数据
	 * @param plainData---需要加密的数据
	 * @param certB64---证书的字节对象
	 * @return 公钥加密的数据
	 * @throws Exception
	 */
	public byte[] encryptByTSP(byte[] plainData, byte[] certB64)
		throws Exception {
		// Encrypts the bytes directly with the certificate's RSA public key using PKCS#1 v1.5
		// padding, with no envelope. Input size is therefore limited by the modulus: with a
		// 2048-bit key the limit is 256 - 11 = 245 bytes.
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		}
		JCrypto jCrypto = JCrypto.getInstance();
		// The software library is initialized on every call, before its session is opened. The
		// handler set on this manager is not used.
		jCrypto.initialize("JSOFT_LIB", null);
		Session session = jCrypto.openSession("JSOFT_LIB");

		X509Cert x509Cert = new X509Cert(certB64);
		Mechanism symmetricsAlgorithm = new Mechanism(
				"RSA/ECB/PKCS1PADDING");
		JKey symmetricsKey = x509Cert.getPublicKey();
		byte[] enevlopeData = session.encrypt(symmetricsAlgorithm, symmetricsKey, plainData);
		return enevlopeData;
	}

	/**
	 * 
	 * 描述：解码数字信封
	 * @param resultData---数字信封字节码
	 * @param certAila---证书别名
	 * @param certPwd---证书密码
	 * @return 解码后的明文数据
	 * @throws Exception
	 */
	public  byte[] open_enevlope(byte[] resultData, String certAila,
			 String certPwd) throws Exception {
		// Looks for the decryption key in this order: double .doublep12 file, double .doublejit
		// split file, single .p12 file, single split file, then the handler. For a SoftHandler the
		// handler step tries alias + "_dle" first. For other handlers it sets the password and
		// asks for the encryption entry. When that probe throws, or a non-soft handler returns
		// null, the plain getKeyEntry(alias, password) is used instead.
		KeyEntry keyEntry = null;
		//双章数字信封文件：xxx.doublep12
		String p12doublefilePath = CertFileUtil.buildFilePathByChdir(certAila, ".doublep12");
		if (CertFileUtil.isFileExist(p12doublefilePath)) {
			keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12doublefilePath, context, bind);
		} else {
			if (CertFileUtil.isSm2SplitFileExists(certAila,".doublejit")) {
				keyEntry = CertFileUtil.loadSM2SplitFile(certAila, certPwd, context, bind,".doublejit");
			} else {
				//判断加密证书是否存在p12的单证书文件
				String p12filePath = CertFileUtil.buildFilePathByChdir(certAila, ".p12");
				if (CertFileUtil.isFileExist(p12filePath)) {
					try {
						keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12filePath, context, bind);
					} catch (PNXClientException e) {
						MLog.e("EnevloperException","first cet get error is pwd exception");
						throw e;
					}
				} else {
					if (CertFileUtil.isSm2SplitFileExists(certAila)) {
						keyEntry = CertFileUtil.loadSM2SplitFile(certAila, certPwd, context, bind);
					} else {
						// The handler receives the inherited bind and context before any handler
						// lookup runs.
						cryptoHandler.setBind(bind);
						cryptoHandler.setContext(context);
						boolean isDouble = true;
						try {
							//采取新证书别名xxx_dle规范，获得证书
							String tempAlias = "";
							if (cryptoHandler instanceof SoftHandler) {
								tempAlias = certAila+"_dle";
								keyEntry = cryptoHandler.getKeyEntry(tempAlias, certPwd);
								isDouble = false;
							} else {
								tempAlias = certAila;
								cryptoHandler.setPrivateKeyPassWord(certPwd);
								keyEntry = cryptoHandler.getPublicEncKeyEntry(tempAlias);
								if (keyEntry != null) {
									isDouble = false;
								}
							}
						} catch (Exception e) {
							MLog.e("enevlopeGetEntry","open_enevlope",e);
						}
						//获得证书私钥
						if (isDouble) {
							keyEntry = cryptoHandler.getKeyEntry(certAila, certPwd);
						}
					}
				}	
			}
		}
		MLog.i("EnevlopeManager", "serialNum :" + keyEntry.getCert().getStringSerialNumber() + ",cert using......");
		// A software library session parses the envelope with PKCS7; any other session uses
		// PKCS7Android, which also updates the static encMech.
		if (cryptoHandler.getSession() instanceof JSoftLib) {
			PKCS7 p7 = decEnvelopP7(resultData);
			return envelopDec(p7, keyEntry.getKey(), keyEntry.getCert());
		} else {
			PKCS7Android p7 = decEnvelopP7Android(resultData);
			return envelopDec(p7, keyEntry.getKey(), keyEntry.getCert());
		}
	}

	/**
	 * 
	 * 描述：解码数字信封
	 * @param resultData---数字信封字节码
	 * @param certAila---证书别名
	 * @param certPwd---证书密码
	 * @return 包含解码后的明文数据及对称算法机制的Mechanism2Key对象
	 * @throws Exception
	 */
	public  Mechanism2Key openEnevlope2Mechan(byte[] resultData, String certAila,
			 String certPwd) throws Exception {
		// Uses the same key lookup as open_enevlope, but returns a Mechanism2Key that holds the
		// plaintext and the envelope's content-encryption mechanism instead of bare bytes.
		KeyEntry keyEntry = null;
		//双章数字信封文件：xxx.doublep12
		String p12doublefilePath = CertFileUtil.buildFilePathByChdir(certAila, ".doublep12");
		if (CertFileUtil.isFileExist(p12doublefilePath)) {
			keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12doublefilePath, context, bind);
		} else {
			if (CertFileUtil.isSm2SplitFileExists(certAila,".doublejit")) {
				keyEntry = CertFileUtil.loadSM2SplitFile(certAila, certPwd, context, bind,".doublejit");
			} else {
				//判断加密证书是否存在p12的单证书文件
				String p12filePath = CertFileUtil.buildFilePathByChdir(certAila, ".p12");
				if (CertFileUtil.isFileExist(p12filePath)) {
					try {
						keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12filePath, context, bind);
					} catch (PNXClientException e) {
						MLog.e("EnevloperException","first cet get error is pwd exception");
						throw e;
					}
				} else {
					if (CertFileUtil.isSm2SplitFileExists(certAila)) {
						keyEntry = CertFileUtil.loadSM2SplitFile(certAila, certPwd, context, bind);
					} else {
						cryptoHandler.setBind(bind);
						cryptoHandler.setContext(context);
						boolean isDouble = true;
						try {
							//采取新证书别名xxx_dle规范，获得证书
							String tempAlias = "";
							if (cryptoHandler instanceof SoftHandler) {
								tempAlias = certAila+"_dle";
								keyEntry = cryptoHandler.getKeyEntry(tempAlias, certPwd);
								isDouble = false;
							} else {
								tempAlias = certAila;
								cryptoHandler.setPrivateKeyPassWord(certPwd);
								keyEntry = cryptoHandler.getPublicEncKeyEntry(tempAlias);
								if (keyEntry != null) {
									isDouble = false;
								}
							}
						} catch (Exception e) {
							MLog.e("enevlopeGetEntry","open_enevlope",e);
						}
						//获得证书私钥
						if (isDouble) {
							keyEntry = cryptoHandler.getKeyEntry(certAila, certPwd);
						}
					}
				}	
			}
		}
		MLog.i("EnevlopeManager", "serialNum :" + keyEntry.getCert().getStringSerialNumber() + ",cert using......");
		Mechanism2Key m2k =  new Mechanism2Key();
		if (cryptoHandler.getSession() instanceof JSoftLib) {
			PKCS7 p7 = decEnvelopP7(resultData);
			// envelopDec fills m2k as a side effect; its byte[] return value is the same data and
			// is not needed here.
			envelopDec(p7, keyEntry.getKey(), keyEntry.getCert(),m2k);
		} else {
			PKCS7Android p7 = decEnvelopP7Android(resultData);
			envelopDec(p7, keyEntry.getKey(), keyEntry.getCert(),m2k);
		}
		return m2k;
	}
	
	//流式解码数字信封
	public  long flowDecrypt(InputStream resultData, OutputStream out,
			String certAila, String certPwd)
			throws PNXCryptoException {
		// Uses the same key lookup as open_enevlope and then decrypts the envelope as a stream
		// from resultData into out. Any Throwable, including a wrong password or a missing key,
		// comes out as C0200030.
		try {
			KeyEntry keyEntry = null;
			String p12doublefilePath = CertFileUtil.buildFilePathByChdir(
					certAila, ".doublep12");
			if (CertFileUtil.isFileExist(p12doublefilePath)) {
				keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd,
						p12doublefilePath, context, bind);
			} else {
				if (CertFileUtil.isSm2SplitFileExists(certAila, ".doublejit")) {
					keyEntry = CertFileUtil.loadSM2SplitFile(certAila, certPwd,
							context, bind, ".doublejit");
				} else {
					String p12filePath = CertFileUtil.buildFilePathByChdir(
							certAila, ".p12");
					if (CertFileUtil.isFileExist(p12filePath)) {
						try {
							keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd,
									p12filePath, context, bind);
						} catch (PNXClientException e) {
							MLog.e("EnevloperException",
									"first cet get error is pwd exception");
							throw e;
						}
					} else {
						if (CertFileUtil.isSm2SplitFileExists(certAila)) {
							keyEntry = CertFileUtil.loadSM2SplitFile(certAila,
									certPwd, context, bind);
						} else {
							cryptoHandler.setBind(bind);
							cryptoHandler.setContext(context);
							boolean isDouble = true;
							try {
								String tempAlias = "";
								if (cryptoHandler instanceof SoftHandler) {
									tempAlias = certAila + "_dle";
									keyEntry = cryptoHandler.getKeyEntry(
											tempAlias, certPwd);
									isDouble = false;
								} else {
									tempAlias = certAila;
									cryptoHandler.setPrivateKeyPassWord(certPwd);
									keyEntry = cryptoHandler
											.getPublicEncKeyEntry(tempAlias);
									if (keyEntry != null) {
										isDouble = false;
									}
								}
							} catch (Exception e) {
								MLog.e("enevlopeGetEntry", "open_enevlope", e);
							}
							if (isDouble) {
								keyEntry = cryptoHandler.getKeyEntry(certAila,
										certPwd);
							}
						}
					}
				}
			}
			Session session = cryptoHandler.getSession();
			// The streaming path always uses PKCS7Android, whatever the session type.
			PKCS7Android p7 = new PKCS7Android(session);
			// SM mode is switched on from the recipient's own certificate, the same way
			// flowEncrypt decides it from the first recipient.
			if (keyEntry.getCert().getPublicKey().getKeyType()
					.equals("SM2_Public")) {
				MLog.e(TAG,"flowDecrypt setIsSMP7");
				p7.setIsSMP7(true);
			}
			p7recCertKey rec = new p7recCertKey(keyEntry.getKey(),
					keyEntry.getCert());
			p7recCertKey recs[] = { rec };
			// One recipient and a null IV are passed; the IV is left to the envelope's own
			// parameters.
			return p7.verifyP7Env_flow(recs, null, resultData, out);
		} catch (Throwable ex) {
			MLog.e(TAG, "flowDecrypt", ex);
			throw new PNXCryptoException("C0200030");
		}
	}
	
	/**
	 * Uses the same key lookup as open_enevlope, but then decrypts resultData as a raw RSA PKCS#1
	 * block on a card session, not as a PKCS#7 envelope. The handler session must be a
	 * JExtCardLib, or the cast below throws ClassCastException.
	 */
	public byte[] decryptWithPrivKey(byte[] resultData, String certAila, String certPwd) throws Exception{
		KeyEntry keyEntry = null;

		String p12doublefilePath = CertFileUtil.buildFilePathByChdir(certAila, ".doublep12");
		if (CertFileUtil.isFileExist(p12doublefilePath)) { 
			try {
				keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12doublefilePath, context, bind);
			} catch (PNXClientException e) {
				// Here, unlike the other lookups, a failure loading the double .p12 file is also
				// logged with its stack trace before being rethrown.
				MLog.e("EnevloperException","first  Envcert get error is pwd exception",e);
				throw e;
			}
		} else {
			if (CertFileUtil.isSm2SplitFileExists(certAila,".doublejit")) {
				keyEntry = CertFileUtil.loadSM2SplitFile(certAila, certPwd, context, bind,".doublejit");
			} else {
				String p12filePath = CertFileUtil.buildFilePathByChdir(certAila, ".p12");
				if (CertFileUtil.isFileExist(p12filePath)) {
					try {
						keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12filePath, context, bind);
					} catch (PNXClientException e) {
						MLog.e("decryptWithPrivKey","first cet get error is pwd exception",e);
						e.printStackTrace();
						throw e;
					}
				} else {
					if (CertFileUtil.isSm2SplitFileExists(certAila)) {
						keyEntry = CertFileUtil.loadSM2SplitFile(certAila, certPwd, context, bind);
					} else {
						cryptoHandler.setBind(bind);
						cryptoHandler.setContext(context);
						boolean isDouble = true;
						try {
							String tempAlias = "";
							if (cryptoHandler instanceof SoftHandler) {
								tempAlias = certAila+"_dle";
								keyEntry = cryptoHandler.getKeyEntry(tempAlias, certPwd);
								isDouble = false;
							} else {
								tempAlias = certAila;
								cryptoHandler.setPrivateKeyPassWord(certPwd);
								keyEntry = cryptoHandler.getPublicEncKeyEntry(tempAlias);
								if (keyEntry != null) {
									isDouble = false;
								}
							}
						} catch (Exception e) {
							MLog.e(TAG,"Exception",e);
						}
						if (isDouble) {
							keyEntry = cryptoHandler.getKeyEntry(certAila, certPwd);
						}
					}
				}	
			}
		}
		JExtCardLib session = (JExtCardLib) cryptoHandler.getSession();
		Mechanism asymmetricsAlgorithm = new Mechanism("RSA/ECB/PKCS1PADDING");
		Mechanism symmetricsAlgorithm = new Mechanism("RSA");

		JKey asymmetricsKey = keyEntry.getKey();
		return session.decrypt(asymmetricsAlgorithm, asymmetricsKey, resultData, symmetricsAlgorithm);
	}
	

	/**
	 * Parses envelope bytes with PKCS7 on the handler session; decryption happens later in
	 * envelopDec.
	 */
	public PKCS7 decEnvelopP7(byte[] resultData) throws Exception {
		Session session = cryptoHandler.getSession();

		PKCS7 p7 = loadP7(resultData, session);
		return p7;
	}
	
	/**
	 * The PKCS7Android counterpart; parsing through loadP7Android also updates the static encMech.
	 */
	public PKCS7Android decEnvelopP7Android(byte[] resultData) throws Exception {
		Session session = cryptoHandler.getSession();

		PKCS7Android p7 = loadP7Android(resultData, session);
		return p7;
	}

	/**
	 * Any failure is logged and rethrown unchanged. The three catch clauses differ only in their
	 * log label.
	 */
	public  PKCS7 loadP7(byte[] data, Session session) throws Exception {
		PKCS7 p7 = new PKCS7(session);

		try {

			p7.load(data);
			return p7;
		} catch (PKIException e) {
			e.printStackTrace();
			MLog.e("loadP7","PKIException",e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("loadP7","Exception",e);
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			MLog.e("loadP7","Throwable",ex);
			throw ex;
		}

	}
	
	public  PKCS7Android loadP7Android(byte[] data, Session session) throws Exception {
		PKCS7Android p7 = new PKCS7Android(session);

		try {

			p7.load(data);
			// encMech is set only after load succeeds, so a failed parse leaves the previous
			// envelope's mechanism in place.
			encMech = p7.GetP7Cnt().GetEncMech();
			return p7;
		} catch (PKIException e) {
			e.printStackTrace();
			MLog.e("loadP7","PKIException",e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("loadP7","Exception",e);
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			MLog.e("loadP7","Throwable",ex);
			throw ex;
		}

	}

	/**
	 * Wraps the private key and its certificate as the only recipient and decrypts with a null IV.
	 */
	public  byte[] envelopDec(PKCS7 p7, JKey privateKey, X509Cert x509Cert)
			throws Exception {

		p7recCertKey rec = new p7recCertKey(privateKey, x509Cert);
		p7recCertKey recs[] = { rec };
		return verifyP7Env(p7, recs, null);
	}
	
	public  byte[] envelopDec(PKCS7Android p7, JKey privateKey, X509Cert x509Cert)
			throws Exception {

		p7recCertKey rec = new p7recCertKey(privateKey, x509Cert);
		p7recCertKey recs[] = { rec };
		return verifyP7Env(p7, recs, null);
	}
	
	/**
	 * Same as the plain overload, but also stores the content mechanism and the plaintext in m2k.
	 */
	public  byte[] envelopDec(PKCS7 p7, JKey privateKey, X509Cert x509Cert,Mechanism2Key m2k)
			throws Exception {

		p7recCertKey rec = new p7recCertKey(privateKey, x509Cert);
		p7recCertKey recs[] = { rec };
		return verifyP7Env(p7, recs, null,m2k);
	}

	
	public  byte[] envelopDec(PKCS7Android p7, JKey privateKey, X509Cert x509Cert,Mechanism2Key m2k)
			throws Exception {

		p7recCertKey rec = new p7recCertKey(privateKey, x509Cert);
		p7recCertKey recs[] = { rec };
		return verifyP7Env(p7, recs, null,m2k);
	}
	
	/**
	 * Rethrows the library exception unchanged, after logging it.
	 */
	public  byte[]  verifyP7Env(PKCS7 p7,p7recCertKey[] recs,Object iv) throws Exception{
		try {
			return p7.verifyP7Env(recs, iv);
		} catch (Exception e) {
			MLog.e("verifyP7Env","Exception",e);
			throw e;
		}
		
	}
	
	/**
	 * Unlike the PKCS7 overload, this one wraps the failure in a new Exception that keeps the
	 * original as its cause, so callers catching specific types see only Exception.
	 */
	public  byte[] verifyP7Env(PKCS7Android p7, p7recCertKey[] recs, Object iv) throws Exception {
		try {
			return p7.verifyP7Env(recs, iv);
		} catch (Exception e) {
			MLog.e("verifyP7Env","Exception",e);
			throw new Exception("verifyP7Env　error",e);
		}
		
	}
	
	/**
	 * After decrypting, takes the content mechanism from the parsed envelope and marks it padded.
	 * An IV passed in is copied onto the mechanism only when the envelope gave it no parameter;
	 * every caller in this class passes null, so the parsed parameter is kept.
	 */
	public  byte[] verifyP7Env(PKCS7 p7,p7recCertKey[] recs,Object iv,Mechanism2Key m2k ) throws Exception{
		try {
			byte[] data = p7.verifyP7Env(recs, iv);
			m2k.setEnevlopeData(data);
			Mechanism mech = p7.GetP7Cnt().GetEncMech();
			mech.setPad(true);//由于软件对称解密需要使用
			if(mech.getParam()==null && iv!=null){
				mech.setParam(iv);
			}
			m2k.setMech(mech);
			// Returns the same byte array just stored in m2k, so the caller's result and m2k share
			// one array.
			return m2k.getEnevlopeData();
		} catch (Exception e) {
			MLog.e("verifyP7Env","Exception",e);
			throw e;
		}
		
	}
	
	public  byte[] verifyP7Env(PKCS7Android p7, p7recCertKey[] recs, Object iv, Mechanism2Key m2k) throws Exception {
		try {
			byte[] data = p7.verifyP7Env(recs, iv);
			m2k.setEnevlopeData(data);
			Mechanism mech = p7.GetP7Cnt().GetEncMech();
			mech.setPad(true);//由于软件对称解密需要使用
			if(mech.getParam() == null && iv != null){
				mech.setParam(iv);
			}
			m2k.setMech(mech);
			return m2k.getEnevlopeData();
		} catch (Exception e) {
			MLog.e("verifyP7Env","Exception",e);
			throw new Exception("verifyP7Env　error",e);
		}
		
	}

	
	
	/**
	 * Returns the parsed envelope parameters, or null when the library throws PKIException.
	 */
	public  P7Param p7Params(PKCS7 p7)throws Exception{
		try{
		return	p7.GetP7Cnt();
		}catch(PKIException e){
			return null;
		}
	}
	
	private  String parserState(X509Cert x509Cert)throws Exception{
		String	certType	=getPublicKey(x509Cert).getKeyType();
		if(certType.equals("RSA_Public")){
			int length = getKeyLength(x509Cert);
			if(length == 1024){
				return	"RSA_1024";
			}
			if(length == 2048){
				return	"RSA_2048";
			}
		}
		if(certType.equals("SM2_Public")){
			return "SM2";
		}
		return	null;
	}

	
	/**
	 * Returns 0 when the key length cannot be parsed, so 0 means unknown and never a real key
	 * size.
	 */
	public int getKeyLength(X509Cert x509Cert)throws Exception{
		int	length	=	0;
		try{
			length = Parser.getKeyLength(x509Cert.getPublicKey());
		}catch (PKIException e) {
		}
		return	length;
	}

	

	/**
	 * Keeps the certificates in the same order as the entries, which later lines up with the wrap
	 * mechanisms index by index.
	 */
	private X509Cert[] getX509Cers(KeyEntry[] keyEntrys) {
		X509Cert[] x509Certs = new X509Cert[keyEntrys.length];
		for (int i = 0; i < keyEntrys.length; i++) {
			x509Certs[i] = keyEntrys[i].getCert();
		}
		return x509Certs;
	}

	/**
	 * Parses each element as an X509 certificate, in list order; the first parse error stops the
	 * loop and propagates as PKIException.
	 */
	private X509Cert[] getX509CersByPubkey(List<byte[]> certB64s) throws PKIException {
		X509Cert[] x509Certs = new X509Cert[certB64s.size()];
		for (int i = 0; i < certB64s.size(); i++) {
			x509Certs[i] = new X509Cert(certB64s.get(i));
		}
		return x509Certs;
	}
	
	private X509Cert[] getX509Certs(String[] certs){  
		X509Cert x509Certs[] = new X509Cert[certs.length];
		for (int i = 0; i < certs.length; i++) {
			try {
				x509Certs[i] = new X509Cert(certs[i].getBytes());
			} catch (PKIException e) {
				e.printStackTrace();
			}
		}
		return x509Certs;
	}

	private KeyEntry[] getKeyEntrys(String[] certAilas) throws Exception {
		KeyEntry[] keyentrys = new KeyEntry[certAilas.length];
		for (int i = 0; i < certAilas.length; i++) {
			keyentrys[i] = cryptoHandler.getPublicKeyEntry(certAilas[i]);
		}
		return keyentrys;
	}
	
	/**
	 * 
	 * 描述：获取双证书加密证书的keyentry类
	 * @param certAilas  证书别名集
	 * @return KeyEntry[]对象
	 * @throws Exception 
	 */
	private KeyEntry[] getDoubleKeyEntrys(String[] certAilas) throws Exception {
		// Resolves each alias to a public-key entry. A SoftHandler looks up alias + "_dle", so "a"
		// becomes "a_dle"; other handlers ask for the encryption entry under the alias itself. If
		// that probe throws, or a non-soft handler returns null, the alias is looked up again with
		// getPublicKeyEntry.
		KeyEntry[] keyentrys = new KeyEntry[certAilas.length];
		for (int i = 0; i < certAilas.length; i++) {
			boolean isDouble = true;
			try {
				String tmpAlias = "";
				if (cryptoHandler instanceof SoftHandler) {
					tmpAlias = certAilas[i]+"_dle";
					keyentrys[i] = cryptoHandler.getPublicKeyEntry(tmpAlias);
					isDouble = false;
				} else {
					tmpAlias = certAilas[i];
					keyentrys[i] = cryptoHandler.getPublicEncKeyEntry(tmpAlias);
					if (keyentrys[i] != null) {
						isDouble = false;
					}
				}
			} catch (Exception e) {
				MLog.e(TAG,"Exception",e);
			}
			if (isDouble) {
				keyentrys[i] = cryptoHandler.getPublicKeyEntry(certAilas[i]);
			}
		}
		return keyentrys;
	}
	
	/**
	 * 
	 *@Description 获取公钥证书字节
	 *@param certAilas 证书别名集
	 *@return 第一个证书的编码字节
	 *@throws Exception
	 */
	public byte[] getEncCertByte(String[] certAilas)throws Exception {
		// Uses the same per-alias lookup as getDoubleKeyEntrys, but returns only the encoded
		// certificate of the first alias. The other aliases are still looked up, and an empty
		// array fails at index 0 with ArrayIndexOutOfBoundsException.
		KeyEntry[] keyentrys = new KeyEntry[certAilas.length];
		for (int i = 0; i < certAilas.length; i++) {
			boolean isDouble = true;
			try {
				String tmpAlias = "";
				if (cryptoHandler instanceof SoftHandler) {
					tmpAlias = certAilas[i]+"_dle";
					keyentrys[i] = cryptoHandler.getPublicKeyEntry(tmpAlias);
					isDouble = false;
				} else {
					tmpAlias = certAilas[i];
					keyentrys[i] = cryptoHandler.getPublicEncKeyEntry(tmpAlias);
					if (keyentrys[i] != null) {
						isDouble = false;
					}
				}
			} catch (Exception e) {
				MLog.e(TAG,"Exception",e);
			}
			if (isDouble) {
				keyentrys[i] = cryptoHandler.getPublicKeyEntry(certAilas[i]);
			}
		}
		return keyentrys[0].getCert().getEncoded();
	}
	
	/**
	 * Returns null when the library throws PKIException; all other exceptions propagate.
	 */
	public byte[] genP7_Env(PKCS7 p7,byte[] data, P7Param param) throws Exception{
		try {
			return p7.genP7_Env(data, param);
		} catch (PKIException e) {
			return null;
		}
	}
	
	/**
	 * Builds a mechanism from the algorithm name and adds a random IV sized to the block: 16 bytes
	 * for the three AES CBC marks and 8 bytes for DES3-CBC. Any other mark gets no parameter.
	 */
	private Mechanism handleSymmetricsAlgorithm(String symmetricsEncryptAlgMark , String symmetricsAlgorithm ){
		Mechanism symmetricsAlgorithm2 = new Mechanism(symmetricsAlgorithm);
		if(symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-CBC") || symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-CBC")
				||symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-CBC")){
			SecureRandom sRandom = new SecureRandom();
			byte[] iv = new byte[16];
			sRandom.nextBytes(iv);
			CBCParam cbc = new CBCParam();
			cbc.setIv(iv);
			symmetricsAlgorithm2.setParam(cbc);
		}else if (symmetricsEncryptAlgMark.equalsIgnoreCase("DES3-CBC")) {
			SecureRandom sRandom = new SecureRandom();
			byte[] iv = new byte[8];
			sRandom.nextBytes(iv);
			CBCParam cbc = new CBCParam();
			cbc.setIv(iv);
			symmetricsAlgorithm2.setParam(cbc);
		}
		return symmetricsAlgorithm2;
	}

	/**
	 * Entries line up with x509Certs by index. A key type that is neither RSA_Public nor
	 * SM2_Public leaves its entry null.
	 */
	private Mechanism[] handleAsymmetricAlgorithm(X509Cert[] x509Certs) throws Exception{
		//针对多证书，证书中可能同时有rsa和sm2证书，所以需要根据sm2证书还是rsa证书进行处理
		Mechanism[] asymmetricAlgorithm = new Mechanism[x509Certs.length];
		for (int index = 0; index < x509Certs.length; index++) {
			X509Cert cert = x509Certs[index];
			JKey publicKey = cert.getPublicKey();
			if (publicKey.getKeyType().equals("RSA_Public")) {
				asymmetricAlgorithm[index] = new Mechanism(
						"RSA/ECB/PKCS1PADDING");
			}
			if (publicKey.getKeyType().equals("SM2_Public")) {
				asymmetricAlgorithm[index] = new Mechanism("SM2_RAW");
			}
		}
		return asymmetricAlgorithm;
	}
	
	
	/**
	 * Returns null when the certificate's key cannot be read, after logging the error.
	 */
	public JKey getPublicKey(X509Cert x509Cert) throws Exception{
		try {
			JKey jkey = x509Cert.getPublicKey();
			return jkey;
		} catch (PKIException e) {
			MLog.e("getPublicKey","PKIException",e);
			e.printStackTrace();
		}
		return null;
	}
	
	
	  /**
	   * Converts an AES SysAlgEnum into a key length in bits: 128, 192 or 256, for example
	   * AES256CBC gives 256. Any other value, including the SM4 ones, gives 0.
	   */
	  private int getKeyLen(SysAlgEnum sysAlg){
		    int len = 0;
		    if(sysAlg == SysAlgEnum.AES128ECB || sysAlg == SysAlgEnum.AES128CBC){
		      len = 128;
		    }else if(sysAlg == SysAlgEnum.AES192ECB || sysAlg == SysAlgEnum.AES192CBC){
		      len = 192;
		    }else if(sysAlg == SysAlgEnum.AES256ECB || sysAlg == SysAlgEnum.AES256CBC){
		      len = 256;
		    }
		    return len; 
		  }
	  
	  /**
	   * Attaches the given IV as a CBCParam. The IV size is chosen by the caller, and every caller
	   * in this class passes 16 bytes.
	   */
	  private Mechanism getMech(String symmetricsAlgorithm,byte[] iv){
		  Mechanism mech = new Mechanism(symmetricsAlgorithm);
		  CBCParam param = new CBCParam();
		  param.setIv(iv);
		  mech.setParam(param);
		  return mech;
	  }
	  
	  private byte[] generateKey(int sum) {
			  long s1,s2;
			  s1=System.currentTimeMillis();
			  byte[] encrypt = new byte[sum];
			  int numtemp=0,numtemp1=0;
			  for(int i=0;i<sum;i++){
				  SecureRandom roll=new SecureRandom();
				  if(i==1){
				  int num= roll.nextInt(0xFF);
				  numtemp=num;
				  encrypt[1]=(byte)(0xFF&num);
				  }
				  else if(i==2){
				  int num= roll.nextInt(0xFF-numtemp);
				  numtemp1=num;
				  encrypt[2]=(byte)(0xFF&num);
				  }
				  else if(i==4){
				  int num= 0xFF-numtemp-numtemp1;
				  encrypt[4]=(byte)(0xFF&num);
				  }
				  else{
				  int num = roll.nextInt(0x100);
				  encrypt[i]=(byte)(0xFF&num);
				  }
			  }
			  s2=System.currentTimeMillis();
			  return encrypt;
			}
}
