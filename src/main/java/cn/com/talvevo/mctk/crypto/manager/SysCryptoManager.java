/*
 * Wraps a PKI cipher library to encrypt and decrypt with SM4, AES, 3DES, RSA and SM2. The
 * symmetric methods turn a SysAlgEnum, raw key bytes and an optional IV into a JKey and a
 * Mechanism, then run them on the Session from the shared cryptoHandler. That handler must be set
 * through setHandler or setCertHandler before any method that reads it. The byte-array encrypt and
 * decrypt methods swap an external-card session for a new software session, while the stream
 * methods use the handler's session as it is. Public-key encryption, key generation and random
 * bytes open their own software sessions.
 */
package cn.com.talvevo.mctk.crypto.manager;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.pojo.Mechanism2Key;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public class SysCryptoManager extends BaseManager {

	/**
	 * getClass() returns the runtime class, so a subclass logs under its own simple name.
	 */
	private String TAG = getClass().getSimpleName();

	/**
	 * Source of the session and key entries for most methods, which dereference it without
	 * checking; it stays null until one of the two setters below runs.
	 */
	ICryptoHandler cryptoHandler = null;

	/**
	 * Does the same assignment as setHandler, so either setter prepares the manager.
	 */
	public void setCertHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}

	public void setHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}

	/**
	 * Base64-decodes the input and delegates to the byte-array overload, so the key, algorithm and
	 * IV rules are those of that method.
	 */
	public byte[] encrypt(String src, byte[] sysKey, SysAlgEnum sysAlg,
			byte[] iv) throws Exception {
		return encrypt(Base64.decode(src), sysKey, sysAlg, iv);
	}

	/**
	 * Picks the key type and mechanism from sysAlg. For example, AES256CBC with a 16-byte IV on a
	 * JSoftLib session gives key type "AES" and "AES/CBC/PKCS7Padding" carrying that IV, and the
	 * session then encrypts src with them.
	 */
	public byte[] encrypt(byte[] src, byte[] sysKey, SysAlgEnum sysAlg,
			byte[] iv) throws Exception {
		Session session = cryptoHandler.getSession();
		// external card sessions fall back to the software library
		if (session instanceof JExtCardLib) {
			JCrypto jc = JCrypto.getInstance();
			session = jc.openSession("JSOFT_LIB", null);
		}
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;

		// ECB needs no IV, so any iv passed here is ignored.
		if (sysAlg == SysAlgEnum.SM4_ECB) {
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		} else if (sysAlg == SysAlgEnum.SM4_CBC) {
			// A null IV throws one error code and a wrong length throws another; SM4 and AES
			// blocks are 16 bytes, so their CBC IVs must be exactly 16 bytes.
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			// SM4 keys use the fixed type "SM4" whatever the session is, unlike the AES and 3DES
			// branches.
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = getMech("SM4_CBC", iv);
		} else if (sysAlg == SysAlgEnum.AES128ECB
				|| sysAlg == SysAlgEnum.AES192ECB
				|| sysAlg == SysAlgEnum.AES256ECB) {
			// sysKeyType gives "AES" on a JSoftLib session and "SYMMETRY" on any other session,
			// and it throws for algorithms it does not recognise.
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.AES128CBC
				|| sysAlg == SysAlgEnum.AES192CBC
				|| sysAlg == SysAlgEnum.AES256CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = getMech("AES/CBC/PKCS7Padding", iv);
		} else if (sysAlg == SysAlgEnum.DES3_ECB) {
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.DES3_CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				// The 3DES block is 8 bytes, so its CBC IV must be 8 bytes rather than 16.
				if (iv.length != 8) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = getMech("DESede/CBC/PKCS7Padding", iv);
		}
		// Padding follows the chosen mechanism; every branch shown uses PKCS7 padding except the
		// two SM4 mechanisms, whose names say nothing about padding.
		return session.encrypt(symmetricsAlgorithm, symmetricsKey, src);
	}

	/**
	 * Base64-decodes the ciphertext and delegates to the byte-array overload.
	 */
	public byte[] decrypt(String encedData, byte[] sysKey, SysAlgEnum sysAlg,
			byte[] iv) throws Exception {
		return decrypt(Base64.decode(encedData), sysKey, sysAlg, iv);
	}

	/**
	 * Builds the key and mechanism the same way encrypt does, so decrypting needs the same key
	 * bytes, algorithm and IV that were used to encrypt.
	 */
	public byte[] decrypt(byte[] encedData, byte[] sysKey, SysAlgEnum sysAlg,
			byte[] iv) throws Exception {
		Session session = cryptoHandler.getSession();
		// external card sessions fall back to the software library
		if (session instanceof JExtCardLib) {
			JCrypto jc = JCrypto.getInstance();
			session = jc.openSession("JSOFT_LIB", null);
		}
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;
		if (sysAlg == SysAlgEnum.SM4_ECB) {
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		} else if (sysAlg == SysAlgEnum.SM4_CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = getMech("SM4_CBC", iv);
		} else if (sysAlg == SysAlgEnum.AES128ECB
				|| sysAlg == SysAlgEnum.AES192ECB
				|| sysAlg == SysAlgEnum.AES256ECB) {
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.AES128CBC
				|| sysAlg == SysAlgEnum.AES192CBC
				|| sysAlg == SysAlgEnum.AES256CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = getMech("AES/CBC/PKCS7Padding", iv);
		} else if (sysAlg == SysAlgEnum.DES3_ECB) {
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.DES3_CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 8) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = getMech("DESede/CBC/PKCS7Padding", iv);
		}
		return session.decrypt(symmetricsAlgorithm, symmetricsKey, encedData);
	}

	/**
	 * Stream version of encrypt that reads sourceData and writes to out, returning the long the
	 * session reports. It does not replace an external-card session, so the handler's session is
	 * used directly.
	 */
	public long flowEncrypt(InputStream sourceData, byte[] sysKey,
			SysAlgEnum sysAlg, byte[] iv, OutputStream out) throws Exception {
		Session session = cryptoHandler.getSession();
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;
		if (sysAlg == SysAlgEnum.SM4_ECB) {
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		} else if (sysAlg == SysAlgEnum.SM4_CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = getMech("SM4_CBC", iv);
		} else if (sysAlg == SysAlgEnum.AES128ECB
				|| sysAlg == SysAlgEnum.AES192ECB
				|| sysAlg == SysAlgEnum.AES256ECB) {
			// The AES branches here fix the key type as "SYMMETRY" instead of calling sysKeyType,
			// while the 3DES branches still call it and get "DESede" on a JSoftLib session.
			symmetricsKey = new JKey("SYMMETRY", sysKey);
			symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.AES128CBC
				|| sysAlg == SysAlgEnum.AES192CBC
				|| sysAlg == SysAlgEnum.AES256CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey("SYMMETRY", sysKey);
			symmetricsAlgorithm = getMech("AES/CBC/PKCS7Padding", iv);
		} else if (sysAlg == SysAlgEnum.DES3_ECB) {
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.DES3_CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 8) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = getMech("DESede/CBC/PKCS7Padding", iv);
		}
		return session.encrypt(symmetricsAlgorithm, symmetricsKey, sourceData,
				out);
	}

	/**
	 * Hands a caller-built mechanism and key straight to the handler's session; a Mechanism2Key
	 * from createMechanism2Key supplies both, including any CBC IV.
	 */
	public long flowEncrypt(InputStream sourceData,
			Mechanism symmetricsAlgorithm, JKey symmetricsKey, OutputStream out)
			throws PKIException {
		Session session = cryptoHandler.getSession();
		return session.encrypt(symmetricsAlgorithm, symmetricsKey, sourceData,
				out);
	}

	/**
	 * Stream counterpart of decrypt, with the same per-algorithm key types as flowEncrypt so a
	 * stream encrypted there can be read back here.
	 */
	public long flowDecrypt(InputStream encryptedData, byte[] sysKey,
			SysAlgEnum sysAlg, byte[] iv, OutputStream out) throws Exception {
		Session session = cryptoHandler.getSession();
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;
		if (sysAlg == SysAlgEnum.SM4_ECB) {
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = new Mechanism("SM4_ECB");
		} else if (sysAlg == SysAlgEnum.SM4_CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey("SM4", sysKey);
			symmetricsAlgorithm = getMech("SM4_CBC", iv);
		} else if (sysAlg == SysAlgEnum.AES128ECB
				|| sysAlg == SysAlgEnum.AES192ECB
				|| sysAlg == SysAlgEnum.AES256ECB) {
			symmetricsKey = new JKey("SYMMETRY", sysKey);
			symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.AES128CBC
				|| sysAlg == SysAlgEnum.AES192CBC
				|| sysAlg == SysAlgEnum.AES256CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 16) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey("SYMMETRY", sysKey);
			symmetricsAlgorithm = getMech("AES/CBC/PKCS7Padding", iv);
		} else if (sysAlg == SysAlgEnum.DES3_ECB) {
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = new Mechanism("DESede/ECB/PKCS7Padding");
		} else if (sysAlg == SysAlgEnum.DES3_CBC) {
			if (null == iv) {
				throw new PNXCryptoException("C0200027");
			} else {
				if (iv.length != 8) {
					throw new PNXCryptoException("C0200028");
				}
			}
			symmetricsKey = new JKey(sysKeyType(session, sysAlg), sysKey);
			symmetricsAlgorithm = getMech("DESede/CBC/PKCS7Padding", iv);
		}
		return session.decrypt(symmetricsAlgorithm, symmetricsKey,
				encryptedData, out);
	}

	/**
	 * Takes the key type from the mechanism's type string and reuses symmAlg unchanged, so a CBC
	 * mechanism decrypts with the IV already stored in it.
	 */
	public long flowDecrypt(InputStream encryptedData, byte[] sysKey,
			Mechanism symmAlg, OutputStream out) throws PKIException {
		Session session = cryptoHandler.getSession();
		JKey symmetricsKey = null;
		if (TextUtils.equals("SM4_ECB", symmAlg.getMechanismType())) {
			symmetricsKey = new JKey("SM4", sysKey);
		} else if (TextUtils.equals("SM4_CBC", symmAlg.getMechanismType())) {
			symmetricsKey = new JKey("SM4", sysKey);
		} else if (TextUtils.equals("AES/ECB/PKCS7Padding",
				symmAlg.getMechanismType())) {
			symmetricsKey = new JKey("SYMMETRY", sysKey);
		} else if (TextUtils.equals("AES/CBC/PKCS7Padding",
				symmAlg.getMechanismType())) {
			symmetricsKey = new JKey("SYMMETRY", sysKey);
		}
		return session.decrypt(symmAlg, symmetricsKey, encryptedData, out);
	}

	/**
	 * pubCert is a Base64-encoded certificate. Its public key type decides between RSA with PKCS#1
	 * padding and raw SM2 through getAsyMechanism.
	 */
	public byte[] asyEncrypt(byte[] src, String pubCert)
			throws PNXCryptoException {
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			byte[] encCert = Base64.decode(pubCert);
			X509Cert x509cert = new X509Cert(encCert);
			JKey publicKey = x509cert.getPublicKey();
			Mechanism asymmetricAlgorithm = getAsyMechanism(publicKey);
			// The software library is initialized before a session is opened on it, and both calls
			// happen on every invocation.
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			return session.encrypt(asymmetricAlgorithm, publicKey, src);
		} catch (PKIException e) {
			MLog.e(TAG, "asyEncrypt", e);
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	public byte[] asySMEncrypt(byte[] src, byte[] publicKey)
			throws PNXCryptoException {
		// The null checks sit outside the try, so their PNXCryptoExceptions reach the caller
		// directly instead of being rewrapped.
		if (src == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (publicKey == null) {
			throw new PNXCryptoException("C0200035");
		}
		try {
			JCrypto jcrypto = JCrypto.getInstance();
			JKey pubJKEY = new JKey();
			// The raw bytes are wrapped as an SM2 public key with no certificate parsing, so they
			// must already be in the form the library expects for "SM2_Public".
			pubJKEY.setKeyType("SM2_Public");
			pubJKEY.setKey(publicKey);

			Mechanism asymmetricAlgorithm = new Mechanism("SM2_RAW");

			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			return session.encrypt(asymmetricAlgorithm, pubJKEY, src);
		} catch (PKIException e) {
			MLog.e(TAG, "asySMEncrypt", e);
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	public byte[] asyRSAEncrypt(byte[] src, byte[] publicKey)
			throws PNXCryptoException {

		if (src == null) {
			throw new PNXCryptoException("C0200013");
		}
		if (publicKey == null) {
			throw new PNXCryptoException("C0200035");
		}
		try {
			JCrypto jcrypto = JCrypto.getInstance();
			JKey pubJKEY = new JKey();
			// Same flow as asySMEncrypt, but with an "RSA_Public" key and PKCS#1 padding.
			pubJKEY.setKeyType("RSA_Public");
			pubJKEY.setKey(publicKey);
			Mechanism asymmetricAlgorithm = new Mechanism("RSA/ECB/PKCS1PADDING");
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			return session.encrypt(asymmetricAlgorithm, pubJKEY, src);
		} catch (PKIException e) {
			MLog.e(TAG, "asyRSAEncrypt", e);
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	/**
	 * 
	 * @return byte[] 解密出的错误的时候，抛出异常
	 * 
	 */
	public byte[] asyDecrypt(String src, String alias, String pwd, String cert)
			throws PNXCryptoException {
		try {
			MLog.i("asyDecrypt", "cert:" + cert);
			// The password is given to the handler before the key entry is fetched with the same
			// alias and password.
			cryptoHandler.setPrivateKeyPassWord(pwd);
			KeyEntry keyEntry = cryptoHandler.getKeyEntry(alias, pwd);
			X509Cert x509cert = keyEntry.getCert();
			Mechanism asymmetricAlgorithm = getAsyMechanism(x509cert
					.getPublicKey());
			Mechanism symmetricAlgorithm = new Mechanism("SM4_ECB");

			// The handler's session must be a JExtCardLib; any other session fails the cast, and
			// that failure is caught below like every other exception.
			JExtCardLib extCard = (JExtCardLib) cryptoHandler.getSession();
			// Passes the asymmetric mechanism that matches the certificate's key type, the private
			// key, the Base64-decoded ciphertext and an SM4_ECB mechanism to the card library in a
			// single call.
			byte[] decData = extCard.asyDecrypt(asymmetricAlgorithm,
					keyEntry.getKey(), Base64.decode(src),
					symmetricAlgorithm);

			// re-encrypt the result for the given certificate
			if (!TextUtils.isEmpty(cert)) {
				decData = asyEncrypt(decData, cert);
			}
			return decData;
		} catch (Exception e) {
			MLog.e(TAG, "asyDecrypt", e);
			throw new PNXCryptoException("C0200030", e.getMessage());
		}
	}

	/**
	 * Generates a fresh symmetric key and a matching mechanism on a software session. SM4 marks
	 * are matched exactly, and the hyphenated AES marks are matched ignoring case.
	 */
	public Mechanism2Key createMechanism2Key(SysAlgEnum alg)
			throws PNXCryptoException {
		JKey symmetricsKey = null;
		Mechanism symmetricsAlgorithm = null;
		String symmetricsEncryptAlgMark = alg.getAlg();
		try {
			JCrypto jc = JCrypto.getInstance();

			Session session = jc
					.openSession("JSOFT_LIB", null);
			if (symmetricsEncryptAlgMark.equals("SM4_ECB")) {
				Mechanism keyGen = new Mechanism("SM4");
				// The length argument is 16 for SM4, while the AES branches pass 128, 192 or 256.
				symmetricsKey = session.generateKey(keyGen, 16);
				symmetricsAlgorithm = new Mechanism("SM4_ECB");
			} else if (symmetricsEncryptAlgMark.equals("SM4_CBC")) {
				Mechanism keyGen = new Mechanism("SM4");
				symmetricsKey = session.generateKey(keyGen, 16);
				// For CBC marks, handleSymmetricsAlgorithm stores a new random IV inside the
				// mechanism, so the returned Mechanism2Key must be kept whole for later
				// decryption.
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "SM4_CBC");
			} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-ECB")) {
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session.generateKey(keyGen, 128);
				MLog.i(TAG, "AES-128-ECB keytype:" + symmetricsKey.getKeyType());
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
			} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-ECB")) {
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session.generateKey(keyGen, 192);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
				MLog.i(TAG, "AES-192-ECB keytype:" + symmetricsKey.getKeyType());
			} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-ECB")) {
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session.generateKey(keyGen, 256);
				symmetricsAlgorithm = new Mechanism("AES/ECB/PKCS7Padding");
				MLog.i(TAG, "AES-256-ECB keytype:" + symmetricsKey.getKeyType());
			} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-CBC")) {
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session.generateKey(keyGen, 128);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
				MLog.i(TAG, "AES-128-CBC keytype:" + symmetricsKey.getKeyType());
			} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-CBC")) {
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session.generateKey(keyGen, 192);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
				MLog.i(TAG, "AES-192-CBC keytype:" + symmetricsKey.getKeyType());
			} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-CBC")) {
				Mechanism keyGen = new Mechanism("AES");
				symmetricsKey = session.generateKey(keyGen, 256);
				symmetricsAlgorithm = handleSymmetricsAlgorithm(
						symmetricsEncryptAlgMark, "AES/CBC/PKCS7Padding");
				MLog.i(TAG, "AES-256-CBC keytype:" + symmetricsKey.getKeyType());
			}
			Mechanism2Key m2k = new Mechanism2Key();
			m2k.setjKey(symmetricsKey);
			m2k.setMech(symmetricsAlgorithm);

			return m2k;
		} catch (Throwable ex) {
			MLog.e(TAG, "createMechanism2Key", ex);
			throw new PNXCryptoException("C0200031", ex.getMessage(), ex);
		}
	}

	/**
	 * 
	 * @param keyLen
	 *            密钥长度
	 */
	public byte[] genSysKey(int keyLen) throws PNXCryptoException {
		// Returns keyLen bytes from the software library's "Random" mechanism after initializing
		// it; any Throwable becomes PNXCryptoException.
		try {
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			Session session = JCrypto.getInstance().openSession(
					"JSOFT_LIB");
			Mechanism mechanism = new Mechanism("Random");
			return session.generateRandom(mechanism, keyLen);
		} catch (Throwable e) {
			MLog.e("genSysKey", "genSysKey", e);
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	/**
	 * Builds the named mechanism and attaches a new SecureRandom IV when the mark is a CBC mode.
	 * The AES CBC marks and SM4_CBC get 16 bytes, DES3-CBC gets 24, and any other mark returns the
	 * mechanism without parameters.
	 */
	private Mechanism handleSymmetricsAlgorithm(
			String symmetricsEncryptAlgMark, String symmetricsAlgorithm) {
		Mechanism mechanism = new Mechanism(symmetricsAlgorithm);
		if (symmetricsEncryptAlgMark.equalsIgnoreCase("AES-128-CBC")
				|| symmetricsEncryptAlgMark.equalsIgnoreCase("AES-192-CBC")
				|| symmetricsEncryptAlgMark.equalsIgnoreCase("AES-256-CBC")
				|| symmetricsEncryptAlgMark.equals("SM4_CBC")) {
			SecureRandom sRandom = new SecureRandom();
			byte[] iv = new byte[16];
			sRandom.nextBytes(iv);
			CBCParam cbc = new CBCParam();
			cbc.setIv(iv);
			mechanism.setParam(cbc);
		} else if (symmetricsEncryptAlgMark.equalsIgnoreCase("DES3-CBC")) {
			SecureRandom sRandom = new SecureRandom();
			byte[] iv = new byte[24];
			sRandom.nextBytes(iv);
			CBCParam cbc = new CBCParam();
			cbc.setIv(iv);
			mechanism.setParam(cbc);
		}
		return mechanism;
	}

	/**
	 * Wraps the caller's IV in a CBCParam on a new mechanism; the IV length has already been
	 * checked by the callers.
	 */
	private Mechanism getMech(String symmetricsAlgorithm, byte[] iv) {
		Mechanism mechanism = new Mechanism(symmetricsAlgorithm);
		CBCParam cbc = new CBCParam();
		cbc.setIv(iv);
		mechanism.setParam(cbc);
		return mechanism;
	}

	/**
	 * "RSA_Public" maps to PKCS#1 RSA and "SM2_Public" maps to raw SM2; any other key type returns
	 * null.
	 */
	private Mechanism getAsyMechanism(JKey publicKey) {
		Mechanism asymmetricAlgorithm = null;
		if (publicKey.getKeyType().equals("RSA_Public")) {
			asymmetricAlgorithm = new Mechanism("RSA/ECB/PKCS1PADDING");
		}
		if (publicKey.getKeyType().equals("SM2_Public")) {
			asymmetricAlgorithm = new Mechanism("SM2_RAW");
		}
		return asymmetricAlgorithm;
	}


	/**
	 * Names the key type for AES and 3DES keys. On a JSoftLib session it returns "AES" for the six
	 * AES values and "DESede" for the two 3DES values, and throws for anything else. Any other
	 * session gets "SYMMETRY", for example AES128ECB on a non-software session.
	 */
	private String sysKeyType(Session session, SysAlgEnum sysAlg) throws PNXCryptoException
	{

		if (session instanceof JSoftLib)
		{
			if (sysAlg == SysAlgEnum.AES128ECB
					|| sysAlg == SysAlgEnum.AES192ECB
					|| sysAlg == SysAlgEnum.AES256ECB
					|| sysAlg == SysAlgEnum.AES128CBC
					|| sysAlg == SysAlgEnum.AES192CBC
					|| sysAlg == SysAlgEnum.AES256CBC)
			{
				return "AES";
			}
			else if (sysAlg == SysAlgEnum.DES3_ECB
					|| sysAlg == SysAlgEnum.DES3_CBC)
			{
				return "DESede";
			}
			else {
				throw new PNXCryptoException("C0200034");
			}
		}else {
			return "SYMMETRY";
		}

	}


}
