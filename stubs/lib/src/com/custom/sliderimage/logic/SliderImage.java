// Stand-in for the com.custom sliderimage library's SliderImage (not served by Maven Central): pages
// of images given as URI strings (e.g. android.resource://<package>/<drawable id>), one page shown at
// a time with a "page / pages" indicator. A swipe left or a tap goes to the next page, a swipe right
// to the previous one; the first and last pages are the ends.
package com.custom.sliderimage.logic;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SliderImage extends FrameLayout {

    private final List<String> pages = new ArrayList<>();
    private final ImageView image;
    private final TextView indicator;
    private final int touchSlop;
    private int current;
    private float downX;

    public SliderImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        indicator.setTextColor(Color.GRAY);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setClickable(true);
    }

    public void setItems(List<String> items) {
        pages.clear();
        pages.addAll(items);
        show(0);
    }

    private void show(int page) {
        if (pages.isEmpty()) {
            image.setImageDrawable(null);
            indicator.setText("");
            return;
        }
        current = Math.max(0, Math.min(pages.size() - 1, page));
        image.setImageURI(Uri.parse(pages.get(current)));
        indicator.setText((current + 1) + " / " + pages.size());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (dx > touchSlop) {
                    show(current - 1);
                } else if (dx < -touchSlop) {
                    show(current + 1);
                } else {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        show(current + 1);
        return handled;
    }
}
