/*
 * Card-backed crypto handler. `init` creates a `HardExtCertHandler`, `setStorageManager` hands it
 * the `HardCardManager`, and `getSoftSession` opens a session on the software library for callers
 * that should not use the card's session. `init` must run before `setStorageManager`, because
 * `setStorageManager` casts the extension handler that `init` created.
 */
package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.handler.HardExtCertHandler;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import java.util.List;

public class HardHandler extends AbstractCardHandler implements ICryptoHandler {

    private static List<KeyEntry> keyEntryList;
    private HardCardManager hardCardManager;

    public HardHandler(PNXClientContext pContext) {
        super(pContext);
    }

    public void init() {
        extHandler = new HardExtCertHandler();
    }

    public void destory() {
        hardCardManager = null;
    }


    /**
     * The manager passed in must be a `HardCardManager`, or the cast throws `ClassCastException`.
     */
    public void setStorageManager(StorageManager storageManager) {
        hardCardManager = (HardCardManager) storageManager;
        ((HardExtCertHandler) extHandler).setHardCardManager(hardCardManager);
    }

    /**
     * On every call it initializes `JCrypto` for the JSOFT_LIB library and then opens a session on
     * that same library.
     */
    public Session getSoftSession() throws PKIException {
        JCrypto jcrypto = JCrypto.getInstance();
        jcrypto.initialize("JSOFT_LIB", null);

        return jcrypto.openSession("JSOFT_LIB");
    }

}
