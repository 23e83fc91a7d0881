/*
 * Holds the fields of a certification request info: a subject, public key info, a
 * challenge-password algorithm identifier, attributes, and a version of 0. Only the field
 * constructor fills these fields; the sequence constructor and getDERObject neither parse nor
 * encode anything.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10.cfca;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;

/***
 * 
 * CFCA variant of the PKCS#10 CertificationRequestInfo.
 *
 */
public class CFCACertificationRequestInfo implements DEREncodable {

	AlgorithmIdentifier challengePassword;

	DERInteger version = new DERInteger(0);

	ASN1Set attributes = null;

	X509Name subject;

	SubjectPublicKeyInfo subjectPKInfo;

	// The sequence contents are not parsed.
	public CFCACertificationRequestInfo(ASN1Sequence seq) {

	}

	/**
	 * subject and the public key info are required, while challengePassword and attributes may be
	 * null; version still holds its default of 0 when the check runs.
	 */
	public CFCACertificationRequestInfo(X509Name subject, SubjectPublicKeyInfo pkInfo,
			AlgorithmIdentifier challengePassword, ASN1Set attributes) {
		this.subject = subject;
		this.subjectPKInfo = pkInfo;
		this.challengePassword = challengePassword;
		this.attributes = attributes;

		if ((subject == null) || (version == null) || (subjectPKInfo == null)) {
			throw new IllegalArgumentException("Not all mandatory fields set in "
					+ "CertificationRequestInfo generator.");
		}
	}

	/**
	 * Unlike the sibling factories, this one does not pass null through: null matches neither
	 * instanceof test and throws. A sequence yields an instance with every field at its default.
	 */
	public static CFCACertificationRequestInfo getInstance(Object obj) {
		if (obj instanceof CFCACertificationRequestInfo) {
			return (CFCACertificationRequestInfo) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new CFCACertificationRequestInfo((ASN1Sequence) obj);
		}

		throw new IllegalArgumentException("unknown object in factory");
	}

	// Encoding is not supported; always returns null.
	public DERObject getDERObject() {
		return null;
	}

}
