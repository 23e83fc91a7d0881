/*
 * Builds the policy constraints extension value from two optional integers, each written under its
 * own implicit tag. With both null the result is an empty sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * PolicyConstraints ::= SEQUENCE { requireExplicitPolicy [0] IMPLICIT INTEGER OPTIONAL,
 * inhibitPolicyMapping [1] IMPLICIT INTEGER OPTIONAL }
 */
public class PolicyConstraints extends ASN1Encodable {

	private final DERInteger requireExplicitPolicy;

	private final DERInteger inhibitPolicyMapping;

	/** Either may be null (left out). */
	public PolicyConstraints(DERInteger requireExplicitPolicy, DERInteger inhibitPolicyMapping) {
		this.requireExplicitPolicy = requireExplicitPolicy;
		this.inhibitPolicyMapping = inhibitPolicyMapping;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Implicit tags [0] and [1] replace the INTEGER tag, in the order the structure defines.
		// Example: with only inhibitPolicyMapping set, the result is a one-element sequence
		// holding the [1] item.
		if (requireExplicitPolicy != null) {
			v.add(new DLTaggedObject(false, 0, bc(requireExplicitPolicy)));
		}
		if (inhibitPolicyMapping != null) {
			v.add(new DLTaggedObject(false, 1, bc(inhibitPolicyMapping)));
		}
		return new DLSequence(v);
	}
}
