/*
 * Models the PKCS#10 request info: subject name, public key info and optional attributes, either
 * built from parts or parsed from a sequence. When parsed, the original sequence is kept so
 * getVerifyDERObject returns exactly the structure that was signed rather than one rebuilt by
 * toBC. When built, seq is null and the rebuilt form is used. The version is never stored: parsing
 * skips element 0 and encoding always writes 0.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * CertificationRequestInfo ::= SEQUENCE { version INTEGER (0), subject Name,
 * subjectPKInfo SubjectPublicKeyInfo, attributes [0] IMPLICIT SET OF Attribute }
 */
public class CertificationRequestInfo extends ASN1Encodable {

	private final X509Name subject;

	private final SubjectPublicKeyInfo subjectPKInfo;

	private final ASN1Set attributes;

	/** The sequence as parsed, or null for one built here. */
	private final ASN1Sequence seq;

	/**
	 * @param attributes may be null (then left out)
	 */
	public CertificationRequestInfo(X509Name subject, SubjectPublicKeyInfo pkInfo, ASN1Set attributes) {
		if (subject == null || pkInfo == null) {
			throw new IllegalArgumentException("Not all mandatory fields set in CertificationRequestInfo generator.");
		}
		this.subject = subject;
		this.subjectPKInfo = pkInfo;
		this.attributes = attributes;
		this.seq = null;
	}

	public CertificationRequestInfo(ASN1Sequence seq) {
		this.seq = seq;
		this.subject = X509Name.getInstance(seq.getObjectAt(1));
		this.subjectPKInfo = SubjectPublicKeyInfo.getInstance(seq.getObjectAt(2));
		// The attributes sit at index 3 under an implicit [0] tag, so the tagged object is
		// unwrapped with explicit=false. A three-element sequence leaves them null.
		this.attributes = seq.size() > 3 ? ASN1Set.getInstance((ASN1TaggedObject) seq.getObjectAt(3), false) : null;
	}

	public X509Name getSubject() {
		return subject;
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return subjectPKInfo;
	}

	public ASN1Set getAttributes() {
		return attributes;
	}

	/** The object the request signature was made over: the sequence as parsed, if parsed. */
	public DERObject getVerifyDERObject() {
		// Returning the parsed sequence makes signature checks run over the structure as received
		// rather than over the one toBC produces.
		return seq != null ? seq : getDERObject();
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The version is always written as 0, whatever the parsed sequence held.
		v.add(new ASN1Integer(0));
		v.add(bc(subject));
		v.add(bc(subjectPKInfo));
		if (attributes != null) {
			// explicit=false gives the [0] IMPLICIT tagging of the attributes field. Null
			// attributes leave the sequence at three elements.
			v.add(new DLTaggedObject(false, 0, bc(attributes)));
		}
		return new DLSequence(v);
	}
}
