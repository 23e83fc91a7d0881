// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): one row (icon and text)
// of a MaterialDialog list.
package com.xuexiang.xui.widget.dialog.materialdialog.simplelist;

import android.content.Context;

/**
 * List row made by {@link Builder}.
 */
public class MaterialSimpleListItem {

    final CharSequence mContent;
    final int mIcon;
    final int mIconPadding;

    private MaterialSimpleListItem(Builder b) {
        mContent = b.mContent;
        mIcon = b.mIcon;
        mIconPadding = b.mIconPadding;
    }

    /** Collects text, icon and icon padding. */
    public static class Builder {

        private final Context mContext;
        private CharSequence mContent;
        private int mIcon;
        private int mIconPadding;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder icon(int iconRes) {
            mIcon = iconRes;
            return this;
        }

        public Builder iconPaddingDp(int paddingDp) {
            mIconPadding = (int) (paddingDp * mContext.getResources().getDisplayMetrics().density);
            return this;
        }

        public MaterialSimpleListItem build() {
            return new MaterialSimpleListItem(this);
        }
    }
}
