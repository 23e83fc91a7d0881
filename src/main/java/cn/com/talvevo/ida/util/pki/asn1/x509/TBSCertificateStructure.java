/*
 * Parses the to-be-signed part of an X.509 certificate and keeps the original sequence for
 * encoding. The constructor checks whether the optional explicit version is present, records the
 * offset in start, and collects the optional tagged fields at the end. The fixed fields are then
 * read on demand at start plus a fixed index. The version is stored counting from 1, so an absent
 * field means 1.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;

/**
 * TBSCertificate ::= SEQUENCE { version [0] EXPLICIT Version DEFAULT v1, serialNumber,
 * signature AlgorithmIdentifier, issuer Name, validity SEQUENCE { notBefore, notAfter },
 * subject Name, subjectPublicKeyInfo, issuerUniqueID [1] IMPLICIT OPTIONAL,
 * subjectUniqueID [2] IMPLICIT OPTIONAL, extensions [3] EXPLICIT OPTIONAL }.
 * Its encoding is the sequence as parsed.
 */
public class TBSCertificateStructure extends ASN1Encodable {

	private final ASN1Sequence seq;

	/**
	 * The certificate version counted from 1, that is, the encoded integer plus one.
	 */
	private final int version;

	/** Index of serialNumber: 1 with a version field, 0 without. */
	private final int start;

	private DERBitString issuerUniqueId;

	private DERBitString subjectUniqueId;

	private X509Extensions extensions;

	public TBSCertificateStructure(ASN1Sequence seq) {
		this.seq = seq;
		// A tagged first element can only be the [0] version, because serialNumber is an untagged
		// INTEGER.
		if (seq.getObjectAt(0) instanceof ASN1TaggedObject) {
			start = 1;
			// The version tag is explicit, hence true. An encoded 2 gives version 3.
			version = DERInteger.getInstance((ASN1TaggedObject) seq.getObjectAt(0), true).getValue().intValue() + 1;
		} else {
			start = 0;
			version = 1;
		}
		// Six fixed fields follow the version: serial, signature, issuer, validity, subject and
		// key info. The optional fields therefore begin at start + 6, which is index 7 when a
		// version is present. Each of them must carry tag 1, 2 or 3.
		for (int i = start + 6; i < seq.size(); i++) {
			ASN1TaggedObject extra = (ASN1TaggedObject) seq.getObjectAt(i);
			switch (extra.getTagNo()) {
			case 1:
				// The unique IDs are implicit bit strings, so explicit=false.
				issuerUniqueId = DERBitString.getInstance(extra, false);
				break;
			case 2:
				subjectUniqueId = DERBitString.getInstance(extra, false);
				break;
			case 3:
				// Extensions are explicit [3], so the inner object is taken with getObject and
				// then parsed.
				extensions = X509Extensions.getInstance(extra.getObject());
				break;
			default:
				throw new IllegalArgumentException("unknown tag in TBSCertificate: " + extra.getTagNo());
			}
		}
	}

	public int getVersion() {
		return version;
	}

	public DERInteger getSerialNumber() {
		return (DERInteger) seq.getObjectAt(start);
	}

	public AlgorithmIdentifier getSignature() {
		return AlgorithmIdentifier.getInstance(seq.getObjectAt(start + 1));
	}

	public X509Name getIssuer() {
		return X509Name.getInstance(seq.getObjectAt(start + 2));
	}

	public Time getStartDate() {
		// Validity is a sequence at start + 3: element 0 is notBefore and element 1 is notAfter.
		return new Time(ASN1Sequence.getInstance(seq.getObjectAt(start + 3)).getObjectAt(0).getDERObject());
	}

	public Time getEndDate() {
		return new Time(ASN1Sequence.getInstance(seq.getObjectAt(start + 3)).getObjectAt(1).getDERObject());
	}

	public X509Name getSubject() {
		return X509Name.getInstance(seq.getObjectAt(start + 4));
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return SubjectPublicKeyInfo.getInstance(seq.getObjectAt(start + 5));
	}

	/** @return null when absent */
	public DERBitString getIssuerUniqueId() {
		return issuerUniqueId;
	}

	/** @return null when absent */
	public DERBitString getSubjectUniqueId() {
		return subjectUniqueId;
	}

	/** @return null when absent */
	public X509Extensions getExtensions() {
		return extensions;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
