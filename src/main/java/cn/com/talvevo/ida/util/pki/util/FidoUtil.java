/*
 * Converts signature values and public keys between the raw and DER forms that FIDO mechanisms
 * use. The mechanism name decides the form: isDer checks for a "_der" suffix, and any other name
 * is treated as raw. For EC and SM2, raw means r and s are each left-padded to a fixed field width
 * and concatenated; fieldLength gives 48 bytes when the name contains "384", and 32 bytes
 * otherwise. RSA public keys are rebuilt from modulus||exponent using BouncyCastle RSAPublicKey,
 * and spki wraps them in a SubjectPublicKeyInfo.
 */
package cn.com.talvevo.ida.util.pki.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2Result;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.math.BigInteger;

/**
 * FIDO 机制（名称以 _raw/_RAW 或 _der 结尾）的签名值与公钥格式转换：
 * ECDSA/SM2 签名在 r||s 定长拼接（raw）与 DER SEQUENCE{r, s}（der）之间转换；
 * RSA 签名 raw 为签名值本身、der 为其 OCTET STRING 编码；
 * 公钥在标准 SubjectPublicKeyInfo、简单 DER（PKCS#1 RSAPublicKey）与裸数据（椭圆曲线点、RSA 模数||指数）之间转换。
 */
public class FidoUtil {

	/**
	 * 签名值 r、s 按机制输出为 raw 或 der 格式
	 */
	public static byte[] convertSECP(BigInteger r, BigInteger s, Mechanism mechanism) throws PKIException {
		try {
			// In the DER case the work goes to the softsm Util helper, and the field width does
			// not matter.
			if (isDer(mechanism)) {
				return Util.soft2HardSignData(r, s);
			}
			// r and s are normalised to the same width so that a receiver can split the raw value
			// exactly in half.
			int len = fieldLength(mechanism);
			return ArraysUtil.concat(fixed(r, len), fixed(s, len));
		} catch (Exception e) {
			throw new PKIException("8125", "signature value conversion failed", e);
		}
	}

	/**
	 * raw 或 der 格式的签名值还原为 {r, s}
	 */
	public static BigInteger[] deConvertSECP(byte[] signData, Mechanism mechanism) throws PKIException {
		try {
			if (isDer(mechanism)) {
				ASN1Sequence seq = ASN1Sequence.getInstance(signData);
				return new BigInteger[] {ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
						ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()};
			}
			// Raw input is split exactly in half, so a 96-byte P-384 value gives two 48-byte
			// halves; the values are read as unsigned, so a high bit set in r or s never makes
			// them negative.
			int len = signData.length / 2;
			return new BigInteger[] {new BigInteger(1, ArraysUtil.copyOfRange(signData, 0, len)),
					new BigInteger(1, ArraysUtil.copyOfRange(signData, len, signData.length))};
		} catch (Exception e) {
			throw new PKIException("8126", "signature value conversion failed", e);
		}
	}

	/**
	 * 64 字节 r||s 的 SM2 签名值还原为 SM2Result
	 */
	public static SM2Result deConvertSM2(byte[] signData) throws PKIException {
		// An SM2 raw signature is two 32-byte values, so any other length is rejected before the
		// conversion runs.
		if (signData == null || signData.length != 64) {
			throw new PKIException("8126", "SM2 raw signature must be 64 bytes");
		}
		return Util.JitHard2softSignData(signData);
	}

	/**
	 * RSA 签名值按机制输出为 raw 或 der 格式
	 */
	public static byte[] convertRSA(byte[] signData, Mechanism mechanism) throws PKIException {
		// A raw RSA signature is the signature bytes themselves, so the input array is returned
		// without copying.
		if (!isDer(mechanism)) {
			return signData;
		}
		try {
			return new DEROctetString(signData).getEncoded();
		} catch (Exception e) {
			throw new PKIException("8125", "signature value conversion failed", e);
		}
	}

	/**
	 * raw 或 der 格式的 RSA 签名值还原为签名值本身
	 */
	public static byte[] deConvertRSA(byte[] signData, Mechanism mechanism) throws PKIException {
		if (!isDer(mechanism)) {
			return signData;
		}
		try {
			return ASN1OctetString.getInstance(signData).getOctets();
		} catch (Exception e) {
			throw new PKIException("8126", "signature value conversion failed", e);
		}
	}

	/**
	 * 签名值转为本地库的格式：椭圆曲线为 r||s，RSA 为签名值本身
	 */
	public static byte[] deConvert2JNI(byte[] signData, Mechanism mechanism) throws PKIException {
		// Mechanisms starting with "ECDSA" are parsed and then re-emitted as fixed-width r||s
		// whatever their input form, and every other mechanism is handled as RSA.
		if (mechanism.getMechanismType().startsWith("ECDSA")) {
			BigInteger[] rs = deConvertSECP(signData, mechanism);
			int len = fieldLength(mechanism);
			return ArraysUtil.concat(fixed(rs[0], len), fixed(rs[1], len));
		}
		return deConvertRSA(signData, mechanism);
	}

	/**
	 * 椭圆曲线公钥 SubjectPublicKeyInfo 转为未压缩的曲线点
	 */
	public static JKey derKey2RawKey(JKey pubKey) throws PKIException {
		try {
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pubKey.getKey());
			// The key type is kept and only the bytes change: the BIT STRING content of the SPKI
			// becomes the new key, which is the curve point.
			return new JKey(pubKey.getKeyType(), info.getPublicKeyData().getBytes());
		} catch (Exception e) {
			throw new PKIException("8137", "Key type is not legal", e);
		}
	}

	/**
	 * 裸 RSA 公钥（模数||指数，模数长 keyLength 位）转为标准 SubjectPublicKeyInfo
	 */
	public static JKey rawKey2DerKey(JKey pubKey, Mechanism mechanism, int keyLength) throws PKIException {
		try {
			return new JKey(pubKey.getKeyType(), spki(rawRSA(pubKey.getKey(), keyLength)).getEncoded());
		} catch (Exception e) {
			throw new PKIException("8137", "Key type is not legal", e);
		}
	}

	/**
	 * 裸 RSA 公钥（模数||指数）转为简单 DER（PKCS#1 RSAPublicKey）
	 */
	public static JKey rawKey2SimpleDerKey(JKey pubKey, Mechanism mechanism, int keyLength) throws PKIException {
		try {
			return new JKey(pubKey.getKeyType(), rawRSA(pubKey.getKey(), keyLength).getEncoded());
		} catch (Exception e) {
			throw new PKIException("8137", "Key type is not legal", e);
		}
	}

	/**
	 * 简单 DER（PKCS#1 RSAPublicKey）转为标准 SubjectPublicKeyInfo
	 */
	public static JKey simpleDerKey2StandardDerKey4RSA(JKey pubKey, Mechanism mechanism) throws PKIException {
		try {
			return new JKey(pubKey.getKeyType(),
					spki(RSAPublicKey.getInstance(pubKey.getKey())).getEncoded());
		} catch (Exception e) {
			throw new PKIException("8137", "Key type is not legal", e);
		}
	}

	private static RSAPublicKey rawRSA(byte[] raw, int keyLength) {
		// keyLength is given in bits, so 2048 gives 256 modulus bytes, and everything after them
		// is read as the exponent.
		int n = keyLength / 8;
		return new RSAPublicKey(new BigInteger(1, ArraysUtil.copyOfRange(raw, 0, n)),
				new BigInteger(1, ArraysUtil.copyOfRange(raw, n, raw.length)));
	}

	private static SubjectPublicKeyInfo spki(RSAPublicKey key) throws Exception {
		// The algorithm is rsaEncryption with NULL parameters, which is the usual encoding for an
		// RSA SubjectPublicKeyInfo.
		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
				DERNull.INSTANCE), key);
	}

	private static boolean isDer(Mechanism mechanism) {
		// The check ignores case, so "_DER" counts as DER too; any other suffix, including "_raw",
		// means the raw form.
		return mechanism.getMechanismType().toLowerCase().endsWith("_der");
	}

	private static int fieldLength(Mechanism mechanism) {
		return mechanism.getMechanismType().contains("384") ? 48 : 32;
	}

	private static byte[] fixed(BigInteger v, int len) {
		// toByteArray can add a leading zero sign byte, for example 33 bytes for a 32-byte value
		// whose high bit is set, so an oversized value keeps only its last len bytes.
		byte[] b = v.toByteArray();
		if (b.length == len) {
			return b;
		}
		byte[] r = new byte[len];
		if (b.length > len) {
			System.arraycopy(b, b.length - len, r, 0, len);
		} else {
			// Shorter values are left-padded with zeros, for example a 31-byte r becomes one zero
			// byte followed by those 31 bytes.
			System.arraycopy(b, 0, r, len - b.length, b.length);
		}
		return r;
	}
}
