// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): resource look-ups
// through the context given to XUI.init, and the theme's primary colour for the stand-in widgets.
package com.xuexiang.xui.utils;

import android.content.Context;
import android.util.TypedValue;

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

    /** The colorPrimary of the context's theme, or the fallback when the theme has no colour for it. */
    public static int getPrimaryColor(Context context, int fallback) {
        TypedValue primary = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true)
                && primary.type >= TypedValue.TYPE_FIRST_COLOR_INT && primary.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? primary.data : fallback;
    }
}
