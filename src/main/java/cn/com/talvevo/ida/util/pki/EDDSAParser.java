/*
 * Classifies Ed25519, Ed448, X25519 and X448 keys from their DER bytes, and converts Ed25519 keys
 * between DER structures and a flat byte layout. convertEdKey picks a type string from the
 * sequence size and the algorithm OID, and checkEdKey uses it to compare a JKey's declared type
 * with what its bytes hold. The hard-key converters write an ASCII type marker at offset 0, an
 * ASCII decimal length at offset 2 and data from offset 7. The create methods build DER by joining
 * fixed byte prefixes with raw key bytes. The only shared state is the constant pad array.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.ed.EDObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.io.IOException;
import java.util.Enumeration;

public class EDDSAParser {
	/**
	 * Three bytes placed before the 32-byte public key in ed_softKey2HardCustomKey before hex
	 * encoding, which makes the joined value 35 bytes.
	 */
	private static byte[] pad = { 0x04, 0x41, 0x04 };

	/**
	 * Returns a JKey that wraps the input bytes unchanged; only the type string is derived. A
	 * two-element sequence is typed as public, with its algorithm at element 0. A four-element
	 * sequence is typed as private, with its algorithm at element 1. Other sizes throw PK30E0002,
	 * non-sequences throw PK30E0001, and an unlisted OID throws PK30E0003 carrying the OID string.
	 */
	public static JKey convertEdKey(byte[] key) throws PKIException {
		DERObject obj = Parser.writeBytes2DERObj(key);
		if (obj instanceof DERSequence) {
			DERSequence seq = (DERSequence) obj;
			if (seq.size() == 2) {
				AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(seq
						.getObjectAt(0));

					   if (alg.getObjectId().equals(
					          EDObjectIdentifiers.id_Ed25519)) {
					      return new JKey("ED25519_Public",key);
					   } else if (alg.getObjectId().equals(
					          EDObjectIdentifiers.id_Ed448)) {
					      return new JKey("ED448_Public",key);
					   } else if (alg.getObjectId().equals(
					          EDObjectIdentifiers.id_X25519)) {
					      return new JKey("X25519_Public",key);
					   } else if (alg.getObjectId().equals(
					          EDObjectIdentifiers.id_X448)) {
					      return new JKey("X448_Public",key);
					   } else {
						  throw new PKIException(PKI30ExceptionMessage.PK30E0003,
								  alg.getObjectId().getId());
					   }
				
			} else if (seq.size() == 4) {
				AlgorithmIdentifier alg = AlgorithmIdentifier
						.getInstance(seq.getObjectAt(1));
				
				
				   if (alg.getObjectId().equals(
			          EDObjectIdentifiers.id_Ed25519)) {
					   return new JKey("ED25519_Private",key);
				   } else if (alg.getObjectId().equals(
				          EDObjectIdentifiers.id_Ed448)) {
				      return new JKey("ED448_Private",key);
				   } else if (alg.getObjectId().equals(
				          EDObjectIdentifiers.id_X25519)) {
				      return new JKey("X25519_Private",key);
				   } else if (alg.getObjectId().equals(
				          EDObjectIdentifiers.id_X448)) {
				      return new JKey("X448_Private",key);
				   } else {
					  throw new PKIException(PKI30ExceptionMessage.PK30E0003,
							  alg.getObjectId().getId());
				   }
			}else {
				throw new PKIException(PKI30ExceptionMessage.PK30E0002);
			}
		} else {
			throw new PKIException(PKI30ExceptionMessage.PK30E0001);
		}
		
		
		
	}
	
	
	/**
	 * Re-derives the type from the key bytes and throws PK30E0001 naming both types when it
	 * differs from the declared one; a match returns silently.
	 */
	public static void checkEdKey(JKey key) throws PKIException{
		JKey tempKey = convertEdKey(key.getKey());
		if (!key.getKeyType().equals(tempKey.getKeyType())) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0001,
					"key type is " + key.getKeyType()
							+ ", but real type in keyData is "
							+ tempKey.getKeyType());
		}
	}

	/*
	 * 转ED25519私钥为硬件私钥数据类型
	 */
	public static byte[] convertEDPriKey2HardKey(byte[] priKey)
			throws PKIException {
		// Stays null unless a tagged [1] field appears; this is checked only after parsing ends.
		DERBitString bit = null;
		ASN1InputStream dis = new ASN1InputStream(priKey);
		cn.com.talvevo.ida.util.pki.asn1Ext.DERObject derObj;
		try {
			derObj = dis.readObject();
		} catch (Exception ex) {
			throw new PKIException("8137",
					"Constructing a DER object with a byte failed", ex);
		} finally{
			// Runs whether or not parsing failed; errors from closing are swallowed so they can't
			// mask the parse result.
			try {
				dis.close();
			} catch (IOException e) {

			}
		}
		ASN1OctetString pri;
		try {
			if (!(derObj instanceof ASN1Sequence)) {
				throw new PKIException("8137", "ed25519 private key format error");
			}
			ASN1Sequence seq = (ASN1Sequence) derObj;

			Enumeration e = seq.getObjects();

			// skip the version field
			e.nextElement();
			cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier oid = cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier
					.getInstance(e.nextElement());
			// Compares OID strings, so only Ed25519 passes; an Ed448 or X25519 private key is
			// rejected here.
			if(!oid.getObjectId().getId().equals(EDObjectIdentifiers.id_Ed25519.getId())){
				throw new PKIException("8137",
						"ed25519 oid is error, this oid is "+oid.getObjectId().getId());
			}
			pri = DEROctetString.getInstance(e.nextElement());
			// The octets of the private-key field hold another encoded OCTET STRING, which is
			// parsed so that pri ends up with the inner raw key bytes.
			pri = DEROctetString.getInstance(DEROctetString.fromByteArray(pri.getOctets()));
			while (e.hasMoreElements()) {
				ASN1TaggedObject tag = DERTaggedObject.getInstance(e
						.nextElement());
				int tagNo = tag.getTagNo();

				// Tag 1 is read as a non-explicit bit string. An unknown tag throws
				// IllegalArgumentException, which the IOException handler below does not catch, so
				// it escapes unwrapped.
				switch (tagNo) {
				case 0:
					// tag 0 is ignored
					break;
				case 1:
					bit = DERBitString.getInstance(tag, false);
					break;
				default:
					throw new IllegalArgumentException(
							"unknown optional field in private key info");
				}
			}
		} catch (IOException e) {
			throw new PKIException("8137",
					"ed25519 private key format error");
		}
	
		// layout: type "2", length of hex private key at 2, hex private key at 7, then point length and point
		byte[] derprvkey = Hex.encode(pri.getOctets());
		if (bit == null) {
			throw new PKIException("8137",
					"ed25519 private key has no public key");
		}
		byte[] derecpoint = bit.getBytes();
		// Twelve extra bytes are 7 before the hex key plus 5 slots for the point length. For a
		// 32-byte key the hex is 64 bytes, so "64" sits at 2–3 and the hex at 7–70. A 32-byte
		// point then puts "32" at 71–72 and the point at 76–107, for 108 bytes in total. Unused
		// slots stay zero. The point is copied raw, not hex-encoded.
		byte[] key = new byte[derprvkey.length + 12 + derecpoint.length];
		System.arraycopy("2".getBytes(), 0, key, 0, "2".getBytes().length);
		byte[] derprvkeyLen = Integer.toString(derprvkey.length).getBytes();
		byte[] derecpointLen = Integer.toString(derecpoint.length).getBytes();
		System.arraycopy(derprvkeyLen, 0, key, 2, derprvkeyLen.length);
		System.arraycopy(derprvkey, 0, key, 7, derprvkey.length);
		System.arraycopy(derecpointLen, 0, key, derprvkey.length + 7,
				derecpointLen.length);
		System.arraycopy(derecpoint, 0, key, derprvkey.length + 12,
				derecpoint.length);
		return key;
	}

	/**
	 * 将ed25519公钥数据封装为标准公钥结构
	 * 
	 * @param eccPublicKey
	 */
	public static byte[] customData2SoftPublicKey(byte[] eccPublicKey)
			throws PKIException {
		// Uses the Ed25519 OID with no parameters. The input length is not checked.
		cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier algorithmIdentifier = new cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier(
				new DERObjectIdentifier(
						EDObjectIdentifiers.id_Ed25519.getId()));

		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				algorithmIdentifier, eccPublicKey);
		byte[] publicKey = info.getDEREncoded();
		return publicKey;
	}

	/**
	 * 取标准ed25519软件密钥末尾32字节公钥，转换为硬件密钥数据类型
	 * 
	 * @param softKey
	 */
	public static byte[] ed_softKey2HardCustomKey(byte[] softKey)
			throws PKIException {
		// Takes the last 32 bytes, so any prefix structure in softKey is ignored.
		byte[] pub = ArraysUtil.copyOfRange(softKey, softKey.length - 32,
				softKey.length);
		// The 3 pad bytes plus 32 key bytes give 35 bytes, which hex-encode to 70. The buffer is
		// 82 bytes: "1" at 0, "70" at 2–3 and the hex at 7–76, with bytes 77–81 left zero.
		byte[] derecpoint = Hex.encode(ArraysUtil.concat(pad, pub));
		byte[] key = new byte[derecpoint.length + 12];
		System.arraycopy("1".getBytes(), 0, key, 0, "1".getBytes().length);
		byte[] derecpointLen = Integer.toString(derecpoint.length).getBytes();
		System.arraycopy(derecpointLen, 0, key, 2, derecpointLen.length);
		System.arraycopy(derecpoint, 0, key, 7, derecpoint.length);

		return key;
	}

	/**
	 * @param pri
	 *            32byte
	 * @param pub
	 *            32byte或者35 byte
	 */
	public static byte[] createED25519PriKey(byte[] pri, byte[] pub) {
		// No lengths are computed, so the output size follows the inputs: 16 prefix bytes, then
		// pri, then 3 bytes, then 32 public-key bytes. That is 83 bytes for a 32-byte pri.
		byte[] b1 = Hex.decode("3051020101300506032B657004220420");
		byte[] b2 = Hex.decode("812100");
		// A 35-byte pub loses its first 3 bytes, the same length as the pad prefix; any other
		// length is appended unchanged.
		if (pub.length == 35) {
			byte[] tmp = ArraysUtil.copyOfRange(pub, 3, pub.length);
			return ArraysUtil.concat(ArraysUtil.concat(b1, pri),
					ArraysUtil.concat(b2, tmp));
		}
		return ArraysUtil.concat(ArraysUtil.concat(b1, pri),
				ArraysUtil.concat(b2, pub));
	}

	/**
	 * @param pub
	 *            32byte或者35 byte
	 */
	public static byte[] createED25519PubKey(byte[] pub) {
		byte[] b1 = Hex.decode("302A300506032B6570032100");
		// Same trimming rule as createED25519PriKey. With the 12-byte prefix, a 32- or 35-byte pub
		// gives a 44-byte result.
		if (pub.length == 35) {
			byte[] tmp = ArraysUtil.copyOfRange(pub, 3, pub.length);
			return ArraysUtil.concat(b1, tmp);
		}
		return ArraysUtil.concat(b1, pub);
	}

}
