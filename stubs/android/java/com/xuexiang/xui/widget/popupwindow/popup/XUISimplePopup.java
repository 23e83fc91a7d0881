// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): a drop-down popup menu
// listing the rows of an XUISimpleAdapter.
package com.xuexiang.xui.widget.popupwindow.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.xuexiang.xui.adapter.simple.AdapterItem;
import com.xuexiang.xui.adapter.simple.XUISimpleAdapter;

/**
 * Popup menu: {@link #create(OnPopupItemClickListener)} builds it, {@link #showDown(View)} shows it
 * under a view; a click on a row closes it and reports the row.
 */
public class XUISimplePopup<T extends XUISimplePopup> {

    /** Menu width in dp. */
    private static final int WIDTH_DP = 150;

    private final Context mContext;
    private final XUISimpleAdapter mAdapter;
    private ListView mListView;
    private PopupWindow mPopupWindow;

    public XUISimplePopup(Context context, XUISimpleAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    @SuppressWarnings("unchecked")
    public T create(final OnPopupItemClickListener listener) {
        mListView = new ListView(mContext);
        mListView.setAdapter(mAdapter);
        int width = (int) (WIDTH_DP * mContext.getResources().getDisplayMetrics().density);
        mPopupWindow = new PopupWindow(mListView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            mPopupWindow.dismiss();
            if (listener != null) {
                listener.onItemClick(mAdapter, mAdapter.getItem(position), position);
            }
        });
        return (T) this;
    }

    public ListView getListView() {
        return mListView;
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    public void showDown(View anchor) {
        mPopupWindow.showAsDropDown(anchor);
    }

    /** Told the clicked row. */
    public interface OnPopupItemClickListener {
        void onItemClick(XUISimpleAdapter adapter, AdapterItem item, int position);
    }
}
