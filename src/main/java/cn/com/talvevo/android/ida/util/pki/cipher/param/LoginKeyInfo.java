package cn.com.talvevo.android.ida.util.pki.cipher.param;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;

import java.util.List;

/**
 * The key store the client context logged in with: its mode ("STORAGEAREA", "SDKEY") and
 * whether it was initialised by the last call. One per process until removed.
 */
public class LoginKeyInfo {

	private static LoginKeyInfo instance;

	private String mode;

	private boolean initStatus;

	private LoginKeyInfo() {
	}

	public static synchronized LoginKeyInfo getInstance() {
		if (instance == null) {
			instance = new LoginKeyInfo();
		}
		return instance;
	}

	public static synchronized void remove() {
		instance = null;
	}

	public boolean hasKey() {
		return mode != null;
	}

	/**
	 * True when the mode in use is one of modes and the hard type paired with it (same index in
	 * hardTypes) is the hard type in use (PKIConstant.getJHardType()).
	 */
	public boolean hasMatchKey(List<String> modes, List<String> hardTypes) {
		for (int i = 0; i < modes.size() && i < hardTypes.size(); i++) {
			if (modes.get(i).equals(mode) && hardTypes.get(i) != null
					&& hardTypes.get(i).equals(PKIConstant.getJHardType())) {
				return true;
			}
		}
		return false;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setInitStatus(boolean initStatus) {
		this.initStatus = initStatus;
	}
}
