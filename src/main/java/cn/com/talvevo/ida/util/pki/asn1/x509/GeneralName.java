package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/**
 * GeneralName ::= CHOICE { otherName [0], rfc822Name [1] IA5String, dNSName [2] IA5String,
 * x400Address [3], directoryName [4] Name, ediPartyName [5], uniformResourceIdentifier [6]
 * IA5String, iPAddress [7] OCTET STRING, registeredID [8] OBJECT IDENTIFIER }
 */
public class GeneralName extends ASN1Encodable {

	private final ASN1TaggedObject tagged;

	public GeneralName(ASN1TaggedObject tagged) {
		this.tagged = tagged;
	}

	public static GeneralName getInstance(Object obj) {
		if (obj == null || obj instanceof GeneralName) {
			return (GeneralName) obj;
		}
		DERObject o = obj instanceof DEREncodable ? ((DEREncodable) obj).getDERObject() : null;
		if (o instanceof ASN1TaggedObject) {
			return new GeneralName((ASN1TaggedObject) o);
		}
		throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
	}

	public int getTagNo() {
		return tagged.getTagNo();
	}

	/**
	 * @return the name: an X509Name for a directory name, the IA5String, OCTET STRING or OBJECT
	 *         IDENTIFIER for the simple kinds, else the SEQUENCE
	 */
	public DEREncodable getName() {
		org.bouncycastle.asn1.x509.GeneralName name = org.bouncycastle.asn1.x509.GeneralName.getInstance(bc(tagged));
		if (name.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.directoryName) {
			return X509Name.getInstance(ASN1Sequence.getInstance(tagged.getObject()));
		}
		return wrap(name.getName());
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(tagged);
	}
}
