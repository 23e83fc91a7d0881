/*
 * Builds a CFCA-style PKCS#10 request info from a subject name, public key info, challenge
 * password and temporary key, plus optional extra attributes. Nothing is encoded at construction:
 * every call to toBC, and so every encoding, hash or equality check, rebuilds the whole SEQUENCE
 * from the held fields.
 */
package cn.com.talvevo.ida.util.pki.asn1.cfca;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * The PKCS#10 request info in CFCA's form: version 0, subject, public key info, then [0] IMPLICIT
 * attributes holding the temporary public key (1.2.840.113549.1.9.63, value the key OCTET STRING
 * itself), the challenge password (1.2.840.113549.1.9.7, value a PrintableString itself, not a
 * SET) and any further attributes, in that order.
 */
public class CFCACertificationRequestInfo extends ASN1Encodable {

	private static final ASN1ObjectIdentifier TEMP_PUBLIC_KEY = new ASN1ObjectIdentifier("1.2.840.113549.1.9.63");

	private static final ASN1ObjectIdentifier CHALLENGE_PASSWORD = new ASN1ObjectIdentifier("1.2.840.113549.1.9.7");

	private final X509Name subject;

	private final SubjectPublicKeyInfo subjectPKInfo;

	private final String challengePassword;

	private final CFCATempPublicKeyInfo tempPublicKey;

	private final ASN1Set attributes;

	/**
	 * @param attributes further attributes, may be null
	 */
	public CFCACertificationRequestInfo(X509Name subject, SubjectPublicKeyInfo pkInfo, String challengePassword,
			CFCATempPublicKeyInfo tempPublicKey, ASN1Set attributes) {
		// Only the extra attributes may be null; the four checked fields appear in every encoding.
		if (subject == null || pkInfo == null || tempPublicKey == null || challengePassword == null) {
			throw new IllegalArgumentException("Not all mandatory fields set in CFCACertificationRequestInfo.");
		}
		this.subject = subject;
		this.subjectPKInfo = pkInfo;
		this.challengePassword = challengePassword;
		this.tempPublicKey = tempPublicKey;
		this.attributes = attributes;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		// The two fixed attributes are added first, so extra attributes always follow the
		// temporary key and challenge password.
		attrs.add(new DLSequence(new org.bouncycastle.asn1.ASN1Encodable[] { TEMP_PUBLIC_KEY, bc(tempPublicKey) }));
		attrs.add(new DLSequence(new org.bouncycastle.asn1.ASN1Encodable[] { CHALLENGE_PASSWORD,
				new DERPrintableString(challengePassword) }));
		if (attributes != null) {
			// Elements of the extra set are copied in their held order with no check of their
			// form.
			for (int i = 0; i < attributes.size(); i++) {
				attrs.add(bc(attributes.getObjectAt(i)));
			}
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(0));
		v.add(bc(subject));
		v.add(bc(subjectPKInfo));
		// The attributes go in a DLSet built from the vector as it is, so they are not re-sorted
		// into DER SET order and keep the order added above; IMPLICIT tag 0 replaces the SET tag.
		v.add(new DLTaggedObject(false, 0, new DLSet(attrs)));
		return new DLSequence(v);
	}
}
