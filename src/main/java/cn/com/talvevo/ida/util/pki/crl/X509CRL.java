package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.CertificateList;
import cn.com.talvevo.ida.util.pki.asn1.x509.TBSCertList;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * X.509 Public Key Infrastructure Certificate Revocation List (CRL)
 * <pre>
 * CertificateList  ::=  SEQUENCE  {
        tbsCertList          TBSCertList,
        signatureAlgorithm   AlgorithmIdentifier,
        signatureValue       BIT STRING  }
</pre>
 * 
 * @see cn.com.talvevo.ida.util.pki.cert.X509Cert
 * 
 */
public class X509CRL {
	private CertificateList certList = null;
	private TBSCertList.CRLEntry[] crlEntries = null;
	
	public X509CRL(CertificateList certList)
	{
		this.certList = certList;
		this.crlEntries = certList.getTBSCertList().getRevokedCertificates();
	}

	/**
	 * X.509 Certificate Revocation List (CRL) initialize,
	 * the InputStream is closed after reading
	 * @param is, CRL InputStream of the byte[] format, current support Base64 encoding
	 * @throws PKIException, Initialization of CRL failed when parsing CRL 
	 */
	public X509CRL(InputStream is) throws PKIException
	{
		byte[] bIS;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] tmp = new byte[4096];
			int recLen=0;
			//to read full data until end of stream, for such as socket read
			while((recLen = is.read(tmp)) != -1){
				bos.write(tmp, 0, recLen);
			}
			bIS = bos.toByteArray();
			is.close();
		}
		catch(IOException ex)
		{
			try
			{
				is.close();
			}
			catch(IOException e)
			{
			}
			throw new PKIException("8167", "Initialization of CRL failed when parsing CRL", ex);
		}
			
		initCRL(bIS);
	}
	
	/**
	 * The constructor, to initialize the X.509 Certificate Revocation List (CRL),
	 * current support Base64 code 
	 * @param derCRL, CRL coding about the byte[] format
	 * @throws PKIException, Initialization of CRL failed when parsing CRL 
	 */
	public X509CRL(byte[] derCRL) throws PKIException
	{
		initCRL(derCRL);
	}
	
	private void initCRL(byte[] data) throws PKIException
	{
		try
		{
			byte[] bs = Parser.decodePem(data);
			boolean isB64 = Parser.isBase64Encode(bs);
			byte[] bs1 = null;
			if (isB64)
				bs1 = Base64.decode(bs);
			else
				bs1 = bs;
			ByteArrayInputStream bis = new ByteArrayInputStream(bs1);
			ASN1InputStream dis = new ASN1InputStream(bis);			
			ASN1Sequence seq = (ASN1Sequence)dis.readObject();
			this.certList = new CertificateList(seq);
			this.crlEntries = certList.getTBSCertList().getRevokedCertificates();
		}
		catch(Exception ex)
		{
			throw new PKIException("8167", "Initialization of CRL failed when parsing CRL", ex);
		}
		catch(Throwable th)
		{
			throw new PKIException("8167", "Initialization of CRL failed when parsing CRL", th);
		}
	}
	
	/**
	 * Get the original CertificateList object
	 * @return CertificateList
	 */
	public CertificateList getCertificateList()
	{
		return certList;
	}
	
	/**
	 * Returns this DER byte array ASN.1 encoding.
	 * @return byte[], DER format of CRL coding byte array 
	 * @throws PKIException, Failed to get CRL encoding 
	 */
	public byte[] getEncoded() throws PKIException
	{
		try
		{
			byte[] encoded = Parser.writeDERObj2Bytes(this.certList);
			return encoded;
		}
		catch(Exception ex)
		{
			throw new PKIException("8168", "Failed to get CRL encoding", ex);
		}
	}
	
	/**
	 * Returns the X.509 Certificate Revocation List (CRL) version
	 * @return Version of the X509CRL{@link X509CRL}
	 */
	public int getVersion()
	{
		return certList.getVersion();
	}
	
	/**
	 * Returns the X.509 Certificate Revocation List (CRL) issuer
	 * @return String, CRL issuer
	 */

	public String getIssuer()
	{
		X509Name x509Issuer = certList.getIssuer();
		return x509Issuer.toString().trim();
	}
	

	/**
	 * Returns the X509Name of the X.509 Certificate Revocation List (CRL) issuer
	 * @return x509Issuer 
	 */

	public X509Name getX509NameIssuer()
	{
		X509Name x509Issuer = certList.getIssuer();
		return x509Issuer;
	}

	/**
	 * Returns the X.509 Certificate Revocation List (CRL) signature algorithm 
	 * @return String,  signature algorithm
	 */
	public String getSignatureAlgName()
	{
		AlgorithmIdentifier algID = certList.getSignatureAlgorithm();
		Mechanism mech = PKIConstant.getMechanismByDERObjectIdentifier(algID);
		if (mech == null)
			return getSignatureAlgOID();
		else
			return mech.getMechanismType();
	}
	
	/**
	 * Returns the X.509 Certificate Revocation List (CRL) signature algorithm OID  
	 * @return String, signature algorithm OID
	 */
	public String getSignatureAlgOID()
	{
		AlgorithmIdentifier algID = certList.getSignatureAlgorithm();
		DERObjectIdentifier oid = algID.getObjectId();
		return oid.getId();
	}
	
	/**
	 * Returns the this update time of the CRL
	 * @return Date
	 */

	public Date getThisUpdate()
	{
		Time thisUpdate = certList.getThisUpdate();
		return thisUpdate.getDate();
	}
	
	/**
	 * Returns the next update time of the X.509 Certificate Revocation List (CRL) 
	 * @return Date
	 */
	public Date getNextUpdate()
	{
		Time nextUpdate = certList.getNextUpdate();
		if (nextUpdate == null)
			return null;
		return nextUpdate.getDate();
	}
	
	/**
	 * Returns the signature of the X.509 Certificate Revocation List (CRL) 
	 * @return byte[]
	 */

	public byte[] getSignature ()
	{
		DERBitString derBit =certList.getSignature();
		return derBit.getBytes();
	}
	
	/**
	 * Returns the encoded signature section of the X.509 Certificate Revocation List (CRL) content 
	 * @return byte[],  TBS signature section of the CRL  coding
	 * @throws PKIException, TBS CRL to byte [] array failed 
	 */

	public byte[] getTBSCertList() throws PKIException{
		
		try {
			byte[] bTBSCertList = Parser.writeDERObj2Bytes(certList.getTBSCertList().getDERObject());
			return bTBSCertList;
		} catch (Exception e) {
			throw new PKIException("8165", "TBS CRL to byte [] array failed", e);
		}
	}
	
	/**
	 * Checks whether the certificate is revoked
	 * @param certSerialNumber, hexadecimal serial number, case-insensitive if char is 'a-f'
	 * @return boolean, true: CRL exclusions 
	 */

	public boolean isRevoke(String certSerialNumber)
	{
		if(this.crlEntries == null)
		{
			return false;
		}
						
		BigInteger sn = new BigInteger(certSerialNumber, 16);
		for(int i=0; i<crlEntries.length; i++)
		{
			BigInteger tmpSN = crlEntries[i].getUserCertificate().getValue();
			if(sn.equals(tmpSN))
			{
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * Checks whether the certificate is revoked
	 * @param certSerialNumber, certificate serial number
	 * @return boolean, true: CRL exclusions
	 */

	public boolean isRevoke(BigInteger certSerialNumber)
	{
		if(this.crlEntries == null)
		{
			return false;
		}
						
		for(int i=0; i<crlEntries.length; i++)
		{
			BigInteger tmpSN = crlEntries[i].getUserCertificate().getValue();
			if(certSerialNumber.equals(tmpSN))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks whether the certificate is revoked
	 * @param cert, X.509 certificate
	 * @return boolean, true: CRL exclusions
	 */

	public boolean isRevoke(X509Cert cert)
	{
		if(this.crlEntries == null)
		{
			return false;
		}
		
		BigInteger sn = cert.getSerialNumber();		
		for(int i=0; i<crlEntries.length; i++)
		{
			BigInteger tmpSN = crlEntries[i].getUserCertificate().getValue();
			if(sn.equals(tmpSN))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Using public key to verify the signature of revocation list validity
	 * @param pubKey JKey[{@link JKey}], public key
	 * @param session Session[{@link Session}]
	 * @return boolean, Signature Verified: true, verification fails: false 
	 * @throws PKIException, signature algorithm not supported, verify signature failed operation 
	 */
	public boolean verify(JKey pubKey, Session session) throws PKIException
	{
		DERObjectIdentifier oid = certList.getSignatureAlgorithm().getObjectId();
		Mechanism mechanism;
		if (oid.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)) {
			mechanism = new Mechanism("MD2withRSAEncryption");
		} 
		else if (oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
			mechanism = new Mechanism("MD5withRSAEncryption");
		} 
		else if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
				|| oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption_v1)) {
			mechanism = new Mechanism("SHA1withRSAEncryption");
		} 
		else if (oid.equals(PKCSObjectIdentifiers.sha1WithECEncryption)) {
			mechanism = new Mechanism("SHA1withECDSA");
		}
		else if (oid.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
			mechanism = new Mechanism("SHA1withDSA");
		}
		else if (oid.equals(PKCSObjectIdentifiers.sm2_with_sm3)) {
			mechanism = new Mechanism("SM3withSM2Encryption");
		}
		else if (oid.equals(PKCSObjectIdentifiers.sha224WithRSAEncryption)) {
			mechanism = new Mechanism("SHA224withRSAEncryption");
		}
        else if (oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
        	mechanism = new Mechanism("SHA256withRSAEncryption");
		}
        else if (oid.equals(PKCSObjectIdentifiers.sha384WithRSAEncryption)) {
        	mechanism = new Mechanism("SHA384withRSAEncryption");
        }
        else if (oid.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) {
        	mechanism = new Mechanism("SHA512withRSAEncryption");
        }
		else
		{
			throw new PKIException("8150", "Unsupported signature algorithm:" + oid.getId());
		}
		
		byte[] tbsData = this.getTBSCertList();
		try
		{
			boolean verify = session.verifySign(mechanism, pubKey, tbsData, this.getSignature());
			return verify;
		}
		catch(Exception ex)
		{
			throw new PKIException("6", "Verify signature failed operation", ex);
		}
	}
}
