// Stand-in for JPTabBar (com.jpeng:JPTabBar, not served by any registry): the bottom tab bar, a row
// of icon-and-title tabs with an optional middle view, that reports the selected tab.
package com.jpeng.jptabbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jpeng.jptabbar.anno.NorIcons;

import java.lang.reflect.Field;

/**
 * Tab bar. XML attributes (declared in the stand-in's attrs.xml): {@code TabTitles} (a string-array
 * of titles), {@code TabMiddleView} (a layout put between the two halves of the tabs, see
 * {@link #getMiddleView()}) and {@code TabSelectColor} (the colour of the selected tab, the theme's
 * primary colour when not given). The icons are the {@link NorIcons} field of the hosting activity.
 * Tab 0 is selected at start; a click on another tab selects it as {@link #setSelectTab(int)} does.
 */
public class JPTabBar extends LinearLayout {

    private final LinearLayout[] mTabs;
    private final int mSelectColor;
    private View mMiddleView;
    private OnTabSelectListener mListener;
    private int mSelected;

    public JPTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        CharSequence[] titles = null;
        int middleLayout = 0;
        int selectColor = primaryColor(context);
        int[] ids = {attrId(context, "TabTitles"), attrId(context, "TabMiddleView"), attrId(context, "TabSelectColor")};
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 0 || attrs == null) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ids[i]});
            if (i == 0) {
                titles = a.getTextArray(0);
            } else if (i == 1) {
                middleLayout = a.getResourceId(0, 0);
            } else {
                selectColor = a.getColor(0, selectColor);
            }
            a.recycle();
        }
        mSelectColor = selectColor;
        int[] icons = findIcons(context);
        int count = Math.max(titles == null ? 0 : titles.length, icons == null ? 0 : icons.length);
        mTabs = new LinearLayout[count];
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            if (middleLayout != 0 && i == (count + 1) / 2) {
                mMiddleView = LayoutInflater.from(context).inflate(middleLayout, this, false);
                addView(mMiddleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            final int index = i;
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            int pad = (int) (4 * density);
            tab.setPadding(0, pad, 0, pad);
            ImageView icon = new ImageView(context);
            if (icons != null && i < icons.length) {
                icon.setImageResource(icons[i]);
            }
            int size = (int) (24 * density);
            tab.addView(icon, new LayoutParams(size, size));
            TextView title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setText(titles != null && i < titles.length ? titles[i] : null);
            tab.addView(title);
            tab.setOnClickListener(v -> setSelectTab(index));
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mTabs[i] = tab;
        }
        mark();
    }

    public void setTabListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    /** Selects a tab unless it is the current one or the listener interrupts, and tells the listener. */
    public void setSelectTab(int index) {
        if (index == mSelected || index < 0 || index >= mTabs.length) {
            return;
        }
        if (mListener != null && mListener.onInterruptSelect(index)) {
            return;
        }
        mSelected = index;
        mark();
        if (mListener != null) {
            mListener.onTabSelect(index);
        }
    }

    /** The view inflated from {@code TabMiddleView}, or null when the layout names none. */
    public View getMiddleView() {
        return mMiddleView;
    }

    private void mark() {
        for (int i = 0; i < mTabs.length; i++) {
            int color = i == mSelected ? mSelectColor : Color.GRAY;
            ((ImageView) mTabs[i].getChildAt(0)).setColorFilter(color);
            ((TextView) mTabs[i].getChildAt(1)).setTextColor(color);
        }
    }

    /** The int[] field marked {@link NorIcons} of the activity this bar is in, or null. */
    private static int[] findIcons(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context == null) {
            return null;
        }
        for (Class<?> c = context.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(NorIcons.class)) {
                    try {
                        field.setAccessible(true);
                        return (int[]) field.get(context);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private static int attrId(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    private static int primaryColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.BLUE;
    }
}
