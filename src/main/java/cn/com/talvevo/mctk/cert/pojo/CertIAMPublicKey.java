/*
 * Builds the fixed XML request for fetching temporary data and parses the server's XML reply into
 * this bean. parserResponse reads the head's error code and message, stops early on a non-zero
 * code, and otherwise copies TempId and TempData. getDecTempData then Base64-decodes the stored
 * TempData text.
 */
package cn.com.talvevo.mctk.cert.pojo;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.pojo.SimpleElement;
import cn.com.talvevo.mctk.common.util.parse.SimpleDOMParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;

public class CertIAMPublicKey implements Serializable {

    private String errorcode = null;
    private String errormsg = null;
    private String tempid;
    private String tempData;

    /**
     * Decodes on every call with no caching; tempData keeps the Base64 text exactly as read from
     * the TempData element.
     */
    public byte[] getDecTempData(){
        return Base64.decode(tempData);
    }

    public CertIAMPublicKey() {

    }

    public String getErrorcode() {
        return errorcode;
    }


    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getTempid() {
        return tempid;
    }

    public void setTempid(String tempid) {
        this.tempid = tempid;
    }

    public String getTempData() {
        return tempData;
    }

    public void setTempData(String tempData) {
        this.tempData = tempData;
    }


    /**
     * Always returns the same string: a UTF-8 XML declaration and a GetTempDataRequest whose head
     * carries reqType GETTEMPDATA.
     */
    public static String  getRequestXml(){
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<GetTempDataRequest>");
        xml.append("<head><reqType>");
        xml.append("GETTEMPDATA");
        xml.append("</reqType></head>");
        xml.append("</GetTempDataRequest>");
        return  xml.toString();
    }


    /**
     * 解析返回的的xml成bean对对象
     *
     * @param xml
     * @return
     */
    public static CertIAMPublicKey parserResponse(byte[] xml) throws Exception {

        // Null and zero-length replies are rejected with a plain Exception before any parsing.
        if (xml == null || xml.length == 0) {
            throw new Exception("return xml is null");
        }

        CertIAMPublicKey response = new CertIAMPublicKey();

        SimpleDOMParser sdp = new SimpleDOMParser();

        // The reader decodes the bytes as UTF-8 before the parser sees any characters.
        Reader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(xml), "UTF-8"));
        SimpleElement se = sdp.parse(reader);

        // A null root element skips all parsing and returns a response whose fields are all null.
        if (se != null) {


            Object[] objse = se.getChildElements();

            if (objse == null) {
                throw new Exception("xml content is null");
            }

            // Child tags are matched case-insensitively in document order. If TempId or TempData
            // appears before head, those values are already set when head then reports an error.
            for (int i = 0; i < objse.length; i++) {

                SimpleElement tse = (SimpleElement) objse[i];

                // 判断应答头中的错误类型
                if (tse.getTagName().equalsIgnoreCase("head")) {

                    Object[] error = tse.getChildElements();

                    // The head must have at least two children, taken by position as the error
                    // code and its message. Fewer children throw ArrayIndexOutOfBoundsException,
                    // and only the first child's tag name is checked.
                    SimpleElement errse = (SimpleElement) error[0];
                    SimpleElement errsedesc = (SimpleElement) error[1];

                    if (!errse.getTagName().equalsIgnoreCase("errCode"))
                        throw new PNXCertException("XML that come from The CA SERVER format error.");

                    response.setErrorcode(errse.getText());
                    response.setErrormsg(errsedesc.getText());
                    // An error code of "0" continues on to the data elements. Any other code,
                    // including missing text, returns at once with the error fields plus anything
                    // read earlier.
                    if("0".equals(response.getErrorcode()))
                        ;
                    else
                        return response;
                }
                // 取出TempId
                if (tse.getTagName().equalsIgnoreCase("TempId")) {
                    response.setTempid(tse.getText());
                }
                // 取出TempData
                if (tse.getTagName().equalsIgnoreCase("TempData")) {
                    response.setTempData(tse.getText());
                }
            }

        }
        return response;
    }

    @Override
    public String toString() {
        return "CertTmpData{" +
                "errorcode='" + errorcode + '\'' +
                ", errormsg='" + errormsg + '\'' +
                ", tempid='" + tempid + '\'' +
                ", tempData='" + tempData + '\'' +
                '}';
    }
}
