// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): a dialog with an icon,
// title, content, optional custom view, text input or list, and positive/negative buttons that call
// back the app.
package com.xuexiang.xui.widget.dialog.materialdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xui.widget.dialog.materialdialog.simplelist.MaterialSimpleListAdapter;

/**
 * Material-style dialog made by {@link Builder}. A button press calls its callback (the input
 * callback first, for the positive button) and then closes the dialog.
 */
public class MaterialDialog extends Dialog {

    private View mCustomView;
    private EditText mInput;

    MaterialDialog(final Builder b) {
        super(b.mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = b.mContext;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        if (b.mTitle != null || b.mIconRes != 0) {
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            if (b.mIconRes != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(b.mIconRes);
                int size = (int) (28 * density);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.setMarginEnd(pad / 2);
                header.addView(icon, lp);
            }
            TextView title = new TextView(context);
            title.setText(b.mTitle);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(null, Typeface.BOLD);
            header.addView(title);
            root.addView(header);
        }
        if (!TextUtils.isEmpty(b.mContent)) {
            TextView content = new TextView(context);
            content.setText(b.mContent);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            content.setPadding(0, pad / 2, 0, 0);
            root.addView(content);
        }
        if (b.mCustomViewRes != 0) {
            mCustomView = LayoutInflater.from(context).inflate(b.mCustomViewRes, root, false);
            if (b.mWrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(mCustomView);
                root.addView(scroll);
            } else {
                root.addView(mCustomView);
            }
        }
        if (b.mAdapter != null) {
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(b.mLayoutManager != null ? b.mLayoutManager : new LinearLayoutManager(context));
            list.setAdapter(b.mAdapter);
            if (b.mAdapter instanceof MaterialSimpleListAdapter) {
                ((MaterialSimpleListAdapter) b.mAdapter).setDialog(this);
            }
            root.addView(list);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        final TextView positive = b.mPositiveText == null ? null : button(context, b.mPositiveText, b.mPositiveColor);
        if (b.mInputCallback != null) {
            mInput = new EditText(context);
            mInput.setInputType(b.mInputType);
            mInput.setHint(b.mInputHint);
            mInput.setText(b.mInputPrefill);
            root.addView(mInput);
            if (!b.mInputAllowEmpty && positive != null) {
                positive.setEnabled(mInput.length() > 0);
                mInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        positive.setEnabled(s.length() > 0);
                    }
                });
            }
        }
        if (b.mNegativeText != null) {
            TextView negative = button(context, b.mNegativeText, b.mNegativeColor);
            negative.setOnClickListener(v -> {
                if (b.mOnNegative != null) {
                    b.mOnNegative.onClick(this, DialogAction.NEGATIVE);
                }
                dismiss();
            });
            buttons.addView(negative);
        }
        if (positive != null) {
            positive.setOnClickListener(v -> {
                if (b.mInputCallback != null) {
                    b.mInputCallback.onInput(this, mInput.getText());
                }
                if (b.mOnPositive != null) {
                    b.mOnPositive.onClick(this, DialogAction.POSITIVE);
                }
                dismiss();
            });
            buttons.addView(positive);
        }
        if (buttons.getChildCount() > 0) {
            root.addView(buttons);
        }
        setContentView(root);
        setCancelable(b.mCancelable);
    }

    public View getCustomView() {
        return mCustomView;
    }

    public EditText getInputEditText() {
        return mInput;
    }

    private static TextView button(Context context, CharSequence text, ColorStateList color) {
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setPadding(pad, pad, pad, pad);
        if (color != null) {
            button.setTextColor(color);
        }
        return button;
    }

    /** Told the dialog and the pressed button. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /** Told the text of the input field when the positive button is pressed. */
    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    /** Collects the parts of a dialog; {@link #show()} builds and shows it. */
    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private int mIconRes;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private ColorStateList mPositiveColor;
        private ColorStateList mNegativeColor;
        private SingleButtonCallback mOnPositive;
        private SingleButtonCallback mOnNegative;
        private boolean mCancelable = true;
        private int mCustomViewRes;
        private boolean mWrapInScrollView;
        private int mInputType = InputType.TYPE_CLASS_TEXT;
        private CharSequence mInputHint;
        private CharSequence mInputPrefill;
        private boolean mInputAllowEmpty;
        private InputCallback mInputCallback;
        private RecyclerView.Adapter<?> mAdapter;
        private RecyclerView.LayoutManager mLayoutManager;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        public Builder iconRes(int iconRes) {
            mIconRes = iconRes;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(mContext.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            mPositiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(mContext.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            mNegativeText = text;
            return this;
        }

        public Builder positiveColor(ColorStateList color) {
            mPositiveColor = color;
            return this;
        }

        public Builder negativeColor(ColorStateList color) {
            mNegativeColor = color;
            return this;
        }

        public Builder negativeColor(int color) {
            return negativeColor(ColorStateList.valueOf(color));
        }

        public Builder onPositive(SingleButtonCallback callback) {
            mOnPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            mOnNegative = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /** A layout shown under the content, inside a scroll view when asked. */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            mCustomViewRes = layoutRes;
            mWrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder inputType(int inputType) {
            mInputType = inputType;
            return this;
        }

        /** A text field; unless allowEmpty, the positive button is off while it is empty. */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmpty, InputCallback callback) {
            mInputHint = hint;
            mInputPrefill = prefill;
            mInputAllowEmpty = allowEmpty;
            mInputCallback = callback;
            return this;
        }

        /** A list; a null layout manager means a vertical list. */
        public Builder adapter(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layoutManager) {
            mAdapter = adapter;
            mLayoutManager = layoutManager;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
