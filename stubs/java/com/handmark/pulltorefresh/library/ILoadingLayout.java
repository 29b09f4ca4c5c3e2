// Stand-in for the handmark Android-PullToRefresh library (com.handmark.pulltorefresh.library), which is not available here.
package com.handmark.pulltorefresh.library;

/**
 * The labels of a loading layout (the row shown while pulling).
 */
public interface ILoadingLayout {
    void setPullLabel(CharSequence pullLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
