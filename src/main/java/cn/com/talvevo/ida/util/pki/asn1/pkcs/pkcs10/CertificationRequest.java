/*
 * Holds a PKCS#10 certification request as three parts: the request info, the signature algorithm
 * and the signature bits. toBC encodes them back as a three-element sequence. The request info may
 * be a CertificationRequestInfo or a CFCACertificationRequestInfo, so it is stored under their
 * common DEREncodable type. Parsing from a sequence always produces the standard
 * CertificationRequestInfo.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCACertificationRequestInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.DLSequence;

/**
 * CertificationRequest ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm,
 * signature BIT STRING } (PKCS#10), with a standard or a CFCA request info.
 */
public class CertificationRequest extends ASN1Encodable {

	/**
	 * Typed as DEREncodable so either request info kind fits; getCertificationRequestInfo converts
	 * it back when it is not the standard kind.
	 */
	private final DEREncodable reqInfo;

	private final AlgorithmIdentifier sigAlgId;

	private final DERBitString sigBits;

	public CertificationRequest(CertificationRequestInfo requestInfo, AlgorithmIdentifier algorithm, DERBitString signature) {
		this.reqInfo = requestInfo;
		this.sigAlgId = algorithm;
		this.sigBits = signature;
	}

	public CertificationRequest(CFCACertificationRequestInfo requestInfo, AlgorithmIdentifier algorithm, DERBitString signature) {
		this.reqInfo = requestInfo;
		this.sigAlgId = algorithm;
		this.sigBits = signature;
	}

	public CertificationRequest(ASN1Sequence seq) {
		// Elements are taken by fixed position: 0 is the request info, 1 the algorithm and 2 the
		// signature.
		this.reqInfo = new CertificationRequestInfo(ASN1Sequence.getInstance(seq.getObjectAt(0)));
		this.sigAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		this.sigBits = DERBitString.getInstance(seq.getObjectAt(2));
	}

	public CertificationRequestInfo getCertificationRequestInfo() {
		if (reqInfo instanceof CertificationRequestInfo) {
			return (CertificationRequestInfo) reqInfo;
		}
		// Any other request info kind is read as a sequence and parsed as a standard info, so a
		// new object is built on every call.
		return new CertificationRequestInfo(ASN1Sequence.getInstance(reqInfo));
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return sigAlgId;
	}

	public DERBitString getSignature() {
		return sigBits;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return new DLSequence(new org.bouncycastle.asn1.ASN1Encodable[] { bc(reqInfo), bc(sigAlgId), bc(sigBits) });
	}
}
