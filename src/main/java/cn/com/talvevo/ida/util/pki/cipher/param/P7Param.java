package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.crl.X509CRL;

/**
 * The parameters of a PKCS#7 message: what a signer signs with, what an envelope is encrypted
 * with and for whom, and, once a message is parsed, its content, certificates and signers.
 */
public class P7Param {

	// signing
	private JKey prvKey;
	private Mechanism signMech;
	private X509Cert[] signCerts;
	private X509CRL[] crls;
	private DERObject[] authData;
	private DERObject[] unauthData;

	// enveloping
	private JKey encKey;
	private Mechanism encMech;
	private X509Cert[] recCerts;
	private Mechanism[] recMechs;

	// parsed content
	private byte[] source;
	private X509Cert[] certs;
	private p7signInfo[] signInfos;

	/**
	 * @param prvKey     the signer's private key
	 * @param signMech   the signature mechanism
	 * @param signCerts  the signer's certificates (the first is the signer's own)
	 * @param crls       CRLs to carry, or null
	 * @param authData   authenticated attributes, or null for the default ones
	 * @param unauthData unauthenticated attributes, or null
	 */
	public void SetSignParam(JKey prvKey, Mechanism signMech, X509Cert[] signCerts, X509CRL[] crls,
			DERObject[] authData, DERObject[] unauthData) {
		this.prvKey = prvKey;
		this.signMech = signMech;
		this.signCerts = signCerts;
		this.crls = crls;
		this.authData = authData;
		this.unauthData = unauthData;
	}

	/**
	 * @param encKey   the symmetric content key
	 * @param encMech  the symmetric mechanism
	 * @param recCerts the recipients' certificates
	 * @param recMechs the asymmetric mechanism of each recipient
	 */
	public void SetEnvParam(JKey encKey, Mechanism encMech, X509Cert[] recCerts, Mechanism[] recMechs) {
		this.encKey = encKey;
		this.encMech = encMech;
		this.recCerts = recCerts;
		this.recMechs = recMechs;
	}

	/** Signed and enveloped: the signing parameters, then the envelope for recCerts, all with recMech. */
	public void SetSignEnvParam(JKey prvKey, Mechanism signMech, X509Cert[] recCerts, X509CRL[] crls,
			DERObject[] authData, DERObject[] unauthData, JKey encKey, Mechanism encMech, Mechanism recMech,
			X509Cert[] signCerts) {
		SetSignParam(prvKey, signMech, signCerts, crls, authData, unauthData);
		Mechanism[] mechs = new Mechanism[recCerts == null ? 0 : recCerts.length];
		for (int i = 0; i < mechs.length; i++) {
			mechs[i] = recMech;
		}
		SetEnvParam(encKey, encMech, recCerts, mechs);
	}

	public JKey GetPrvKey() {
		return prvKey;
	}

	public Mechanism GetSignMech() {
		return signMech;
	}

	public X509Cert[] GetSignCerts() {
		return signCerts;
	}

	public void SetSignCerts(X509Cert[] signCerts) {
		this.signCerts = signCerts;
	}

	public DERObject[] GetAuthData() {
		return authData;
	}

	public void setAuthData(DERObject[] authData) {
		this.authData = authData;
	}

	public JKey GetEncKey() {
		return encKey;
	}

	public Mechanism GetEncMech() {
		return encMech;
	}

	public void SetEncMech(Mechanism encMech) {
		this.encMech = encMech;
	}

	public X509Cert[] GetRecCerts() {
		return recCerts;
	}

	public Mechanism[] GetRecMechs() {
		return recMechs;
	}

	/** The content of a parsed message. */
	public byte[] GetSource() {
		return source;
	}

	public void SetSource(byte[] source) {
		this.source = source;
	}

	/** The certificates a parsed message carries. */
	public X509Cert[] GetCerts() {
		return certs;
	}

	public void SetCerts(X509Cert[] certs) {
		this.certs = certs;
	}

	/** The signers of a parsed message. */
	public p7signInfo[] GetSignInfos() {
		return signInfos;
	}

	public void SetSignInfos(p7signInfo[] signInfos) {
		this.signInfos = signInfos;
	}
}
