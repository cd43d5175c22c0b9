// Stand-in for com.weigan:loopview's OnItemScrollListener (library not served by Maven Central).
package com.weigan.loopview;

public interface OnItemScrollListener {
    /** The wheel went from oldState to newState (0 idle, 2 dragging); positions are scroll offsets in px. */
    void onItemScrollStateChanged(LoopView loopView, int oldState, int newState, int oldScrollPos, int newScrollPos);

    /** While dragging, the item in the centre row changed from oldPos to newPos. */
    void onItemScrolling(LoopView loopView, int oldPos, int newPos, int visibleCount);
}
