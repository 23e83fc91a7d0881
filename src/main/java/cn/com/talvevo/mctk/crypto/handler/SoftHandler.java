/*
 * Software key store handler. `init` creates a `SoftCertExtHandler`, and `setStorageManager` gives
 * it the `KeyStoreManager` together with the inherited `bind` and `mContext` values, so `init`
 * must run first.
 */
package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.cert.handler.SoftCertExtHandler;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

public class SoftHandler extends AbstractCardHandler implements ICryptoHandler {

    private KeyStoreManager ksm;
    private static final String KEYSTOREPASSWORD = "jitbks";


    public SoftHandler(PNXClientContext pContext) {
        super(pContext);
    }

    public void init() {
        extHandler = new SoftCertExtHandler();
    }

    public void destory() {
        ksm = null;
    }


    /**
     * `storageManager` must be a `KeyStoreManager`. `bind` and `mContext` are read at the moment
     * of this call, so they need to be set before it.
     */
    public void setStorageManager(StorageManager storageManager) {
        ksm = (KeyStoreManager) storageManager;
        SoftCertExtHandler softCertExtHandler = ((SoftCertExtHandler) extHandler);
        softCertExtHandler.setSoftCardManager(ksm);
        softCertExtHandler.setBind(bind);
        softCertExtHandler.setContext(mContext);
    }


}
