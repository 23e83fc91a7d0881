// Stand-in for the JSJY05B crypto card's session (its PKCS#11 driver, a native library no registry
// serves). No card or library is present: a session cannot be made.
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * The session of the JSJY05B crypto card (PKCS#11 settings of pkitool.ini). The card and its
 * driver library are not part of this build, so no session can be made: constructing one fails
 * with PKIException 8100 (no device). The session methods it inherits are never reached.
 */
public class JHARDLib extends JSoftLib {

	static final String NO_DEVICE = "no hardware crypto device or its library is present";

	public JHARDLib() throws PKIException {
		throw new PKIException("8100", "JSJY05B_LIB: " + NO_DEVICE);
	}

	/** Opens the card of the named configuration. */
	public void Initialize(String cfgName) throws PKIException {
		throw new PKIException("8100", "JSJY05B_LIB " + cfgName + ": " + NO_DEVICE);
	}

	public void Finalize() throws PKIException {
		throw new PKIException("8101", "JSJY05B_LIB: " + NO_DEVICE);
	}
}
