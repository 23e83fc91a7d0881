// Stand-in for the session of the Android external crypto cards and keys (SKF key, TF card, audio key,
// safe model: native libraries no registry serves). No card or library is present: a session cannot be made.
package cn.com.talvevo.android.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;

/**
 * The session of the Android external crypto card or key (JCrypto JHARD_ANDROID: SKF key, TF card,
 * audio key, "JIT safe model"). Their native libraries are not part of this build, so no session
 * can be made: constructing one fails with PKIException 8100 (no device). The session methods it
 * inherits are never reached.
 */
public class JExtCardLib extends JSoftLib {

	private static final String NO_DEVICE = "JHARD_ANDROID: no external crypto card or its library is present";

	public JExtCardLib() throws PKIException {
		throw new PKIException("8100", NO_DEVICE);
	}

	/** Opens the card of the named configuration. */
	public void Initialize(String cfgName) throws PKIException {
		throw new PKIException("8100", NO_DEVICE);
	}

	public void Finalize() throws PKIException {
		throw new PKIException("8101", NO_DEVICE);
	}

	/** The safe model's one-time code over data. */
	public byte[] safeModelCal(byte[] data) throws PKIException {
		throw new PKIException("8100", NO_DEVICE);
	}

	/** Opens a digital envelope (asymmetric key wrap, then symmetric data) inside the card. */
	public byte[] asyDecrypt(Mechanism asymMech, JKey prvKey, byte[] envelope, Mechanism symMech)
			throws PKIException {
		throw new PKIException("8121", NO_DEVICE);
	}

	public byte[] decrypt(Mechanism asymMech, JKey prvKey, byte[] envelope, Mechanism symMech)
			throws PKIException {
		throw new PKIException("8121", NO_DEVICE);
	}
}
