package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509DefaultEntryConverter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A distinguished name (SEQUENCE OF RelativeDistinguishedName), made from a string such as
 * "CN=user,O=org,C=CN" (kept in that order) or from its ASN.1 form. toString() gives the names in
 * encoded order. Values made from a string are PrintableString for C, SERIALNUMBER and
 * DNQUALIFIER, IA5String for E and DC, UTF8String otherwise, unless DN rules say otherwise.
 */
public class X509Name extends ASN1Encodable {

	public static final DERObjectIdentifier C = new DERObjectIdentifier("2.5.4.6");

	/** Lower-case attribute name (cn, o, ou, c, e, ...) to DERObjectIdentifier. */
	public static final Hashtable DefaultLookUp = new Hashtable();

	static {
		Hashtable bcLookUp = org.bouncycastle.asn1.x509.X509Name.DefaultLookUp;
		for (Enumeration e = bcLookUp.keys(); e.hasMoreElements();) {
			Object name = e.nextElement();
			DefaultLookUp.put(name, new DERObjectIdentifier(((ASN1ObjectIdentifier) bcLookUp.get(name)).getId()));
		}
	}

	private final String dirName;

	private Map rules;

	private ASN1Sequence seq;

	public X509Name(String dirName) {
		this.dirName = dirName;
		this.seq = build();
	}

	public X509Name(ASN1Sequence seq) {
		this.dirName = null;
		this.seq = seq;
	}

	public static X509Name getInstance(Object obj) {
		if (obj == null || obj instanceof X509Name) {
			return (X509Name) obj;
		}
		return new X509Name(ASN1Sequence.getInstance(obj));
	}

	/**
	 * Sets the DN rules used to encode a name made from a string: attribute (DERObjectIdentifier,
	 * or name such as "CN") to "type[,maximum length]", type one of PrintableString, UTF8String,
	 * IA5String, BMPString, TeletexString. A value longer than its maximum throws
	 * IllegalArgumentException. Names made from their ASN.1 form keep their encoding.
	 */
	public void setRules(HashMap rules) {
		this.rules = rules;
		if (dirName != null) {
			this.seq = build();
		}
	}

	private ASN1Sequence build() {
		org.bouncycastle.asn1.x509.X509Name name = rules == null || rules.isEmpty()
				? new org.bouncycastle.asn1.x509.X509Name(dirName)
				: new org.bouncycastle.asn1.x509.X509Name(dirName, new RuleConverter(rules));
		return (ASN1Sequence) wrap(name);
	}

	public String toString() {
		return new org.bouncycastle.asn1.x509.X509Name((org.bouncycastle.asn1.ASN1Sequence) bc(seq)).toString();
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}

	/** Encodes values by the DN rules, else as the default converter does. */
	private static final class RuleConverter extends X509DefaultEntryConverter {

		private final Map rules;

		RuleConverter(Map rules) {
			this.rules = rules;
		}

		public ASN1Primitive getConvertedValue(ASN1ObjectIdentifier oid, String value) {
			Object rule = rules.get(new DERObjectIdentifier(oid.getId()));
			if (rule == null) {
				Object symbol = org.bouncycastle.asn1.x509.X509Name.DefaultSymbols.get(oid);
				rule = symbol == null ? null : rules.get(symbol);
			}
			if (rule == null || value.startsWith("#")) {
				return super.getConvertedValue(oid, value);
			}
			String[] parts = rule.toString().split(",");
			if (parts.length > 1 && value.length() > Integer.parseInt(parts[1].trim())) {
				throw new IllegalArgumentException("DN value of " + oid.getId() + " longer than " + parts[1].trim());
			}
			String type = parts[0].trim().toLowerCase();
			if (type.startsWith("printable")) {
				return new DERPrintableString(value);
			} else if (type.startsWith("utf8")) {
				return new DERUTF8String(value);
			} else if (type.startsWith("ia5")) {
				return new DERIA5String(value);
			} else if (type.startsWith("bmp")) {
				return new DERBMPString(value);
			} else if (type.startsWith("teletex") || type.startsWith("t61")) {
				return new DERT61String(value);
			}
			return super.getConvertedValue(oid, value);
		}
	}
}
