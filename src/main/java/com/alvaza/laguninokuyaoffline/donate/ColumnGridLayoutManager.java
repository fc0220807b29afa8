package com.alvaza.laguninokuyaoffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A [GridLayoutManager] which adapts its number of spans to the width
 * of the [RecyclerView] it manages.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak reference to the recycler view we're managing
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The current span count.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor, from which each computation starts.
     */
    private final int defaultSpanCount;

    /**
     * Creates a new [ColumnGridLayoutManager] to manage the layout
     * of a [RecyclerView].
     *
     * @param context    Current context, will be used to access resources.
     * @param spanCount  The initial number of spans.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Starting from defaultSpanCount, picks the span count whose column width
     * comes closest to the reference width divided by defaultSpanCount.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The width of the RecyclerView is not yet known, so the span count
            // is computed again after the next layout pass.
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // The listener removes itself after one layout, but each zero-width call adds a new
            // listener.
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (!ScreenUtils.hasAdaptiveColumns(context)) {
            return defaultSpanCount;
        }

        int recycViewWidth = recyclerView.getWidth();

        int referenceWidth = ScreenUtils.getReferenceWidth(context);
        // Integer division. defaultSpanCount must not be 0.
        int referenceColumnWidth = referenceWidth / defaultSpanCount;

        int bestSpanCount = defaultSpanCount;
        int span = defaultSpanCount;
        int smallestDiff = Integer.MAX_VALUE;
        int previousDiff = Integer.MAX_VALUE;

        // Tries defaultSpanCount up to defaultSpanCount + 8 and stops once the difference grows.
        // For example, with width 1080, reference 720 and default 2, referenceColumnWidth is 360.
        // Span 2 gives a difference of 180, span 3 gives 0, and span 4 gives 90, so 3 is returned.
        for (int i = 0; i <= 8; i++) {
            span = defaultSpanCount + i;
            int recycViewSpanWidth = recycViewWidth / span;
            int currentDiff = Math.abs(recycViewSpanWidth - referenceColumnWidth);

            if (currentDiff < smallestDiff) {
                bestSpanCount = span;
                smallestDiff = currentDiff;
            } else if (currentDiff > previousDiff) {
                return bestSpanCount;
            }
            previousDiff = currentDiff;
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing, so computeSpanCount can reach the view.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so a detached view is not kept reachable. Later computations then return the
        // default count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A copy of the applied count; computations start from defaultSpanCount instead.
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only name available below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the manager has been detached, this returns the default count.
            int spanCount = computeSpanCount(defaultSpanCount);
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(spanCount);
        }
    }
}
