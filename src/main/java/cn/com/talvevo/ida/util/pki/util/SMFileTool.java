/*
 * Builds and reads password-protected SM2 certificate files. genSM2FileFromJIT derives keys from
 * the password and a fresh 16-byte salt, encrypts the private key, MACs the ciphertext and
 * DER-encodes the result together with the certificate. The parseSMFile overloads funnel into the
 * byte[] version, which reverses those steps and stores the certificate and the key in static
 * fields. getCert and getPrvKey read those fields, so they are only meaningful after a parse, and
 * they reflect only the most recent one. deriveKeys, sm4 and mac are shared by both directions, so
 * the order of the key parts must stay the same in both.
 */
package cn.com.talvevo.ida.util.pki.util;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.io.Streams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * SM2 证书文件（.jit/.doublejit 以及导出的 SM2 .p12）的生成与解析。文件是一个 DER 结构：
 * <pre>
 * SM2File ::= SEQUENCE {
 *   version     INTEGER (1),
 *   privateKey  SEQUENCE { salt OCTET STRING, iterations INTEGER, encrypted OCTET STRING, mac OCTET STRING },
 *   certificate OCTET STRING }  -- 证书的 DER 编码
 * </pre>
 * 由口令经 PBKDF2(HMAC-SM3) 导出 SM4 密钥、IV 与 MAC 密钥；私钥用 SM4-CBC 加密，
 * 密文以 HMAC-SM3 校验，口令错误时解析失败。解析结果保存在类中，由 {@link #getCert()}、
 * {@link #getPrvKey()} 取出（与调用方一样按顺序使用，非线程安全）。
 */
public class SMFileTool {

	/**
	 * Written into every new file; when parsing, the count stored in the file is used instead, so
	 * older files still open if this value changes.
	 */
	private static final int ITERATIONS = 2048;

	/**
	 * Static state shared by every caller; it holds the certificate from the latest successful
	 * parse and is null otherwise.
	 */
	private static X509Cert cert;

	private static JKey prvKey;

	/**
	 * 生成 SM2 证书文件内容
	 * @param password 保护口令
	 * @param cert 证书
	 * @param prvKey SM2 私钥
	 * @return 文件内容
	 */
	public static byte[] genSM2FileFromJIT(String password, X509Cert cert, JKey prvKey) throws PKIException {
		if (password == null || cert == null || prvKey == null) {
			throw new PKIException("8140", "Generate SM2 file failed: password, certificate and key are required");
		}
		try {
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			// keys[0] is the SM4 key, keys[1] the IV and keys[2] the MAC key; a fresh salt per
			// file gives a different key set each time.
			byte[][] keys = deriveKeys(password, salt, ITERATIONS);
			byte[] enc = sm4(true, keys, prvKey.getKey());
			ASN1EncodableVector key = new ASN1EncodableVector();
			key.add(new DEROctetString(salt));
			key.add(new ASN1Integer(ITERATIONS));
			key.add(new DEROctetString(enc));
			// The MAC is computed over the ciphertext, so a parse can reject a wrong password
			// before any decryption happens.
			key.add(new DEROctetString(mac(keys[2], enc)));
			ASN1EncodableVector file = new ASN1EncodableVector();
			file.add(new ASN1Integer(1));
			file.add(new DERSequence(key));
			file.add(new DEROctetString(cert.getEncoded()));
			return new DERSequence(file).getEncoded();
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8140", "Generate SM2 file failed", e);
		}
	}

	/**
	 * 解析 SM2 证书文件
	 * @param path 文件路径
	 * @param password 保护口令
	 */
	public static void parseSMFile(String path, String password) throws PKIException {
		try {
			// A missing file shows up as an IOException, which is reported under code 8141 like
			// any other read error.
			parseSMFile(new FileInputStream(path), password);
		} catch (IOException e) {
			throw new PKIException("8141", "Read SM2 file failed: " + path, e);
		}
	}

	/**
	 * 解析 SM2 证书文件（读完后关闭流）
	 */
	public static void parseSMFile(InputStream in, String password) throws PKIException {
		try {
			byte[] data = Streams.readAll(in);
			in.close();
			parseSMFile(data, password);
		} catch (IOException e) {
			throw new PKIException("8141", "Read SM2 file failed", e);
		}
	}

	/**
	 * 解析 SM2 证书文件内容
	 * @throws PKIException 格式错误或口令错误
	 */
	public static void parseSMFile(byte[] data, String password) throws PKIException {
		// Both fields are cleared first, so a failed parse leaves the getters returning null
		// instead of a result from an earlier file.
		cert = null;
		prvKey = null;
		byte[] plain;
		X509Cert c;
		try {
			ASN1Sequence file = ASN1Sequence.getInstance(data);
			ASN1Sequence key = ASN1Sequence.getInstance(file.getObjectAt(1));
			byte[] salt = ASN1OctetString.getInstance(key.getObjectAt(0)).getOctets();
			// intValueExact throws on an iteration count that does not fit in an int, and that
			// error is reported as a parse failure.
			int iterations = ASN1Integer.getInstance(key.getObjectAt(1)).intValueExact();
			byte[] enc = ASN1OctetString.getInstance(key.getObjectAt(2)).getOctets();
			byte[] mac = ASN1OctetString.getInstance(key.getObjectAt(3)).getOctets();
			byte[][] keys = deriveKeys(password, salt, iterations);
			// A MAC mismatch is the only sign of a wrong password, and it is checked with a
			// constant-time comparison before decrypting.
			if (!MessageDigest.isEqual(mac, mac(keys[2], enc))) {
				throw new PKIException("8142", "Parse SM2 file failed: wrong password");
			}
			plain = sm4(false, keys, enc);
			c = new X509Cert(ASN1OctetString.getInstance(file.getObjectAt(2)).getOctets());
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8141", "Parse SM2 file failed", e);
		}
		// The results are stored only after every step has succeeded, so both fields are either
		// set together or left null.
		cert = c;
		prvKey = new JKey("SM2_Private", plain);
	}

	/**
	 * @return 最近一次解析出的证书
	 */
	public static X509Cert getCert() {
		return cert;
	}

	/**
	 * @return 最近一次解析出的私钥
	 */
	public static JKey getPrvKey() {
		return prvKey;
	}

	// PBKDF2-HMAC-SM3 -> {SM4 key, IV, MAC key}
	private static byte[][] deriveKeys(String password, byte[] salt, int iterations) {
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SM3Digest());
		gen.init(password.getBytes(java.nio.charset.StandardCharsets.UTF_8), salt, iterations);
		// 64 bytes are derived: bytes 0 to 16 form the SM4 key, 16 to 32 the CBC IV, and 32 to 64
		// the 32-byte HMAC key.
		byte[] k = ((KeyParameter) gen.generateDerivedParameters(64 * 8)).getKey();
		return new byte[][] {ArraysUtil.copyOfRange(k, 0, 16), ArraysUtil.copyOfRange(k, 16, 32),
				ArraysUtil.copyOfRange(k, 32, 64)};
	}

	private static byte[] sm4(boolean encrypt, byte[][] keys, byte[] in) throws Exception {
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
		c.init(encrypt, new ParametersWithIV(new KeyParameter(keys[0]), keys[1]));
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		n += c.doFinal(out, n);
		// getOutputSize can overestimate, and when decrypting the padding is removed, so the
		// buffer is cut to the number of bytes actually produced.
		return ArraysUtil.copyOf(out, n);
	}

	private static byte[] mac(byte[] key, byte[] data) {
		HMac hmac = new HMac(new SM3Digest());
		hmac.init(new KeyParameter(key));
		hmac.update(data, 0, data.length);
		byte[] out = new byte[hmac.getMacSize()];
		hmac.doFinal(out, 0);
		return out;
	}
}
