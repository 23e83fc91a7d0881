/*
 * Parses an X.509 CRL from a three-element sequence, keeping the sequence for encoding and a
 * TBSCertList for the body. The signature fields are read by position on each call. The version,
 * issuer and update times come from the library TBSCertList held inside that body object and are
 * wrapped back into this package's types.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;

/**
 * CertificateList ::= SEQUENCE { tbsCertList, signatureAlgorithm, signatureValue BIT STRING }
 * (an X.509 CRL). Its encoding is the sequence as parsed.
 */
public class CertificateList extends ASN1Encodable {

	private final ASN1Sequence seq;

	private final TBSCertList tbsCertList;

	public CertificateList(ASN1Sequence seq) {
		// The size is checked up front so the later reads at indexes 1 and 2 stay in range.
		if (seq.size() != 3) {
			throw new IllegalArgumentException("sequence wrong size for CertificateList");
		}
		this.seq = seq;
		this.tbsCertList = new TBSCertList(ASN1Sequence.getInstance(seq.getObjectAt(0)));
	}

	public TBSCertList getTBSCertList() {
		return tbsCertList;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
	}

	public DERBitString getSignature() {
		return DERBitString.getInstance(seq.getObjectAt(2));
	}

	/** @return 1 or 2 */
	public int getVersion() {
		// Reads the package-private tbs field of TBSCertList directly.
		return tbsCertList.tbs.getVersionNumber();
	}

	public X509Name getIssuer() {
		return X509Name.getInstance(wrap(tbsCertList.tbs.getIssuer()));
	}

	public Time getThisUpdate() {
		return new Time(wrap(tbsCertList.tbs.getThisUpdate()));
	}

	/** @return null when absent */
	public Time getNextUpdate() {
		org.bouncycastle.asn1.x509.Time next = tbsCertList.tbs.getNextUpdate();
		// nextUpdate is optional in a CRL, so a missing value returns null instead of a wrapped
		// Time.
		return next == null ? null : new Time(wrap(next));
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
