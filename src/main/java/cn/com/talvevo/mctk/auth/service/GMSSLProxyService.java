/*
 * Runs local proxy servers through GMSSLSocket with the same lifecycle as the forward proxy
 * service: init a handle, set the app info, create the local server, and map the URL to the handle
 * until closeProxyServer releases it. No AppInfo is read; the mode, protocol and alias are fixed
 * in code.
 */
package cn.com.talvevo.mctk.auth.service;

import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.os.util.TextUtils;
import cn.com.talvevo.pnxclient.net.GMSSLSocket;

import java.util.HashMap;
import java.util.Map;

public class GMSSLProxyService {

    /**
     * Holds the latest handle only, and errorMsg reads it.
     */
    private long handle;

    private GMSSLSocket securitySocket = new GMSSLSocket();

    private Map<String, Long> map = new HashMap<>();
    GMSSLProxyService() {
    }

    public String createProxyServer(ProxyServerRequest proxyServerRequest) {
        handle = securitySocket.doInit();
        if(handle == 0) return null;
        // These three values are fixed instead of taken from the request, so every server created
        // here is configured the same way.
        int transMode = 0;
        int protocolType = 1;
        String alias = "321";
        securitySocket.setAppInfo(this.handle, proxyServerRequest.getToken(), alias, transMode, protocolType);
        // The gateway address and port are passed both as the gateway and as the target server.
        String proxyUrl = securitySocket.createLocalServer(handle,
                proxyServerRequest.getGwAddress(), proxyServerRequest.getGwProxyPort(),
                proxyServerRequest.getGwAddress(), proxyServerRequest.getGwProxyPort());
        map.put(proxyUrl, handle);
        return proxyUrl;
    }

    public String errorMsg(){
        return securitySocket.getErrorMsg(handle);
    }

    public int closeProxyServer(String strLocalServer) {
        if(TextUtils.isEmpty(strLocalServer))
            return -1;
        // An empty URL, an unknown URL or a repeated close returns -1 without touching the socket.
        Long handle = map.remove(strLocalServer);
        if (handle == null)
            return -1;
        int i =securitySocket.closeLocalServer(handle, strLocalServer);
        securitySocket.disInit(handle);
        return i;
    }
}
