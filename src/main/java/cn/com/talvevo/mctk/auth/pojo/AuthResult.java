/*
 * Holds the outcome of an authentication call as a plain serializable bean: an error code and
 * message, the token and user identity, certificate details, a set of client settings, and an
 * AppInfo array. Every field starts null and is read and written only through paired getters and
 * setters, with no validation or conversion. Values kept as strings are returned exactly as
 * stored, so callers must parse any numeric value themselves.
 */
package cn.com.talvevo.mctk.auth.pojo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 认证结果实体类。
 * <p>
 * 包含字段有：
 * <ul>
 * <li>errorcode： 错误码</li>
 * <li>errormsg： 错误描述</li>
 * <li>username： 用户名</li>
 * <li>token： token值</li>
 * <li>serialnumber： 证书序列号</li>
 * <li>certtype： 证书类型</li>
 * <li>appinfos： 资源信息列表</li>
 * </ul>
 */
public class AuthResult implements Serializable {

    /**
     * The fixed serialVersionUID keeps Java serialization compatible as fields are added; changing
     * it makes earlier serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 7649935682084468648L;

    /** 错误码 */
    private String errorcode = null;

    /** 错误描述 */
    private String errormsg = null;

    /** token值 */
    private String token = null;

    /** 用户名 */
    private String username = null;

    /** 证书序列号 */
    private String serialnumber = null;

    /** 证书类型 */
    private String certtype = null;

    /**
     * The fields from here to userAttr store whatever string was set, with no parsing; null means
     * the setter was never called or was given null.
     */
    private String authmode = null;

    private String logon_as_need = null;

    private String auto_logon = null;

    private String clientlog = null;

    private String update_period = null;

    private String proxyPort = null;

    private String authorizationCode = null;

    private String enckey = null;

    private String otpseed = null;

    private String userid = null;

    private String tokenTTL = null;

    private String userAttr = null;

    /** 资源信息列表 */
    private AppInfo[] appinfos = null;

    /**
     * Leaves every field null; a result gets its content only through the setters called after
     * construction.
     */
    public AuthResult() {
        super();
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }

    public String getCerttype() {
        return certtype;
    }

    public void setCerttype(String certtype) {
        this.certtype = certtype;
    }

    public String getAuthmode() {
        return authmode;
    }

    public void setAuthmode(String authmode) {
        this.authmode = authmode;
    }

    public AppInfo[] getAppinfos() {
        return appinfos;
    }

    /**
     * The caller's array reference is kept as is, and getAppinfos hands back that same reference,
     * so later changes to the array by either side show up in this object.
     */
    public void setAppinfos(AppInfo[] appinfos) {
        this.appinfos = appinfos;
    }

    public String getLogon_as_need() {
        return logon_as_need;
    }

    public void setLogon_as_need(String logon_as_need) {
        this.logon_as_need = logon_as_need;
    }

    public String getAuto_logon() {
        return auto_logon;
    }

    public void setAuto_logon(String auto_logon) {
        this.auto_logon = auto_logon;
    }

    public String getClientlog() {
        return clientlog;
    }

    public void setClientlog(String clientlog) {
        this.clientlog = clientlog;
    }

    public String getUpdate_period() {
        return update_period;
    }

    public void setUpdate_period(String update_period) {
        this.update_period = update_period;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getEnckey() {
        return enckey;
    }

    public void setEnckey(String enckey) {
        this.enckey = enckey;
    }

    public String getOtpseed() {
        return otpseed;
    }

    public void setOtpseed(String otpseed) {
        this.otpseed = otpseed;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getTokenTTL() {
        return tokenTTL;
    }

    public void setTokenTTL(String tokenTTL) {
        this.tokenTTL = tokenTTL;
    }

    public String getUserAttr() {
        return userAttr;
    }

    public void setUserAttr(String userAttr) {
        this.userAttr = userAttr;
    }

    @Override
    public String toString() {
        // Builds a one-line dump in field order; an unset string field prints inside its quotes,
        // e.g. errorcode='null', and appinfos goes through Arrays.toString, giving "null" or
        // "[...]" built from each element's own toString.
        return "AuthResult{" + "errorcode='" + errorcode + '\'' + ", errormsg='" + errormsg + '\''
                + ", token='" + token + '\'' + ", username='" + username + '\''
                + ", serialnumber='" + serialnumber + '\'' + ", certtype='" + certtype + '\''
                + ", authmode='" + authmode + '\'' + ", logon_as_need='" + logon_as_need + '\''
                + ", auto_logon='" + auto_logon + '\'' + ", clientlog='" + clientlog + '\''
                + ", update_period='" + update_period + '\'' + ", proxyPort='" + proxyPort + '\''
                + ", authorizationCode='" + authorizationCode + '\''
                + ", enckey='" + enckey + '\''
                + ", appinfos=" + Arrays.toString(appinfos) + '}';
    }
}
