// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): a dialog at the bottom
// of the screen with a grid of icon items (the share sheets).
package com.xuexiang.xui.widget.dialog.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet dialog, made by {@link BottomGridSheetBuilder}.
 */
public class BottomSheet extends Dialog {

    BottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    /** Builds a sheet with one row of items; a click on an item goes to the listener. */
    public static class BottomGridSheetBuilder {

        private final Context mContext;
        private final List<BottomSheetItemView> mItems = new ArrayList<>();
        private OnSheetItemClickListener mListener;

        public BottomGridSheetBuilder(Context context) {
            mContext = context;
        }

        /** The style argument is accepted for the callers' sake; all items look alike. */
        public BottomGridSheetBuilder addItem(int imageRes, CharSequence text, Object tag, int style) {
            mItems.add(new BottomSheetItemView(mContext, imageRes, text, tag));
            return this;
        }

        public BottomGridSheetBuilder setOnSheetItemClickListener(OnSheetItemClickListener listener) {
            mListener = listener;
            return this;
        }

        public BottomSheet build() {
            final BottomSheet sheet = new BottomSheet(mContext);
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundColor(Color.WHITE);
            for (final BottomSheetItemView item : mItems) {
                item.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onClick(sheet, item);
                    }
                });
                row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            sheet.setContentView(row);
            Window window = sheet.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return sheet;
        }

        /** Told the sheet and the clicked item. */
        public interface OnSheetItemClickListener {
            void onClick(BottomSheet dialog, BottomSheetItemView itemView);
        }
    }
}
