/*
 * Converts between DER bytes and ASN.1 objects, strips PEM and BASE64 text down to its content,
 * and maps JKey objects (a type string such as RSA_Public plus encoded bytes) to and from
 * BC-backed Java keys. A key type is read by its suffix: _Public, _Private, or anything else,
 * which is treated as a secret key. The prefix before the underscore chooses the KeyFactory.
 * Public keys go through spkiBytes, which also accepts bare SM2 points. SM2 private keys are
 * rebuilt from d; other private keys must already be PKCS#8.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROutputStream;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * 编码与密钥格式转换：DER 字节与 ASN.1 对象互转，PEM/BASE64 识别，
 * 以及 JKey（公钥为 SubjectPublicKeyInfo、私钥为 PKCS#8 的 DER 编码；SM2 私钥按软算法库的格式）
 * 与 Java 密钥对象之间的转换。
 */
public class Parser {

	/**
	 * The provider name used by every KeyFactory lookup. keyFactory registers BouncyCastle under
	 * this name when no provider of that name is installed yet.
	 */
	private static final String PROVIDER = "BC";

	/**
	 * The BC name of the SM2 curve, used both to rebuild SM2 private keys from d and to decode
	 * bare SM2 public points.
	 */
	private static final String SM2_CURVE = "sm2p256v1";

	/**
	 * 把 DER 编码解析为 ASN.1 对象
	 */
	public static DERObject writeBytes2DERObj(byte[] data) throws PKIException {
		try {
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(data));
			try {
				DERObject obj = ais.readObject();
				// An input that holds no object is reported as 8165 instead of being returned as
				// null.
				if (obj == null) {
					throw new PKIException("8165", "No ASN.1 object in the data");
				}
				return obj;
			} finally {
				ais.close();
			}
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8165", "Constructing a DER object with a byte failed", e);
		}
	}

	/**
	 * 把 ASN.1 对象编码为 DER
	 */
	public static byte[] writeDERObj2Bytes(DEREncodable obj) throws PKIException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DEROutputStream dos = new DEROutputStream(bos);
			dos.writeObject(obj);
			dos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			throw new PKIException("8166", "DER object to byte [] array failed", e);
		}
	}

	/**
	 * 去掉 PEM 的头尾行，返回其中的 BASE64 内容；不是 PEM 时原样返回
	 */
	public static byte[] decodePem(byte[] data) {
		// ISO-8859-1 maps each byte to exactly one char, so indexes in the text match byte offsets
		// and the body converts back byte for byte.
		String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
		int begin = text.indexOf("-----BEGIN");
		if (begin < 0) {
			return data;
		}
		// Skips the closing dashes of the BEGIN line and the newline after them, so for
		// "-----BEGIN CERTIFICATE-----\nMIIB" the body starts at M. Without closing dashes,
		// indexOf gives -1 and the newline search starts at index 4.
		int bodyStart = text.indexOf('\n', text.indexOf("-----", begin + 10) + 5);
		int end = text.indexOf("-----END", begin);
		// The input is returned unchanged when no newline precedes the body or no END marker
		// follows it.
		if (bodyStart < 0 || end < 0 || end < bodyStart) {
			return data;
		}
		// The result is still BASE64 text with line breaks and spaces removed; the caller must
		// still decode it.
		return convertBase64(text.substring(bodyStart + 1, end).getBytes(
				java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/**
	 * 是否为 BASE64 文本（只含 BASE64 字符与空白）
	 */
	public static boolean isBase64Encode(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		int chars = 0;
		for (byte b : data) {
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
					|| b == '+' || b == '/' || b == '=') {
				chars++;
			} else if (b != '\r' && b != '\n' && b != ' ' && b != '\t') {
				return false;
			}
		}
		// Whitespace alone does not count as BASE64, so " \r\n" gives false. Padding and length
		// are not checked, so "A=" gives true.
		return chars > 0;
	}

	/**
	 * 去掉 BASE64 文本中的换行与空白
	 */
	public static byte[] convertBase64(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		for (byte b : data) {
			if (b != '\r' && b != '\n' && b != ' ' && b != '\t') {
				bos.write(b);
			}
		}
		return bos.toByteArray();
	}

	public static boolean isEqualArray(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * 主题公钥信息转为公钥 JKey（密钥数据为 SubjectPublicKeyInfo 的 DER 编码）
	 */
	public static JKey SPKI2Key(SubjectPublicKeyInfo spki) throws PKIException {
		byte[] der = writeDERObj2Bytes(spki);
		org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info =
				org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(der);
		// keyAlg supplies the type prefix, so an rsaEncryption key becomes RSA_Public; the stored
		// bytes are the full SPKI DER.
		return new JKey(keyAlg(info.getAlgorithm()) + "_Public", der);
	}

	/**
	 * 公钥 JKey 转为主题公钥信息
	 */
	public static SubjectPublicKeyInfo key2SPKI(JKey pubKey) throws PKIException {
		return SubjectPublicKeyInfo.getInstance(writeBytes2DERObj(spkiBytes(pubKey)));
	}

	/**
	 * 按密钥类型转为 Java 公钥、私钥或对称密钥
	 */
	public static Key convertKey(JKey key) throws PKIException {
		// Dispatch is by suffix only, so a type such as "SM4", or any type without _Public or
		// _Private, becomes a SecretKeySpec over the raw bytes.
		String type = key.getKeyType();
		if (type.endsWith("_Public")) {
			return convertPublicKey(key);
		}
		if (type.endsWith("_Private")) {
			return convertPrivateKey(key);
		}
		return convertSecretKey(key);
	}

	public static Key convertSecretKey(JKey key) {
		return new SecretKeySpec(key.getKey(), key.getKeyType());
	}

	/**
	 * 公钥 JKey 转为 Java 公钥（BC 实现）
	 */
	public static PublicKey convertPublicKey(JKey key) throws PKIException {
		try {
			// A bare SM2 point is wrapped into SPKI first; the factory for the type prefix then
			// parses the X.509 encoding.
			return keyFactory(key.getKeyType()).generatePublic(
					new X509EncodedKeySpec(spkiBytes(key)));
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8130", "Convert public key failed", e);
		}
	}

	/**
	 * 私钥 JKey 转为 Java 私钥（BC 实现）。SM2 私钥由软算法库取出私钥值 d 后按 sm2p256v1 曲线构造。
	 */
	public static PrivateKey convertPrivateKey(JKey key) throws PKIException {
		try {
			KeyFactory kf = keyFactory(key.getKeyType());
			if (key.getKeyType().startsWith("SM2")) {
				// This branch is chosen by prefix, so every SM2 type passed here takes it. Every
				// other type must hold PKCS#8 DER.
				BigInteger d = Util.getPrivKeyD(key);
				ECNamedCurveParameterSpec spec = org.bouncycastle.jce.ECNamedCurveTable
						.getParameterSpec(SM2_CURVE);
				return kf.generatePrivate(new ECPrivateKeySpec(d, spec));
			}
			return kf.generatePrivate(new PKCS8EncodedKeySpec(key.getKey()));
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8131", "Convert private key failed", e);
		}
	}

	/**
	 * 把硬件（GM/T 0018 RSArefPublicKey / RSArefPrivateKey 结构）格式的 RSA 密钥转为
	 * SubjectPublicKeyInfo / PKCS#8 编码；已是 DER 编码时原样返回
	 */
	public static JKey convert2RSAPKCS8Key(JKey key) throws PKIException {
		byte[] k = key.getKey();
		// A leading 0x30 is the DER SEQUENCE tag and is taken to mean the key is already encoded.
		if (k.length > 0 && k[0] == 0x30) {
			return key;
		}
		try {
			AlgorithmIdentifier rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
					DERNull.INSTANCE);
			if (key.getKeyType().endsWith("_Public")) {
				// After a 4-byte header, the modulus and the exponent fill equal fields. For
				// example, 260 bytes gives two 128-byte numbers.
				int l = (k.length - 4) / 2;
				RSAPublicKey pub = new RSAPublicKey(num(k, 4, l), num(k, 4 + l, l));
				return new JKey(key.getKeyType(),
						new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(rsa, pub).getEncoded());
			}
			// The header is followed by three full-length numbers (m, e, d) and five half-length
			// ones. That is 3l + 5l/2 = 11l/2 bytes, so l = (size - 4) * 2 / 11. For example, 1412
			// bytes gives l = 256 and h = 128.
			int l = (k.length - 4) * 2 / 11;
			int h = l / 2;
			int off = 4;
			BigInteger m = num(k, off, l);
			// off is advanced inside each call, so the fields are read back to back in the order
			// m, e, d, p, q, dp, dq, coef.
			BigInteger e = num(k, off += l, l);
			BigInteger d = num(k, off += l, l);
			BigInteger p = num(k, off += l, h);
			BigInteger q = num(k, off += h, h);
			BigInteger dp = num(k, off += h, h);
			BigInteger dq = num(k, off += h, h);
			BigInteger coef = num(k, off += h, h);
			RSAPrivateKey prv = new RSAPrivateKey(m, e, d, p, q, dp, dq, coef);
			return new JKey(key.getKeyType(), new PrivateKeyInfo(rsa, prv).getEncoded());
		} catch (Exception ex) {
			throw new PKIException("8132", "Convert RSA key failed", ex);
		}
	}

	/**
	 * @return 密钥长度（位）：RSA 为模长，椭圆曲线为域长，对称密钥为字节数×8
	 */
	public static int getKeyLength(JKey key) throws PKIException {
		String type = key.getKeyType();
		if (type.startsWith("SM2")) {
			return 256;
		}
		if (!type.endsWith("_Public") && !type.endsWith("_Private")) {
			// Symmetric keys report their raw length, so a 16-byte key gives 128.
			return key.getKey().length * 8;
		}
		Key k = convertKey(key);
		if (k instanceof RSAKey) {
			return ((RSAKey) k).getModulus().bitLength();
		}
		if (k instanceof ECKey) {
			// EC keys report their field size, for example 256 for a key on secp256r1.
			return ((ECKey) k).getParams().getCurve().getField().getFieldSize();
		}
		if (k instanceof DSAKey) {
			return ((DSAKey) k).getParams().getP().bitLength();
		}
		throw new PKIException("8137", "Key type is not legal");
	}

	/**
	 * @return PKCS#8 椭圆曲线私钥的曲线名，如 secp256r1；不是具名曲线时为 null
	 */
	public static String getPrivateType(byte[] pkcs8) throws PKIException {
		try {
			// A name is returned only when the parameters are a named-curve OID; explicit curve
			// parameters give null.
			return curveName(PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm());
		} catch (Exception e) {
			throw new PKIException("8137", "Key type is not legal", e);
		}
	}

	/**
	 * @return 椭圆曲线公钥（SubjectPublicKeyInfo）的曲线名；不是具名曲线时为 null
	 */
	public static String getPublicKeyType(byte[] spki) throws PKIException {
		try {
			return curveName(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(spki)
					.getAlgorithm());
		} catch (Exception e) {
			throw new PKIException("8137", "Key type is not legal", e);
		}
	}

	private static String curveName(AlgorithmIdentifier alg) {
		if (alg.getParameters() instanceof ASN1ObjectIdentifier) {
			return ECNamedCurveTable.getName((ASN1ObjectIdentifier) alg.getParameters());
		}
		return null;
	}

	// Key type prefix of a public key algorithm.
	private static String keyAlg(AlgorithmIdentifier alg) throws PKIException {
		ASN1ObjectIdentifier oid = alg.getAlgorithm();
		if (oid.equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return "RSA";
		}
		// SM2 is recognised either by the SM2 curve OID used as the algorithm, or by the generic
		// EC OID with that curve as its parameter. This check must come before the plain ECDSA
		// check, which would otherwise claim such keys.
		if (oid.equals(GMObjectIdentifiers.sm2p256v1)
				|| (oid.equals(X9ObjectIdentifiers.id_ecPublicKey)
						&& GMObjectIdentifiers.sm2p256v1.equals(alg.getParameters()))) {
			return "SM2";
		}
		if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
			return "ECDSA";
		}
		if (oid.equals(X9ObjectIdentifiers.id_dsa)) {
			return "DSA";
		}
		// The remaining curve OIDs are compared as dotted strings; any OID not listed fails with
		// 8137.
		String id = oid.getId();
		if ("1.3.101.110".equals(id)) {
			return "X25519";
		}
		if ("1.3.101.111".equals(id)) {
			return "X448";
		}
		if ("1.3.101.112".equals(id)) {
			return "ED25519";
		}
		if ("1.3.101.113".equals(id)) {
			return "ED448";
		}
		throw new PKIException("8137", "Key type is not legal: " + id);
	}

	// SubjectPublicKeyInfo encoding of a public key; a bare SM2 point (x||y or 04||x||y) is wrapped.
	private static byte[] spkiBytes(JKey key) throws PKIException {
		byte[] k = key.getKey();
		if (k.length > 0 && k[0] == 0x30) {
			return k;
		}
		if (!key.getKeyType().startsWith("SM2") || (k.length != 64 && k.length != 65)) {
			throw new PKIException("8137", "Key type is not legal");
		}
		try {
			// A 65-byte point is used as given; a 64-byte point gets the 0x04 uncompressed prefix.
			byte[] point = k.length == 65 ? k : ArraysUtil.concat(new byte[] {0x04}, k);
			ECNamedCurveParameterSpec spec = org.bouncycastle.jce.ECNamedCurveTable
					.getParameterSpec(SM2_CURVE);
			KeyFactory kf = keyFactory("SM2_Public");
			PublicKey pub = kf.generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(point), spec));
			org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info =
					org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(pub.getEncoded());
			// The key is re-encoded with the id_ecPublicKey algorithm and sm2p256v1 parameters, so
			// that keyAlg later reads its type back as SM2 whatever label BC put in its own
			// encoding.
			return new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
					new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
					info.getPublicKeyData().getBytes()).getEncoded();
		} catch (Exception e) {
			throw new PKIException("8130", "Convert public key failed", e);
		}
	}

	private static KeyFactory keyFactory(String keyType) throws Exception {
		// Registering on demand lets conversions work without any earlier provider setup, and the
		// check keeps a second BC provider from being added.
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		// The part before the first underscore names the algorithm; SM2, ECDSA and ECIES all use
		// BC's EC factory. A type with no underscore throws here, and callers wrap that as a
		// PKIException.
		String alg = keyType.substring(0, keyType.indexOf('_'));
		if ("SM2".equals(alg) || "ECDSA".equals(alg) || "ECIES".equals(alg)) {
			alg = "EC";
		}
		return KeyFactory.getInstance(alg, PROVIDER);
	}

	private static BigInteger num(byte[] b, int off, int len) {
		// The slice is read as an unsigned big-endian number, so a leading 0x80 byte does not make
		// it negative.
		return new BigInteger(1, Arrays.copyOfRange(b, off, off + len));
	}
}
