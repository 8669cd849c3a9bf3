// Stand-in for the support library's LinearLayoutManager (the v7 recyclerview library that can't be
// had here): places the list's children one after another in a column or a row, optionally reversed.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final int mOrientation;
    final boolean mReverseLayout;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /**
     * The library rejects an orientation other than HORIZONTAL or VERTICAL with
     * IllegalArgumentException; this stub keeps any value, and anything but VERTICAL then lays out
     * as a row.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mOrientation = orientation;
        mReverseLayout = reverseLayout;
    }

    /**
     * Unlike the library, which measures only items in view, this measures every child on each
     * pass.
     */
    @Override
    int[] measureChildren(RecyclerView rv, int widthSpec, int heightSpec) {
        boolean vertical = mOrientation == VERTICAL;
        int padW = rv.getPaddingLeft() + rv.getPaddingRight();
        int padH = rv.getPaddingTop() + rv.getPaddingBottom();
        int free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int along = 0;
        int across = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int cw = vertical ? ViewGroup.getChildMeasureSpec(widthSpec, padW, lp.width) : childSpec(free, lp.width);
            int ch = vertical ? childSpec(free, lp.height) : ViewGroup.getChildMeasureSpec(heightSpec, padH, lp.height);
            child.measure(cw, ch);
            along += vertical ? child.getMeasuredHeight() : child.getMeasuredWidth();
            across = Math.max(across, vertical ? child.getMeasuredWidth() : child.getMeasuredHeight());
        }
        return vertical ? new int[] {across + padW, along + padH} : new int[] {along + padW, across + padH};
    }

    static int childSpec(int freeSpec, int lpSize) {
        return lpSize >= 0 ? View.MeasureSpec.makeMeasureSpec(lpSize, View.MeasureSpec.EXACTLY) : freeSpec;
    }

    @Override
    void placeChildren(RecyclerView rv, int width, int height) {
        boolean vertical = mOrientation == VERTICAL;
        int n = rv.getChildCount();
        int pos = vertical ? rv.getPaddingTop() : rv.getPaddingLeft();
        if (mReverseLayout) {
            // The first item sits at the far end (right or bottom) and the others follow backwards.
            pos = vertical ? height - rv.getPaddingBottom() : width - rv.getPaddingRight();
        }
        for (int i = 0; i < n; i++) {
            View child = rv.getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int size = vertical ? h : w;
            int start = mReverseLayout ? pos - size : pos;
            int l = vertical ? rv.getPaddingLeft() : start;
            int t = vertical ? start : rv.getPaddingTop();
            child.layout(l, t, l + w, t + h);
            pos = mReverseLayout ? pos - size : pos + size;
        }
    }
}
