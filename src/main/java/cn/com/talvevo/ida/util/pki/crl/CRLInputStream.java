/*
 * Reads revoked-certificate serial numbers in batches from a CRL's revoked list, with the parser
 * positioned at the first entry. revokedCertReaded counts bytes consumed against the list's
 * Length, so each read call resumes where the previous one stopped.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIException;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;

public class CRLInputStream implements Closeable {
	private int revokedCertReaded = 0;
	private X509CRLStreamParser parser; 
	private X509CRLStreamParser.Length length;
	CRLInputStream(X509CRLStreamParser parser, X509CRLStreamParser.Length length)
	{
		this.parser = parser;
		this.length = length;
	}
	
	/**
	 * Fills buffer from index 0 and returns how many entries it filled; the result is 0 once the
	 * list is exhausted.
	 */
	public int read(BigInteger[] buffer) throws IOException, PKIException
	{
		int i=0;
		for(;revokedCertReaded < length.getValue() && i<buffer.length; i++)
		{
			parser.readTag();
			X509CRLStreamParser.Length entryLength = parser.readLength();
			// An entry takes 1 tag byte plus its length bytes plus its content, so a 20-byte entry
			// with a one-byte length uses 22 bytes.
			if(entryLength.getValue() < 0
					|| (long)revokedCertReaded + 1 + entryLength.getByteSize() + entryLength.getValue() > length.getValue()){
				throw new IOException("CRL entry length out of range");
			}
			int entryReaded = 0;
			int snTag = parser.readTag();
			// Without an INTEGER tag (2), the rest of the list is skipped and reading ends.
			if(2 != snTag){//item with no serial number
				int leftSize = length.getValue()-revokedCertReaded-1-1-entryLength.getByteSize();
				if(leftSize < 0){
					throw new IOException("CRL entry length out of range");
				}
				skip(leftSize);
				revokedCertReaded = length.getValue();
				break;
			}
			else
			{
				X509CRLStreamParser.Length snLength = parser.readLength();
				if(snLength.getValue() < 1
						|| 1L + snLength.getByteSize() + snLength.getValue() > entryLength.getValue()){
					throw new IOException("CRL serial number length out of range");
				}
				byte[] snData= new byte[snLength.getValue()] ;
				parser.readFully(snData);
				entryReaded += (1+snLength.getByteSize()+snLength.getValue());
				BigInteger sn = new BigInteger(snData);
				buffer[i] = sn;
			}
			//read left data of the entry
			int left =entryLength.getValue()-entryReaded;
			if(left >0){
				skip(left);
			}
			
			//update readed data size of revoked certificates
			revokedCertReaded += (1+entryLength.getByteSize()+entryLength.getValue());
		}
		
		return i;
	}

	private void skip(int n) throws IOException, PKIException
	{
		// Skips in chunks of at most 4096 bytes, with the last chunk cut to the exact remainder.
		byte[] chunk = new byte[Math.min(n, 4096)];
		while(n > 0){
			if(n < chunk.length){
				chunk = new byte[n];
			}
			parser.readFully(chunk);
			n -= chunk.length;
		}
	}
	@Override
	public void close() throws IOException {
		parser.closeInputStream();
	}
	
	
	

}
