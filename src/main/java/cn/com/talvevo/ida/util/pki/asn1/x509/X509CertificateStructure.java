/*
 * Wraps a parsed X.509 Certificate sequence. The constructor checks that it has exactly three
 * elements and parses the first one once into a TBSCertificateStructure, and the certificate field
 * getters delegate to that object. The signature algorithm and signature value are read again from
 * elements 1 and 2 of the kept sequence on every call. Encoding returns that same sequence, so the
 * bytes written out follow the structure that was passed in.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;

/**
 * Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue BIT STRING }.
 * Its encoding is the sequence as parsed.
 */
public class X509CertificateStructure extends ASN1Encodable {

	private final ASN1Sequence seq;

	private final TBSCertificateStructure tbsCert;

	public X509CertificateStructure(ASN1Sequence seq) {
		// Only the element count is checked here. The TBS part is handed to
		// TBSCertificateStructure, and elements 1 and 2 are converted only when their getters run.
		if (seq.size() != 3) {
			throw new IllegalArgumentException("sequence wrong size for a certificate");
		}
		this.seq = seq;
		this.tbsCert = new TBSCertificateStructure(ASN1Sequence.getInstance(seq.getObjectAt(0)));
	}

	public static X509CertificateStructure getInstance(Object obj) {
		if (obj == null || obj instanceof X509CertificateStructure) {
			return (X509CertificateStructure) obj;
		}
		return new X509CertificateStructure(ASN1Sequence.getInstance(obj));
	}

	public TBSCertificateStructure getTBSCertificate() {
		return tbsCert;
	}

	public int getVersion() {
		return tbsCert.getVersion();
	}

	public DERInteger getSerialNumber() {
		return tbsCert.getSerialNumber();
	}

	public X509Name getIssuer() {
		return tbsCert.getIssuer();
	}

	public Time getStartDate() {
		return tbsCert.getStartDate();
	}

	public Time getEndDate() {
		return tbsCert.getEndDate();
	}

	public X509Name getSubject() {
		return tbsCert.getSubject();
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return tbsCert.getSubjectPublicKeyInfo();
	}

	/** @return null when absent */
	public DERBitString getSubjectUniqueId() {
		return tbsCert.getSubjectUniqueId();
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
	}

	public DERBitString getSignature() {
		return DERBitString.getInstance(seq.getObjectAt(2));
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
