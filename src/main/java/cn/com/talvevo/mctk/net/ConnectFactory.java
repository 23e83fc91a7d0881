/*
 * Maps a connection-type string to the matching shared connector, with the HTTP connector as the
 * fallback.
 */
package cn.com.talvevo.mctk.net;

import cn.com.talvevo.mctk.net.connect.HttpConnect;
import cn.com.talvevo.mctk.net.connect.IConnect;
import cn.com.talvevo.mctk.net.connect.SoapConnect;
import cn.com.talvevo.mctk.net.connect.SocketConnect;

public class ConnectFactory {

    public static IConnect getConnect(String connType){

        // Calling equals on the literal lets a null connType fall through to the HTTP default.
        if("socket".equals(connType)){
            return SocketConnect.getInstance();
        }else if("httpclient".equals(connType)){
            return HttpConnect.getInstance();
        }else if("soap".equals(connType)) {
            return SoapConnect.getInstance();
        }else {
            return HttpConnect.getInstance();
        }

    }



}
