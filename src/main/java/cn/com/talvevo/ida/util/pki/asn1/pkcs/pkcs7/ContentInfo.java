/*
 * Wraps a PKCS#7 content info: a content type OID plus optional content under an explicit [0] tag.
 * It can be parsed from a sequence or built from parts. getInstance returns null and existing
 * ContentInfo objects unchanged and parses anything else as a sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }
 */
public class ContentInfo extends ASN1Encodable {

	private final DERObjectIdentifier contentType;

	private final DEREncodable content;

	public ContentInfo(ASN1Sequence seq) {
		// Index 0 is cast directly, so any type other than DERObjectIdentifier there raises
		// ClassCastException. The content is unwrapped from its tag only when a second element
		// exists.
		contentType = (DERObjectIdentifier) seq.getObjectAt(0);
		content = seq.size() > 1 ? ((ASN1TaggedObject) seq.getObjectAt(1)).getObject() : null;
	}

	/**
	 * @param content may be null (then left out)
	 */
	public ContentInfo(DERObjectIdentifier contentType, DEREncodable content) {
		this.contentType = contentType;
		this.content = content;
	}

	public static ContentInfo getInstance(Object obj) {
		if (obj == null || obj instanceof ContentInfo) {
			return (ContentInfo) obj;
		}
		return new ContentInfo(ASN1Sequence.getInstance(obj));
	}

	public DERObjectIdentifier getContentType() {
		return contentType;
	}

	/** @return the content, or null when absent */
	public DEREncodable getContent() {
		return content;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bc(contentType));
		if (content != null) {
			// true selects explicit tagging, matching the [0] EXPLICIT content field; getObject in
			// the parsing constructor strips this same layer.
			v.add(new DLTaggedObject(true, 0, bc(content)));
		}
		return new DLSequence(v);
	}
}
