/*
 * Answers the connection calls by delegating to the web-service connection that WsConnectFactory
 * returns for the request's mode. It returns the service's string either as is or as bytes, and is
 * used through a synchronized lazy singleton.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;

public class SoapConnect extends SoapConnectService {
    private static IConnect instance = null;

    private SoapConnect() {

    }

    public static synchronized IConnect getInstance() {
        if (instance == null) {
            instance = new SoapConnect();
        }
        return instance;
    }

    @Override
    public byte[] connServer(ConnectParam conParm) throws NetException {

        // A null or empty reply maps to null rather than an empty array; otherwise getBytes
        // encodes with the platform default charset.
        String str = WsConnectFactory.getConnect(conParm.getMode())
                .requestService(conParm);
        MLog.i("soap", "result:" + str);
        if (!TextUtils.isEmpty(str))
            return str.getBytes();
        else
            return null;
    }

    @Override
    public byte[] connServer(ConnectParam conParm, int timeout)throws NetException {
        String str = WsConnectFactory.getConnect(conParm.getMode()).requestService(conParm, timeout);
        MLog.i("soap", "result:" + str);
        if (!TextUtils.isEmpty(str))
            return str.getBytes();
        else
            return null;
    }

    /**
     * Separate connect and response timeouts are not supported here; this overload always returns
     * null without contacting the service.
     */
    @Override
    public byte[] connServer(ConnectParam conParm, int connectTI,int responseTI) throws NetException {
        return null;
    }

    @Override
    public String connServerStr(ConnectParam conParm) throws NetException {
        String str = WsConnectFactory.getConnect(conParm.getMode())
                .requestService(conParm);
        MLog.i("soap", "result:" + str);
        return str;
    }

    @Override
    public String connServerStr(ConnectParam conParm, int timeout) throws NetException {
        String str = WsConnectFactory.getConnect(conParm.getMode())
                .requestService(conParm, timeout);
        MLog.i("soap", "result:" + str);
        return str;
    }

}
