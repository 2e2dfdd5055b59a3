// Stand-in for handmark Android-PullToRefresh's PullToRefreshListView (not on any registry here). Like the
// library, its ListView carries one header of its own (an empty frame) before any header the app adds.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {
    private OnLastItemVisibleListener mOnLastItemVisibleListener;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new InternalListView(context, attrs);
        list.setId(android.R.id.list);
        list.addHeaderView(new FrameLayout(context), null, false);
        return list;
    }

    /**
     * Keeps its own scroll listener (to report the last row becoming visible when a scroll stops) and
     * forwards scroll events to the listener the app sets.
     */
    private class InternalListView extends ListView implements AbsListView.OnScrollListener {
        private OnScrollListener mAppScrollListener;
        private boolean mLastItemVisible;

        InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            super.setOnScrollListener(this);
        }

        @Override
        public void setOnScrollListener(OnScrollListener listener) {
            mAppScrollListener = listener;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            if (mAppScrollListener != null) {
                mAppScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
                mOnLastItemVisibleListener.onLastItemVisible();
            }
            if (mAppScrollListener != null) {
                mAppScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    }
}
