/*
 * A GridLayoutManager that turns a requested column count into a span count. In landscape it tries
 * larger span counts and keeps the one whose item width is closest to the screen width divided by
 * the columns; otherwise it uses the column count as is. On attach it computes at once, and if the
 * RecyclerView has no width yet it registers a one-shot global layout listener that recomputes
 * after layout. The view is held through a WeakReference that is cleared on detach.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /** The column count asked for, which the span count is computed from. */
    private final int columns;
    /**
     * Weak so this manager does not keep the view from being collected; it is empty while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
        columns = spanCount;
    }

    /**
     * One-shot: it removes itself before recomputing, so it runs once per registration.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener 
    {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        /**
         * Callback method to be invoked when the global layout state or the visibility 
         * of views within the view tree changes.
         */
        @Override
        public final void onGlobalLayout() {
            // Before API 16 the removal method has the older name removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = 
                    ((GridLayoutManager) this.recyclerView.getLayoutManager());
            // Recomputes through the outer recyclerViewRef; if the view was detached in the
            // meantime, the count falls back to columns, and if the width is still 0 a new
            // listener is registered.
            layoutManager.setSpanCount(computeSpanCount(columns));
        }
    }
    protected final int computeSpanCount(int columns) {
        RecyclerView recyclerView = recyclerViewRef.get();
        int count = 0;
        if (recyclerView == null) {
            count = columns;
        }
        else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            count = columns;
        }
        else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLandscape(context)) {
                // Try up to 9 larger span counts and pick the one whose item
                // width comes closest to the screen width divided by columns,
                // stopping once the difference starts growing again.
                int width = recyclerView.getWidth();
                // Columns must be above zero here because it is a divisor. Example: columns 2,
                // screen width 1920, view width 1800 gives a target of 960; span 2 gives 900 (diff
                // 60), span 3 gives 600 (diff 360, larger than 60), so the loop stops and 2 is
                // kept.
                int targetItemWidth = DisplayUtils.getScreenWidth(context) / columns;
                int minimumDiff = Integer.MAX_VALUE;
                int spanCountForMinimumDiff = columns;
                int previousDiff = minimumDiff;
                for (int i = 0; i < 9; i++) {
                    int spanCountToTest = columns + i;
                    int itemWidthToTest = (width / spanCountToTest);
                    int difference = Math.abs(itemWidthToTest - targetItemWidth);
                    if (difference < minimumDiff) {
                        minimumDiff = difference;
                        spanCountForMinimumDiff = spanCountToTest;
                    }
                    else if (difference > previousDiff) {
                        // Iterate until right after a local minimum:
                        break;
                    }
                    previousDiff = difference;
                }
                count = spanCountForMinimumDiff;
            }
            else {
                count = columns;
            }
        }
        return count;
    }

    @Override
    public void onAttachedToWindow (RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference is stored before computing so computeSpanCount sees the view instead of
        // falling back to columns.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // After detach, computeSpanCount returns the plain column count until the manager is
        // attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    } 
}
