/*
 * JSDFLib sends cryptographic operations to a native toolkit obtained from
 * PKIToolkits.getInstance, and hands any mechanism it does not claim to the JSoftJNILib
 * superclass. Each override checks the mechanism against a fixed set and fills a fresh
 * HandleResult through a jniKits call. A result that reports failure becomes a PKIException
 * carrying the hex error code; otherwise the method returns the result data. Keys arrive either as
 * JKey bytes or, when a GenKeyAttribute marks them non-exportable, as a key number held by the
 * device. Multi-part symmetric work runs in init, update, final order: the init call wraps the
 * native handle in a JHandle, and the later calls pass it back through getHardLibHandle.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.GenKeyAttribute;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;
import cn.com.talvevo.platform.pki.Flag;
import cn.com.talvevo.platform.pki.HandleResult;
import cn.com.talvevo.platform.pki.PKIToolkits;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Each override claims a subset of mechanisms and passes the rest to the superclass unchanged, so
 * supporting a new mechanism natively means extending the matching check in every override that
 * should handle it.
 */
public class JSDFLib extends JSoftJNILib {

	/**
	 * DER header of an SM2 SubjectPublicKeyInfo, prepended to the raw public
	 * key point returned by the device.
	 */
	private byte pubHead[] = Base64.decodeFast("MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgA=");

	/**
	 * Native toolkit behind every device call in this class; it is set once in the constructor and
	 * closed in finalize.
	 */
	private PKIToolkits jniKits;

	/**
	 * Any exception while obtaining the toolkit, for example from a wrong library name, path or
	 * config path, is wrapped as PKIException code 8100, so a constructed instance always has a
	 * toolkit.
	 */
	public JSDFLib(String libName, String libPath, String configPath) throws PKIException {
		super();
		try {
			this.tag = "JSDF_LIB";
			jniKits = PKIToolkits.getInstance(libName, libPath, configPath);
		} catch (Exception e) {
			throw new PKIException("8100", e);
		}
	}

	/**
	 * Closes the native toolkit instance when the garbage collector finalizes this object; the JVM
	 * decides when that happens, so the toolkit stays open until then.
	 */
	@Override
	public void finalize() throws Exception {
		this.getJniKits().closeInstance();
	}

	/**
	 * Returns the toolkit opened in the constructor; each native call below reaches the device
	 * through this accessor.
	 */
	@Override
	public PKIToolkits getJniKits() throws PKIException {
		return this.jniKits;
	}

	/**
	 * Answers true unconditionally, so code that asks isSDF treats this library as the SDF
	 * variant.
	 */
	@Override
	public boolean isSDF() {
		return true;
	}

	/**
	 * <p>
	 * <b>数字签名。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            服务加密算法标识
	 * @param prvKey
	 *            签名私钥
	 * @param digest
	 *            摘要
	 * @return 签名结果
	 * @throws PKIException
	 */
	@Override
	public byte[] signHash(Mechanism mechanism, JKey prvKey, byte[] digest) throws PKIException {
		// Non-signing mechanisms are rejected with code 8125 before any flag, digest name or key
		// conversion is prepared.
		if (!mechanism.isSignabled()) {
			throw new PKIException("8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType());
		}

		// The Flag starts from false and only its SM2 setting is taken from the mechanism;
		// flag.toFlag() later hands that setting to the native signer.
		Flag flag = new Flag(false);
		flag.setSM2(this.isSM2(mechanism));
		HandleResult result = new HandleResult();

		// A signable mechanism without a native digest name is rejected here, even if the
		// superclass branch below could have handled it.
		String digstr = this.getJniDigestAlgo(mechanism);
		if (digstr == null) {
			throw new PKIException("8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType() + "(in JSDFLib).");
		}

		// The key is converted before the mechanism check, so a conversion error is raised even
		// for mechanisms that would end up in the superclass.
		byte[] keyData = this.JKey2JniKey(prvKey);

		// Only SM3_SM2 and the SHA1, SHA224, SHA256, SHA384, SHA512 and MD5 RSA mechanisms are
		// signed natively; the digest is already computed and digstr names its algorithm. For
		// example SHA256_RSA with a 32-byte digest goes to p1DigestSign, while any other signable
		// mechanism goes to super.signHash.
		if (mechanism.equals(Mechanisms.SM3_SM2) || mechanism.equals(Mechanisms.SHA1_RSA)
				|| mechanism.equals(Mechanisms.SHA224_RSA) || mechanism.equals(Mechanisms.SHA256_RSA)
				|| mechanism.equals(Mechanisms.SHA384_RSA) || mechanism.equals(Mechanisms.SHA512_RSA)
				|| mechanism.equals(Mechanisms.MD5_RSA)) {
			try {
				this.getJniKits().p1DigestSign(keyData, digstr, flag.toFlag(), digest, result);
			} catch (Exception e) {
				throw new PKIException("8125", e);
			}
			// A native call can return normally yet report failure through the HandleResult; its
			// hex error code goes into the message.
			if (!result.isSuccess()) {
				throw new PKIException("8125",
						"signature operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
			}
			return result.getResultData();
		} else {
			return super.signHash(mechanism, prvKey, digest);
		}
	}

	/**
	 * <p>
	 * <b>数字验签。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            服务加密算法标识
	 * @param pubKey
	 *            验签公钥
	 * @param digest
	 *            摘要
	 * @param signedData
	 *            签名结果
	 * @return 验证结果
	 * @throws PKIException
	 */
	@Override
	public boolean verifySignHash(Mechanism mechanism, JKey pubKey, byte[] digest, byte[] signedData)
			throws PKIException {
		// Same guard as signHash: non-signing mechanisms fail with code 8125 before any native
		// preparation.
		if (!mechanism.isSignabled()) {
			throw new PKIException("8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType());
		}

		Flag flag = new Flag(false);
		flag.setSM2(this.isSM2(mechanism));
		HandleResult result = new HandleResult();
		// Without a native digest name the mechanism is rejected, even if the superclass could
		// have verified it.
		String digstr = this.getJniDigestAlgo(mechanism);
		if (digstr == null) {
			throw new PKIException("8125",
					"signature operation failed This operation does not support this type of mechanism "
							+ mechanism.getMechanismType() + "(in JSDFLib).");
		}

		// The public key is converted up front, as in signHash, so conversion errors appear
		// regardless of which branch runs.
		byte[] keyData = this.JKey2JniKey(pubKey);

		// The natively verified set is the same seven mechanisms that signHash signs natively;
		// everything else goes to super.verifySignHash.
		if (mechanism.equals(Mechanisms.SM3_SM2) || mechanism.equals(Mechanisms.SHA1_RSA)
				|| mechanism.equals(Mechanisms.SHA224_RSA) || mechanism.equals(Mechanisms.SHA256_RSA)
				|| mechanism.equals(Mechanisms.SHA384_RSA) || mechanism.equals(Mechanisms.SHA512_RSA)
				|| mechanism.equals(Mechanisms.MD5_RSA)) {
			try {
				// Argument order differs from p1DigestSign: the signature comes first and the key
				// follows the digest name.
				this.getJniKits().p1DigestVerify(signedData, digstr, keyData, flag.toFlag(), digest, result);
			} catch (Exception e) {
				throw new PKIException("8125", e);
			}
			// A verification the native layer reports as failed surfaces as a PKIException
			// carrying the hex error code.
			if (!result.isSuccess()) {
				throw new PKIException("8125",
						"signature operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
			}

			if (!result.isSuccess()) {
				return false;
			} else {
				return true;
			}
		} else {
			return super.verifySignHash(mechanism, pubKey, digest, signedData);
		}
	}

	/**
	 * <p>
	 * <b>计算MAC。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            具体的算法，支持的密钥 SM4,AES,DES3,SM1,SF33
	 * @param key
	 *            算法包中的密钥
	 * @param sourceData
	 *            待计算MAC的数据
	 * @return byte[] 计算得到的MAC值
	 * @throws PKIException
	 * 
	 */
	@Override
	public byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException {
		// Only the five CMAC mechanisms are computed natively; anything else is delegated before
		// any IV or algorithm name is looked up.
		if (!mechanism.equals(Mechanisms.CMAC_AES) && !mechanism.equals(Mechanisms.CMAC_DES3)
				&& !mechanism.equals(Mechanisms.CMAC_SF33) && !mechanism.equals(Mechanisms.CMAC_SM1)
				&& !mechanism.equals(Mechanisms.CMAC_SM4)) {
			return super.mac(mechanism, key, sourceData);
		}
		// iv stays null unless the mechanism carries a CBCParam, and it is passed to calculateMAC
		// as it is.
		byte[] iv = null;
		try {

			HandleResult result = new HandleResult();
			Object obj = mechanism.getParam();
			if (obj != null && obj instanceof CBCParam) {
				CBCParam cbcParam = (CBCParam) mechanism.getParam();
				iv = cbcParam.getIv();
			}

			// For an unpadded mechanism the native algorithm name gets the suffix /NO_PADDING, so
			// a name X becomes X/NO_PADDING.
			String alg = this.getJniMacAlgo(mechanism);
			if (!mechanism.isPad()) {
				alg += "/NO_PADDING";
			}

			// The raw key bytes are used directly, with no JKey2JniKey conversion.
			this.getJniKits().calculateMAC(alg, key.getKey(), iv, sourceData, result);
			if (!result.isSuccess()) {
				throw new PKIException("8120",
						"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
			}

			return result.resultData;
		} catch (Exception e) {
			throw new PKIException("8123", "MAC operation failed", e);
		}

	}

	/**
	 * 
	 * <p>
	 * <b>验证MAC。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            具体的算法，支持的密钥 SM4,AES,DES3,SM1,SF33
	 * @param key
	 *            算法包中的密钥
	 * @param sourceData
	 *            待计算MAC的数据
	 * @param macData
	 *            待比较的MAC值
	 * @return boolean 比较验证结果，true:成功，false:失败
	 * @throws PKIException
	 */
	@Override
	public boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData) throws PKIException {
		// The MAC is recomputed through the same routing as mac and the whole arrays are compared,
		// so a macData of a different length yields false, while a failure inside mac propagates
		// as an exception.
		byte[] mac = this.mac(mechanism, key, sourceData);
		return Arrays.equals(mac, macData);
	}

	/**
	 * <p>
	 * <b>产生随机数。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            随机数的类型
	 * @param length
	 *            随机数的长度
	 * @return 随机数
	 * @throws PKIException
	 */
	@Override
	public byte[] generateRandom(Mechanism mechanism, int length) throws PKIException {

		// Only mechanisms whose type string is exactly Random are accepted; the comparison is
		// case-sensitive.
		String mType = mechanism.getMechanismType();
		if (!mechanism.getMechanismType().equals("Random")) {
			throw new PKIException("8113",
					"Failed to generate random number This operation does not support this type of mechanism " + mType);
		}
		// The requested length is passed to the native call as it is, with no range check here.
		try {
			HandleResult result = new HandleResult();
			this.getJniKits().randomNumber(length, result);
			if (!result.isSuccess()) {
				throw new PKIException("8113",
						"Failed to generate random numberjni error:" + result.hexErrorCode() + "(in JSDFLib).");
			}
			return result.getResultData();
		} catch (Exception e) {
			throw new PKIException("8113", e);
		}
	}

	/**
	 * <p>
	 * <b>产生对称密钥。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            需要产生密钥的类型
	 * @param keyLength
	 *            密钥长度
	 * @return 生成的对称密钥
	 * @throws PKIException
	 */
	@Override
	public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {
		// Defaults are an exportable key and key number 0; they apply when the mechanism carries
		// no GenKeyAttribute.
		boolean isExtractable = true;
		int keyNum = 0;
		try {
			if (mechanism.getParam() != null && (mechanism.getParam() instanceof GenKeyAttribute)) {
				Object ob = mechanism.getParam();
				GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
				isExtractable = keyAtt.getIsExport();
				keyNum = keyAtt.getKeyNum();
			}

			HandleResult result = new HandleResult();

			// An exportable key is a random value of keyLength from the device, tagged with the
			// mechanism type; for example keyLength 16 asks randomNumber for 16 and wraps its
			// result.
			if (isExtractable == true) {
				this.getJniKits().randomNumber(keyLength, result);
				if (!result.isSuccess()) {
					throw new PKIException("8110",
							"A symmetric key operation failedjni error:" + result.hexErrorCode() + "(in JSDFLib).");
				}
				return new JKey(mechanism.getMechanismType(), result.getResultData());
			} else {
				// A non-exportable key is produced by the device under key number keyNum, with the
				// algorithm name from getJniGenKeyAlgo, and the JKey holds the result data the
				// call returns.
				this.getJniKits().symmetricEncryptWithIPK_ECC(this.getJniGenKeyAlgo(mechanism), keyNum, keyLength, null,
						null, result);
				if (!result.isSuccess()) {
					throw new PKIException("8110",
							"A symmetric key operation failedjni error:" + result.hexErrorCode() + "(in JSDFLib).");
				}
				return new JKey(mechanism.getMechanismType(), result.resultData);
			}
		} catch (Exception e) {
			// Every failure, including the 8110 exceptions above, is wrapped again with code 8110.
			throw new PKIException("8110", e);
		}
	}

	/**
	 * <p>
	 * <b>生成密钥对。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            服务加密算法标识
	 * @param keyLength
	 *            密钥长度
	 * @return 生成的密钥对
	 * @throws PKIException
	 */
	@Override
	public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
		int flag; // 0 --- RSA , 1 --- SM2

		boolean isExport = true;
		int keyNum = 0;

		JKey pubKey, prvKey;
		// Only the SM2 and RSA mechanism types are handled here; any other type goes to the
		// superclass before a HandleResult is created.
		String type = mechanism.getMechanismType();

		if ("SM2".equals(type)) {
			flag = 1;

		} else if ("RSA".equals(type)) {
			flag = 0;
		} else {
			return super.generateKeyPair(mechanism, keyLength);
		}

		HandleResult result = new HandleResult();
		try {
			// As in generateKey, a GenKeyAttribute switches to the non-exportable path and
			// supplies the key number; without one the pair is exportable.
			if (mechanism.getParam() != null && (mechanism.getParam() instanceof GenKeyAttribute)) {
				Object ob = mechanism.getParam();
				GenKeyAttribute keyAtt = (GenKeyAttribute) ob;
				isExport = keyAtt.getIsExport();
				keyNum = keyAtt.getKeyNum();
			}

			if (isExport == true) {
				// For exportable pairs the public key comes back through result.getCert() and the
				// private key as the result data.
				this.getJniKits().generateKeyPair(flag, keyLength, result);
				if (!result.isSuccess()) {
					throw new PKIException("8111",
							"An asymmetric key pair failedjni error:" + result.hexErrorCode() + "(in JSDFLib).");
				}

				// RSA halves are both converted with Parser.convert2RSAPKCS8Key. For SM2 the raw
				// public key is prefixed with pubHead to form an encoded public key, and the
				// private key bytes are kept as returned.
				if (flag == 0) {

					pubKey = Parser.convert2RSAPKCS8Key(new JKey("RSA_Public", result.getCert()));
					prvKey = Parser.convert2RSAPKCS8Key(new JKey("RSA_Private", result.getResultData()));
				} else {
					pubKey = new JKey("SM2_Public", ArraysUtil.concat(pubHead, result.getCert()));
					prvKey = new JKey("SM2_Private", result.getResultData());
				}
			} else {
				// Non-exportable pairs are looked up by keyNum rather than created; only the
				// public key comes back, and the private half is a JKey of type RSA_PrivateID or
				// SM2_PrivateID holding the key number.
				this.getJniKits().findKeyPair(flag, keyNum, result);
				if (!result.isSuccess()) {
					throw new PKIException("8111",
							"An asymmetric key pair failedjni error:" + result.hexErrorCode() + "(in JSDFLib).");
				}
				if (flag == 0) {
					pubKey = Parser.convert2RSAPKCS8Key(new JKey("RSA_Public", result.getResultData()));
					prvKey = new JKey("RSA_PrivateID", keyNum);
				} else {
					pubKey = new JKey("SM2_Public", ArraysUtil.concat(pubHead, result.getResultData()));
					prvKey = new JKey("SM2_PrivateID", keyNum);
				}
			}
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8111", e);
		}
		return new JKeyPair(pubKey, prvKey);
	}

	/**
	 * <p>
	 * <b>初始化多段加密服务。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            服务加密算法标识
	 * @param enKey
	 *            数据加密密钥
	 */
	@Override
	public JHandle encryptInit(Mechanism mechanism, JKey enKey) throws PKIException {

		// The IV is taken only from a CBCParam; other parameter types leave it null.
		Object obj = mechanism.getParam();
		byte iv[] = null;
		if ((obj != null) && (obj instanceof CBCParam)) {
			CBCParam param = (CBCParam) obj;
			iv = param.getIv();
		}

		HandleResult result = new HandleResult();
		try {
			// A symmetric mechanism opens a native session. The returned JHandle wraps the native
			// handle and must go to encryptUpdate and encryptFinal with the same mechanism, or
			// those calls route it to the superclass.
			if (this.isSymmEncMech(mechanism)) {
				String alg = this.getJniEncAlgo(mechanism);
				this.getJniKits().symmetricalEncryptionInit(alg, enKey.getKey(), iv, 16, result);
				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return new JHandle(result.handle, null);
			}
		} catch (Exception e) {
			// Any failure here, including the 8120 exception, is wrapped again in a PKIException
			// built from the text call JNI encrypt.
			throw new PKIException("call JNI encrypt", e);
		}
		// Mechanisms that are not symmetric start their session in the superclass instead.
		return super.encryptInit(mechanism, enKey);
	}

	/**
	 * <p>
	 * <b>多段加密服务。</b>
	 * </p>
	 * 
	 * @param handle
	 *            多段加密服务句柄
	 * @param mechanism
	 *            服务加密算法标识
	 * @param sourceData
	 *            待加密数据
	 * @return 加密结果
	 */
	@Override
	public byte[] encryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {
		HandleResult result = new HandleResult();
		try {

			// This list matches isSymmEncMech, so a handle opened natively by encryptInit stays on
			// the native path as long as the same mechanism is passed.
			if (mechanism.equals(Mechanisms.AES_CBC) || mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS) || mechanism.equals(Mechanisms.AES_CTR)

					|| mechanism.equals(Mechanisms.DES3_CBC) || mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.DES3_CBC_NOPADDING) || mechanism.equals(Mechanisms.DES3_ECB_NOPADDING)
					|| mechanism.equals(Mechanisms.AES_CBC_NOPADDING) || mechanism.equals(Mechanisms.AES_ECB_NOPADDING)

					|| mechanism.equals(Mechanisms.SM1_CBC) || mechanism.equals(Mechanisms.SM1_ECB)

					|| mechanism.equals(Mechanisms.SM4_CBC) || mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS) || mechanism.equals(Mechanisms.SM4_CTR)

					|| mechanism.equals(Mechanisms.SF33_CBC) || mechanism.equals(Mechanisms.SF33_ECB)) {
				// The native handle inside the JHandle identifies the session opened by
				// encryptInit.
				this.getJniKits().symmetricalEncryptionUpdate(handle.getHardLibHandle(), sourceData, result);
				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return result.resultData;
			}
		} catch (Exception e) {
			throw new PKIException("call JNI encrypt", e);
		}
		return super.encryptUpdate(handle, mechanism, sourceData);
	}

	/**
	 * <p>
	 * <b>多段加密结束服务。</b>
	 * </p>
	 * 
	 * @param handle
	 *            多段加密服务句柄
	 * @param mechanism
	 *            服务加密算法标识
	 * @param sourceData
	 *            附加数据
	 * @return 加密结果
	 */
	@Override
	public byte[] encryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {
		// Output from the final update and from the finalization is collected here in call order.
		HandleResult result = new HandleResult();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {

			if (mechanism.equals(Mechanisms.AES_CBC) || mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS) || mechanism.equals(Mechanisms.AES_CTR)

					|| mechanism.equals(Mechanisms.DES3_CBC) || mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.DES3_CBC_NOPADDING) || mechanism.equals(Mechanisms.DES3_ECB_NOPADDING)
					|| mechanism.equals(Mechanisms.AES_CBC_NOPADDING) || mechanism.equals(Mechanisms.AES_ECB_NOPADDING)

					|| mechanism.equals(Mechanisms.SM1_CBC) || mechanism.equals(Mechanisms.SM1_ECB)

					|| mechanism.equals(Mechanisms.SM4_CBC) || mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS) || mechanism.equals(Mechanisms.SM4_CTR)

					|| mechanism.equals(Mechanisms.SF33_CBC) || mechanism.equals(Mechanisms.SF33_ECB)) {
				// The last chunk is fed through one more update before finalizing, so callers pass
				// their remaining data here rather than in a separate update.
				this.getJniKits().symmetricalEncryptionUpdate(handle.getHardLibHandle(), sourceData, result);
				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				// A null output from either step is skipped, so the returned array holds only
				// bytes the device produced, possibly none.
				if (result.resultData != null) {
					baos.write(result.resultData);
				}

				// A fresh HandleResult keeps the finalization from reading the update's data or
				// status.
				result = new HandleResult();
				this.getJniKits().symmetricalEncryptionFinal(handle.getHardLibHandle(), result);
				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				if (result.resultData != null) {
					baos.write(result.resultData);
				}

				return baos.toByteArray();
			}
		} catch (Exception e) {
			throw new PKIException("call JNI encrypt", e);
		}
		return super.encryptFinal(handle, mechanism, sourceData);
	}

	/**
	 * <p>
	 * <b>数据加密。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            服务加密算法标识
	 * @param key
	 *            加密密钥的参考值
	 * @param sourceData
	 *            待加密数据
	 * @return 加密结果
	 */
	@Override
	public byte[] encrypt(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException {
		Object obj = mechanism.getParam();
		byte iv[] = null;
		if ((obj != null) && (obj instanceof CBCParam)) {
			CBCParam param = (CBCParam) obj;
			iv = param.getIv();
		}

		HandleResult result = new HandleResult();
		try {

			// A key of type MASTERKEY selects the device's internal key instead of key bytes; this
			// check runs first, so it applies whatever the mechanism is.
			if ("MASTERKEY".equals(key.getKeyType())) {
				this.getJniKits().symmetricalInternalKeyEncryption(1, this.getJniEncAlgo(mechanism), iv, 0, sourceData,
						result);
				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return result.resultData;
			} else if (mechanism.equals(Mechanisms.SM2_RAW)) {
				// For a 91-byte encoded key, for instance, the copy below covers indices 26
				// through 90.
				byte keydata[] = key.getKey();
				// the last 65 bytes hold the uncompressed public key point
				this.getJniKits().asymmetricEncryption(
						ArraysUtil.copyOfRange(keydata, keydata.length - 65, keydata.length), 4, sourceData, result);
				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return result.resultData;
			} else if (mechanism.equals(Mechanisms.RSA_PKCS)) {
				// Unlike the SM2_RAW branch, the RSA key goes through JKey2JniKey before the
				// native call.
				this.getJniKits().asymmetricEncryption(this.JKey2JniKey(key), 0, sourceData, result);

				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return result.resultData;
			} else if (this.isSymmEncMech(mechanism)) {
				// flag stays 0 for the AES and DES3 mechanisms and becomes 4 for the SM1, SM4 and
				// SF33 ones.
				int flag = 0;
				String alg = this.getJniEncAlgo(mechanism);
				if ((mechanism.equals(Mechanisms.SM1_CBC) || mechanism.equals(Mechanisms.SM1_ECB)
						|| mechanism.equals(Mechanisms.SM4_CBC) || mechanism.equals(Mechanisms.SM4_ECB)
						|| mechanism.equals(Mechanisms.SM4_XTS) || mechanism.equals(Mechanisms.SM4_CTR)
						|| mechanism.equals(Mechanisms.SF33_CBC) || mechanism.equals(Mechanisms.SF33_ECB))) {
					flag = 4;
				}
				// A key ID other than -1 sends the key bytes with that ID to the import call; -1
				// means the key bytes are used directly.
				if (key.getKeyID()!=-1) {
					this.getJniKits().symmetricEncryptImportISK_ECC(alg, key.getKey(), (int)key.getKeyID(), iv, sourceData,
							result);
				} else {
					this.getJniKits().symmetricalEncryption(alg, key.getKey(), iv, flag, sourceData, result);
				}

				if (!result.isSuccess()) {
					throw new PKIException("8120",
							"encryption failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}

				return result.resultData;
			}
		} catch (Exception e) {
			throw new PKIException("call JNI encrypt", e);
		}
		// Mechanisms that match no branch, with a key not of type MASTERKEY, are encrypted by the
		// superclass.
		return super.encrypt(mechanism, key, sourceData);
	}

	/**
	 * <p>
	 * <b>初始化多段解密服务。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            服务加密算法标识
	 * @param deKey
	 *            数据解密密钥
	 */
	@Override
	public JHandle decryptInit(Mechanism mechanism, JKey deKey) throws PKIException {
		// As in encryptInit, only a CBCParam supplies an IV.
		Object obj = mechanism.getParam();
		byte iv[] = null;
		if ((obj != null) && (obj instanceof CBCParam)) {
			CBCParam param = (CBCParam) obj;
			iv = param.getIv();
		}
		HandleResult result = new HandleResult();
		try {
			// A symmetric mechanism opens a native decryption session, whose JHandle must go to
			// decryptUpdate and decryptFinal with the same mechanism.
			if (this.isSymmEncMech(mechanism)) {
				String alg = this.getJniEncAlgo(mechanism);
				this.getJniKits().symmetricalDecryptionInit(alg, deKey.getKey(), iv, 16, result);
				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return new JHandle(result.handle, null);
			}
		} catch (Exception e) {
			// Failures, including the 8121 exception, are wrapped again in a PKIException built
			// from the text call JNI decrypt.
			throw new PKIException("call JNI decrypt", e);
		}
		return super.decryptInit(mechanism, deKey);
	}

	/**
	 * <p>
	 * <b>多段解密服务。</b>
	 * </p>
	 * 
	 * @param handle
	 *            多段解密服务句柄
	 * @param mechanism
	 *            服务加密算法标识
	 * @param sourceData
	 *            中间密文数据
	 * @return 解密结果
	 */
	@Override
	public byte[] decryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {
		HandleResult result = new HandleResult();
		try {
			// Same list as isSymmEncMech, so a handle from decryptInit stays on the native path
			// for the same mechanism.
			if (mechanism.equals(Mechanisms.AES_CBC) || mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS) || mechanism.equals(Mechanisms.AES_CTR)

					|| mechanism.equals(Mechanisms.DES3_CBC) || mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.DES3_CBC_NOPADDING) || mechanism.equals(Mechanisms.DES3_ECB_NOPADDING)
					|| mechanism.equals(Mechanisms.AES_CBC_NOPADDING) || mechanism.equals(Mechanisms.AES_ECB_NOPADDING)

					|| mechanism.equals(Mechanisms.SM1_CBC) || mechanism.equals(Mechanisms.SM1_ECB)

					|| mechanism.equals(Mechanisms.SM4_CBC) || mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS) || mechanism.equals(Mechanisms.SM4_CTR)

					|| mechanism.equals(Mechanisms.SF33_CBC) || mechanism.equals(Mechanisms.SF33_ECB)

			) {

				this.getJniKits().symmetricalDecryptionUpdate(handle.getHardLibHandle(), sourceData, result);
				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return result.resultData;
			}
		} catch (Exception e) {
			throw new PKIException("call JNI decrypt", e);
		}
		return super.decryptUpdate(handle, mechanism, sourceData);
	}

	/**
	 * <p>
	 * <b>多段解密结束服务。</b>
	 * </p>
	 * 
	 * @param handle
	 *            多段解密服务句柄
	 * @param mechanism
	 *            服务加密算法标识
	 * @param sourceData
	 *            附加的最后一段的密文数据
	 * @return 解密结果
	 */
	@Override
	public byte[] decryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {

		HandleResult result = new HandleResult();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {

			if (mechanism.equals(Mechanisms.AES_CBC) || mechanism.equals(Mechanisms.AES_ECB)
					|| mechanism.equals(Mechanisms.AES_XTS) || mechanism.equals(Mechanisms.AES_CTR)

					|| mechanism.equals(Mechanisms.DES3_CBC) || mechanism.equals(Mechanisms.DES3_ECB)
					|| mechanism.equals(Mechanisms.DES3_CBC_NOPADDING) || mechanism.equals(Mechanisms.DES3_ECB_NOPADDING)
					|| mechanism.equals(Mechanisms.AES_CBC_NOPADDING) || mechanism.equals(Mechanisms.AES_ECB_NOPADDING)

					|| mechanism.equals(Mechanisms.SM1_CBC) || mechanism.equals(Mechanisms.SM1_ECB)

					|| mechanism.equals(Mechanisms.SM4_CBC) || mechanism.equals(Mechanisms.SM4_ECB)
					|| mechanism.equals(Mechanisms.SM4_XTS) || mechanism.equals(Mechanisms.SM4_CTR)

					|| mechanism.equals(Mechanisms.SF33_CBC) || mechanism.equals(Mechanisms.SF33_ECB)

			) {

				// The last ciphertext chunk goes through an update before finalization, mirroring
				// encryptFinal.
				this.getJniKits().symmetricalDecryptionUpdate(handle.getHardLibHandle(), sourceData, result);
				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				// Null output from either step is skipped; the result concatenates whatever the
				// update and the finalization returned.
				if (result.resultData != null) {
					baos.write(result.resultData);
				}

				// A fresh HandleResult keeps the finalization's status separate from the update's.
				result = new HandleResult();
				this.getJniKits().symmetricalDecryptionFinal(handle.getHardLibHandle(), result);
				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				if (result.resultData != null) {
					baos.write(result.resultData);
				}

				return baos.toByteArray();
			}
		} catch (Exception e) {
			throw new PKIException("call JNI decrypt", e);
		}
		return super.decryptFinal(handle, mechanism, sourceData);
	}

	/**
	 * <p>
	 * <b>数据解密。</b>
	 * </p>
	 * 
	 * @param mechanism
	 *            服务加密算法标识
	 * @param deKey
	 *            解密密钥的参考值
	 * @param encryptedData
	 *            待解密数据
	 * @return 解密结果
	 */
	@Override
	public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData) throws PKIException {
		Object obj = mechanism.getParam();
		byte iv[] = null;
		if ((obj != null) && (obj instanceof CBCParam)) {
			CBCParam param = (CBCParam) obj;
			iv = param.getIv();
		}

		HandleResult result = new HandleResult();
		try {
			// MASTERKEY decryption uses the device's internal key; note the argument order differs
			// from symmetricalInternalKeyEncryption, with the ciphertext first and the IV last.
			if ("MASTERKEY".equals(deKey.getKeyType())) {
				this.getJniKits().symmetricalInternalKeyDecryption(1, encryptedData,
						this.getJniEncAlgo(mechanism), 0, iv, result);
				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return result.resultData;
			} else if (mechanism.equals(Mechanisms.SM2_RAW)) {
				// Only keys holding raw bytes are copied; the range covers 32 bytes, indices 7
				// through 38 of the encoded key.
				if (!deKey.getKeyType().equals("SM2_PrivateID")) {
					// bytes 7..39 hold the raw 32-byte private scalar
					this.getJniKits().asymmetricDecryption(
							ArraysUtil.copyOfRange(deKey.getKey(), 7, 39), 4, encryptedData, result);
				}
				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}
				return result.resultData;
			} else if (mechanism.equals(Mechanisms.RSA_PKCS)) {
				// For RSA the key bytes are passed whole, without the JKey2JniKey conversion that
				// RSA_PKCS encryption applies.
				if (!deKey.getKeyType().equals("RSA_PrivateID")) {
					this.getJniKits().asymmetricDecryption(deKey.getKey(), 0, encryptedData, result);
				}
				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}

				return result.resultData;
			} else if (this.isSymmEncMech(mechanism)) {
				String alg = this.getJniEncAlgo(mechanism);
				// As in encrypt, a key ID other than -1 selects the import path, and -1 means the
				// key bytes are used directly.
				if (deKey.getKeyID()!=-1) {
					this.getJniKits().symmetricDecryptImportISK_ECC(alg, deKey.getKey(), (int)deKey.getKeyID(), iv,
							encryptedData, result);
				} else {
					// This call passes 0 as its flag for every symmetric mechanism, and the
					// ciphertext comes before the algorithm name.
					this.getJniKits().symmetricalDecryption(encryptedData, alg, 0, deKey.getKey(), iv, result);
				}

				if (!result.isSuccess()) {
					throw new PKIException("8121",
							"decryption operation failed JNI ERROR CODE: " + result.hexErrorCode() + "(in JSDFLib).");
				}

				return result.resultData;
			}
		} catch (Exception e) {
			throw new PKIException("call JNI decrypt", e);
		}
		// Mechanisms that match no branch are decrypted by the superclass.
		return super.decrypt(mechanism, deKey, encryptedData);
	}

	/**
	 * encryptInit, decryptInit, encrypt and decrypt use this list to pick native symmetric
	 * ciphers; the update and final methods repeat it inline, so the copies must be changed
	 * together.
	 */
	private boolean isSymmEncMech(Mechanism mechanism) {
		return mechanism.equals(Mechanisms.AES_CBC) || mechanism.equals(Mechanisms.AES_ECB)
				|| mechanism.equals(Mechanisms.AES_XTS) || mechanism.equals(Mechanisms.AES_CTR)

				|| mechanism.equals(Mechanisms.DES3_CBC) || mechanism.equals(Mechanisms.DES3_ECB)
				|| mechanism.equals(Mechanisms.DES3_CBC_NOPADDING) || mechanism.equals(Mechanisms.DES3_ECB_NOPADDING)
				|| mechanism.equals(Mechanisms.AES_CBC_NOPADDING) || mechanism.equals(Mechanisms.AES_ECB_NOPADDING)

				|| mechanism.equals(Mechanisms.SM1_CBC) || mechanism.equals(Mechanisms.SM1_ECB)

				|| mechanism.equals(Mechanisms.SM4_CBC) || mechanism.equals(Mechanisms.SM4_ECB)
				|| mechanism.equals(Mechanisms.SM4_XTS) || mechanism.equals(Mechanisms.SM4_CTR)

				|| mechanism.equals(Mechanisms.SF33_CBC) || mechanism.equals(Mechanisms.SF33_ECB)

		;
	}

}
