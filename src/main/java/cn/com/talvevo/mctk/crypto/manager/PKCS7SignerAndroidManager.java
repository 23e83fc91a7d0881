package cn.com.talvevo.mctk.crypto.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedData;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignerInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * Verifies a detached PKCS#7 signature (e.g. of an APK) over its source, and the signer
 * certificate against a root or a chain. Certificates are Base64 DER.
 */
public class PKCS7SignerAndroidManager extends BaseManager {

	private static final long serialVersionUID = 1L;

	private String[] certs;
	private byte[] pkcs7;
	private byte[] src;
	/** signer certificate of the last verify() */
	private X509Cert signerCert;

	public void setCerts(String[] certs) {
		this.certs = certs;
	}

	public void setPkcs7(byte[] pkcs7) {
		this.pkcs7 = pkcs7;
	}

	public void setSrc(byte[] src) {
		this.src = src;
	}

	private Session session() throws PKIException {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	private static X509Cert[] toCerts(String[] b64) throws PKIException {
		if (b64 == null) {
			return null;
		}
		X509Cert[] out = new X509Cert[b64.length];
		for (int i = 0; i < b64.length; i++) {
			out[i] = new X509Cert(Base64.decode(b64[i]));
		}
		return out;
	}

	/**
	 * @return whether every signer's signature over the source verifies (with the given
	 *         certificates, or those in the PKCS#7 when none are given)
	 */
	public boolean verify() throws PNXCryptoException {
		try {
			PKCS7 p7 = new PKCS7(session());
			p7.load(pkcs7);
			X509Cert[] given = toCerts(certs);
			X509Cert[] inP7 = p7.GetP7Cnt().GetCerts();
			signerCert = given != null && given.length > 0 ? given[0] : null;
			if (signerCert == null && inP7 != null) {
				// the embedded certificate named by the first signer's issuer and serial number
				ASN1Set infos = SignedData.getInstance(p7.getCntInfo().getContent()).getSignerInfos();
				for (int i = 0; signerCert == null && infos.size() > 0 && i < inP7.length; i++) {
					ASN1Sequence isn = SignerInfo.getInstance(infos.getObjectAt(0)).getIssuerAndSerialNumber();
					if (DERInteger.getInstance(isn.getObjectAt(1)).getValue().equals(inP7[i].getSerialNumber())
							&& X509Name.getInstance(isn.getObjectAt(0)).equals(inP7[i].getX509NameIssuer())) {
						signerCert = inP7[i];
					}
				}
			}
			return p7.verifyP7Sign(src, given);
		} catch (PKIException e) {
			MLog.e("PKCS7SignerAndroidManager", "verify", e);
			throw new PNXCryptoException("C0200007", e);
		}
	}

	/**
	 * @return whether the signer certificate of the last verify() is signed by the root
	 */
	public boolean verifyRoot(String rootCert) throws PNXCryptoException {
		return verifyRoot(new String[] { rootCert });
	}

	/**
	 * @return whether the signer certificate of the last verify() chains up, through the given
	 *         certificates, to a self-signed one among them
	 */
	public boolean verifyRoot(String[] chain) throws PNXCryptoException {
		if (signerCert == null) {
			throw new PNXCryptoException("C0200007");
		}
		try {
			Session session = session();
			X509Cert[] cas = toCerts(chain);
			X509Cert current = signerCert;
			for (int depth = 0; depth <= cas.length; depth++) {
				X509Cert issuer = null;
				for (X509Cert ca : cas) {
					if (current.verify(ca.getPublicKey(), session)) {
						issuer = ca;
						break;
					}
				}
				if (issuer == null) {
					return false;
				}
				if (issuer.verify(issuer.getPublicKey(), session)) {
					return true;
				}
				current = issuer;
			}
			return false;
		} catch (PKIException e) {
			MLog.e("PKCS7SignerAndroidManager", "verifyRoot", e);
			throw new PNXCryptoException("C0200007", e);
		}
	}
}
