/*
 * WebView that can stop the surrounding pull-to-refresh by reporting that it can still scroll
 * upward.
 */
package com.luck.rent.passenger.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可下拉刷新的 WebView：网页可以关闭下拉
 */
public class PullableWebView extends WebView {

    /**
     * True by default, so pull-down works until setCanPullDown(false) is called.
     */
    private boolean canPullDown = true;

    public PullableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullDown(boolean canPullDown) {
        this.canPullDown = canPullDown;
    }

    /**
     * 关闭下拉时报告仍可向上滚动，外层的 PullToRefreshLayout 就不会开始刷新
     */
    @Override
    public boolean canScrollVertically(int direction) {
        // A negative direction asks about scrolling up.
        return (direction < 0 && !canPullDown) || super.canScrollVertically(direction);
    }
}
