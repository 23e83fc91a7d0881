/*
 * Runs local proxy servers through SecuritySocket. Each createProxyServer call opens a new native
 * handle, configures it with the token and the app's alias, modes and attributes, starts a local
 * server toward the gateway and app server, and records the returned URL against that handle.
 * closeProxyServer finds the handle by URL, closes the server and releases the handle.
 */
package cn.com.talvevo.mctk.auth.service;

import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.os.util.TextUtils;
import cn.com.talvevo.pnxclient.net.SecuritySocket;

import java.util.HashMap;
import java.util.Map;

public class ForwardProxyService {

    /**
     * Holds only the handle from the latest createProxyServer call, and errorMsg reports on it.
     */
    private long handle;

    private SecuritySocket securitySocket = new SecuritySocket();

    /**
     * Maps each proxy URL to its handle; this is how closeProxyServer finds the handle.
     */
    private Map<String, Long> map = new HashMap<>();

    ForwardProxyService() {
    }

    public String createProxyServer(ProxyServerRequest proxyServerRequest) {
        handle = securitySocket.doInit();
        // A zero handle counts as init failure: null is returned and nothing is recorded.
        if(handle == 0) return null;
        AppInfo appInfo = proxyServerRequest.getAppInfo();
        // Integer.valueOf throws NumberFormatException if trans_mode or protocol_type is not a
        // decimal integer.
        int transMode = Integer.valueOf(appInfo.getTrans_mode());
        int protocolType = Integer.valueOf(appInfo.getProtocol_type());
        securitySocket.setAppInfo(this.handle, proxyServerRequest.getToken(), appInfo.getAlias(), transMode, protocolType);
        securitySocket.setAppAttributes(this.handle, appInfo.getAttributes());
        String proxyUrl = securitySocket.createLocalServer(handle,
                proxyServerRequest.getGwAddress(), proxyServerRequest.getGwProxyPort(),
                appInfo.getAppServerAddress(), appInfo.getAppServerPort());
        // If two servers return the same URL, the later handle replaces the earlier one in the
        // map.
        map.put(proxyUrl, handle);
        return proxyUrl;
    }

    public String errorMsg(){
        return securitySocket.getErrorMsg(handle);
    }

    public int closeProxyServer(String strLocalServer) {
        if(TextUtils.isEmpty(strLocalServer))
            return -1;
        // Removing the entry before closing means a second close of the same URL returns -1.
        Long handle = map.remove(strLocalServer);
        if(handle == null)
            return -1;
        int i =securitySocket.closeLocalServer(handle, strLocalServer);
        securitySocket.disInit(handle);
        return i;
    }
}
