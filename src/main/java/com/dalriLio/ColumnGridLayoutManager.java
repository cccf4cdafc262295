/*
 * Adapts the grid's column count to the RecyclerView's measured width. Attaching stores a weak
 * reference to the view and recomputes the count from the last one set. If the view has no width
 * yet, a one-shot layout listener repeats the computation after layout, and both paths write the
 * result back through setSpanCount.
 */
package com.dalriLio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds null while detached, so computeSpanCount then returns the given count unchanged; the
     * weak reference does not keep the view alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * Mirrors the last value passed to setSpanCount; every recalculation starts from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // The computed count goes back through setSpanCount, so the field follows it and later
        // recalculations start from the new value.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Tries up to nine span counts starting at currentSpanCount and picks the one whose column
     * width is closest to the screen width divided by currentSpanCount.
     */
    final protected int computeSpanCount(int currentSpanCount) {

        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return currentSpanCount;
        } else if (rv.getWidth() == 0) {
            // Don't calculate yet. Instead register an observer to calculate
            // the spans once this view has been laid out.
            rv.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanRecalculator(rv));
            return currentSpanCount;
        } else {

            Context ctx = rv.getContext();
            int spanCount = currentSpanCount;
            if (ScreenUtils.isWideScreen(ctx)) {

                int recyclerWidth = rv.getWidth();
                // Example: a screen 1200 wide with count 3 gives a target of 400; a 1600-wide view
                // tries 3 (533, diff 133), then 4 (400, diff 0), then 5 (320, diff 80), which
                // exceeds the previous diff and breaks, so the result is 4.
                int targetWidth = ScreenUtils.getScreenWidth(ctx) / spanCount;
                int minDiff = Integer.MAX_VALUE;
                int currentDiff = Integer.MAX_VALUE;

                // The search runs only when ScreenUtils.isWideScreen reports true; otherwise the
                // current count is returned.
                for (int tryCount = currentSpanCount; tryCount < currentSpanCount + 9; tryCount++) {
                    int w = recyclerWidth / tryCount;
                    int diff = Math.abs(w - targetWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        spanCount = tryCount;
                    } else if (diff > currentDiff) {
                        break;
                    }
                    currentDiff = diff;
                }
            }
            return spanCount;
        }
    }

    /**
     * Recalculates the span count once the RecyclerView has been laid out.
     */
    protected final class SpanRecalculator implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * A strong reference, held for as long as the listener stays registered.
         */
        private RecyclerView recyclerView;

        public SpanRecalculator(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View v = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing the listener first makes it run once; below Jelly Bean only the older
                // method name exists.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
