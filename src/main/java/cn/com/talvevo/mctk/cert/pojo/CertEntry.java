/*
 * Holds the fields of a certificate (subject, issuer, serial, validity, and the Base64 text of the
 * signing and encryption certificates) and checks either certificate against a root certificate.
 * Both instance checks first validate their inputs and then delegate to the private byte-array
 * verifyRootCert. That method parses both certificates and verifies the entry's signature with the
 * root's public key, using a freshly opened JCrypto session. Any failure inside verification is
 * logged and rethrown as PNXCertException with code C0100705.
 */
package cn.com.talvevo.mctk.cert.pojo;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

public class CertEntry implements Serializable {

    private static final long serialVersionUID = 2455972450542462222L;

	private String ailas;

    private String subject;

    private int version;

    private BigInteger serialNumber;

    private String issuer;

    private Date notBefore;

    private Date notAfter;

    private String signalGid;

    private String keyType;
    
    /**
     * Kept separately from serialNumber; no code here derives one from the other, so each has to
     * be set on its own.
     */
    private String stringSerialNumber;
    
    private String base64Cert;

	private String expireFlag;
    
    private String base64EncCert;

    public String getAilas() {
        return ailas;
    }

    public void setAilas(String ailas) {
        this.ailas = ailas;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }


    public String getSignalGid() {
        return signalGid;
    }

    public void setSignalGid(String signalGid) {
        this.signalGid = signalGid;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

	public String getStringSerialNumber() {
		return stringSerialNumber;
	}

	public void setStringSerialNumber(String stringSerialNumber) {
		this.stringSerialNumber = stringSerialNumber;
	}

	public String getBase64Cert() {
		return base64Cert;
	}

	public void setBase64Cert(String base64Cert) {
		this.base64Cert = base64Cert;
	}

	public String getExpireFlag() {
		return expireFlag;
	}

	public void setExpireFlag(String expireFlag) {
		this.expireFlag = expireFlag;
	}

	public String getBase64EncCert() {
		return base64EncCert;
	}

	public void setBase64EncCert(String base64EncCert) {
		this.base64EncCert = base64EncCert;
	}

	/**
	 * 验证签名证书链
	 * @param cacert 根证书（Base64格式）
	 * @return
	 * @throws PNXCertException 
	 */
	public final boolean verifySignRootCert(byte[] cacert) throws PNXCertException{
		// An empty or null signing certificate fails with C0100704 before the root is looked at; a
		// null root then fails with C0100706.
		String certBase64 = getBase64Cert();
		if(TextUtils.isEmpty(certBase64)){
			throw new PNXCertException("C0100704");
		}
		if(cacert == null){
			throw new PNXCertException("C0100706");
		}
		try{
			// Catching Throwable turns parse errors, PKIException and runtime errors alike into
			// C0100705 carrying the original message. A signature that simply fails to verify
			// comes back as false and is not thrown.
			return verifyRootCert(cacert , certBase64.getBytes());
		}catch(Throwable t){
			MLog.e("CertEntry","verifySignRootCert",t);
			throw new PNXCertException("C0100705",t.getMessage());
		}
	}
	
	/**
	 * 验证加密证书链
	 * @param cacert 根证书（Base64格式）
	 * @return
	 * @throws PNXCertException 
	 */
	public final boolean verifyEncRootCert(byte[] cacert) throws PNXCertException{
		// Same checks and error codes as verifySignRootCert, applied to the encryption certificate
		// text instead of the signing one.
		String certBase64 = getBase64EncCert();
		if(TextUtils.isEmpty(certBase64)){
			throw new PNXCertException("C0100704");
		}
		if(cacert == null){
			throw new PNXCertException("C0100706");
		}
		try{
			return verifyRootCert(cacert , certBase64.getBytes());
		}catch(Throwable t){
			MLog.e("CertEntry","verifySignRootCert",t);
			throw new PNXCertException("C0100705",t.getMessage());
		}
	}
	
	/**
	 * 验证证书链
	 * @param rootCertB64 根证书（Base64格式）
	 * @param certB64 中级、用户证书（Base64格式）
	 * @return
	 * @throws PKIException
	 */
	public static final boolean verifyRootCert(String rootCertB64 , String certB64) throws PKIException{
		// This public entry lacks the checks of the instance methods: a null argument throws
		// NullPointerException from getBytes, and errors propagate as PKIException rather than
		// PNXCertException.
		return verifyRootCert(rootCertB64.getBytes() , certB64.getBytes());
	}
	
	/**
	 * 验证证书链
	 * @param rootCert 根证书（Base64格式）
	 * @param cert 中级、用户证书（Base64格式）
	 * @return
	 * @throws PKIException
	 */
	private static final boolean verifyRootCert(byte[] rootCert , byte[] cert) throws PKIException{
		// Only the root's public key is passed, so this checks a single link, the given
		// certificate against the given root, and walks no intermediate certificates.
		X509Cert x509cert  = new X509Cert(cert);
		X509Cert x509RootCert = new X509Cert(rootCert);
		return x509cert.verify(x509RootCert.getPublicKey() , getSession());
	}
	
	/**
	 * Runs once per verification: each call initializes JCrypto with the JSOFT_LIB name and opens
	 * a new session on it.
	 */
	private final static Session getSession() throws PKIException{
		JCrypto crypto = JCrypto.getInstance();
		crypto.initialize("JSOFT_LIB",null);
		return crypto.openSession("JSOFT_LIB");
	}
}
