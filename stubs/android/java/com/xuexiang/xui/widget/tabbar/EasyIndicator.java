// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): a row of tab titles;
// the clicked one is marked and reported to the listener.
package com.xuexiang.xui.widget.tabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xuexiang.xui.utils.ResUtils;

/**
 * Tab indicator: one text per title; the selected one (the first at start) is drawn in the theme's
 * primary colour and bold.
 */
public class EasyIndicator extends LinearLayout {

    private OnTabClickListener mListener;
    private int mSelected;
    private int mSelectedColor;

    public EasyIndicator(Context context) {
        this(context, null);
    }

    public EasyIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setMinimumHeight((int) (44 * getResources().getDisplayMetrics().density));
    }

    public void setTabTitles(String[] titles) {
        removeAllViews();
        mSelected = 0;
        mSelectedColor = ResUtils.getPrimaryColor(getContext(), Color.BLUE);
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            final String title = titles[i];
            TextView tab = new TextView(getContext());
            tab.setText(title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setOnClickListener(v -> {
                select(position);
                if (mListener != null) {
                    mListener.onTabClick(title, position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        select(0);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mListener = listener;
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(i == mSelected ? mSelectedColor : Color.GRAY);
            tab.setTypeface(null, i == mSelected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /** Told the title and position of a clicked tab. */
    public interface OnTabClickListener {
        void onTabClick(String title, int position);
    }
}
