package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.TBSCertList;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.V2TBSCertListGenerator;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extension;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.extension.Extension;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * X509CRLGenerator is a API for construct X509CRL 
 * and supports adding entry and signing CRL to generate X509CRL. 
 * Certificate validity can be checked by CRL.
 * <pre>
 * try {
	X509CRLGenerator crlg = new X509CRLGenerator();
	
	crlg.setIssuer("CN=TestCA,OU=TestCA,o=TestCA,c=cn");
	crlg.setThisUpdate(new Date());
	crlg.setNextUpdate(new Date(new Date().getTime()+1000000000));
	
	crlg.addRevokeCert(new BigInteger("111"), new Date(new Date().getTime()-1000000));
	crlg.addRevokeCert(new BigInteger("222"), new Date(new Date().getTime()-2000000));
	
	crlg.setSignatureAlg(PKIConstant.MECHANISM_NAME_MD5WITHRSA);
	byte[] crl = crlg.generateCRL(priKey, ses);
	
	} 
  catch (PKIException  ex) {
	ex.printStackTrace();
  }
   
 </pre>
 * 
 * @see java.util.Date
 */
public class X509CRLGenerator {
	/** unspecified */
	public final static int UNSPECIFIED =0;
	/** key compromise */
	public final static int KEY_COMPROMISE =1;
	/** CA compromise */
	public final static int CA_COMPROMISE =2;
	/** Employee status changes */
	public final static int AFFILIATION_CHANGED =3;
	/** Certificate replacement */
	public final static int SUPERSEDED =4;
	/** Cessation of Operation */
	public final static int CESSATION_OF_OPERATION =5;
	/** Certificates are effective for a long time but has been freezing */
	public final static int CERTIFICATE_HOLD =6;
	/** Remove from CRL */
	public final static int REMOVE_FROM_CRL =8;
    /** Appliance has been withdrawn */
	public final static int PRIVILEGE_WITHDRAWN =9;
	/** CA attribute has been revoked */
	public final static int AA_COMPROMISE =10;
	
	private Mechanism mechanism =null;
	private V2TBSCertListGenerator tbsCRLGen = null;
	private AlgorithmIdentifier sigAlg = null;
	private TBSCertList tbsCRL = null;
	private DERBitString signature = null;
	private String issuerName = null;
	private Date thisUpdate = null;
	private Hashtable extensionSet = null;
	// DN rules applied to the issuer name, if set
	private HashMap dnrules =null;
	
	/**
	 * The constructor of generating CRL object
	 */
	public X509CRLGenerator()
	{
		this.tbsCRLGen = new V2TBSCertListGenerator();
		extensionSet = new Hashtable();
	}
	
	/**
	 * Add entries for the CRL tbsCRLGen
	 * @param certSerialNumber, hexadecimal String forms of certificate serial number
	 * @param revokeTime, certificate withdrawal time
	 */
	public void addRevokeCert(String certSerialNumber, Date revokeTime)
	{
		BigInteger bigIntSN =  new BigInteger(certSerialNumber, 16);
		this.tbsCRLGen.addCRLEntry(new DERInteger(bigIntSN), new Time(revokeTime), UNSPECIFIED);
	}
	
	/**
	 *  Add entries for the CRL tbsCRLGen
	 * @param certSerialNumber hexadecimal String forms of certificate serial number
	 * @param revokeTime time certificate withdrawal
	 * @param reason to cancel the reason, alternative values: unspecified (0), key compromise (1), CA compromise (2), Employee status changes (3), Certificate replacement (4), Cessation of operation (5), Certificates are effective for a long time but has been freezing (6), Remove from CRL (8), Appliance has been withdrawn (9 ), CA attribute has been revoked (10) 
	 */
	public void addRevokeCert(String certSerialNumber, Date revokeTime, int reason)
	{
		BigInteger bigIntSN =  new BigInteger(certSerialNumber, 16);
		this.tbsCRLGen.addCRLEntry(new DERInteger(bigIntSN), new Time(revokeTime), reason);
	}
	
	/**
	 * Add entries for the CRL tbsCRLGen
	 * @param certSerialNumber, BigInteger forms of certificate serial number
	 * @param revokeTime , certificate withdrawal time
	 */
	public void addRevokeCert(BigInteger certSerialNumber, Date revokeTime)
	{
		this.tbsCRLGen.addCRLEntry(new DERInteger(certSerialNumber), new Time(revokeTime), UNSPECIFIED);
	}
	
	/**
	 * Add entries for the CRL tbsCRLGen
	 * @param certSerialNumber BigInteger forms of certificate serial number
	 * @param revokeTime time certificate withdrawal
	 * @param reason to cancel the reason, alternative values: unspecified (0), key compromise (1), CA compromise (2), Employee status changes (3), Certificate replacement (4), Cessation of operation (5), Certificates are effective for a long time but has been freezing (6), Remove from CRL (8), Appliance has been withdrawn (9 ), CA attribute has been revoked (10) 
	 */
	public void addRevokeCert(BigInteger certSerialNumber, Date revokeTime, int reason)
	{
		this.tbsCRLGen.addCRLEntry(new DERInteger(certSerialNumber), new Time(revokeTime), reason);
	}
	/**
	 * Specify the issuer name of the CRL
	 * @param issuerName Issuer name of a certificate revocation list is usually the name of the CA
	 */
	public void setIssuer(String issuerName)
	{
		this.issuerName = issuerName;
		X509Name x509Issuer =new X509Name(issuerName);
		//apply the custom DN rules if set
		if(this.dnrules != null)
		{
			x509Issuer.setRules(this.dnrules);
		}
		this.tbsCRLGen.setIssuer(x509Issuer);
	}
	
	/**
	 * Specify the issuer name of the CRL
	 * @param x509IssuerName Issuer X509Name
	 */
	public void setIssuer(X509Name x509IssuerName)
	{
		this.issuerName = x509IssuerName.toString();
		this.tbsCRLGen.setIssuer(x509IssuerName);
	}
	
	/**
	 * Specify the current update time of the CRL
	 * @param thisUpdate at the most recent update time to generate CRL
	 */
	
	public void setThisUpdate(Date thisUpdate)
	{
		this.thisUpdate = thisUpdate;
		this.tbsCRLGen.setThisUpdate(new Time(thisUpdate));
	}
	/**
	 * Specify the next CRL update time
	 * @param nextUpdate To the next update time must be greater than the current update time
	 */
	public void setNextUpdate(Date nextUpdate)
	{
		this.tbsCRLGen.setNextUpdate(new Time(nextUpdate));
	}
	
	/**
	 * Specify the signature algorithm CRL
	 * @param signatureAlgorithm string encoding method constant[{@link PKIConstant}], signature algorithm
	 * @throws PKIException The signature algorithm can not be empty, Unsupported signature algorithms  
	 */
	public void setSignatureAlg(String signatureAlgorithm) throws PKIException
	{
		if(signatureAlgorithm == null)
		{
			throw new PKIException("8154", "The signature algorithm can not be empty");
		}
		
		mechanism = new Mechanism(signatureAlgorithm);
		if (!mechanism.isSignabled())
		{
			throw new PKIException("8150", "Unsupported signature algorithm: " + signatureAlgorithm);
		}
		sigAlg = PKIConstant.getSignAlgorithmIdentifier(signatureAlgorithm);
		tbsCRLGen.setSignature(sigAlg);
		
	}
	
	
	public void setExtension(Vector extensions) throws PKIException
	{
		byte[] extensionValue;
		int size = extensions.size();
		for(int i=0; i<size; i++)
		{
			Extension extension = (Extension)extensions.get(i);
			DERObjectIdentifier derOID = new DERObjectIdentifier(extension.getOID());
			extension.getCritical();
			try
			{
				extensionValue = extension.encode();
			}
			catch(PKIException ex)
			{
				throw new PKIException("8160", "extended domain encoding error", ex);
			}
			DEROctetString derOctet = new DEROctetString(extensionValue);
	 		this.extensionSet.put(derOID, new X509Extension(extension.getCritical(), derOctet));				
		}
	}
	/**
	 * To add extended domain CRL CRL
	 * @param extension Extension[{@link Extension}], to be added extended domain
	 * @throws PKIException extensional domain coding errors
	 */
	public void addExtension(Extension extension) throws PKIException{
			byte[] extensionValue;
			DERObjectIdentifier derOID = new DERObjectIdentifier(extension.getOID());
			extension.getCritical();
			try
			{
				extensionValue = extension.encode();
			}
			catch(PKIException ex)
			{
				throw new PKIException("8160", "extended domain encoding error", ex);
			}
			DEROctetString derOctet = new DEROctetString(extensionValue);
	 		this.extensionSet.put(derOID, new X509Extension(extension.getCritical(), derOctet));				
		
	}
	
	
	/**
	 * Generating X.509 Certificate Revocation List (CRL)
	 * @param priKey, Digital signature using the private key
	 * @param session  Session[{@link Session}]
	 * @return byte[], CRL encoding byte array 
	 * @throws PKIException The signature algorithm can not be empty, this update time can not be empty, the issuer can not be empty, signature operation failed
	 */

	public byte[] generateCRL(JKey priKey, Session session) throws PKIException{
		if(this.issuerName == null || this.issuerName.equals(""))
		{
			throw new PKIException("8153", "The issuer can not be empty");
		}
		if(this.thisUpdate == null)
		{
			throw new PKIException("8163", "CRL This update time can not be empty");
		}
		if(sigAlg == null)
		{
			throw new PKIException("8154", "The signature algorithm can not be empty");
		}

		generateSignature(priKey, session);
		return constructCRL();
	}
	
	
	private void generateSignature(JKey priKey, Session session) throws PKIException
	{
		if(extensionSet.size() > 0){
			tbsCRLGen.setExtensions(new X509Extensions(extensionSet));
		}
		tbsCRL = tbsCRLGen.generateTBSCertList();

		byte[] bTBSCRL;
		try {
			bTBSCRL = Parser.writeDERObj2Bytes(tbsCRL.getDERObject());
		} catch (Exception e) {
			throw new PKIException("8165", "TBS CRL to byte [] array failed", e);
		}
		byte[] signatureData;
		try {
			//if files larger than 1024 byte and hardware is support stream then SignUpdate
			if(bTBSCRL.length > 1024 && session.getCfgTag().isSupportStream()){
				JHandle jHandle;
				jHandle = session.SignInit(this.mechanism, priKey);			
				ByteArrayInputStream s = new ByteArrayInputStream(bTBSCRL);
				while(s.available()>1024){
					byte[] tbsCRL = new byte[1024];
					s.read(tbsCRL);
					session.SignUpdate(jHandle, tbsCRL);
				}
				byte[] tbsCRL = new byte[s.available()];
				s.read(tbsCRL);
				session.SignUpdate(jHandle, tbsCRL);
				signatureData = session.SignFinal(jHandle);
			}
			else{
				signatureData = session.sign(mechanism, priKey, bTBSCRL);
			}
		} catch (Exception e) {
			throw new PKIException("5", "signature operation failed", e);	
		}
		signature = new DERBitString(signatureData);
	}
	
	private byte[] constructCRL() throws PKIException
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsCRL);
		v.add(sigAlg);
		v.add(signature);
		DERSequence sequence = new DERSequence(v);
		
		byte[] certData;
		try {
			certData = Parser.writeDERObj2Bytes(sequence.getDERObject());
		} catch (Exception e) {
			throw new PKIException("8164", "CRL turn byte [] failed", e);
		}
		
		return certData;
	}
	
	
	/**
	 *  Settings dn check rules
	 * @param rules:field name, field type, maximum length
	 */
	public void SetDnRules(Map rules)
	{
		this.dnrules=(rules == null || rules instanceof HashMap) ? (HashMap)rules : new HashMap(rules);
	}

}
