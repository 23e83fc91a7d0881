/*
 * Writes and reads a small DER file that holds a license's hardware ID and signature, and supplies
 * the public keys attached to a parsed license. createAsniFile encodes the two strings as a
 * SEQUENCE of PrintableStrings into mctk.lic inside the context's ANSI directory, and it logs
 * failures instead of throwing them. parseAsni reads the first SEQUENCE from that file back into a
 * Lic, attaches both embedded keys, and turns any failure into C0400014. Both methods get the file
 * path from LicUtil, so the element order written must match the order read.
 */
package cn.com.talvevo.mctk.lincense.util;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROutputStream;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ansi转换工具
 *
 */
public class AsniUtil {
	
	/**
	 * Takes the license log tag when the class loads. A later reassignment of LicUtil.TAG is not
	 * reflected here.
	 */
	private static String TAG=LicUtil.TAG;
	
	/**
	 * 正式证书
	 */
	private static final byte[] pubKey=new byte[]{(byte) 0x30,(byte) 0x81,(byte) 0x9F,(byte) 0x30,(byte) 0x0D,(byte) 0x06,(byte) 0x09,(byte) 0x2A,(byte) 0x86,(byte) 0x48,(byte) 0x86,(byte) 0xF7,(byte) 0x0D,(byte) 0x01,(byte) 0x01,(byte) 0x01,(byte) 0x05,(byte) 0x00,(byte) 0x03,(byte) 0x81,(byte) 0x8D,(byte) 0x00,(byte) 0x30,(byte) 0x81,(byte) 0x89,(byte) 0x02,(byte) 0x81,(byte) 0x81,(byte) 0x00,(byte) 0x93,(byte) 0x2A,(byte) 0x4F,(byte) 0x75,(byte) 0xE5,(byte) 0x60,(byte) 0x6F,(byte) 0x1E,(byte) 0xBA,(byte) 0x18,(byte) 0xD6,(byte) 0x58,(byte) 0xA2,(byte) 0xB5,(byte) 0x4E,(byte) 0x6C,(byte) 0xEE,(byte) 0x56,(byte) 0x6E,(byte) 0x7C,(byte) 0xEB,(byte) 0x28,(byte) 0xBF,(byte) 0xA7,(byte) 0x7E,(byte) 0x2A,(byte) 0x07,(byte) 0xF9,(byte) 0x40,(byte) 0x6A,(byte) 0x23,(byte) 0x01,(byte) 0x59,(byte) 0x55,(byte) 0xDD,(byte) 0xB5,(byte) 0x3C,(byte) 0x28,(byte) 0xB0,(byte) 0xFC,(byte) 0xC3,(byte) 0x65,(byte) 0x38,(byte) 0x26,(byte) 0x5C,(byte) 0xEF,(byte) 0xFA,(byte) 0x81,(byte) 0x70,(byte) 0xB6,(byte) 0xAA,(byte) 0x7D,(byte) 0x36,(byte) 0x21,(byte) 0x4B,(byte) 0x93,(byte) 0x13,(byte) 0x3E,(byte) 0x58,(byte) 0xC2,(byte) 0x3A,(byte) 0xC7,(byte) 0xD5,(byte) 0x48,(byte) 0x72,(byte) 0xC5,(byte) 0xA2,(byte) 0x04,(byte) 0x89,(byte) 0x38,(byte) 0xF5,(byte) 0xE1,(byte) 0x2B,(byte) 0xE2,(byte) 0x16,(byte) 0xB5,(byte) 0x32,(byte) 0xC3,(byte) 0xD6,(byte) 0x07,(byte) 0x97,(byte) 0x37,(byte) 0x4F,(byte) 0x9A,(byte) 0x8E,(byte) 0xC7,(byte) 0xEA,(byte) 0x4E,(byte) 0x9C,(byte) 0x91,(byte) 0x87,(byte) 0x22,(byte) 0x28,(byte) 0x4E,(byte) 0x30,(byte) 0x62,(byte) 0xF4,(byte) 0x90,(byte) 0xAB,(byte) 0x27,(byte) 0x73,(byte) 0x73,(byte) 0x90,(byte) 0x53,(byte) 0xD2,(byte) 0x56,(byte) 0x6B,(byte) 0x7F,(byte) 0x02,(byte) 0x20,(byte) 0x11,(byte) 0xA9,(byte) 0x3A,(byte) 0x38,(byte) 0xE4,(byte) 0xD7,(byte) 0x53,(byte) 0x00,(byte) 0x2F,(byte) 0x09,(byte) 0xC9,(byte) 0x41,(byte) 0x24,(byte) 0x7E,(byte) 0x69,(byte) 0x66,(byte) 0x07,(byte) 0x9D,(byte) 0x02,(byte) 0x03,(byte) 0x01,(byte) 0x00,(byte) 0x01};
	
	/**
	 * 测试证书
	 */
	private static final byte[] testpubKey=new byte[]{(byte) 0x30,(byte) 0x59,(byte) 0x30,(byte) 0x13,(byte) 0x06,(byte) 0x07,(byte) 0x2A,(byte) 0x86,(byte) 0x48,(byte) 0xCE,(byte) 0x3D,(byte) 0x02,(byte) 0x01,(byte) 0x06,(byte) 0x08,(byte) 0x2A,(byte) 0x81,(byte) 0x1C,(byte) 0xCF,(byte) 0x55,(byte) 0x01,(byte) 0x82,(byte) 0x2D,(byte) 0x03,(byte) 0x42,(byte) 0x00,(byte) 0x04,(byte) 0x7C,(byte) 0x14,(byte) 0xAB,(byte) 0x13,(byte) 0x8F,(byte) 0xCB,(byte) 0x0D,(byte) 0xB7,(byte) 0x85,(byte) 0x4C,(byte) 0xA2,(byte) 0xDA,(byte) 0x15,(byte) 0x8D,(byte) 0x9A,(byte) 0xF7,(byte) 0x74,(byte) 0xC6,(byte) 0xF3,(byte) 0x5C,(byte) 0xA3,(byte) 0xFB,(byte) 0xD4,(byte) 0xA3,(byte) 0x34,(byte) 0x26,(byte) 0x6D,(byte) 0x11,(byte) 0x29,(byte) 0x32,(byte) 0xDC,(byte) 0xDB,(byte) 0xF4,(byte) 0xBA,(byte) 0x75,(byte) 0x9A,(byte) 0x02,(byte) 0x07,(byte) 0xF7,(byte) 0x57,(byte) 0xC2,(byte) 0x29,(byte) 0xFB,(byte) 0x5C,(byte) 0x16,(byte) 0x3E,(byte) 0x07,(byte) 0x8F,(byte) 0xA3,(byte) 0x36,(byte) 0x83,(byte) 0x30,(byte) 0x51,(byte) 0x29,(byte) 0x81,(byte) 0xA4,(byte) 0x4C,(byte) 0xD6,(byte) 0xD8,(byte) 0xC8,(byte) 0xA0,(byte) 0x2D,(byte) 0x59,(byte) 0x73};
	
	
	/**
	 * 取正式公钥
	 * @return 正式公钥
	 */
	public static final JKey getCert(){
		// Builds a new JKey around the pubKey bytes, labelled "RSA_Public", on every call.
		return new JKey("RSA_Public",pubKey);
	}
	
	/**
	 * 取测试公钥
	 * @return 测试公钥
	 */
	private static final JKey getTestCert(){
		// Builds a key from the testpubKey bytes, labelled "SM2_Public". It is private and used
		// only by parseAsni.
		return new JKey("SM2_Public",testpubKey);
	}
	
	
	/**
	 * 创建ASN1文件
	 * @param lic 证书
	 * @param mContext 上下文
	 */
	public static final void createAsniFile(Lic lic,PnxContext mContext){
		FileOutputStream outputStream = null;
		DEROutputStream derOutputStream=null;
		try{
			// If the ANSI directory is missing, getWriteAnsiFile throws C0400013. The catch below
			// only logs it, and the method then returns normally without writing a file.
			String licPath=LicUtil.getWriteAnsiFile(mContext);
			outputStream = new FileOutputStream(licPath);
			derOutputStream = new DEROutputStream(outputStream);

			// The elements are written as hardware ID first, then signature. parseAsni reads index
			// 0 as the hardware ID and index 1 as the signature, so both methods must keep this
			// order.
			ASN1EncodableVector envc=new ASN1EncodableVector();
			envc.add(new DERPrintableString(lic.getHardId()));
			envc.add(new DERPrintableString(lic.getSignature()));
			DERSequence  vector=new DERSequence(envc);
			derOutputStream.writeObject(vector);
			// Flushing before the finally block closes the streams writes the encoded bytes out to
			// the file.
			derOutputStream.flush();
			MLog.i(TAG, "----------path:"+licPath+",create success");
		}catch(Exception e){
			MLog.e(TAG, "createAsniFile",e);
		}finally{
			// The DER stream is closed before the underlying file stream. A failure while closing
			// is only printed.
			try {
				if(derOutputStream != null){
					derOutputStream.close();
				}
				if(outputStream != null){
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 解析Asni文件
	 * @param mContext 上下文
	 * @return Lic
	 * @throws PNXLicException PNXLicException
	 */
	public static final Lic parseAsni(PnxContext mContext)throws PNXLicException{
		Lic lic=new Lic();
		try{
			// Throws C0400013 when either the directory or mctk.lic is missing. The catch below
			// replaces that exception with C0400014.
			String AnsiPath=LicUtil.isExistAsniFile(mContext);
			InputStream ansiInPut = new FileInputStream(new File(AnsiPath));
			ASN1InputStream derInputStream = new ASN1InputStream(ansiInPut);
			DERObject primitive;
			// Reads objects until the first SEQUENCE is found or the stream ends, skipping other
			// top-level objects. If the file holds no SEQUENCE, the Lic is returned without a
			// hardware ID or signature set.
			while((primitive = derInputStream.readObject()) != null){
				if(primitive instanceof  ASN1Sequence) {
					ASN1Sequence sequence = (ASN1Sequence) primitive;
					// The casts assume both elements are PrintableStrings. Any other element type
					// raises ClassCastException, which is reported as C0400014.
					DERPrintableString str1=(DERPrintableString)sequence.getObjectAt(0);
					DERPrintableString str2=(DERPrintableString)sequence.getObjectAt(1);
					if(str1!=null){
						lic.setHardId(str1.getString());
					}
					if(str2!=null){
						lic.setSignature(str2.getString());
					}
					break;
				}
			}
			
			// Both keys are attached whatever the file contained: the getCert key comes first and
			// the getTestCert key second.
			List<JKey> pubkeyList=new ArrayList<JKey>();
			pubkeyList.add(getCert());
			pubkeyList.add(getTestCert());
			lic.setPubkeyList(pubkeyList);
			
		}catch(Exception e){
			MLog.e(TAG, "parseAsni",e);
			// The caught exception is logged but is not attached as the cause of the new one.
			throw new PNXLicException("C0400014");
		}
		return lic;
	}
}
