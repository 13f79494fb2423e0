/*
 * A GridLayoutManager that recomputes its span count whenever it is attached to a RecyclerView,
 * using the view's width and the screen height. If the view has no width yet, it registers a
 * one-shot global layout listener that reruns the computation once layout has happened. Each
 * computation starts from the span count given to the constructor, never from the last result.
 */
package com.IxvoTor.bestsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, widens the grid from the given span count until the column width is closest to
 * screen height / span count. In portrait the span count is left as given.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep the view alive. It is emptied on detach, and
     * computeSpanCount then returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the count last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, which each landscape search starts from.
     */
    private final int givenSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.givenSpanCount = spanCount;
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once per registration.
            // removeGlobalOnLayoutListener is the name this method has below Jelly Bean.
            ViewTreeObserver observer = this.recyclerView.getViewTreeObserver();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            }
            else {
                observer.removeOnGlobalLayoutListener(this);
            }

            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.givenSpanCount);

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }

    /**
     * A width of 0 means the view has not been laid out, so the count is deferred to the listener
     * and the input is returned for now.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        int newSpanCount = spanCount;
        int bestSpanCount;

        if (recyclerView == null) {
            bestSpanCount = newSpanCount;
        }
        else if (recyclerView.getWidth() != 0) {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLandscape(context)) {
                int viewWidth = recyclerView.getWidth();
                int height = ScreenUtils.getScreenHeight(context);
                final int MaxColumns = 10;
                final int MinColumns = 1;
                bestSpanCount = newSpanCount;
                int bestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;

                // Pick the column count whose column width comes closest to height / spanCount
                for (int columns = MinColumns; columns < MaxColumns; ++columns) {
                    // Integer division, so column widths are rounded down.
                    int columnWidth = viewWidth / (spanCount + (columns - MinColumns));
                    int diff = Math.abs(columnWidth - (height / spanCount));

                    if (diff < bestDiff) {
                        bestSpanCount = spanCount + (columns - MinColumns);
                        bestDiff = diff;
                    }
                    else if (diff > previousDiff) {
                        break;
                    }

                    previousDiff = diff;
                }

                newSpanCount = bestSpanCount;
            }

            bestSpanCount = newSpanCount;
        }
        else {
            // Each call made while the width is 0 registers another listener.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            bestSpanCount = newSpanCount;
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Computed from the constructor's count on each attach, since the view's width may have
        // changed since the last one.
        setSpanCount(computeSpanCount(this.givenSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
