// Stand-in for com.weigan:loopview's OnItemScrollListener (library not served by Maven Central): the
// app sets one with empty bodies; LoopView keeps no scroll state and never calls it.
package com.weigan.loopview;

public interface OnItemScrollListener {
    void onItemScrollStateChanged(LoopView loopView, int oldState, int newState, int oldScrollPos, int newScrollPos);

    void onItemScrolling(LoopView loopView, int oldPos, int newPos, int visibleCount);
}
