/*
 * Holds a certificate or CRL extension set as two parts: a table from OID to X509Extension and a
 * vector giving the order of the OIDs. Both constructors fill the two together. toBC walks the
 * vector and looks each OID up in the table to rebuild Extensions as a sequence of Extension
 * sequences. Extensions parsed from ASN.1 therefore re-encode in their parsed order, while those
 * built from a Hashtable take that table's enumeration order. getExtension reads only the table.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERBoolean;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DLSequence;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extensions ::= SEQUENCE OF Extension, Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER,
 * critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }, with the extension OIDs this library
 * knows. The JIT_* OIDs are the Chinese certificate extensions for identity code, insurance
 * number, organization code, IC registration number, taxation number and station code (arc
 * 1.2.86.11.7).
 */
public class X509Extensions extends ASN1Encodable {

	public static final DERObjectIdentifier SubjectKeyIdentifier = new DERObjectIdentifier("2.5.29.14");

	public static final DERObjectIdentifier KeyUsage = new DERObjectIdentifier("2.5.29.15");

	public static final DERObjectIdentifier PrivateKeyUsagePeriod = new DERObjectIdentifier("2.5.29.16");

	public static final DERObjectIdentifier SubjectAlternativeName = new DERObjectIdentifier("2.5.29.17");

	public static final DERObjectIdentifier IssuerAlternativeName = new DERObjectIdentifier("2.5.29.18");

	public static final DERObjectIdentifier BasicConstraints = new DERObjectIdentifier("2.5.29.19");

	public static final DERObjectIdentifier NameConstraints = new DERObjectIdentifier("2.5.29.30");

	public static final DERObjectIdentifier CRLDistributionPoints = new DERObjectIdentifier("2.5.29.31");

	public static final DERObjectIdentifier CertificatePolicies = new DERObjectIdentifier("2.5.29.32");

	public static final DERObjectIdentifier PolicyMappings = new DERObjectIdentifier("2.5.29.33");

	public static final DERObjectIdentifier AuthorityKeyIdentifier = new DERObjectIdentifier("2.5.29.35");

	public static final DERObjectIdentifier PolicyConstraints = new DERObjectIdentifier("2.5.29.36");

	public static final DERObjectIdentifier ExtendedKeyUsage = new DERObjectIdentifier("2.5.29.37");

	public static final DERObjectIdentifier AuthorityInfoAccess = new DERObjectIdentifier("1.3.6.1.5.5.7.1.1");

	public static final DERObjectIdentifier SubjectInformationAccess = new DERObjectIdentifier("1.3.6.1.5.5.7.1.11");

	public static final DERObjectIdentifier JIT_IdentifyCode = new DERObjectIdentifier("1.2.86.11.7.1");

	public static final DERObjectIdentifier JIT_InsuranceNumber = new DERObjectIdentifier("1.2.86.11.7.2");

	public static final DERObjectIdentifier JIT_OrganizationCode = new DERObjectIdentifier("1.2.86.11.7.3");

	public static final DERObjectIdentifier JIT_ICRegistrationNumber = new DERObjectIdentifier("1.2.86.11.7.4");

	public static final DERObjectIdentifier JIT_TaxationNumber = new DERObjectIdentifier("1.2.86.11.7.5");

	public static final DERObjectIdentifier JIT_StationCode = new DERObjectIdentifier("1.2.86.11.7.6");

	/**
	 * Keyed by DERObjectIdentifier. DERObject's equals and hashCode compare the underlying
	 * BouncyCastle primitive, so an OID built from a string finds one that was parsed.
	 */
	private final Hashtable extensions = new Hashtable();

	/**
	 * Gives the order in which toBC writes the extensions. Every OID here is also a key in the
	 * table, which toBC relies on when it looks each one up.
	 */
	private final Vector ordering = new Vector();

	/**
	 * @param extensions DERObjectIdentifier to X509Extension
	 */
	public X509Extensions(Hashtable extensions) {
		// Hashtable enumeration does not follow insertion order, so the encoded order comes from
		// the table's layout, not from the order in which the caller added the entries.
		for (Enumeration e = extensions.keys(); e.hasMoreElements();) {
			Object oid = e.nextElement();
			ordering.addElement(oid);
			this.extensions.put(oid, extensions.get(oid));
		}
	}

	public X509Extensions(ASN1Sequence seq) {
		for (Enumeration e = seq.getObjects(); e.hasMoreElements();) {
			ASN1Sequence s = ASN1Sequence.getInstance(e.nextElement());
			DERObjectIdentifier oid = (DERObjectIdentifier) s.getObjectAt(0);
			// critical is DEFAULT FALSE, so a two-element Extension (OID, value) is not critical;
			// with three elements the middle BOOLEAN decides. The value is the last element, at
			// index 2 or index 1.
			boolean critical = s.size() == 3 && ((DERBoolean) s.getObjectAt(1)).isTrue();
			// If an OID appears twice in the sequence, the table keeps the later value and the
			// vector lists the OID twice.
			ordering.addElement(oid);
			extensions.put(oid, new X509Extension(critical, (DEROctetString) s.getObjectAt(s.size() - 1)));
		}
	}

	public static X509Extensions getInstance(Object obj) {
		if (obj == null || obj instanceof X509Extensions) {
			return (X509Extensions) obj;
		}
		// An explicitly tagged wrapper, such as the [3] around extensions in a TBSCertificate, is
		// unwrapped, and its content goes through getInstance again.
		if (obj instanceof ASN1TaggedObject) {
			return getInstance(((ASN1TaggedObject) obj).getObject());
		}
		return new X509Extensions(ASN1Sequence.getInstance(obj));
	}

	/** @return the extension, or null when there is none with that OID */
	public X509Extension getExtension(DERObjectIdentifier oid) {
		return (X509Extension) extensions.get(oid);
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < ordering.size(); i++) {
			DERObjectIdentifier oid = (DERObjectIdentifier) ordering.elementAt(i);
			X509Extension ext = (X509Extension) extensions.get(oid);
			ASN1EncodableVector v1 = new ASN1EncodableVector();
			v1.add(bc(oid));
			// The BOOLEAN is written only when it is true, as DER requires for a DEFAULT FALSE
			// field. An extension parsed with an explicit FALSE therefore re-encodes without it.
			if (ext.isCritical()) {
				v1.add(ASN1Boolean.TRUE);
			}
			v1.add(bc(ext.getValue()));
			v.add(new DLSequence(v1));
		}
		return new DLSequence(v);
	}
}
