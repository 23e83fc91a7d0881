// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): toasts with a coloured
// background by kind (normal, error, success, info, warning).
package com.xuexiang.xui.widget.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Coloured toasts. The caller shows the returned toast; unless {@link Config#allowQueue(boolean)}
 * allows a queue, making a new toast cancels the one made before.
 */
public final class XToast {

    private static final int NORMAL = 0xFF353A3E;
    private static final int ERROR = 0xFFD50000;
    private static final int SUCCESS = 0xFF388E3C;
    private static final int INFO = 0xFF3F51B5;
    private static final int WARNING = 0xFFFFA900;

    private static Toast sLastToast;

    private XToast() {
    }

    public static Toast normal(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT, NORMAL);
    }

    public static Toast normal(Context context, int message) {
        return make(context, context.getString(message), Toast.LENGTH_SHORT, NORMAL);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return make(context, message, duration, NORMAL);
    }

    public static Toast normal(Context context, int message, int duration) {
        return make(context, context.getString(message), duration, NORMAL);
    }

    public static Toast error(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT, ERROR);
    }

    public static Toast error(Context context, int message) {
        return make(context, context.getString(message), Toast.LENGTH_SHORT, ERROR);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration, ERROR);
    }

    public static Toast error(Context context, int message, int duration) {
        return make(context, context.getString(message), duration, ERROR);
    }

    public static Toast success(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT, SUCCESS);
    }

    public static Toast success(Context context, int message) {
        return make(context, context.getString(message), Toast.LENGTH_SHORT, SUCCESS);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return make(context, message, duration, SUCCESS);
    }

    public static Toast success(Context context, int message, int duration) {
        return make(context, context.getString(message), duration, SUCCESS);
    }

    public static Toast info(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT, INFO);
    }

    public static Toast info(Context context, int message) {
        return make(context, context.getString(message), Toast.LENGTH_SHORT, INFO);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration, INFO);
    }

    public static Toast info(Context context, int message, int duration) {
        return make(context, context.getString(message), duration, INFO);
    }

    public static Toast warning(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT, WARNING);
    }

    public static Toast warning(Context context, int message) {
        return make(context, context.getString(message), Toast.LENGTH_SHORT, WARNING);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return make(context, message, duration, WARNING);
    }

    public static Toast warning(Context context, int message, int duration) {
        return make(context, context.getString(message), duration, WARNING);
    }

    @SuppressWarnings("deprecation")
    private static Toast make(Context context, CharSequence message, int duration, int color) {
        Config config = Config.get();
        if (!config.mAllowQueue && sLastToast != null) {
            sLastToast.cancel();
        }
        float density = context.getResources().getDisplayMetrics().density;
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        if (config.mTypeface != null) {
            text.setTypeface(config.mTypeface);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setAlpha(config.mAlpha);
        background.setCornerRadius(20 * density);
        text.setBackground(background);
        Toast toast = Toast.makeText(context, message, duration);
        toast.setView(text);
        sLastToast = toast;
        return toast;
    }

    /** Settings shared by all toasts. */
    public static final class Config {

        private static final Config INSTANCE = new Config();

        private int mAlpha = 255;
        private Typeface mTypeface;
        private boolean mAllowQueue = true;

        private Config() {
        }

        public static Config get() {
            return INSTANCE;
        }

        /** Background opacity, 0 to 255. */
        public Config setAlpha(int alpha) {
            mAlpha = alpha;
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            mTypeface = typeface;
            return this;
        }

        public Config allowQueue(boolean allowQueue) {
            mAllowQueue = allowQueue;
            return this;
        }
    }
}
