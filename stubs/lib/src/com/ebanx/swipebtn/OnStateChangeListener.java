// Stand-in for com.ebanx:swipe-button's OnStateChangeListener (library not served by Maven Central).
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    /** Called when a swipe turns the button active (true) or a later touch turns it back (false). */
    void onStateChange(boolean active);
}
