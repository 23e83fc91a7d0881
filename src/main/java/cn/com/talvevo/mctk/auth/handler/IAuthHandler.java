/*
 * Contract for reaching the keys held by an authentication handler. It covers binding and context
 * setup, key entry lookup by alias and password, session access and setting the private key
 * password.
 */
package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * Key store access of the authentication module.
 */
public interface IAuthHandler {

	void setBind(String bind);

	void setContext(PnxContext ctx);

	KeyEntry queryKeyEntry(String alias, String pwd) throws Exception;

	Session getSession() throws PKIException;

	void setPrivateKeyPassWord(String pwd) throws PNXClientException;

	KeyEntry getKeyEntry(String alias, String pwd) throws Exception;
}
