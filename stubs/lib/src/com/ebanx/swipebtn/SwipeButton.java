// Stand-in for com.ebanx:swipe-button's SwipeButton (library not served by Maven Central): a track
// with a square thumb at its left. Dragging the thumb (down, move, up) until its right edge passes
// 85% of the width turns the button active and tells the listener; a shorter drag snaps back. While
// active, the next touch (down, up) turns it inactive again and tells the listener. A disabled
// button ignores touches. The label is the layout's android:text (a string resource).
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Touch handling and setActive share the active and dragging flags: a drag moves the thumb by the
 * offset at which it was grabbed, clamped to the track, and onSizeChanged puts the thumb back at
 * the far end (width minus height, since the thumb is square) while active, so a relayout keeps
 * the shown state.
 */
public class SwipeButton extends FrameLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final float ACTIVATE_FRACTION = 0.85f;

    private final TextView label;
    private final TextView thumb;
    private OnStateChangeListener listener;
    private boolean active;
    private boolean dragging;
    private float grabOffset;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable track = new GradientDrawable();
        track.setColor(Color.rgb(224, 224, 224));
        track.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackground(track);
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        int text = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
        label.setText(text == 0 ? "" : context.getText(text));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        thumb = new TextView(context);
        thumb.setGravity(Gravity.CENTER);
        thumb.setText("\u00bb");
        thumb.setTextColor(Color.WHITE);
        thumb.setBackgroundColor(Color.rgb(0, 121, 107));
        addView(thumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        listener = onStateChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The thumb is a square as tall as the button.
        int side = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        thumb.measure(side, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        thumb.setX(active ? Math.max(0, w - h) : 0);
    }

    private float maxThumbX() {
        return Math.max(0, getWidth() - thumb.getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (active) {
                    return true;
                }
                if (x >= thumb.getX() && x <= thumb.getX() + thumb.getWidth()) {
                    dragging = true;
                    grabOffset = x - thumb.getX();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    thumb.setX(Math.max(0, Math.min(maxThumbX(), x - grabOffset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (active) {
                    setActive(false);
                } else if (dragging) {
                    dragging = false;
                    if (thumb.getX() + thumb.getWidth() >= getWidth() * ACTIVATE_FRACTION) {
                        setActive(true);
                    } else {
                        thumb.setX(0);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    thumb.setX(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void setActive(boolean nowActive) {
        active = nowActive;
        thumb.setX(nowActive ? maxThumbX() : 0);
        label.setAlpha(nowActive ? 0.4f : 1f);
        if (listener != null) {
            listener.onStateChange(nowActive);
        }
    }
}
