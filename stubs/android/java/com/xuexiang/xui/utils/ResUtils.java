// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): resource look-ups
// through the context given to XUI.init.
package com.xuexiang.xui.utils;

import androidx.core.content.ContextCompat;

import com.xuexiang.xui.XUI;

/**
 * Resource helpers that read from the application context.
 */
public final class ResUtils {

    private ResUtils() {
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(XUI.getContext(), colorRes);
    }
}
