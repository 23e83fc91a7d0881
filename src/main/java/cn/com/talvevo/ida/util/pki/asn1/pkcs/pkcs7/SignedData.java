/*
 * Represents PKCS#7 signed data, either built from its six parts or parsed from a sequence, and
 * toBC re-encodes it field by field. Parsing reads the three fixed fields in order, then sorts the
 * remaining elements by kind. Tagged [0] and [1] objects become the certificates and CRLs, and an
 * untagged element becomes the signer infos. Certificates and CRLs are null when absent and are
 * then left out of the encoding.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

import java.util.Enumeration;

/**
 * SignedData ::= SEQUENCE { version INTEGER, digestAlgorithms SET, contentInfo ContentInfo,
 * certificates [0] IMPLICIT SET OPTIONAL, crls [1] IMPLICIT SET OPTIONAL, signerInfos SET }
 */
public class SignedData extends ASN1Encodable {

	private final DERInteger version;

	private final ASN1Set digestAlgorithms;

	private final ContentInfo contentInfo;

	/**
	 * These three are not final because the parsing constructor sets them only when a matching
	 * element occurs. A sequence with no untagged tail leaves signerInfos null.
	 */
	private ASN1Set certificates;

	private ASN1Set crls;

	private ASN1Set signerInfos;

	/**
	 * @param certificates may be null
	 * @param crls may be null
	 */
	public SignedData(DERInteger version, ASN1Set digestAlgorithms, ContentInfo contentInfo, ASN1Set certificates,
			ASN1Set crls, ASN1Set signerInfos) {
		this.version = version;
		this.digestAlgorithms = digestAlgorithms;
		this.contentInfo = contentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	public SignedData(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		// The first three elements are taken in order without checks; a wrong type in those
		// positions raises ClassCastException.
		version = (DERInteger) e.nextElement();
		digestAlgorithms = (ASN1Set) e.nextElement();
		contentInfo = ContentInfo.getInstance(e.nextElement());
		// Example tail: a [0] set, a [1] set and a SET give certificates, crls and signerInfos. If
		// several untagged elements appear, the last one is kept.
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = (ASN1TaggedObject) o;
				switch (tagged.getTagNo()) {
				case 0:
					// Both sets use implicit tagging, so explicit=false reads the tagged object's
					// content as the set itself.
					certificates = ASN1Set.getInstance(tagged, false);
					break;
				case 1:
					crls = ASN1Set.getInstance(tagged, false);
					break;
				default:
					// Any other tag number stops parsing with an exception.
					throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
				}
			} else {
				signerInfos = (ASN1Set) o;
			}
		}
	}

	public static SignedData getInstance(Object obj) {
		if (obj == null || obj instanceof SignedData) {
			return (SignedData) obj;
		}
		return new SignedData(ASN1Sequence.getInstance(obj));
	}

	public DERInteger getVersion() {
		return version;
	}

	public ASN1Set getDigestAlgorithms() {
		return digestAlgorithms;
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	/** @return null when absent */
	public ASN1Set getCertificates() {
		return certificates;
	}

	/** @return null when absent */
	public ASN1Set getCRLs() {
		return crls;
	}

	public ASN1Set getSignerInfos() {
		return signerInfos;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bc(version));
		v.add(bc(digestAlgorithms));
		v.add(bc(contentInfo));
		if (certificates != null) {
			// explicit=false re-creates the implicit [0] and [1] tags that parsing unwrapped. The
			// fields keep the order version, digests, content, certificates, CRLs, signers.
			v.add(new DLTaggedObject(false, 0, bc(certificates)));
		}
		if (crls != null) {
			v.add(new DLTaggedObject(false, 1, bc(crls)));
		}
		v.add(bc(signerInfos));
		return new DLSequence(v);
	}
}
