package com.gartatix.blackpink;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom GridLayoutManager that dynamically changes its span count so that the column width is
 * kept as close to the specified column width as possible.
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager {
    // The underlying RecyclerView the layout manager manages.
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirror of the span count, kept in step by setSpanCount and used as the base for each
     * recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the new span count corresponding to the width of the RecyclerView.
     *
     * @param defaultSpanCount The default span count to fall back to when the recycler view's width is 0.
     * @return the new span count corresponding to its width
     */
    protected final int calculateSpanCount(final int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            // No RecyclerView is attached.
            return defaultSpanCount;
        }

        // Width is 0 before the first layout. The listener recalculates once after layout and then
        // removes itself.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate after layout
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isPortrait(context)) {
            int measuredWidth = recyclerView.getWidth();
            // Example: a screen of 1080 with a default of 2 gives a target of 540. For a view 1000
            // wide, 2 spans give 500 (diff 40) and 3 spans give 333 (diff 207). The diff grew, so
            // the result is 2.
            int targetWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            boolean done = false;
            int newSpanCount = defaultSpanCount;

            // Initialize minDiff as an impossibly large number
            int minDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int diff;
            // Tries at most nine counts, from the default to default + 8, and stops as soon as the
            // diff starts growing.
            for (int i = 0; !done && i < 9; i++) {
                int spans = defaultSpanCount + i;
                int columnWidth = measuredWidth / spans;
                diff = Math.abs(columnWidth - targetWidth);
                if (diff < minDiff) {
                    newSpanCount = spans;
                    minDiff = diff;
                } else if (diff > previousDiff) {
                    // The span count has now passed the
                    // minimal column/target difference
                    done = true;
                }
                previousDiff = diff;
            }

            return newSpanCount;
        }

        // In landscape, the default count is returned unchanged.
        return defaultSpanCount;
    }

    /**
     * Called after this class is attached to a RecyclerView.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Uses the current span count as the default, so a reattach starts from the last computed
        // value.
        setSpanCount(calculateSpanCount(spanCount));
    }

    /**
     * Called when this class is detached from its RecyclerView.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name below API 16.
            if (Build.VERSION.SDK_INT
                    < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Casts whatever layout manager the view holds now.
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
