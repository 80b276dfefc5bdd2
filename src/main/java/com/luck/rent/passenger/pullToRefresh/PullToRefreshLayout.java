/*
 * Adapts SwipeRefreshLayout to a callback that receives the layout itself, so a handler can call
 * refreshFinish on it when loading ends.
 */
package com.luck.rent.passenger.pullToRefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新容器，手势与刷新动画交给支持库的 SwipeRefreshLayout
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is an overload, not an override: the argument is this class's own OnRefreshListener,
     * wrapped in the support-library listener.
     */
    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(PullToRefreshLayout.this);
            }
        });
    }

    /**
     * 结束刷新；refreshResult 0 为成功，其它为失败
     */
    public void refreshFinish(int refreshResult) {
        // Every refreshResult ends the same way, by hiding the refresh indicator.
        setRefreshing(false);
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }
}
