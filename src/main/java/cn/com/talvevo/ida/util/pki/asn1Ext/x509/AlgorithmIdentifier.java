/*
 * Wraps a BouncyCastle AlgorithmIdentifier, either built from an OID and optional parameters or
 * parsed from a sequence. The getters return the OID and the parameters as this package's nodes
 * through wrap.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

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

	public AlgorithmIdentifier(DERObjectIdentifier objectId, ASN1Encodable parameters) {
		// A null parameters argument stays null through bc, so the parameters field is left out
		// instead of being written as NULL.
		alg = new org.bouncycastle.asn1.x509.AlgorithmIdentifier((ASN1ObjectIdentifier) bc(objectId), bc(parameters));
	}

	AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier alg) {
		this.alg = alg;
	}

	public static AlgorithmIdentifier getInstance(Object obj) {
		if (obj == null || obj instanceof AlgorithmIdentifier) {
			return (AlgorithmIdentifier) obj;
		}
		// Any other object must convert to a sequence through ASN1Sequence.getInstance, which
		// otherwise throws IllegalArgumentException, before BouncyCastle parses it.
		return new AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(
				bc(ASN1Sequence.getInstance(obj))));
	}

	public DERObjectIdentifier getObjectId() {
		return (DERObjectIdentifier) wrap(alg.getAlgorithm());
	}

	/** @return the parameters, or null when absent */
	public DERObject getParameters() {
		return wrap(alg.getParameters());
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return alg;
	}
}
