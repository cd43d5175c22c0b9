// Stand-in for com.weigan:loopview's OnItemSelectedListener (library not served by Maven Central).
package com.weigan.loopview;

public interface OnItemSelectedListener {
    /** Called when a gesture ends, with the index of the item now in the centre row. */
    void onItemSelected(int index);
}
