/*
 * Grid layout manager that, on large screens, adjusts its column count so each column's width
 * comes close to the screen width divided by the requested count. Attaching to a window stores a
 * weak reference to the RecyclerView and recomputes the count; if the view has no width yet, a
 * one-shot global-layout listener repeats the calculation after layout. Detaching clears the
 * reference, and the overridden setSpanCount keeps the spanCount field in step with the value the
 * grid uses.
 */
package com.norvatia.roro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected final class SpanLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @SuppressWarnings("deprecation") @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed before the span count is set, so each listener runs only
                // once; APIs older than JELLY_BEAN offer only the deprecated method name.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }

    }

    /**
     * Cleared on detach; while it is empty, calculateSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Mirrors the last value passed to setSpanCount, including computed ones, and is passed as the
     * request on attach and after layout.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * requestedSpanCount must be at least 1; it is used as a divisor. Other screens, or no attached
     * view, get requestedSpanCount back unchanged.
     */
    protected final int calculateSpanCount(int requestedSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return requestedSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // not laid out yet, recalculate once the width is known
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return requestedSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int screenRecyclerViewWidth = recyclerView.getWidth();
            final int maxArtistArtWidth = DisplayUtils.getScreenWidth(context) / requestedSpanCount;
            int minDiff = Integer.MAX_VALUE, minSpanCount = requestedSpanCount, previousDiff = Integer.MAX_VALUE;
            // pick the span count whose column width comes closest to the target width
            for (int i = 0; i < 9; ++i) {
                int spanCount = requestedSpanCount + i;
                int nextDiff = Math.abs(screenRecyclerViewWidth / spanCount - maxArtistArtWidth);
                if (nextDiff < minDiff) {
                    minDiff = nextDiff;
                    minSpanCount = spanCount;
                } else if (nextDiff > previousDiff) {
                    break;
                }
                previousDiff = nextDiff;
            }
            return minSpanCount;
        }
        return requestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Set before the count is computed, because calculateSpanCount reads the view through this
        // reference.
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
