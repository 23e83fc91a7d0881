// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): which button of a
// MaterialDialog was pressed.
package com.xuexiang.xui.widget.dialog.materialdialog;

/**
 * Dialog button.
 */
public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
