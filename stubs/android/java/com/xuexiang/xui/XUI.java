// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): keeps the application
// context that XUI's helpers (toasts, ResUtils) use, and the default typeface of its toasts.
package com.xuexiang.xui;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

/**
 * Global XUI state: the application context given to {@link #init(Application)}.
 */
public final class XUI {

    private static Context sContext;

    private XUI() {
    }

    public static void init(Application application) {
        sContext = application.getApplicationContext();
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("XUI.init(Application) has not been called");
        }
        return sContext;
    }

    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }
}
