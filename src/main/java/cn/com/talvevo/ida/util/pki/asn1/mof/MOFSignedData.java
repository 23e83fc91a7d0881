/*
 * Models a signed-data structure as an ASN.1 SEQUENCE with these elements in order: a version, an
 * optional implicitly tagged [0] certificate set, a digest algorithm, a digest encryption
 * algorithm, a ServerInfo, an SM2Signature and an optional explicitly tagged [2] octet-string
 * extension. The sequence constructor reads the elements strictly in that order, and getDERObject
 * writes them back in the same order. The getInstance factory accepts either an existing instance
 * or a sequence. The nested ServerInfo and SM2Signature are built through their own getInstance
 * factories.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

public class MOFSignedData implements DEREncodable
{
	/**
	 * Defaults to 0; only the sequence constructor and the constructor taking a version replace
	 * it.
	 */
	DERInteger 				version = new DERInteger(0);
	ASN1Set						certificates;	//签名者证书
	AlgorithmIdentifier			digestAlgorithm;	//摘要算法
	AlgorithmIdentifier			digestEncryptionAlgorithm;	//摘要加密算法
	ServerInfo					serverInfo;
	SM2Signature				signature;	
	DEROctetString        		extendData;	//扩展

	public MOFSignedData(ASN1Sequence seq)
	{
		// Elements are read by position, so a sequence shorter than the mandatory fields makes
		// nextElement throw.
		Enumeration				e = seq.getObjects();
		Object					obj;

		version = (DERInteger) e.nextElement();
		obj = e.nextElement();
		// A tagged element in second place is read as the [0] certificates, which moves the digest
		// algorithm to the next element; an untagged element here is itself the digest algorithm.
		if (obj instanceof ASN1TaggedObject)
		{
			// false means implicit tagging: the tag replaces the SET's own tag, which matches
			// DERTaggedObject(false, 0, ...) in getDERObject.
			certificates = ASN1Set.getInstance((ASN1TaggedObject) obj, false);
			digestAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		}
		else
		{
			certificates = null;
			digestAlgorithm = AlgorithmIdentifier.getInstance(obj);
		}
		digestEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		serverInfo = ServerInfo.getInstance(e.nextElement());
		
		// A tagged element at this position is dropped, and the element after it is read as the
		// signature.
		obj = e.nextElement();
		if (obj instanceof ASN1TaggedObject)
		{
			signature = SM2Signature.getInstance(e.nextElement());
		}
		else
		{
			signature = SM2Signature.getInstance(obj);
		}
		
		// Each trailing element must be tagged: [2] is copied into extendData, [3] is accepted and
		// ignored, and any other tag number throws.
		while (e.hasMoreElements())
        {
            DERTaggedObject o = (DERTaggedObject) (DERObject) e.nextElement();

            switch (o.getTagNo())
            {
            case 2:
                // The tag is explicit, so the inner OCTET STRING is unwrapped and its bytes are
                // wrapped again in a new DEROctetString.
                this.extendData = new DEROctetString(DEROctetString.getInstance(o, true).getOctets());
                break;
            case 3:
            	break;
            default:
                throw new IllegalArgumentException("unknown tag value " + o.getTagNo());
            }
        }
	}

	/**
	 * Leaves version at its default of 0.
	 */
	public MOFSignedData(ASN1Set certificates
			,AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier digestEncryptionAlgorithm
			,ServerInfo serverInfo,SM2Signature signature,DEROctetString extendData)
	{
		this.certificates = certificates;
		this.digestAlgorithm = digestAlgorithm;
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
		this.serverInfo = serverInfo;
		this.signature = signature;
		this.extendData = extendData;
	}

	public MOFSignedData(DERInteger version,ASN1Set certificates
			,AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier digestEncryptionAlgorithm
			,ServerInfo serverInfo,SM2Signature signature,DEROctetString extendData)
	{
		this.version = version;
		this.certificates = certificates;
		this.digestAlgorithm = digestAlgorithm;
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
		this.serverInfo = serverInfo;
		this.signature = signature;
		this.extendData = extendData;
	}

	public static MOFSignedData getInstance(Object obj)
	{
		// A null argument is passed through as null rather than rejected.
		if ((obj == null) || (obj instanceof MOFSignedData))
		{
			return (MOFSignedData) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new MOFSignedData((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException("unknown object in factory for MOFSignedData");
	}

	public DERObject getDERObject()
	{
		// Elements are added in the order the sequence constructor reads them, so the output
		// parses back; certificates and extendData are left out when null, and [3] elements read
		// on input are not written.
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(version);

		if (certificates != null)
		{
			v.add(new DERTaggedObject(false, 0, certificates));
		}

		v.add(digestAlgorithm);
		v.add(digestEncryptionAlgorithm);
		v.add(serverInfo);
		v.add(signature);
		
		if (this.extendData != null)
        {
            v.add(new DERTaggedObject(true, 2, this.extendData));
        }
        return new BERSequence(v);
	}

	/**
	 * @return the version
	 */
	public DERInteger getVersion()
	{
		return version;
	}

	/**
	 * @return the certificates
	 */
	public ASN1Set getCertificates()
	{
		return certificates;
	}

	/**
	 * @return the digestAlgorithm
	 */
	public AlgorithmIdentifier getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	/**
	 * @return the digestEncryptionAlgorithm
	 */
	public AlgorithmIdentifier getDigestEncryptionAlgorithm()
	{
		return digestEncryptionAlgorithm;
	}

	/**
	 * @return the serverInfo
	 */
	public ServerInfo getServerInfo()
	{
		return serverInfo;
	}

	/**
	 * @return the signature
	 */
	public SM2Signature getSignature()
	{
		return signature;
	}

	/**
	 * @return the extendData
	 */
	public DEROctetString getExtendData()
	{
		return extendData;
	}

}
