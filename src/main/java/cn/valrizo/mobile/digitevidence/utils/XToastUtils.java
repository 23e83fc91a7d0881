/*
 * Static wrappers that show normal, error, success, info and warning toasts through XToast, using
 * the context held by XUI so callers pass no Context. A static block sets the global XToast
 * options once, at class load, before any toast is shown: alpha 200, the XUI default typeface and
 * no queueing. Each toast type has overloads taking text or an int message, with or without a
 * duration, and error also accepts an Exception.
 */
package cn.valrizo.mobile.digitevidence.utils;

import com.xuexiang.xui.XUI;
import com.xuexiang.xui.widget.toast.XToast;

/**
 * 吐司的工具类
 */
@SuppressWarnings("all")
public final class XToastUtils {

    static {
        // XToast全局配置
        XToast.Config.get()
                .setAlpha(200)
                .setToastTypeface(XUI.getDefaultTypeface())
                .allowQueue(false);
    }

    /**
     * The constructor throws, so the class can be used only through its static methods; even a
     * reflective call fails with UnsupportedOperationException.
     */
    private XToastUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void toast(final CharSequence message) {
        // Every method reads its context from XUI, so XUI must be set up before the first toast.
        XToast.normal(XUI.getContext(), message).show();
    }

    public static void toast(final int message) {
        XToast.normal(XUI.getContext(), message).show();
    }

    public static void toast(final CharSequence message, int duration) {
        XToast.normal(XUI.getContext(), message, duration).show();
    }

    public static void toast(final int message, int duration) {
        XToast.normal(XUI.getContext(), message, duration).show();
    }

    public static void error(final CharSequence message) {
        XToast.error(XUI.getContext(), message).show();
    }

    //显示异常信息
    public static void error(final Exception error) {
        // Only the exception's message is shown, and that message may be null for exceptions built
        // without one; passing a null error throws NullPointerException here.
        XToast.error(XUI.getContext(), error.getMessage()).show();
    }

    public static void error(final int message) {
        XToast.error(XUI.getContext(), message).show();
    }

    public static void error(final CharSequence message, int duration) {
        XToast.error(XUI.getContext(), message, duration).show();
    }

    public static void error(final int message, int duration) {
        XToast.error(XUI.getContext(), message, duration).show();
    }

    public static void success(final CharSequence message) {
        XToast.success(XUI.getContext(), message).show();
    }

    public static void success(final int message) {
        XToast.success(XUI.getContext(), message).show();
    }

    public static void success(final CharSequence message, int duration) {
        XToast.success(XUI.getContext(), message, duration).show();
    }

    public static void success(final int message, int duration) {
        XToast.success(XUI.getContext(), message, duration).show();
    }

    public static void info(final CharSequence message) {
        XToast.info(XUI.getContext(), message).show();
    }

    public static void info(final int message) {
        XToast.info(XUI.getContext(), message).show();
    }

    public static void info(final CharSequence message, int duration) {
        XToast.info(XUI.getContext(), message, duration).show();
    }

    public static void info(final int message, int duration) {
        XToast.info(XUI.getContext(), message, duration).show();
    }

    public static void warning(final CharSequence message) {
        XToast.warning(XUI.getContext(), message).show();
    }

    public static void warning(final int message) {
        XToast.warning(XUI.getContext(), message).show();
    }

    public static void warning(final CharSequence message, int duration) {
        XToast.warning(XUI.getContext(), message, duration).show();
    }

    public static void warning(final int message, int duration) {
        XToast.warning(XUI.getContext(), message, duration).show();
    }


}
