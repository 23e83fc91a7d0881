package cn.com.talvevo.ida.util.pki.asn1.cfca.util;

import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCATempPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;

/**
 * Helpers for CFCA certificate requests.
 */
public class CFCAUtil {

	private static final byte[] TEMP_KEY_HEADER = { 0, (byte) 0xB4, 0, 0, 0, 1, 0, 0 };

	/**
	 * Builds the CFCA temporary public key from an SM2 public key.
	 * 
	 * @param spki an SM2 key with an uncompressed point (04 || X || Y, 32 bytes each)
	 */
	public static CFCATempPublicKeyInfo paserSubjectPublicKeyInfo2CFCATempPublicKeyInfo(SubjectPublicKeyInfo spki) {
		byte[] point = spki.getPublicKeyData().getBytes();
		if (point.length != 65 || point[0] != 4) {
			throw new IllegalArgumentException("CFCA temporary public key needs an uncompressed SM2 point");
		}
		byte[] key = new byte[136];
		System.arraycopy(TEMP_KEY_HEADER, 0, key, 0, TEMP_KEY_HEADER.length);
		System.arraycopy(point, 1, key, 8, 32);
		System.arraycopy(point, 33, key, 72, 32);
		return new CFCATempPublicKeyInfo(key);
	}
}
