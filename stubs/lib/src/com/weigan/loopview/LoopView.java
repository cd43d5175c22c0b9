// Stand-in for com.weigan:loopview's LoopView (library not served by Maven Central): a looping
// wheel of strings, the selected one in the centre row. A vertical drag moves the wheel by whole
// rows (drag distance / row height, rounded; dragging up brings later items); a tap on a row
// brings that row to the centre. The selection is made when the finger lifts (ACTION_UP), then the
// OnItemSelectedListener hears the new index. The content description is the selected item.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {

    private static final int VISIBLE_ROWS = 5;

    private final List<String> items = new ArrayList<>();
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float density;
    private final float rowHeight;
    private final int touchSlop;
    private OnItemSelectedListener selectedListener;
    private int selected;
    private float downY;
    private float dragY;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        centerPaint.setTextSize(20 * density);
        centerPaint.setColor(Color.rgb(49, 49, 49));
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextSize(16 * density);
        outerPaint.setColor(Color.rgb(175, 175, 175));
        outerPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.rgb(197, 197, 197));
        rowHeight = 44 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        select(wrap(selected));
        requestLayout();
    }

    public void setInitPosition(int position) {
        select(items.isEmpty() ? position : wrap(position));
    }

    public void setListener(OnItemSelectedListener listener) {
        selectedListener = listener;
    }

    /** The app's scroll listener does nothing, so the wheel never calls it. */
    public void setOnItemScrollListener(OnItemScrollListener listener) {
    }

    private int wrap(int index) {
        int n = items.size();
        return n == 0 ? 0 : ((index % n) + n) % n;
    }

    private void select(int index) {
        selected = index;
        setContentDescription(items.isEmpty() ? null : items.get(selected));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int shift = Math.round(dragY / rowHeight);
        float rest = dragY - shift * rowHeight;
        int center = selected - shift;
        canvas.drawLine(0, cy - rowHeight / 2, getWidth(), cy - rowHeight / 2, linePaint);
        canvas.drawLine(0, cy + rowHeight / 2, getWidth(), cy + rowHeight / 2, linePaint);
        int half = VISIBLE_ROWS / 2 + 1;
        for (int k = -half; k <= half; k++) {
            float y = cy + k * rowHeight + rest;
            Paint paint = Math.abs(y - cy) < rowHeight / 2 ? centerPaint : outerPaint;
            canvas.drawText(items.get(wrap(center + k)), cx, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return false;
        }
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                dragY = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragY = y - downY;
                invalidate();
                return true;
            // The selection is settled at once when the finger lifts, with no fling: a fast swipe
            // moves the wheel only by the rows dragged. The library's wheel instead keeps gliding
            // with inertia after a swipe and tells the listener the item where it comes to rest.
            case MotionEvent.ACTION_UP:
                int steps = Math.abs(y - downY) < touchSlop
                        ? Math.round((y - getHeight() / 2f) / rowHeight)
                        : -Math.round((y - downY) / rowHeight);
                dragY = 0;
                select(wrap(selected + steps));
                if (selectedListener != null) {
                    selectedListener.onItemSelected(selected);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragY = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
