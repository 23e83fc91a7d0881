package cn.com.talvevo.ida.util.pki.cert;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.icao.ICAOObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.TBSCertificateStructure;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extension;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.extension.AuthorityInformationAccessExt;
import cn.com.talvevo.ida.util.pki.extension.AuthorityKeyIdentifierExt;
import cn.com.talvevo.ida.util.pki.extension.BasicConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.CRLDistributionPointsExt;
import cn.com.talvevo.ida.util.pki.extension.CertificatePoliciesExt;
import cn.com.talvevo.ida.util.pki.extension.DocumentTypeListExt;
import cn.com.talvevo.ida.util.pki.extension.ExtendedKeyUsageExt;
import cn.com.talvevo.ida.util.pki.extension.ICRegistrationNumberExt;
import cn.com.talvevo.ida.util.pki.extension.IdentifyCodeExt;
import cn.com.talvevo.ida.util.pki.extension.InsuranceNumberExt;
import cn.com.talvevo.ida.util.pki.extension.IssuerAlternativeNamesExt;
import cn.com.talvevo.ida.util.pki.extension.KeyUsageExt;
import cn.com.talvevo.ida.util.pki.extension.NameConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.OrganizationCodeExt;
import cn.com.talvevo.ida.util.pki.extension.PolicyConstraintsExt;
import cn.com.talvevo.ida.util.pki.extension.PolicyMappingsExt;
import cn.com.talvevo.ida.util.pki.extension.PrivateKeyUsagePeriodExt;
import cn.com.talvevo.ida.util.pki.extension.SMIMECapabilityExt;
import cn.com.talvevo.ida.util.pki.extension.SelfDefExtension;
import cn.com.talvevo.ida.util.pki.extension.SubjectAltNameExt;
import cn.com.talvevo.ida.util.pki.extension.SubjectInformationAccessExt;
import cn.com.talvevo.ida.util.pki.extension.SubjectKeyIdentifierExt;
import cn.com.talvevo.ida.util.pki.extension.TaxationNumberExt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Title: X509Cert <br>
 * Description: Certificate Operations Class X.509: Encapsulates a certificate
 * and its content <br>
 */
public class X509Cert {

	/**
	 * Set only by the constructors, so the cached issuer, subject and serial strings below stay
	 * consistent with it for the object's lifetime.
	 */
	private X509CertificateStructure cert = null;

	private String issuer = null;

	private String subject;

	private String serialNumber;

	/**
	 * Create a certificate from its ASN.1 domain object
	 * 
	 * @param certStructure
	 *            X509 Certificate ASN.1 Domain Object
	 */
	public X509Cert(X509CertificateStructure certStructure) {
		// Stored as given, with no parsing or checks; a null structure only fails later, when a
		// getter dereferences it.
		cert = certStructure;
	}

	/**
	 * Create a certificate by reading its encoding from an input stream. The
	 * encoding may be DER, PEM with header, or pure base64 code (no header).
	 * The stream is closed afterwards.
	 * 
	 * @param is
	 *            Certificate InputStream
	 * @throws PKIException
	 */
	public X509Cert(InputStream is) throws PKIException {
		// Read all bytes of the stream until its end
		byte[] certIS;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] temp = new byte[4096];
			int i;
			while ((i = is.read(temp)) != -1) {
				bos.write(temp, 0, i);
			}
			certIS = bos.toByteArray();
			is.close();
		} catch (IOException ex) {
			try {
				is.close();
			} catch (IOException e) {
			}
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate", ex);
		}
		// Decoding happens after the stream is closed, so a parse failure never leaves the stream
		// open.
		initCert(certIS);
	}

	/**
	 * Create a certificate from its encoding. The encoding may be DER, PEM
	 * with header, or only base64 encoding (no header).
	 * 
	 * @param certData
	 *            Certificate encoding
	 * @throws PKIException
	 */
	public X509Cert(byte[] certData) throws PKIException {
		// Initialize the certificate
		initCert(certData);
	}

	/**
	 * Parse the certificate encoding into the certificate structure.
	 * 
	 * @param data
	 *            Certificate encoding
	 * @throws PKIException
	 */
	private void initCert(byte[] data) throws PKIException {
		// PEM armour is stripped first, because the header and footer lines are not base64 and
		// would make the base64 check below fail.
		byte[] bs = Parser.decodePem(data);
		boolean isB64 = Parser.isBase64Encode(bs);
		// Input that is neither PEM nor base64 is passed through unchanged and treated as raw DER.
		byte[] bs1 = isB64 ? Base64.decode(bs) : bs;

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bs1);
			ASN1InputStream dis = new ASN1InputStream(bis);
			// Only the first ASN.1 object is read, and any trailing bytes are ignored. A top-level
			// object that is not a sequence raises ClassCastException, which the catch below turns
			// into PKIException 8161.
			ASN1Sequence seq = (ASN1Sequence) dis.readObject();

			this.cert = new X509CertificateStructure(seq);

			dis.close();
		} catch (Exception ex) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate", ex);
		} catch (Throwable e) {
			// Non-Exception throwables, such as errors raised on malformed input, are also
			// reported as 8161, but without the cause attached.
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate");
		}
	}

	/**
	 * Get a certificate data structure
	 * 
	 * @return
	 */
	public X509CertificateStructure getCertStructure() {
		return this.cert;
	}

	/**
	 * Get the certificate encoding
	 * 
	 * @return DER Certificate encoding
	 * @throws PKIException
	 */
	public byte[] getEncoded() throws PKIException {
		byte[] encoded = null;
		try {
			encoded = Parser.writeDERObj2Bytes(this.cert);
		} catch (Exception ex) {
			throw new PKIException("8162",
					"Failed to get certificate encoding", ex);
		}
		return encoded;
	}

	/**
	 * To get the version number of the certificate field Version
	 * 
	 * @return version of the certificate
	 */
	public int getVersion() {
		return this.cert.getVersion();
	}

	/**
	 * To get the certificate certificate field issuer issuer
	 * 
	 * @return issuer
	 */
	public String getIssuer() {
		// Computed once and cached; the value has surrounding whitespace trimmed.
		if (issuer == null) {
			X509Name x509IssuerName = cert.getIssuer();
			issuer = x509IssuerName.toString().trim();
		}
		return issuer;
	}
	
	
	public X509Name getX509NameIssuer(){
		X509Name x509IssuerName = cert.getIssuer();
		return x509IssuerName;
	}
	/**
	 * To get the certificate certificate field subject Subject
	 * 
	 * @return subject
	 */
	public String getSubject() {
		if (subject == null) {
			X509Name x509SubjectName = cert.getSubject();
			subject = x509SubjectName.toString().trim();
		}
		return subject;
	}
	/**
	 * To get the certificate certificate field subject Subject
	 * 
	 * @return subject
	 */
	public X509Name getX509NameSubject() {
			X509Name x509SubjectName = cert.getSubject();
			
		return x509SubjectName;
	}

	/**
	 * To get the start date certificate field validity notbefore the date
	 * 
	 * @return notbefore
	 */
	public Date getNotBefore() {
		Time startTime = cert.getStartDate();
		return startTime.getDate();
	}

	/**
	 * To get the certificate certificate field validity expiry date notAfter
	 * 
	 * @return notAfter
	 */
	public Date getNotAfter() {
		Time endTime = cert.getEndDate();
		return endTime.getDate();
	}

	/**
	 * Get the certificate certificate serialNumber The certificate certificate
	 * field serial number field SerialNumber
	 * 
	 * @return BigInteger Serial number
	 */
	public BigInteger getSerialNumber() {
		DERInteger derSN = cert.getSerialNumber();
		return derSN.getValue();
	}

	/**
	 * Get the certificate certificate serialNumber Certificate field
	 * SerialNumber field of Hexadecimal String representation (upper case)
	 * 
	 * @return Hexadecimal code of serial number
	 */
	public String getStringSerialNumber() {
		// Cached hex form of the serial. BigInteger.toByteArray is two's complement, so a serial
		// of 4660 gives "1234", but 255 gives "00FF" because of the leading sign byte.
		if (serialNumber == null) {
			DERInteger derSN = cert.getSerialNumber();
			serialNumber = new String(Hex.encode(derSN.getValue()
					.toByteArray())).toUpperCase();
		}
		return serialNumber;
	}

	/**
	 * To obtain the signature algorithm name, for example SHA1withRSA or
	 * MD5withRSA. If the signature algorithm is not supported, its OID
	 * (ASN1_OBJECT.getId, for example 1.2.840.113549.1.1.5) is returned
	 * instead.
	 * 
	 * @return the signature algorithm name
	 */
	public String getSignatureAlgName() {
		AlgorithmIdentifier algID = cert.getSignatureAlgorithm();
		Mechanism mech = PKIConstant.getMechanismByDERObjectIdentifier(algID);
		// An OID with no known mechanism falls back to its dotted form, so callers always get a
		// non-null string.
		if (mech == null) {
			return getSignatureAlgOID();
		}
		return mech.getMechanismType();
	}

	/**
	 * To obtain the signature algorithm A numeric identifier for
	 * 
	 * @return ASN1_OBJECT.getId字串
	 */
	public String getSignatureAlgOID() {
		AlgorithmIdentifier algID = cert.getSignatureAlgorithm();
		DERObjectIdentifier oid = algID.getObjectId();
		return oid.getId();
	}

	/**
	 * Get the public key of the certificate subject
	 * 
	 * @return Public Key
	 * @throws PKIException
	 *             If the public key parsing failed
	 */
	public JKey getPublicKey() throws PKIException {
		SubjectPublicKeyInfo subjectPublicKeyInfo = cert.getSubjectPublicKeyInfo();
		JKey pubKey = null;
		try {
			pubKey = Parser.SPKI2Key(subjectPublicKeyInfo);
		} catch (Exception ex) {
			throw new PKIException("5",
					"Subject public key information converted to public key failed",
					ex);
		}
		return pubKey;
	}

	/**
	 * Return the encoded TBS domain object over which the signature is
	 * calculated, needed to verify the signature
	 * 
	 * @return TBS Sign Code
	 * @throws PKIException
	 *             If the signature code acquisition failed
	 */
	public byte[] getTBSCertificate() throws PKIException {
		TBSCertificateStructure tbsCertificate = cert.getTBSCertificate();
		byte[] tbsCertData = null;
		try {
			// Returns a DER re-encoding of the parsed TBS structure, not the original input bytes,
			// and verify() checks the signature against this.
			tbsCertData = Parser.writeDERObj2Bytes(tbsCertificate.getDERObject());
		} catch (Exception ex) {
			throw new PKIException("8159",
					"TBS certificate to byte [] array failed", ex);
		}
		return tbsCertData;
	}

	/**
	 * Get the signature value to verify the signature when needed
	 * 
	 * @return Returns the Signature Signature
	 */
	public byte[] getSignature() {
		DERBitString signature = cert.getSignature();
		return signature.getBytes();
	}

	/**
	 * To get a unique identifier to use the Subject SubjectUniqueId
	 * 
	 * @return Using a unique identifier Subject
	 */
	public byte[] getSubjectUniqueId() {
		DERBitString subjectUniqueId = cert.getSubjectUniqueId();
		if (subjectUniqueId != null) {
			return subjectUniqueId.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * To get an Issuer unique identifier to use the IssuerUniqueId
	 * 
	 * @return Using a unique identifier Issuer
	 */
	public byte[] getIssuerUniqueId() {
		DERBitString issuerUniqueId = cert.getTBSCertificate().getIssuerUniqueId();
		if (issuerUniqueId != null) {
			return issuerUniqueId.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * Verify the certificate signature with the public key of the signer
	 * 
	 * @param pubKey
	 *            Public key of the signer
	 * @param session
	 *            Session used to verify the signature
	 * @return true if the signature is valid
	 * @throws PKIException
	 */
	public boolean verify(JKey pubKey, Session session) throws PKIException {

		// Signature mechanism of the certificate
		Mechanism mechanism = PKIConstant
				.getMechanismByDERObjectIdentifier(this.cert.getSignatureAlgorithm());

		// The signed TBS content
		byte[] tbsData = this.getTBSCertificate();
		// Verify the signature value over the TBS content
		boolean verify = false;
		try {
			// Any exception from the session, including a failure to resolve the mechanism or key,
			// is reported as PKIException 6 rather than as a false result.
			verify = session.verifySign(mechanism, pubKey, tbsData,
					this.getSignature());
		} catch (Exception ex) {
			throw new PKIException("6",
					"Verify signature failed operation", ex);
		}
		return verify;
	}

	/**
	 * Extend the fields to obtain the key usage
	 * 
	 * @return KeyUsageExt ASN.1 Domain Objects
	 * @throws PKIException
	 */

	public KeyUsageExt getKeyUsage() throws PKIException {
		try {
			// Each extension getter casts the decoded value to its expected ASN.1 type. An
			// encoding of another type raises ClassCastException, which the catch wraps in that
			// getter's own error code.
			DERBitString derBitStr = (DERBitString) getExtensionData(X509Extensions.KeyUsage);
			if (derBitStr == null) {
				return null;
			}
			KeyUsageExt rv = new KeyUsageExt(derBitStr);
			// isExtensionCritical throws when the extension is absent, so the getters call it only
			// after checking that the extension data is not null.
			rv.setCritical(isExtensionCritical(X509Extensions.KeyUsage));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8510",
					"Constructing key usage failed to extend domain object", e);
		}
	}

	/**
	 * Get the insurance of the number of expansion fields
	 * 
	 * @return InsuranceNumberExt ASN.1 Domain Objects
	 * @throws PKIException
	 */

	public InsuranceNumberExt getInsuranceNumber() throws PKIException {
		try {
			DERPrintableString derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_InsuranceNumber);
			if (derPrtStr == null) {
				return null;
			}
			InsuranceNumberExt rv = new InsuranceNumberExt(derPrtStr);
			rv.setCritical(isExtensionCritical(X509Extensions.JIT_InsuranceNumber));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8511",
					"Constructing Personal Social Security Number The extended domain object failed",
					e);
		}
	}

	/**
	 * Business registration number to get the expansion fields
	 * 
	 * @return ICRegistrationNumberExt ASN.1 Domain Objects
	 * @throws PKIException
	 */

	public ICRegistrationNumberExt getICRegistrationNumber()
			throws PKIException {
		try {
			DERPrintableString derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_ICRegistrationNumber);
			if (derPrtStr == null) {
				return null;
			}
			ICRegistrationNumberExt rv = new ICRegistrationNumberExt(derPrtStr);
			rv.setCritical(isExtensionCritical(X509Extensions.JIT_ICRegistrationNumber));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8512",
					"Constructing Enterprise Business Registration Number The extended domain object failed",
					e);
		}
	}

	/**
	 * TAXATION ID to get the expansion fields
	 * 
	 * @return TaxationNumberExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public TaxationNumberExt getTaxationNumber() throws PKIException {
		try {
			DERPrintableString derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_TaxationNumber);
			if (derPrtStr == null) {
				return null;
			}
			TaxationNumberExt rv = new TaxationNumberExt(derPrtStr);
			rv.setCritical(isExtensionCritical(X509Extensions.JIT_TaxationNumber));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8514",
					"Constructing Enterprise Tax Extension Field object failed",
					e);
		}
	}

	/**
	 * Organization code to get the expansion fields
	 * 
	 * @return OrganizationCodeExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public OrganizationCodeExt getOrganizationCode() throws PKIException {
		try {
			DERPrintableString derPrtStr = (DERPrintableString) getExtensionData(X509Extensions.JIT_OrganizationCode);
			if (derPrtStr == null) {
				return null;
			}
			OrganizationCodeExt rv = new OrganizationCodeExt(derPrtStr);
			rv.setCritical(isExtensionCritical(X509Extensions.JIT_OrganizationCode));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8513",
					"Constructing Enterprise Organization Code Extending domain object failed",
					e);
		}
	}
	
	
	/**
	 * Get a custom extension field
	 * 
	 * @param oid
	 *                 Field is the extension object identifier.
	 * @return SelfDefExtension Domain Objects
	 * @throws PKIException
	 *                 If the extension field object cannot be constructed
	 */
	public SelfDefExtension getSelfDefExtension(String oid)
			throws PKIException {
		// This holder is filled as a side effect of getSelfDefExtensionData and must be read only
		// after that call returns.
		DERObjectType derobjtype = new DERObjectType();
		try {
			DERObject asnSet = getSelfDefExtensionData(
					new DERObjectIdentifier(oid), derobjtype);
			if (asnSet == null) {
				return null;
			}

			SelfDefExtension rv = new SelfDefExtension(asnSet, derobjtype
					.GetType());
			// The OID string is parsed twice, once for the data and once for the critical flag. An
			// OID string that cannot be parsed surfaces as PKIException 8516.
			rv.setCritical(isExtensionCritical(new DERObjectIdentifier(oid)));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8516",
					"Constructing a custom extension field The extended domain object failed",
					e);
		}
	}

	/**
	 * Get a Subject Key Identifier extension field
	 * 
	 * @return SubjectKeyIdentifierExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public SubjectKeyIdentifierExt getSubjectKeyIdentifier()
			throws PKIException {
		try {
			DEROctetString asnSet = (DEROctetString) getExtensionData(X509Extensions.SubjectKeyIdentifier);
			if (asnSet == null) {
				return null;
			}
			SubjectKeyIdentifierExt rv = new SubjectKeyIdentifierExt(asnSet);
			rv.setCritical(isExtensionCritical(X509Extensions.SubjectKeyIdentifier));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8517",
					"Constructing the Subject Key Identifier The extended domain object failed",
					e);
		}
	}

	/**
	 * Get a authority Key Identifier extension field
	 * 
	 * @return AuthorityKeyIdentifierExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public AuthorityKeyIdentifierExt getAuthorityKeyIdentifier()
			throws PKIException {
		try {
			ASN1Sequence asnSet = (ASN1Sequence) getExtensionData(X509Extensions.AuthorityKeyIdentifier);
			if (asnSet == null) {
				return null;
			}
			AuthorityKeyIdentifierExt rv = new AuthorityKeyIdentifierExt(asnSet);
			rv.setCritical(isExtensionCritical(X509Extensions.AuthorityKeyIdentifier));
			return rv;
		} catch (Exception e) {
			// This shares error code 8517 and its message with the Subject Key Identifier getter.
			throw new PKIException("8517",
					"Constructing the Subject Key Identifier The extended domain object failed",
					e);
		}
	}

	/**
	 * Basic Constraints to get the expansion fields
	 * 
	 * @return BasicConstraintsExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public BasicConstraintsExt getBasicConstraints() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.BasicConstraints);
			if (asn1Sequence == null) {
				return null;
			}
			BasicConstraintsExt rv = new BasicConstraintsExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.BasicConstraints));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8519",
					"Constructing Basic Restrictions The extended domain object failed",
					e);
		}
	}

	/**
	 * To obtain the field value restricted policy extension
	 * 
	 * @return PolicyConstraintsExt ASN.1 domain objects
	 * @throws PKIException
	 */
	public PolicyConstraintsExt getPolicyConstraints() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.PolicyConstraints);
			if (asn1Sequence == null) {
				return null;
			}

			PolicyConstraintsExt rv = new PolicyConstraintsExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.PolicyConstraints));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8520",
					"Constructing a policy to limit the expansion of a domain object failed",
					e);
		}
	}

	/**
	 * To obtain the value of the certificate policy extension fields
	 * 
	 * @return CertificatePoliciesExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public CertificatePoliciesExt getCertificatePolicies() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.CertificatePolicies);
			if (asn1Sequence == null) {
				return null;
			}

			CertificatePoliciesExt rv = new CertificatePoliciesExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.CertificatePolicies));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8518",
					"Constructing a certificate policy The extended domain object failed",
					e);
		}
	}

	/**
	 * Get a extended field Policy Mappings
	 * 
	 * @return PolicyMappingsExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public PolicyMappingsExt getPolicyMappings() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.PolicyMappings);
			if (asn1Sequence == null) {
				return null;
			}

			PolicyMappingsExt rv = new PolicyMappingsExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.PolicyMappings));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8521",
					"Constructing policy mapping failed to expand domain object",
					e);
		}
	}

	/**
	 * Extend the fields to obtain the value of key usage
	 * 
	 * @return ExtendedKeyUsageExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public ExtendedKeyUsageExt getExtendedKeyUsage() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.ExtendedKeyUsage);
			if (asn1Sequence == null) {
				return null;
			}
			ExtendedKeyUsageExt rv = new ExtendedKeyUsageExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.ExtendedKeyUsage));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8522",
					"Constructing enhanced key usage extended domain object failed",
					e);
		}
	}

	/**
	 * Name of the value of the field to obtain the expansion constraints
	 * 
	 * @return NameConstraintsExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public NameConstraintsExt getNameConstraints() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.NameConstraints);
			if (asn1Sequence == null) {
				return null;
			}
			NameConstraintsExt rv = new NameConstraintsExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.NameConstraints));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8523",
					"Construct name limit The extended domain object failed", e);
		}
	}

	/**
	 * Name extension fields to get the issuer
	 * 
	 * @return IssuerAlternativeNamesExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public IssuerAlternativeNamesExt getIssuerAlternativeNames()
			throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.IssuerAlternativeName);
			if (asn1Sequence == null) {
				return null;
			}
			IssuerAlternativeNamesExt rv = new IssuerAlternativeNamesExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.IssuerAlternativeName));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8526",
					"Constructor issuer Alternate extension domain object failed",
					e);
		}
	}

	/**
	 * Name extension fields to get the subject
	 * 
	 * @return SubjectAltNameExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public SubjectAltNameExt getSubjectAltName() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.SubjectAlternativeName);
			if (asn1Sequence == null) {
				return null;
			}
			SubjectAltNameExt rv = new SubjectAltNameExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.SubjectAlternativeName));
			return rv;
		} catch (Exception e) {
			throw new PKIException(
					"8525",
					"Construct Topic Replacement Name Extension Field Object Failed",
					e);
		}
	}

	/**
	 * To obtain the value of CRL release point extension fields
	 * 
	 * @return CRLDistributionPointsExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public CRLDistributionPointsExt getCRLDistributionPoints()
			throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.CRLDistributionPoints);
			if (asn1Sequence == null) {
				return null;
			}
			CRLDistributionPointsExt rv = new CRLDistributionPointsExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.CRLDistributionPoints));
			return rv;
		} catch (Exception e) {
			throw new PKIException(
					"8524",
					"Construct CRL distribution point extension domain object failed",
					e);
		}
	}

	/**
	 * To obtain the value of smimecapability fields
	 * 
	 * @return SMIMECapabilityExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public SMIMECapabilityExt getSMIMECapability() throws PKIException {

		ASN1Sequence asn1Sequence;
		try {
			// Only the lookup and cast are inside the try. The construction and critical-flag
			// lookup that follow run outside it, so their PKIException propagates directly.
			asn1Sequence = (ASN1Sequence) getExtensionData(PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities);
		} catch (Exception e) {
			throw new PKIException(
					"8529",
					"Constructor SMIMECapability extension domain object failed",
					e);
		}
		if (asn1Sequence == null) {
			return null;
		}
		SMIMECapabilityExt ext = new SMIMECapabilityExt(asn1Sequence);
		ext.setCritical(isExtensionCritical(PKCSObjectIdentifiers.pkcs_9_at_smimeCapabilities));
		return ext;
	}

	/**
	 * To obtain the value of PrivateKeyUsagePeriod fields
	 * 
	 * @return PrivateKeyUsagePeriodExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public PrivateKeyUsagePeriodExt getPrivateKeyUsagePeriod()
			throws PKIException {

		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.PrivateKeyUsagePeriod);
		} catch (Exception e) {
			throw new PKIException(
					"8527",
					"Constructor PrivateKeyUsagePeriod extension domain object failed",
					e);
		}
		if (asn1Sequence == null) {
			return null;
		}
		PrivateKeyUsagePeriodExt ext = new PrivateKeyUsagePeriodExt(
				asn1Sequence);
		ext
				.setCritical(isExtensionCritical(X509Extensions.PrivateKeyUsagePeriod));
		return ext;
	}

	/**
	 * To obtain the value of DocumentTypeList fields
	 * 
	 * @return DocumentTypeListExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public DocumentTypeListExt getDocumentTypeList() throws PKIException {

		ASN1Sequence asn1Sequence;
		try {
			asn1Sequence = (ASN1Sequence) getExtensionData(ICAOObjectIdentifiers.id_icao_documentTypeList);
		} catch (Exception e) {
			throw new PKIException(
					"8528",
					"Constructor DocumentTypeList extension domain object failed",
					e);
		}
		if (asn1Sequence == null) {
			return null;
		}
		DocumentTypeListExt ext = new DocumentTypeListExt(asn1Sequence);
		ext.setCritical(isExtensionCritical(ICAOObjectIdentifiers.id_icao_documentTypeList));
		return ext;
	}

	/**
	 * To obtain the value of the authority information access extension
	 * fields
	 * 
	 * @return AuthorityInformationAccessExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public AuthorityInformationAccessExt getAuthorityInfoAccess() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.AuthorityInfoAccess);
			if (asn1Sequence == null) {
				return null;
			}
			AuthorityInformationAccessExt rv = new AuthorityInformationAccessExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.AuthorityInfoAccess));
			return rv;
		} catch (Exception e) {
			// This reuses code 8524 and the CRL distribution point message, so the error code
			// alone does not show which extension failed.
			throw new PKIException("8524",
					"Construct CRL distribution point extension domain object failed",
					e);
		}
	}

	/**
	 * To obtain the value of the subject information access extension fields
	 * 
	 * @return SubjectInformationAccessExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public SubjectInformationAccessExt getSubjectInfoAccess() throws PKIException {
		try {
			ASN1Sequence asn1Sequence = (ASN1Sequence) getExtensionData(X509Extensions.SubjectInformationAccess);
			if (asn1Sequence == null) {
				return null;
			}
			SubjectInformationAccessExt rv = new SubjectInformationAccessExt(asn1Sequence);
			rv.setCritical(isExtensionCritical(X509Extensions.SubjectInformationAccess));
			return rv;
		} catch (Exception e) {
			throw new PKIException("8524",
					"Construct CRL distribution point extension domain object failed",
					e);
		}
	}
	
	/**
	 * Verify the certificate is valid at a point in time
	 * 
	 * @param date
	 *                 Point in time that needs to be validated
	 * @return If the point in time is valid date, return true; otherwise return
	 *         false
	 */
	public boolean checkValidity(Date date) throws PKIException {
		Date notBefore = this.getNotBefore();
		// Both bounds are inclusive: a date exactly equal to notBefore or notAfter counts as
		// valid.
		if (date.before(notBefore)) {
			return false;
		}
		Date notAfter = this.getNotAfter();
		if (date.after(notAfter)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the extension or the whole extensions block is absent. Otherwise it
	 * returns the first object decoded from the extension value.
	 */
	private DERObject getExtensionData(DERObjectIdentifier oid)
			throws IOException {
		return ByteToDERObject(getExtensionByteData(oid));
	}

	/**
	 * Decodes the first ASN.1 object in the buffer and closes the stream in every case. Null input
	 * gives null rather than an exception.
	 */
	private DERObject ByteToDERObject(byte[] Data) throws IOException {
		if (Data == null) {
			return null;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(Data);
		ASN1InputStream derIns = new ASN1InputStream(bis);
		try {
			return derIns.readObject();
		} catch (IOException ex) {
			throw ex;
		} finally {
			derIns.close();
		}
	}

	// Decodes a custom extension value, choosing the type by its leading ASN.1 tag
	private DERObject getSelfDefExtensionData(DERObjectIdentifier oid,
			DERObjectType type) throws Exception {
		byte[] data = getExtensionByteData(oid);
		if (data == null) {
			return null;
		}
		DERObject derobj;
		// Data here is never null. Whether it can be empty depends on X509Extension, and an empty
		// array would throw ArrayIndexOutOfBoundsException at this index.
		switch (data[0]) {
		case 1:
			type.SetType("Boolean");
			derobj = ByteToDERObject(data);
			break;

		case 2:
			type.SetType("Integer");
			derobj = ByteToDERObject(data);
			break;

		case 12:
			type.SetType("UTF-8 String");
			derobj = ByteToDERObject(data);
			break;

		case 19:
			type.SetType("Printable String");
			derobj = ByteToDERObject(data);
			 
			break;

		case 22:
			type.SetType("IA5 String");
			derobj = ByteToDERObject(data);
			break;

		// Any other tag, including constructed types such as SEQUENCE, is not parsed. The raw
		// extension bytes are wrapped whole in an OCTET STRING.
		default:

			type.SetType("User Defined");
			derobj = new DEROctetString(data);
			break;

		}
		return derobj;

	}

	private byte[] getExtensionByteData(DERObjectIdentifier oid) {
		TBSCertificateStructure tbsCert = this.cert.getTBSCertificate();
		X509Extensions extensions = tbsCert.getExtensions();
		// If there are no extensions, null is returned
		if (extensions == null) {
			return null;
		}
		X509Extension extension = extensions.getExtension(oid);
		// If the extension is absent, null is returned
		if (extension == null) {
			return null;
		}
		// These are the contents of the extnValue OCTET STRING, which hold the DER encoding of the
		// extension's own value. Callers decode them again.
		return extension.getValue().getOctets();
	}

	private boolean isExtensionCritical(DERObjectIdentifier oid)
			throws PKIException {
		TBSCertificateStructure tbsCert = this.cert.getTBSCertificate();
		X509Extensions extensions = tbsCert.getExtensions();
		// Unlike getExtensionByteData, which returns null here, a missing extensions block or
		// extension is treated as an error.
		if (extensions == null) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate, no extensions.");
		}
		X509Extension extension = extensions.getExtension(oid);
		if (extension == null) {
			throw new PKIException("8161",
					"Initialization certificate failed while parsing certificate, no such extension.");
		}
		return extension.isCritical();
	}

	/**
	 * A mutable out-parameter that lets getSelfDefExtensionData report which type label it chose
	 * alongside the decoded object.
	 */
	private class DERObjectType {

		private String Type = null;

		public void SetType(String value) {
			Type = value;
		}

		public String GetType() {
			return Type;
		}
	}
	
//	身份证标准18位数字，前6位代表所在地区，7~10四位代表出生年份，11~12两位代表月份，13~14两位代表出生的天数，15~17三位代表同一性别顺序号，最后一位为效验码。另一种15位数字的老身份证，第7~8位是年份，第9、10两位是月份，第11、12位是日份。
	// 18位最后一位代表本人身份认证码，15位是判断性别，单号为男，双号为女。
	private static final String idRegularExpression="(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
	
	/**
	 * To obtain the value of IdentifyCode fields
	 * 
	 * @return IdentifyCodeExt ASN.1 Domain Objects
	 * @throws PKIException
	 */
	public IdentifyCodeExt getIdentifyCode() throws PKIException {
		// The value is first read as plain text. Only when that text fully matches the ID pattern
		// is it stored as a string; otherwise it is decoded as ASN.1. The pattern accepts either
		// an 18-character form whose last character may be X or x, or an all-digit 15-character
		// form.
		try {
			byte[] identifyCodeBytes = getExtensionByteData(X509Extensions.JIT_IdentifyCode);
			String id = null;
			if (identifyCodeBytes != null) {
				// Decoded with the platform default charset, and the raw value is not trimmed
				// first.
				id = new String(identifyCodeBytes);
			}
			if (id != null&&id.matches(idRegularExpression)) {
				IdentifyCodeExt rv = new IdentifyCodeExt(id,null,null);
				rv.setCritical(isExtensionCritical(X509Extensions.JIT_IdentifyCode));
				return rv;
			} else {
				DERObject obj = null;
				boolean exception = false;
				try {
					// With no extension, identifyCodeBytes is null, so obj stays null with no
					// exception and the method returns null below.
					obj = ByteToDERObject(identifyCodeBytes);
				} catch (IOException e) {
					exception = true;
				}
				if (obj != null) {
					ASN1Set asnSet;
					if (obj instanceof ASN1Set) {
						// A set is read again through getExtensionData, which decodes the same
						// bytes a second time.
						asnSet = (ASN1Set) getExtensionData(X509Extensions.JIT_IdentifyCode);
					} else {
						// A single non-set object is wrapped in a one-element DERSet, so
						// IdentifyCodeExt always receives a set in this branch.
						ASN1EncodableVector objs = new ASN1EncodableVector();
						objs.add(obj);
						DERSet sets = new DERSet(objs);
						asnSet = sets;
					}
					if (asnSet == null) {
						return null;
					}

					IdentifyCodeExt rv = new IdentifyCodeExt(asnSet);
					rv.setCritical(isExtensionCritical(X509Extensions.JIT_IdentifyCode));
					return rv;
				} else if (exception) {
					IdentifyCodeExt rv = new IdentifyCodeExt(id,null,null);
					rv.setCritical(isExtensionCritical(X509Extensions.JIT_IdentifyCode));
					return rv;
				}
				return null;
			}
		} catch (Exception e) {
			throw new PKIException("8515",
					"Constructing a personal identification code The extended domain object failed",
					e);
		}
	}
	
	public static void main(String[] args) throws PKIException, FileNotFoundException {
		X509Cert cert = new X509Cert(new FileInputStream("C:\\Users\\Administrator\\Desktop\\Server.cer"));
		System.out.println(cert.getSubject());
	}
}
