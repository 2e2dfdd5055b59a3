/*
 * ListView with a fixed footer that triggers loading of more items. A tap on the footer and a
 * scroll that stops at the last row both go through onBottom, which sets the loading flag and
 * footer text before it calls the listener. The caller must call onBottomComplete when loading
 * ends, or no further load will fire.
 */
package com.renlavan.mylib.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带底部“加载更多”的列表：滑到底部停下或点击底部时调用setOnBottomListener设置的监听，
 * 加载完成后调用onBottomComplete结束加载状态
 */
public class SwipeListView extends ListView implements AbsListView.OnScrollListener {

    private final TextView footer;
    private View.OnClickListener onBottomListener;
    /**
     * While true, later bottom events are ignored, so one load runs at a time.
     */
    private boolean loading;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        footer.setPadding(pad, pad, pad, pad);
        footer.setGravity(Gravity.CENTER);
        footer.setText("加载更多");
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottom();
            }
        });
        // Added as not selectable, so the footer is no list selection; it still counts in
        // getCount.
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    /**
     * 设置滑到底部时的监听
     */
    public void setOnBottomListener(View.OnClickListener listener) {
        onBottomListener = listener;
    }

    /**
     * 结束底部的加载状态
     */
    public void onBottomComplete() {
        loading = false;
        footer.setText("加载更多");
    }

    private void onBottom() {
        // With no listener set, nothing happens and the flag stays false.
        if (loading || onBottomListener == null) {
            return;
        }
        loading = true;
        footer.setText("正在加载…");
        onBottomListener.onClick(footer);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the footer, so the last position is the footer's: with 10 rows the
        // check needs position 10 visible after the scroll has stopped.
        if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
                && getLastVisiblePosition() == getCount() - 1) {
            onBottom();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
