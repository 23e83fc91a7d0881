/*
 * Represents a PKCS#7 signer info, built from its seven parts or parsed from a sequence, and toBC
 * encodes it back field by field. The two attribute sets are optional and carry implicit [0] and
 * [1] tags. Parsing tells whether authenticated attributes are present by whether the fourth
 * element is tagged. getInstance passes null and existing instances through and parses anything
 * else. The issuer and serial number are kept as a plain encodable and turned into a sequence only
 * when read.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

import java.util.Enumeration;

/**
 * SignerInfo ::= SEQUENCE { version INTEGER, issuerAndSerialNumber SEQUENCE { issuer Name,
 * serialNumber INTEGER }, digestAlgorithm, authenticatedAttributes [0] IMPLICIT SET OPTIONAL,
 * digestEncryptionAlgorithm, encryptedDigest OCTET STRING,
 * unauthenticatedAttributes [1] IMPLICIT SET OPTIONAL }
 */
public class SignerInfo extends ASN1Encodable {

	private final DERInteger version;

	/**
	 * Kept as DEREncodable so the building constructor accepts any encodable;
	 * getIssuerAndSerialNumber converts it to a sequence on each call.
	 */
	private final DEREncodable issuerAndSerialNumber;

	private final AlgorithmIdentifier digAlgorithm;

	private final ASN1Set authenticatedAttributes;

	private final AlgorithmIdentifier digEncryptionAlgorithm;

	private final DEROctetString encryptedDigest;

	private final ASN1Set unauthenticatedAttributes;

	/**
	 * @param authenticatedAttributes may be null
	 * @param unauthenticatedAttributes may be null
	 */
	public SignerInfo(DERInteger version, DEREncodable issuerAndSerialNumber, AlgorithmIdentifier digAlgorithm,
			ASN1Set authenticatedAttributes, AlgorithmIdentifier digEncryptionAlgorithm, DEROctetString encryptedDigest,
			ASN1Set unauthenticatedAttributes) {
		this.version = version;
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.digAlgorithm = digAlgorithm;
		this.authenticatedAttributes = authenticatedAttributes;
		this.digEncryptionAlgorithm = digEncryptionAlgorithm;
		this.encryptedDigest = encryptedDigest;
		this.unauthenticatedAttributes = unauthenticatedAttributes;
	}

	public SignerInfo(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		// The first three elements are fixed: version, issuer and serial, then digest algorithm.
		version = (DERInteger) e.nextElement();
		issuerAndSerialNumber = ASN1Sequence.getInstance(e.nextElement());
		digAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		// The fourth element decides the layout. A tagged object means authenticated attributes
		// are present and the digest encryption algorithm comes next; otherwise this element is
		// that algorithm. Example: five untagged elements give version, issuer, digest algorithm,
		// encryption algorithm and digest, with both attribute sets null.
		Object obj = e.nextElement();
		if (obj instanceof ASN1TaggedObject) {
			// explicit=false because the authenticated attributes are IMPLICIT [0]: the tag takes
			// the place of the SET tag.
			authenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) obj, false);
			digEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		} else {
			authenticatedAttributes = null;
			digEncryptionAlgorithm = AlgorithmIdentifier.getInstance(obj);
		}
		// The encrypted digest follows the algorithm in both layouts.
		encryptedDigest = DEROctetString.getInstance(e.nextElement());
		// Any element after the digest is read as the implicit [1] unauthenticated attributes.
		// Only one is read, and any further elements are ignored.
		unauthenticatedAttributes = e.hasMoreElements()
				? ASN1Set.getInstance((ASN1TaggedObject) e.nextElement(), false) : null;
	}

	public static SignerInfo getInstance(Object obj) {
		if (obj == null || obj instanceof SignerInfo) {
			return (SignerInfo) obj;
		}
		return new SignerInfo(ASN1Sequence.getInstance(obj));
	}

	public DERInteger getVersion() {
		return version;
	}

	public ASN1Sequence getIssuerAndSerialNumber() {
		// Converts on each call, accepting whatever encodable the building constructor was given.
		return ASN1Sequence.getInstance(issuerAndSerialNumber);
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return digAlgorithm;
	}

	/** @return null when absent */
	public ASN1Set getAuthenticatedAttributes() {
		return authenticatedAttributes;
	}

	public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return digEncryptionAlgorithm;
	}

	public DEROctetString getEncryptedDigest() {
		return encryptedDigest;
	}

	/** @return null when absent */
	public ASN1Set getUnauthenticatedAttributes() {
		return unauthenticatedAttributes;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bc(version));
		v.add(bc(issuerAndSerialNumber));
		v.add(bc(digAlgorithm));
		if (authenticatedAttributes != null) {
			// Re-creates the implicit [0] tag, so the parser's tagged-element test finds the
			// attributes again.
			v.add(new DLTaggedObject(false, 0, bc(authenticatedAttributes)));
		}
		v.add(bc(digEncryptionAlgorithm));
		v.add(bc(encryptedDigest));
		if (unauthenticatedAttributes != null) {
			// An implicit [1] as the last element matches the parser's read of a trailing element.
			v.add(new DLTaggedObject(false, 1, bc(unauthenticatedAttributes)));
		}
		return new DLSequence(v);
	}
}
