// Stand-in for the QQ open SDK (com.tencent.tauth, not served by any registry): the callback of a
// QQ call (share, login).
package com.tencent.tauth;

/**
 * Result of a QQ call.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    /** A warning code; ignored unless overridden. */
    default void onWarning(int code) {
    }
}
