package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * Builds a version 2 TBSCertList. Signature, issuer and thisUpdate must be set; a reason other
 * than 0 (unspecified) is written as a CRL entry reasonCode extension.
 */
public class V2TBSCertListGenerator {

	private final org.bouncycastle.asn1.x509.V2TBSCertListGenerator gen = new org.bouncycastle.asn1.x509.V2TBSCertListGenerator();

	public void setSignature(AlgorithmIdentifier signature) {
		gen.setSignature(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(Bc.of(signature)));
	}

	public void setIssuer(X509Name issuer) {
		gen.setIssuer(X500Name.getInstance(Bc.of(issuer)));
	}

	public void setThisUpdate(Time thisUpdate) {
		gen.setThisUpdate(org.bouncycastle.asn1.x509.Time.getInstance(Bc.of(thisUpdate)));
	}

	public void setNextUpdate(Time nextUpdate) {
		gen.setNextUpdate(org.bouncycastle.asn1.x509.Time.getInstance(Bc.of(nextUpdate)));
	}

	public void addCRLEntry(DERInteger userCertificate, Time revocationDate, int reason) {
		gen.addCRLEntry((ASN1Integer) Bc.of(userCertificate),
				org.bouncycastle.asn1.x509.Time.getInstance(Bc.of(revocationDate)), reason);
	}

	public void setExtensions(X509Extensions extensions) {
		gen.setExtensions(Extensions.getInstance(Bc.of(extensions)));
	}

	public TBSCertList generateTBSCertList() {
		return new TBSCertList((ASN1Sequence) Bc.wrapped(gen.generateTBSCertList()));
	}

	/** Access to the BouncyCastle forms for this class, which is no ASN.1 object itself. */
	private abstract static class Bc extends ASN1Encodable {

		static org.bouncycastle.asn1.ASN1Encodable of(ASN1Encodable e) {
			return bc(e);
		}

		static Object wrapped(org.bouncycastle.asn1.ASN1Encodable e) {
			return wrap(e);
		}
	}
}
