// Stand-in for the flyco tab layout library: a small working replacement written from its callers.
package com.flyco.tablayout.listener;

/**
 * Tab clicks of a {@link com.flyco.tablayout.SegmentTabLayout}.
 */
public interface OnTabSelectListener {

    /** A tab other than the current one was clicked. */
    void onTabSelect(int position);

    /** The current tab was clicked again. */
    void onTabReselect(int position);
}
