// Stand-in for handmark Android-PullToRefresh's ILoadingLayout (not on any registry here).
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setLastUpdatedLabel(CharSequence label);
}
