/*
 * Reports the fixed component version string through one static getter.
 */
package cn.com.talvevo.license;

/**
 * License 组件的版本号。
 */
public class Version {

	private static final String VERSION = "1.0.0";

	public static String getVersion() {
		return VERSION;
	}
}
