/*
 * Builds, in code, a vertical, centred, clickable LinearLayout with a 28dp square icon above 12sp
 * text. initBtn sets the icon, text and text colour together, while setImgResource and
 * setTextColor change one part alone.
 */
package com.renlavan.mylib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部导航按钮：上面是图标，下面是文字
 */
public class MyImageButton extends LinearLayout {

    private final ImageView imageView;
    private final TextView textView;

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        imageView = new ImageView(context);
        // 28dp is converted to pixels for the display density: at density 2.0 it is 56px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
                getResources().getDisplayMetrics());
        addView(imageView, new LayoutParams(size, size));
        textView = new TextView(context);
        // Sized in sp, so the text follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 设置图标、文字和文字颜色
     */
    public void initBtn(int drawableRes, int stringRes, int textColor) {
        imageView.setImageResource(drawableRes);
        textView.setText(stringRes);
        // textColor is a colour value, not a colour resource id.
        textView.setTextColor(textColor);
    }

    public void setImgResource(int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
