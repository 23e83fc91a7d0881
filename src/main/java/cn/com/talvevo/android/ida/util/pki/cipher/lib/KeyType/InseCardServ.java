/*
 * Wraps a ZDTokenClientByInse in one lazily created shared instance. The required call order is
 * getInstance, then init to create the client, then onBind, and later onUnbind. The constructor
 * keeps nothing from its Context, so the client uses the Context given to init. Calling onBind
 * before init, or after onUnbind without a new init, dereferences a null client.
 */
package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType;

import android.content.Context;

import cn.com.talvevo.mctk.log.config.MLog;

import com.quameto.service.ZDTokenClientByInse;

/***
 * Binds to and unbinds from the token service through ZDTokenClientByInse
 */

public class InseCardServ {
    private static String TAG = InseCardServ.class.getSimpleName();
    /**
     * Set on the first getInstance call. Later calls return the same object whatever Context they
     * pass.
     */
    public static InseCardServ cardServ = null;
    ZDTokenClientByInse mZDTokenClient;

    private InseCardServ(Context mContext) {
    }

    /**
     * Call again after onUnbind, because onUnbind clears the client field.
     */
    public void init(Context mContext) {
        mZDTokenClient = new ZDTokenClientByInse(mContext);
    }

    public static InseCardServ getInstance(Context mContext) {
        if (cardServ == null) {
            MLog.e(TAG, "cardServ == null ,mContext:" + mContext);
            cardServ = new InseCardServ(mContext);
        } else {
            MLog.e(TAG, "cardServ != null");
        }
        return cardServ;
    }

    /**
     * Returns true only when bindTokenService reports success. In that case the calling thread is
     * blocked for about 1000 ms first, and an interrupted sleep is only logged and still returns
     * true.
     */
    public boolean onBind() {
        String sProcess = "com.quameto.sonicom.sectoken:com.quameto.service.ZDTokenService";
        boolean isConnSucc = false;
        if (mZDTokenClient.bindTokenService()) {
            MLog.e(TAG, "Bind ok --  " + sProcess);
            isConnSucc = true;
        } else {
            MLog.e(TAG, "Bind error -- " + sProcess);
        }
        if (isConnSucc) {
            try {
                Thread.sleep(1000);
                MLog.e(TAG, "sleep 1000 ms....");
            } catch (Throwable ex) {
                MLog.e(TAG, "sleep", ex);
                MLog.e(TAG, "sleep 1000 ms....");
            }
            return true;
        } else {
            return false;
        }
    }

    public void onUnbind() {
        MLog.e(TAG, "---------------- onUnbind ok  --  ");
        // The null check makes repeated onUnbind calls do nothing after the first.
        if (mZDTokenClient != null) {
            mZDTokenClient.unbindTokenService();
            mZDTokenClient = null;
        }
    }


}
