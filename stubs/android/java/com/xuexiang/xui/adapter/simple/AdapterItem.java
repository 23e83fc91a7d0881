// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): one row (title and
// icon) of a simple list.
package com.xuexiang.xui.adapter.simple;

/**
 * A title with an icon drawable.
 */
public class AdapterItem {

    final CharSequence mTitle;
    final int mIcon;

    public AdapterItem(CharSequence title, int drawableId) {
        mTitle = title;
        mIcon = drawableId;
    }
}
