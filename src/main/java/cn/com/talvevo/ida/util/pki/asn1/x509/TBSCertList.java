package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;

/**
 * TBSCertList ::= SEQUENCE { version OPTIONAL, signature, issuer, thisUpdate, nextUpdate OPTIONAL,
 * revokedCertificates SEQUENCE OF SEQUENCE { userCertificate, revocationDate, crlEntryExtensions
 * OPTIONAL } OPTIONAL, crlExtensions [0] EXPLICIT OPTIONAL }. Its encoding is the sequence as
 * parsed.
 */
public class TBSCertList extends ASN1Encodable {

	private final ASN1Sequence seq;

	final org.bouncycastle.asn1.x509.TBSCertList tbs;

	public TBSCertList(ASN1Sequence seq) {
		this.seq = seq;
		this.tbs = org.bouncycastle.asn1.x509.TBSCertList.getInstance(bc(seq));
	}

	/** @return the revoked certificates, an empty array when there are none */
	public CRLEntry[] getRevokedCertificates() {
		org.bouncycastle.asn1.x509.TBSCertList.CRLEntry[] entries = tbs.getRevokedCertificates();
		CRLEntry[] rv = new CRLEntry[entries.length];
		for (int i = 0; i < entries.length; i++) {
			rv[i] = new CRLEntry(entries[i]);
		}
		return rv;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}

	/**
	 * One revoked certificate.
	 */
	public static class CRLEntry {

		private final org.bouncycastle.asn1.x509.TBSCertList.CRLEntry entry;

		CRLEntry(org.bouncycastle.asn1.x509.TBSCertList.CRLEntry entry) {
			this.entry = entry;
		}

		public DERInteger getUserCertificate() {
			return new DERInteger(entry.getUserCertificate().getValue());
		}
	}
}
