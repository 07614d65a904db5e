/*
 * Stand-in for the support library's GridLayoutManager, which no registry serves: it keeps the
 * column (span) count. The constructor sets it through setSpanCount, so subclasses see it.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Accepts counts below 1; the library throws.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
