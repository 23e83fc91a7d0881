// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): one item (icon above
// text) of a bottom sheet grid; its tag is the tag given to addItem.
package com.xuexiang.xui.widget.dialog.bottomsheet;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Grid item of a {@link BottomSheet}.
 */
public class BottomSheetItemView extends LinearLayout {

    public BottomSheetItemView(Context context, int imageRes, CharSequence text, Object tag) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(context);
        icon.setImageResource(imageRes);
        int size = (int) (48 * density);
        addView(icon, new LayoutParams(size, size));
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        addView(label);
        setTag(tag);
    }
}
