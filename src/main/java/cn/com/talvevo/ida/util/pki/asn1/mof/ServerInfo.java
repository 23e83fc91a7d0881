/*
 * Represents a version integer, an optional server octet string under explicit tag [0], and a
 * UTCTime. The sequence constructor reads the version first and then sorts the remaining elements
 * by whether they are tagged. getDERObject writes the version, then the tagged server when
 * present, then the time.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;

import java.util.Enumeration;

public class ServerInfo implements DEREncodable
{
	DERInteger 	version	     = new DERInteger(0);
	DEROctetString server = null;
	DERUTCTime time;
	
	public ServerInfo(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		
		// The first element must be the INTEGER version; an empty sequence makes nextElement
		// throw.
		this.version = (DERInteger)e.nextElement();
		while (e.hasMoreElements()) {
        	DERObject element = (DERObject)e.nextElement();
        	// A tagged element may only carry tag 0; any other tag number throws.
        	if (element instanceof DERTaggedObject) {
        		DERTaggedObject o = (DERTaggedObject) element;
	            switch (o.getTagNo())
	            {
		            case 0:
		            	this.server = new DEROctetString(DEROctetString.getInstance(o, true).getOctets());
		            	break;
	            	default:
	                    throw new IllegalArgumentException("unknown tag value " + o.getTagNo());
	            }
        	}
        	else {
        		// Every untagged element after the version is cast to UTCTime, and when several
        		// appear the last one wins. A sequence without one leaves time null.
        		time = (DERUTCTime)element;
        	}
		}

	}

	public ServerInfo(DERInteger version, DEROctetString server, DERUTCTime time)
	{
		this.version = version;
		this.server = server;
		this.time = time;
	}

	/**
	 * Keeps the default version of 0.
	 */
	public ServerInfo(DEROctetString server, DERUTCTime time)
	{
		this.server = server;
		this.time = time;
	}

	public static ServerInfo getInstance(Object obj)
	{
		if ((obj == null) || (obj instanceof ServerInfo))
		{
			return (ServerInfo) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new ServerInfo((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException("unknown object in factory for ServerInfo");
	}

	/**
	 * 
	 * ServerInfo ::= SEQUENCE { version INTEGER, server [0] EXPLICIT
	 * OCTET STRING OPTIONAL, time UTCTime }
	 * 
	 */
	public DERObject getDERObject()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.version);

		if (this.server != null)
		{
			// true gives explicit tagging, which the parser undoes with
			// DEROctetString.getInstance(o, true).
			v.add(new DERTaggedObject(true, 0, this.server));
		}
		v.add(this.time);
		return new BERSequence(v);
	}
}
