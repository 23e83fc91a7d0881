// Stand-in for the Cavium HSM's session (the HSM and its native library, which no registry serves).
// No HSM is present: a session cannot be made.
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * The session of the Cavium HSM (JNIUse=JNI8 in pkitool.ini). The HSM and its library are not
 * part of this build: constructing the session fails with PKIException 8100 (no device).
 */
public class JCaviumLib extends JSoftLib {

	public JCaviumLib() throws PKIException {
		throw new PKIException("8100", "Cavium HSM: " + JHARDLib.NO_DEVICE);
	}
}
