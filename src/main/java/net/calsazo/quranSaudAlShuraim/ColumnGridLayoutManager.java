/*
 * Keeps the requested column count on small screens and while no view is attached. On large
 * screens it picks a span count that makes each column about as wide as the screen width divided
 * by that count. The view is tracked through a weak reference set on attach and cleared on detach.
 * When the view has no width yet, the choice waits for the next global layout, where a one-shot
 * listener recomputes and applies it.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Starts empty, so computeSpanCount falls back to columnCount before attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The column count asked for, the base for every recompute.
     */
    protected final int columnCount;

    public ColumnGridLayoutManager(
            Context context
            , int columnCount
    )
    {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * Tries counts from columnCount up to columnCount + 8, using integer division. Example:
     * columnCount 2 on a 1200-pixel screen gives a target width of 600. In a 2000-pixel view, 2
     * columns are 1000 wide (off by 400), 3 are 666 (off by 66) and 4 are 500 (off by 100), so the
     * loop stops and 3 is chosen.
     */
    protected final int computeSpanCount(int columnCount)
    {
        int spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null)
        {
            spanCount = columnCount;
        }
        else if (recyclerView.getWidth() == 0)
        {
            // A new listener is added each time this runs with zero width; each one removes itself
            // after one layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView)
            );
            spanCount = columnCount;
        }
        else
        {
            Context context = recyclerView.getContext();

            if (ThemeUtils.isLargeScreen(context))
            {
                int suitableColumnCount = columnCount;
                int minimalColumnWidth = ThemeUtils.getScreenWidth(context) / columnCount;
                int minimalWidthDiff = Integer.MAX_VALUE;
                int previousWidthDiff = Integer.MAX_VALUE;
                int recyclerViewWidth = recyclerView.getWidth();

                // Picks the column count whose column width comes closest to the screen-based width,
                // stopping once the difference starts growing again
                for (int i = 0; i < 9; i++)
                {
                    int currentColumnCount = columnCount + i;
                    int currentColumnWidth = recyclerViewWidth / currentColumnCount;
                    int widthDiff = Math.abs(currentColumnWidth - minimalColumnWidth);

                    if (widthDiff < minimalWidthDiff)
                    {
                        minimalWidthDiff = widthDiff;
                        suitableColumnCount = currentColumnCount;
                    }
                    else if (widthDiff > previousWidthDiff)
                    {
                        break;
                    }

                    previousWidthDiff = widthDiff;
                }

                spanCount = suitableColumnCount;
            }
            else
            {
                recyclerView.getWidth();

                spanCount = columnCount;
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputes from the column count asked for, so reattaching keeps the same count.
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so a later compute, such as one from a pending SpanCountListener, falls back to
        // columnCount.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // Below Jelly Bean only the deprecated removal method exists; removing the listener
            // first makes it run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // If this manager was detached meanwhile, computeSpanCount returns the column count
            // asked for.
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
