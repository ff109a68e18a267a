/*
 * Grid layout manager that, on wide screens, swaps the preferred column count for the one whose
 * column width comes closest to the reference width divided by the preferred count. setSpanCount
 * records the preferred count. The computed count is applied when the RecyclerView attaches or, if
 * the view has no width yet, by a global layout listener that runs after the first layout and then
 * removes itself.
 */
package com.solbevio.dj.ramadhantiba;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Preferred column count, the starting point for every calculation.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is empty while the
     * manager is detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected final class GlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself makes the listener run once; the older method name is used below
                // API 16, where removeOnGlobalLayoutListener does not exist.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Goes through super so the preferred count in the spanCount field is not overwritten.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int numColumns) {
        super(context, numColumns);
    }

    protected final int calculateSpanCount(int preferredNumberOfCells) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return preferredNumberOfCells;

        // Not laid out yet: recompute once the layout is done.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return preferredNumberOfCells;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.isWideScreen(context)) {
            // Keep the column width close to the reference width split into the preferred columns
            final int recyclerViewWidth = recyclerView.getWidth();
            final int maxWidth = ThemeUtils.getReferenceWidth(context);
            // Example: reference width 1200 with 4 preferred columns gives an ideal width of 300;
            // for a view 1800 wide, 4 columns give 450 (off by 150), 5 give 360 (off by 60), 6
            // give 300 (off by 0) and 7 give 257 (off by 43), so 6 is chosen.
            final int idealChildWidth = maxWidth / preferredNumberOfCells;

            // Try up to 9 column counts, stopping once the difference grows again
            int prevDifference = Integer.MAX_VALUE;
            int bestSpanCount = preferredNumberOfCells;
            int bestDifference = Integer.MAX_VALUE;

            for (int offset = 0; offset < 9; offset++) {
                int cols = offset + preferredNumberOfCells;
                int colWidth = recyclerViewWidth / cols;
                int difference = Math.abs(colWidth - idealChildWidth);
                if (difference < bestDifference) {
                    bestSpanCount = cols;
                    bestDifference = difference;
                } else if (difference > prevDifference) {
                    break;
                }
                prevDifference = difference;
            }

            return bestSpanCount;
        } else {
            return preferredNumberOfCells;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Computes from the preferred count as soon as a view is known; a view that is still
        // zero-width defers the calculation to the layout listener.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Recorded as the preferred count. The computed count is applied through super.setSpanCount,
     * so every calculation starts from the preferred count again.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
