package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout that, in landscape only, may widen the requested column count so that each column
 * comes close to the width one column would have across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirror of the span count last passed to setSpanCount. It is the starting point for
     * calculateSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the number of columns.
     *
     * @param columns The number of columns to use as the starting point.
     * @return The number of columns whose width is closest to the desired column width,
     *         or the given number if it cannot be calculated.
     */
    protected final int calculateSpanCount(int columns) {
        RecyclerView r = recyclerViewRef.get();
        // If there's no recycler there's nothing to do.
        if(r == null) {
            return columns;
        }
        // If the recycler view has not been laid out yet nothing can be done - register a listener
        // for the layout.
        if(r.getWidth() == 0) {
            // A zero width means the view has not been laid out yet. The listener recalculates
            // once a width exists, and until then the given count is used.
            r.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerLayoutListener(r));
            return columns;
        } else {

            Context context = r.getContext();
            // Portrait keeps the requested column count unchanged.
            if (!DisplayUtils.isLandscape(context)) {
                return columns;
            } else {

                int width=r.getWidth();
                // The width of the whole screen.
                int screenWidth=DisplayUtils.getScreenWidth(context);
                // Target column width. For example, a 1920 px screen with 3 columns gives 640.
                int desiredSpan =screenWidth /columns;
                int minDiff = Integer.MAX_VALUE;
                int bestPredictedColumns = columns, actualSpan;
                // At most 9 candidates are tried, from columns to columns + 8.
                int maxCandidates=9;
                int prevDiff=Integer.MAX_VALUE;
                // Try increasing column counts until the difference starts growing again.
                for(int c=columns; c<columns+maxCandidates; c++) {
                    actualSpan=width/c;
                    int diff = Math.abs(actualSpan - desiredSpan);
                    if(diff < minDiff){
                        minDiff=diff;
                        bestPredictedColumns=c;
                    }else if(diff > prevDiff) {
                        // Stops once the difference grows. For example, with width 1800 and a
                        // target of 640: 3 columns give 600 (off by 40), 4 give 450 (off by 190),
                        // so the result is 3.
                        return bestPredictedColumns;
                    }
                    prevDiff = diff;
                }

                return bestPredictedColumns;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Recalculated on every attach, because the view and its width can differ.
        this.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is dropped so calculateSpanCount returns the count unchanged while
        // detached and the view is not held.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recalculating, so it runs only once per
            // registration.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener is only available from API 16.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Goes through setSpanCount, which also updates the spanCount mirror used on the next
            // calculation.
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(
                    ColumnGridLayoutManager.this.spanCount));
        }
    }
}
