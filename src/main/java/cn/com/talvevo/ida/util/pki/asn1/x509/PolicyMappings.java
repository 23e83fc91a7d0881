/*
 * Encodes policy mappings from a table of issuer policy OID strings to subject policy OID strings.
 * Each key produces one sequence of two OIDs.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DLSequence;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * PolicyMappings ::= SEQUENCE OF SEQUENCE { issuerDomainPolicy, subjectDomainPolicy }, from a
 * table of issuer policy OID string to subject policy OID string.
 */
public class PolicyMappings extends ASN1Encodable {

	private final Hashtable mappings;

	public PolicyMappings(Hashtable mappings) {
		this.mappings = mappings;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The output order follows the Hashtable's key enumeration, not insertion order. Keys and
		// values must be dotted OID strings, because ASN1ObjectIdentifier rejects anything else.
		for (Enumeration e = mappings.keys(); e.hasMoreElements();) {
			String issuerPolicy = (String) e.nextElement();
			v.add(new DLSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
					new ASN1ObjectIdentifier(issuerPolicy),
					new ASN1ObjectIdentifier((String) mappings.get(issuerPolicy)) }));
		}
		return new DLSequence(v);
	}
}
