/*
 * Stand-in for the support library's RecyclerView, which no registry serves: a view group that
 * takes an adapter and a layout manager and tells the manager when it is attached to or detached
 * from its window. It lays out nothing itself.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (removeAndRecycleExistingViews) removeAllViews();
        this.adapter = adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // A replaced manager gets no detach call, unlike the support library, which detaches the
        // old manager while the view is attached.
        this.layoutManager = layoutManager;
        if (layoutManager != null && isAttachedToWindow()) layoutManager.onAttachedToWindow(this);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) layoutManager.onAttachedToWindow(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) layoutManager.onDetachedFromWindow(this, recycler);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract static class Adapter {
    }

    public static final class Recycler {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
