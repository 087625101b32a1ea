package com.sky.shadowui.widget;

/**
 * Implemented by views that can show the focused look without holding real focus. Lists that keep
 * the key focus themselves (USimpleHorizontalListView, USimpleListView, URecyclerView) mark their
 * current child through it.
 */
public interface UTrickFocusHelper {

    /**
     * Shows (true) or clears (false) the focused state: drawable state and focus zoom, while the
     * view's real focus stays as it is.
     */
    void onTrickFocusChanged(boolean gainOrNot);

    /**
     * @return true between onTrickFocusChanged(true) and onTrickFocusChanged(false)
     */
    boolean isTrickFocused();
}
