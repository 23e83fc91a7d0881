package cn.com.talvevo.ida.util.pki.jce;

/**
 * The switch of the Jit* JCE shims: on Android the platform picks the provider of each algorithm
 * (its own "BC" lacks algorithms, so no provider is named); elsewhere the named provider is used.
 */
public class JitJCEInterface {

	public static boolean isAndroid = false;
}
