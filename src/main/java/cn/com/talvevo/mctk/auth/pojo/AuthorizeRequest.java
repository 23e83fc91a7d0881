/*
 * Builds the XML body of a QR-code authorization request from four string fields filled by the
 * constructor or the setters. generateXML and generateXMLForHB append the same elements in the
 * same fixed order under the same SERVICE_TYPE, so their output is identical. Neither method uses
 * IAM_SERVICE_TYPE. Only qrcode is XML-escaped, appFlag is Base64-encoded, and token and
 * customAttr are appended as given.
 */
package cn.com.talvevo.mctk.auth.pojo;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 授权请求实体类。
 * <p>
 * 包括：token值，二维码内容，appFlag以及应用程序自定义字段
 */
public class AuthorizeRequest {

    /** 接口服务类型,无IAM */
    public static final String SERVICE_TYPE = "qr_authorization";

    /** 接口服务类型,IAM */
    public static final String IAM_SERVICE_TYPE = "authcenter/qr_authorization";

    /** token值 */
    private String token = null;

    /** 扫码得到的二维码内容 */
    private String qrcode = null;

    /** appFlag */
    private String appFlag = null;

    /** 应用程序自定义字段*/
    private String customAttr = null;

    public AuthorizeRequest() {
        super();
    }

    /**
     * Leaves token null, so setToken must be called before generating XML or the token element
     * will contain the text "null".
     */
    public AuthorizeRequest(String qrcode, String appFlag, String customAttr) {
        super();
        this.qrcode = qrcode;
        this.appFlag = appFlag;
        this.customAttr = customAttr;
    }

    /**
     * Produces the same document as generateXML; appFlag must be non-null or getBytes throws
     * NullPointerException.
     */
    public String generateXMLForHB(){
        StringBuilder xml = new StringBuilder();
        // 添加xml的头部
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<").append("AuthorizationRequest").append(">");
        xml.append("<").append("head").append(">");
        xml.append("<").append("requestType").append(">")
                .append(AuthorizeRequest.SERVICE_TYPE).append("</")
                .append("requestType").append(">");
        xml.append("</").append("head").append(">");
        xml.append("<").append("token").append(">").append(this.token)
                .append("</").append("token").append(">");
        // A null qrcode passes through escapeXml as null, and StringBuilder appends it as the text
        // "null".
        xml.append("<").append("qrcode").append(">").append(escapeXml(this.qrcode))
                .append("</").append("qrcode").append(">");
        try {
            // Base64.DEFAULT wraps long output and ends it with a newline, so appFlag "ab" becomes
            // "YWI=\n" inside the tag. UTF-8 is always available on Java platforms, so the catch
            // is not reached in practice.
            xml.append("<").append("appFlag").append(">")
                    .append(Base64.encodeToString(this.appFlag.getBytes("UTF-8"), Base64.DEFAULT))
                    .append("</").append("appFlag").append(">");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A null customAttr is written as the literal text "null".
        xml.append("<").append("customAttr").append(">")
                .append(this.customAttr).append("</")
                .append("customAttr").append(">");
        xml.append("</").append("AuthorizationRequest").append(">");
        return xml.toString();
    }

    /**
     * Same output as generateXMLForHB: header, head/requestType, token, qrcode, appFlag and
     * customAttr, in that order.
     */
    public String generateXML() {
        StringBuilder xml = new StringBuilder();
        // 添加xml的头部
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<").append("AuthorizationRequest").append(">");
        xml.append("<").append("head").append(">");
        xml.append("<").append("requestType").append(">")
                .append(AuthorizeRequest.SERVICE_TYPE).append("</")
                .append("requestType").append(">");
        xml.append("</").append("head").append(">");
        xml.append("<").append("token").append(">").append(token)
                .append("</").append("token").append(">");
        xml.append("<").append("qrcode").append(">").append(escapeXml(qrcode))
                .append("</").append("qrcode").append(">");
        try {
            xml.append("<").append("appFlag").append(">")
                    .append(Base64.encodeToString(this.appFlag.getBytes("UTF-8"), Base64.DEFAULT))
                    .append("</").append("appFlag").append(">");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        xml.append("<").append("customAttr").append(">")
                .append(customAttr).append("</")
                .append("customAttr").append(">");
        xml.append("</").append("AuthorizationRequest").append(">");
        return xml.toString();
    }

    /**
     * Replaces "&" first so the entities added afterwards are not escaped again; for example
     * "a<b&c" becomes "a&lt;b&amp;c", whereas doing "<" first would turn it into
     * "a&amp;lt;b&amp;c".
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppFlag() {
        return appFlag;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public String getCustomAttr() {
        return customAttr;
    }

    public void setCustomAttr(String customAttr) {
        this.customAttr = customAttr;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
