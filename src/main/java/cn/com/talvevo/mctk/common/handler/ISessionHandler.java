package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.Session;

/**
 * Gives the crypto session of the handler's key store.
 */
public interface ISessionHandler {

	Session getSession() throws PKIException;
}
