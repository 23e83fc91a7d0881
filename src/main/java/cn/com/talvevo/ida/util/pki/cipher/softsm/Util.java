package cn.com.talvevo.ida.util.pki.cipher.softsm;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * SM2 data formats. Keys: an SM2 public key is kept as a SubjectPublicKeyInfo (also read: the
 * point 04||x||y or x||y); an SM2 private key is kept as the 32-byte value d (also read: the
 * 64-byte device form with d in the last 32 bytes, PKCS#8, SEC1 ECPrivateKey). Signatures: DER
 * SEQUENCE {r, s} ("hard" form) or 64-byte r||s. Ciphertexts: the GM/T 0009 SM2Cipher DER
 * SEQUENCE {x, y, hash C3, cipher C2}.
 */
public class Util {

	private Util() {
	}

	public static byte[] byteconvert32(BigInteger n) {
		return BigIntegers.asUnsignedByteArray(32, n);
	}

	public static byte[] byteconvert48(BigInteger n) {
		return BigIntegers.asUnsignedByteArray(48, n);
	}

	/** DER SEQUENCE {INTEGER r, INTEGER s}. */
	public static byte[] soft2HardSignData(BigInteger r, BigInteger s) throws PKIException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(r));
		v.add(new ASN1Integer(s));
		try {
			return new DERSequence(v).getEncoded();
		} catch (Exception e) {
			throw new PKIException("8125", "signature encoding failed", e);
		}
	}

	/** (r, s) of a DER SEQUENCE {INTEGER r, INTEGER s}. */
	public static SM2Result Hard2softSignData(byte[] signData) throws PKIException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(signData);
			if (seq.size() != 2) {
				throw new IllegalArgumentException("not two integers");
			}
			SM2Result ret = new SM2Result();
			ret.r = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
			ret.s = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
			return ret;
		} catch (Exception e) {
			throw new PKIException("8126", "SM2 signature value is not DER (r, s)", e);
		}
	}

	/** (r, s) of a 64-byte r||s or of a DER SEQUENCE {r, s}. */
	public static SM2Result JitHard2softSignData(byte[] signData) throws PKIException {
		if (signData != null && signData.length == 64) {
			SM2Result ret = new SM2Result();
			ret.r = new BigInteger(1, copy(signData, 0, 32));
			ret.s = new BigInteger(1, copy(signData, 32, 64));
			return ret;
		}
		return Hard2softSignData(signData);
	}

	/** The uncompressed point 04||x||y of an SM2 public key. */
	public static byte[] hardKey2SoftPubKey(JKey key) throws PKIException {
		byte[] k = key == null ? null : key.getKey();
		if (k != null && k.length == 65 && k[0] == 0x04) {
			return k;
		}
		if (k != null && k.length == 64) {
			byte[] p = new byte[65];
			p[0] = 0x04;
			System.arraycopy(k, 0, p, 1, 64);
			return p;
		}
		try {
			byte[] p = SubjectPublicKeyInfo.getInstance(k).getPublicKeyData().getBytes();
			SM2.Instance().ecc_curve.decodePoint(p);
			return p;
		} catch (Exception e) {
			throw new PKIException("8130", "SM2 public key format is not supported", e);
		}
	}

	/** The value d of an SM2 private key, checked to lie in [1, n-1]. */
	public static BigInteger hardKey2SoftPrivKey(JKey key) throws PKIException {
		byte[] k = key == null ? null : key.getKey();
		BigInteger d;
		try {
			if (k.length == 32 || (k.length == 33 && k[0] == 0)) {
				d = new BigInteger(1, k);
			} else if (k.length == 64) {
				d = new BigInteger(1, copy(k, 32, 64));
			} else {
				ASN1Sequence seq = ASN1Sequence.getInstance(k);
				if (seq.getObjectAt(1) instanceof ASN1Sequence) {
					d = ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(seq).parsePrivateKey()).getKey();
				} else {
					d = ECPrivateKey.getInstance(seq).getKey();
				}
			}
		} catch (Exception e) {
			throw new PKIException("8131", "SM2 private key format is not supported", e);
		}
		if (d.signum() <= 0 || d.compareTo(SM2.Instance().ecc_bc_spec.getN()) >= 0) {
			throw new PKIException("8131", "SM2 private key is out of range");
		}
		return d;
	}

	public static BigInteger getPrivKeyD(JKey key) throws PKIException {
		return hardKey2SoftPrivKey(key);
	}

	/** The SM2 private key JKey of the value d. */
	public static JKey getPrvKey(byte[] d) throws PKIException {
		BigInteger v = hardKey2SoftPrivKey(new JKey("SM2_Private", d));
		return new JKey("SM2_Private", byteconvert32(v));
	}

	/** The soft form of a generated SM2 key pair. */
	public static JKeyPair getSM2Key(ECPublicKeyParameters pub, ECPrivateKeyParameters prv) throws PKIException {
		try {
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
					new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
					pub.getQ().getEncoded(false));
			return new JKeyPair(new JKey("SM2_Public", spki.getEncoded()),
					new JKey("SM2_Private", byteconvert32(prv.getD())));
		} catch (Exception e) {
			throw new PKIException("8111", "An asymmetric key pair failed", e);
		}
	}

	/** The PKCS#1 RSAPrivateKey of an RSA private key given as PKCS#8 (PKCS#1 stays as it is). */
	public static byte[] hardKey2SoftPrivKey_RSA(JKey key) throws PKIException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(key.getKey());
			if (seq.getObjectAt(1) instanceof ASN1Sequence) {
				return PrivateKeyInfo.getInstance(seq).parsePrivateKey().toASN1Primitive().getEncoded();
			}
			return key.getKey();
		} catch (Exception e) {
			throw new PKIException("8131", "RSA private key format is not supported", e);
		}
	}

	/** SM2Cipher DER: SEQUENCE {INTEGER x, INTEGER y, OCTET STRING c3, OCTET STRING c2}. */
	public static byte[] encedDataEncode(ECPoint c1, byte[] c3, byte[] c2) throws PKIException {
		ECPoint p = c1.normalize();
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(p.getAffineXCoord().toBigInteger()));
		v.add(new ASN1Integer(p.getAffineYCoord().toBigInteger()));
		v.add(new DEROctetString(c3));
		v.add(new DEROctetString(c2));
		try {
			return new DERSequence(v).getEncoded();
		} catch (Exception e) {
			throw new PKIException("8120", "encryption failed", e);
		}
	}

	/** x and y of C1. */
	public static List<BigInteger> getXY(byte[] enc) throws PKIException {
		ASN1Sequence seq = cipherSeq(enc);
		List<BigInteger> xy = new ArrayList<BigInteger>();
		xy.add(ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue());
		xy.add(ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
		return xy;
	}

	/** C3. */
	public static byte[] getHash(byte[] enc) throws PKIException {
		return ASN1OctetString.getInstance(cipherSeq(enc).getObjectAt(2)).getOctets();
	}

	/** C2. */
	public static byte[] getEnc(byte[] enc) throws PKIException {
		return ASN1OctetString.getInstance(cipherSeq(enc).getObjectAt(3)).getOctets();
	}

	private static ASN1Sequence cipherSeq(byte[] enc) throws PKIException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(enc);
			if (seq.size() != 4) {
				throw new IllegalArgumentException("SM2Cipher has 4 fields");
			}
			return seq;
		} catch (Exception e) {
			throw new PKIException("8121", "SM2 ciphertext is not an SM2Cipher structure", e);
		}
	}

	private static byte[] copy(byte[] b, int from, int to) {
		byte[] r = new byte[to - from];
		System.arraycopy(b, from, r, 0, r.length);
		return r;
	}
}
