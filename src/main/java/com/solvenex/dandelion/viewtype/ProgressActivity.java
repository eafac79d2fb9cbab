/*
 * Frame layout that swaps its children for a built-in error page and back. showError first calls
 * showContent so an earlier error page is dropped, then hides every child present and only then
 * adds the new page, which therefore stays visible. errorView remembers that page so showContent
 * can remove it and show the rest again.
 */
package com.solvenex.dandelion.viewtype;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 内容容器：showError 以错误页代替内容，showContent 恢复内容 */
public class ProgressActivity extends FrameLayout {
    private View errorView;

    public ProgressActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showContent() {
        removeView(errorView);
        errorView = null;
        // Makes every remaining child visible, including any that was already hidden before
        // showError, not just the ones showError hid.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
    }

    public void showError(Drawable image, String title, String content, String buttonText,
                          View.OnClickListener listener) {
        showContent();
        LinearLayout error = new LinearLayout(getContext());
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(image);
        error.addView(iv);
        // The page's children are image, title, message and button, in that order.
        for (String text : new String[]{title, content}) {
            TextView tv = new TextView(getContext());
            tv.setText(text);
            tv.setGravity(Gravity.CENTER);
            error.addView(tv);
        }
        Button button = new Button(getContext());
        button.setText(buttonText);
        button.setOnClickListener(listener);
        error.addView(button);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        errorView = error;
        addView(error, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
