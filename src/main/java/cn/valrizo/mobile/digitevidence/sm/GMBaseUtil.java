/*
 * Registers the BouncyCastle security provider once, when this class is first loaded.
 */
package cn.valrizo.mobile.digitevidence.sm;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GMBaseUtil {
    static{
        Security.addProvider(new BouncyCastleProvider());
    }
}
