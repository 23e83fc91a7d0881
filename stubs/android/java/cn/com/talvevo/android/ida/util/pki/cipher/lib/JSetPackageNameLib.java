// Stand-in for the TF/SD secure-card library JSetPackageNameLib (native, reached by reflection from
// KeyPermissionInvoke), which is not served by any registry. No card or native library is present.
package cn.com.talvevo.android.ida.util.pki.cipher.lib;

/**
 * Binds the app's package name to the secure card. With no card or native library present every
 * call answers NO_DEVICE.
 */
public class JSetPackageNameLib {

	/** The answer when no secure card or its library is present. */
	public static final int NO_DEVICE = -1;

	private JSetPackageNameLib() {
	}

	public static Integer setPackageName(byte[] packageName, byte[] instName, int length) {
		return NO_DEVICE;
	}
}
