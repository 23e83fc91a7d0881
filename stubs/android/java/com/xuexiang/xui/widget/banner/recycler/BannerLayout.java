// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): a banner that shows the
// pages of a RecyclerView adapter side by side, one page per swipe.
package com.xuexiang.xui.widget.banner.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Banner: a horizontal RecyclerView that snaps to one page at a time.
 */
public class BannerLayout extends FrameLayout {

    private final RecyclerView mRecyclerView;

    public BannerLayout(Context context) {
        this(context, null);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(mRecyclerView);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    /** Told the position of a clicked page (the adapter calls it). */
    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }
}
