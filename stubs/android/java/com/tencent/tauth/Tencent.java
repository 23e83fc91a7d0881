// Stand-in for the QQ open SDK (com.tencent.tauth, not served by any registry). No QQ service is
// rebuilt: a share reports back through its listener, as an error, that no QQ app is installed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Entry of the QQ SDK for one app id.
 */
public class Tencent {

    /** Error code a share reports: the QQ app is missing. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    /** Whether the user agreed to the SDK's privacy terms; the stand-in collects nothing, so it has nothing to gate. */
    public static void setIsPermissionGranted(boolean granted) {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Reports at once, through the listener, that no QQ app is installed to share to. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "未安装QQ，无法分享",
                    "app " + mAppId + ": no QQ app is installed (stand-in of the QQ SDK)"));
        }
    }
}
