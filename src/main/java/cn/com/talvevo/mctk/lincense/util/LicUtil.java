/*
 * Builds the registration request XML, parses the server's XML reply into a Lic, and works out
 * where the license file mctk.lic is stored. requestXml and parseXml form the request and response
 * pair for registration, and parseXml reads the head and body fields by tag name, ignoring case.
 * Both path helpers require the context's ANSI directory to exist. isExistAsniFile also requires
 * mctk.lic to exist inside it, while getWriteAnsiFile only builds the path for writing.
 */
package cn.com.talvevo.mctk.lincense.util;

import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * lic工具
 *
 */
public class LicUtil {
	
	   /**
	    * This charset is used both to decode the reply for logging and to feed the parser, so
	    * replies are read as UTF-8.
	    */
	   private static final String DEFAULT_ENCODING = "UTF-8";
		/**
		 * 默认SDK服务类型
		 */
	   public static final String SERVICE_TYPE="mctkService";
	   
		/**
		 * 默认SDK注册类型
		 */
	   public static final String REG_SERVICE_TYPE="mctkRegisterService";
	
	   /**
		 * lic名称
		 */
	   private static final String licName="mctk.lic";

	   /**
	    * 日志标签
	    */
	   public static String TAG="LIC";
	
	
	/**
	 * 生成注册请求xml
	 * @param mContext PnxContext
	 * @return String
	 */
	public static final String requestXml(PnxContext mContext){
		// Values are appended without escaping, so the device ID must not contain XML special
		// characters or the document will not be well formed.
		StringBuffer xml=new StringBuffer();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    xml.append("<message>");
	    //头
	    xml.append("<head>");
	    xml.append("<version>").append("1.0").append("</version>");
	    xml.append("<serviceType>").append(REG_SERVICE_TYPE).append("</serviceType>");
	    xml.append("</head>");
	    //body
	    xml.append("<body>");
	    // The hardware ID comes from getDevIDFilter. parseXml later reads the reply's hardware ID
	    // from a body element with the same tag name.
	    xml.append("<hardId>").append(mContext.getDevIDFilter()).append("</hardId>");
	    xml.append("</body>");
	    //尾
	    xml.append("</message>");
		return xml.toString();
	}
	/**
	 * 解析xml
	 * @param xml byte[]
	 * @return Lic
	 * @throws PNXLicException PNXLicException
	 */
	public static final Lic parseXml(byte[] xml)throws PNXLicException{
		String outXMl =null;
		// Empty input fails immediately with C0400002, before any decoding.
		if(xml==null || xml.length==0){
			throw new PNXLicException("C0400002");
		}
		try {
			// This decoded copy is only used for logging. The parser below reads the raw bytes
			// again through a UTF-8 reader.
			outXMl = new String(xml,DEFAULT_ENCODING);
			MLog.i("parserCertResponse", "parserCertResponse OUTPARAM:"+outXMl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Lic response=null;
		try{
			SimpleDOMParser sdp=new SimpleDOMParser();
			Reader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(xml), DEFAULT_ENCODING));
			SimpleElement se=sdp.parse(reader);
			// If the parser returns a null root, the method returns null instead of throwing, so
			// callers must check for null.
			if(se!=null){
				Object[] objse=se.getChildElements();
				// A root with no child array raises C0400002. The first catch rethrows it
				// unchanged instead of wrapping it as C0400003.
				if(objse==null){
					throw new PNXLicException("C0400002","xml content is null");
				}
				response=new Lic();
				for (int i = 0; i < objse.length; i++) {
					SimpleElement tse=(SimpleElement)objse[i];
					// Tags are matched ignoring case, and a later element with the same tag
					// overwrites an earlier one.
					if(tse.getTagName().equalsIgnoreCase("head")){//获取头
						Object[] objapp=tse.getChildElements();
						for (int j = 0; j < objapp.length; j++) {
							SimpleElement appse=(SimpleElement)objapp[j];
							if(appse.getTagName().equalsIgnoreCase("version")){
								response.setVersion(appse.getText());
							}
							if(appse.getTagName().equalsIgnoreCase("serviceType")){
								response.setServiceType(appse.getText());
							}
						}
					}
					if(tse.getTagName().equalsIgnoreCase("body")){//获取body
						Object[] objapp=tse.getChildElements();
						for (int j = 0; j < objapp.length; j++) {
							SimpleElement appse=(SimpleElement)objapp[j];
							// Only a tag spelled "rezult" (in any case) sets the result. A reply
							// without that tag leaves the result unset.
							if(appse.getTagName().equalsIgnoreCase("rezult")){
								response.setResult(appse.getText());
							}
							if(appse.getTagName().equalsIgnoreCase("errorMessage")){
								response.setErrorMessage(appse.getText());
							}
							if(appse.getTagName().equalsIgnoreCase("hardId")){
								response.setHardId(appse.getText());
							}
							if(appse.getTagName().equalsIgnoreCase("signature")){
								response.setSignature(appse.getText());
							}
						}
					}
				}
			}
		}catch(PNXLicException ex){
			MLog.e("parserCertResponse", "PNXCertException", ex);
			throw ex;
		}catch (Throwable ex) {
			MLog.e("parserCertResponse", "Throwable", ex);
			throw new PNXLicException("C0400003","XML format error.",ex);
		}
		return response;
	}
	/**
	 * 获取ansi文件
	 * @param mContext PnxContext
	 * @return File
	 * @throws PNXLicException PNXLicException
	 */
	public static final File getAnsiFile(PnxContext mContext)throws PNXLicException{
		File file=mContext.getAnsiFile();
		// Only existence is tested here. A missing directory raises C0400013, the same code used
		// when mctk.lic itself is missing.
		if (!file.exists()) {// 文件不存在.
			throw new PNXLicException("C0400013");
		}
		return file;
	}
	
	/**
	 * 获取ansi绝对路径
	 * @param mContext PnxContext
	 * @return String
	 * @throws PNXLicException PNXLicException
	 */
	public static final String getWriteAnsiFile(PnxContext mContext)throws PNXLicException{
		File ansiFile=getAnsiFile(mContext);
		// The path is the directory's absolute path, a separator, and then mctk.lic: for example,
		// /data/app gives /data/app/mctk.lic. The file itself does not need to exist yet.
		String filePath=new StringBuffer(ansiFile.getAbsolutePath()).append(File.separator).append(licName).toString();
		return filePath;
	}
	
	/***
	 * 判断ansi文件是否存在
	 * @param mContext PnxContext
	 * @return String
	 * @throws PNXLicException PNXLicException
	 */
	public static final String isExistAsniFile(PnxContext mContext)throws PNXLicException{
		File ansiFile=getAnsiFile(mContext);
		String filePath=new StringBuffer(ansiFile.getAbsolutePath()).append(File.separator).append(licName).toString();
		File licFile=new File(filePath);
	    // Unlike getWriteAnsiFile, this method also requires mctk.lic itself to exist, so readers
	    // fail with C0400013 before they try to open it.
	    if(!licFile.exists()){
	        throw new PNXLicException("C0400013");
	    }
		return filePath;
	}
}
