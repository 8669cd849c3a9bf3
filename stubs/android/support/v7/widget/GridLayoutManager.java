// Stand-in for the support library's GridLayoutManager (the v7 recyclerview library that can't be
// had here): places the list's children row by row in spanCount equal columns.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends LinearLayoutManager {
    private int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
    }

    private int columnWidth(RecyclerView rv, int width) {
        return (width - rv.getPaddingLeft() - rv.getPaddingRight()) / mSpanCount;
    }

    /**
     * The library lays out only items in view and recycles the rest; this measures every child,
     * one per column with no span size lookup, and cuts a fixed width down to the column width,
     * which the library does not.
     */
    @Override
    int[] measureChildren(RecyclerView rv, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int colW = columnWidth(rv, width);
        int free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int colSpec = View.MeasureSpec.makeMeasureSpec(colW, View.MeasureSpec.EXACTLY);
        int total = 0;
        int rowH = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int cw = lp.width >= 0 ? View.MeasureSpec.makeMeasureSpec(Math.min(lp.width, colW), View.MeasureSpec.EXACTLY) : colSpec;
            child.measure(cw, childSpec(free, lp.height));
            rowH = Math.max(rowH, child.getMeasuredHeight());
            if (i % mSpanCount == mSpanCount - 1 || i == rv.getChildCount() - 1) {
                total += rowH;
                rowH = 0;
            }
        }
        return new int[] {width, total + rv.getPaddingTop() + rv.getPaddingBottom()};
    }

    @Override
    void placeChildren(RecyclerView rv, int width, int height) {
        int colW = columnWidth(rv, width);
        int top = rv.getPaddingTop();
        int rowH = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int l = rv.getPaddingLeft() + (i % mSpanCount) * colW;
            child.layout(l, top, l + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowH = Math.max(rowH, child.getMeasuredHeight());
            if (i % mSpanCount == mSpanCount - 1) {
                top += rowH;
                rowH = 0;
            }
        }
    }
}
