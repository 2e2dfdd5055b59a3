// Stand-in for handmark Android-PullToRefresh's PullToRefreshBase (not on any registry here): a vertical
// LinearLayout holding the refreshable view between two loading labels. A downward drag that starts while
// the view is at its top (or, in Mode.BOTH, an upward drag at its end) and is released beyond a threshold
// calls the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Drag state lives in mPullDirection, which startPull sets and touchDown and release clear; unlike
 * the library, this stub never moves the content and shows the pull only through the two text
 * labels.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * This stub has only two modes; the library also has DISABLED, PULL_FROM_END and
     * MANUAL_REFRESH_ONLY.
     */
    public enum Mode { PULL_FROM_START, BOTH }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T mRefreshableView;
    private final TextView mHeaderLabel;
    private final TextView mFooterLabel;
    private final int mTouchSlop;
    /** Finger travel (px) beyond which a release refreshes. */
    private final int mThreshold;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private CharSequence mLastUpdatedLabel;
    private boolean mRefreshing;
    /** 1 while pulling down from the start, -1 while pulling up from the end, 0 otherwise. */
    private int mPullDirection;
    private float mInitialX, mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 64dp of raw finger travel here, where the library compares the friction-damped
        // pull with the size of its loading layout.
        mThreshold = (int) (64 * getResources().getDisplayMetrics().density);
        mHeaderLabel = createLabel(context);
        mFooterLabel = createLabel(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeaderLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooterLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setVisibility(GONE);
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mLastUpdatedLabel = label;
            }
        };
    }

    /** Ends the refreshing state and hides the loading labels. */
    public final void onRefreshComplete() {
        // Labels are hidden at once here, where the library scrolls its header back with an
        // animation.
        mRefreshing = false;
        mHeaderLabel.setVisibility(GONE);
        mFooterLabel.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return mPullDirection != 0 || startPull(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPullDirection != 0 || startPull(ev)) {
                    showLabel(mPullDirection, Math.abs(ev.getY() - mInitialY) >= mThreshold ? "松开刷新"
                            : mPullDirection > 0 ? "下拉刷新" : "上拉加载更多");
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPullDirection != 0 || startPull(ev)) {
                    release(Math.abs(ev.getY() - mInitialY) >= mThreshold);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mPullDirection != 0) {
                    release(false);
                }
                return true;
            default:
                return true;
        }
    }

    private void touchDown(MotionEvent ev) {
        mInitialX = ev.getX();
        mInitialY = ev.getY();
        mPullDirection = 0;
    }

    /** Starts a pull when the drag is mostly vertical, past the touch slop, and the view sits at that edge. */
    private boolean startPull(MotionEvent ev) {
        float dy = ev.getY() - mInitialY;
        if (mRefreshing || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getX() - mInitialX)) {
            return false;
        }
        if (dy > 0 && isReadyForPullStart()) {
            mPullDirection = 1;
        } else if (dy < 0 && mMode == Mode.BOTH && isReadyForPullEnd()) {
            mPullDirection = -1;
        }
        return mPullDirection != 0;
    }

    private void showLabel(int direction, String text) {
        TextView label = direction > 0 ? mHeaderLabel : mFooterLabel;
        label.setText(mLastUpdatedLabel == null ? text : text + "\n最后更新：" + mLastUpdatedLabel);
        label.setVisibility(VISIBLE);
    }

    private void release(boolean refresh) {
        int direction = mPullDirection;
        mPullDirection = 0;
        if (!refresh) {
            onRefreshComplete();
            return;
        }
        mRefreshing = true;
        showLabel(direction, "正在加载…");
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (direction > 0) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
