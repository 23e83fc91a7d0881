// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): the views of one row of
// XUISimpleAdapter.
package com.xuexiang.xui.adapter.simple;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views: icon and title.
 */
public class ViewHolder {

    public ImageView mIvIcon;
    public TextView mTvTitle;
}
