/*
 * Declares how key entries are listed and looked up by alias, and how a private-key password is
 * set.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;

import java.util.List;

/**
 * Key entries of one key store (soft or hardware).
 */
public interface ICommonExtHandler {

	List<KeyEntry> getKeyEntryList() throws Exception;

	KeyEntry getKeyEntry(String alias, String pwd) throws Exception;

	void setPrivateKeyPassWord(String pwd) throws PNXClientException;

	/**
	 * The public lookups take only the alias, unlike getKeyEntry and queryKeyEntry, which also
	 * take a password.
	 */
	KeyEntry getPublicKeyEntry(String alias) throws Exception;

	KeyEntry getPublicEncKeyEntry(String alias) throws Exception;

	KeyEntry queryKeyEntry(String alias, String pwd) throws Exception;
}
