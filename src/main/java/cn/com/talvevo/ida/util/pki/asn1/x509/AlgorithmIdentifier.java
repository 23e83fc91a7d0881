/*
 * Adapts the Bouncy Castle AlgorithmIdentifier to this package's types. Every constructor builds
 * the library object, the getters wrap its fields back, and toBC returns that object directly.
 * getInstance passes null and existing instances through and treats anything else as a sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
public class AlgorithmIdentifier extends ASN1Encodable {

	private final org.bouncycastle.asn1.x509.AlgorithmIdentifier alg;

	/** Without parameters. */
	public AlgorithmIdentifier(DERObjectIdentifier objectId) {
		this(objectId, null);
	}

	public AlgorithmIdentifier(DERObjectIdentifier objectId, DEREncodable parameters) {
		// The OID is converted with bc and cast to ASN1ObjectIdentifier. The one-argument
		// constructor passes null parameters through bc here.
		alg = new org.bouncycastle.asn1.x509.AlgorithmIdentifier((ASN1ObjectIdentifier) bc(objectId), bc(parameters));
	}

	public AlgorithmIdentifier(ASN1Sequence seq) {
		alg = org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(bc(seq));
	}

	public static AlgorithmIdentifier getInstance(Object obj) {
		if (obj == null || obj instanceof AlgorithmIdentifier) {
			return (AlgorithmIdentifier) obj;
		}
		return new AlgorithmIdentifier(ASN1Sequence.getInstance(obj));
	}

	public DERObjectIdentifier getObjectId() {
		// wrap converts the library OID back to this package's types. The cast relies on wrap
		// producing a DERObjectIdentifier for an OID.
		return (DERObjectIdentifier) wrap(alg.getAlgorithm());
	}

	/** @return the parameters, or null when absent */
	public DEREncodable getParameters() {
		return wrap(alg.getParameters());
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return alg;
	}
}
