// Stand-in for LSettingView (com.leon:lsettingviewlibrary, not served by any registry): one row of
// a settings menu (icon, text, arrow) that reports clicks.
package com.leon.lib.settingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings row. XML attributes (declared in the stand-in's attrs.xml): {@code leftText} (the row's
 * text) and {@code leftIcon} (a drawable before it). The stand-in has no switch style, so a click
 * always reports {@code isChecked = false}.
 */
public class LSettingItem extends LinearLayout {

    private OnLSettingItemClick mOnLSettingItemClick;

    public LSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight((int) (50 * density));
        setClickable(true);

        int iconRes = 0;
        CharSequence text = null;
        int iconAttr = getResources().getIdentifier("leftIcon", "attr", context.getPackageName());
        int textAttr = getResources().getIdentifier("leftText", "attr", context.getPackageName());
        if (attrs != null && iconAttr != 0 && textAttr != 0) {
            int[] ids = iconAttr < textAttr ? new int[]{iconAttr, textAttr} : new int[]{textAttr, iconAttr};
            TypedArray a = context.obtainStyledAttributes(attrs, ids);
            iconRes = a.getResourceId(ids[0] == iconAttr ? 0 : 1, 0);
            text = a.getText(ids[0] == textAttr ? 0 : 1);
            a.recycle();
        }
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            int size = (int) (22 * density);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMarginEnd(pad / 2);
            addView(icon, lp);
        }
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setTextColor(Color.DKGRAY);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView arrow = new TextView(context);
        arrow.setText("›");
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        arrow.setTextColor(Color.GRAY);
        addView(arrow);

        setOnClickListener(v -> {
            if (mOnLSettingItemClick != null) {
                mOnLSettingItemClick.click(false);
            }
        });
    }

    public void setmOnLSettingItemClick(OnLSettingItemClick listener) {
        mOnLSettingItemClick = listener;
    }

    /** Told of a click on the row. */
    public interface OnLSettingItemClick {
        void click(boolean isChecked);
    }
}
