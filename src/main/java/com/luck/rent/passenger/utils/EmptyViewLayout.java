/*
 * Wraps a content view that is already attached: the constructor takes the content's place in its
 * parent and stacks the content under an error panel holding a message and a button. showError and
 * showContentView swap which of the two is visible, and vertical-scroll questions are forwarded to
 * the content.
 */
package com.luck.rent.passenger.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 在内容视图的位置上包一层，出错时以提示文字和一个按钮替换内容显示
 */
public class EmptyViewLayout extends FrameLayout {

    private View contentView;
    private LinearLayout errorView;
    private TextView errorMessage;
    private Button errorButton;

    public EmptyViewLayout(Context context, View contentView) {
        super(context);
        this.contentView = contentView;
        // contentView must already sit in a ViewGroup parent; with none, parent is null and the
        // next line throws.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        // Index and layout params are read before removeView, because both are needed to put the
        // wrapper in the same slot.
        int index = parent.indexOfChild(contentView);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        parent.removeView(contentView);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        errorView = new LinearLayout(context);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorMessage = new TextView(context);
        errorButton = new Button(context);
        errorView.addView(errorMessage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        errorView.addView(errorButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The error panel starts hidden; it is added after the content, so in this FrameLayout it
        // draws on top.
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Reusing the content's original params moves its sizing, such as a weight or margins,
        // onto the wrapper.
        parent.addView(this, index, params);
    }

    public void setErrorMessage(String message) {
        errorMessage.setText(message);
    }

    public void setShowErrorButton(boolean show) {
        errorButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitleErrorButton(String title) {
        errorButton.setText(title);
    }

    public void setErrorButtonClickListener(OnClickListener listener) {
        errorButton.setOnClickListener(listener);
    }

    public void showError() {
        contentView.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
    }

    public void showContentView() {
        errorView.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
    }

    /**
     * 外层的下拉刷新只看它的直接子视图，这里转问内容视图
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return contentView.canScrollVertically(direction);
    }
}
