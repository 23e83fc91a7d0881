// Stand-in for XUI (com.github.xuexiangjys:XUI, not served by any registry): a small dialog with a
// spinning icon and a message, shown while the app waits.
package com.xuexiang.xui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog: an icon turning round (a progress spinner until an icon is set) above a message.
 */
public class LoadingDialog extends Dialog {

    /** Icon edge in dp at scale 1. */
    private static final int ICON_DP = 100;

    private final ProgressBar mSpinner;
    private final ImageView mIcon;
    private final TextView mMessage;
    private float mIconScale = 1f;
    private int mSpeed = 5;

    public LoadingDialog(Context context) {
        this(context, "加载中...");
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (16 * density);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(8 * density);
        root.setBackground(bg);
        mSpinner = new ProgressBar(context);
        root.addView(mSpinner);
        mIcon = new ImageView(context);
        mIcon.setVisibility(ImageView.GONE);
        root.addView(mIcon);
        mMessage = new TextView(context);
        mMessage.setTextColor(Color.DKGRAY);
        mMessage.setPadding(0, pad / 2, 0, 0);
        mMessage.setText(message);
        root.addView(mMessage);
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Size of the icon relative to its full size. */
    public LoadingDialog setIconScale(float scale) {
        mIconScale = scale;
        layoutIcon();
        return this;
    }

    /** Turns per 8 seconds of the icon. */
    public LoadingDialog setLoadingSpeed(int speed) {
        mSpeed = Math.max(1, speed);
        return this;
    }

    /** Shows this drawable, turning, in place of the spinner. */
    public LoadingDialog setLoadingIcon(int drawableRes) {
        mIcon.setImageResource(drawableRes);
        mIcon.setVisibility(ImageView.VISIBLE);
        mSpinner.setVisibility(ProgressBar.GONE);
        layoutIcon();
        return this;
    }

    /** The message under the icon. */
    @Override
    public void setTitle(CharSequence title) {
        mMessage.setText(title);
    }

    @Override
    public void show() {
        super.show();
        if (mIcon.getVisibility() == ImageView.VISIBLE) {
            RotateAnimation turn = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            turn.setDuration(8000L / mSpeed);
            turn.setRepeatCount(Animation.INFINITE);
            turn.setInterpolator(new LinearInterpolator());
            mIcon.startAnimation(turn);
        }
    }

    /** Stops the animation and closes the dialog for good. */
    public void recycle() {
        mIcon.clearAnimation();
        dismiss();
    }

    private void layoutIcon() {
        int size = (int) (ICON_DP * mIconScale * getContext().getResources().getDisplayMetrics().density);
        mIcon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    }
}
