// Stand-in for JPTabBar (com.jpeng:JPTabBar, not served by any registry): told when a tab is
// selected, and asked first whether to stop the selection.
package com.jpeng.jptabbar;

/**
 * Tab selection listener of {@link JPTabBar}.
 */
public interface OnTabSelectListener {

    void onTabSelect(int index);

    /** Returns true to keep the current tab. */
    boolean onInterruptSelect(int index);
}
