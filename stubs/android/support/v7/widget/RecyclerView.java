// Stand-in for the support library's RecyclerView (the v7 recyclerview library that can't be had here):
// a small real list view group. It creates and binds one holder per adapter item, lets its layout
// manager place them in a line or a grid, re-binds on notifyDataSetChanged and scrolls by dragging.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private LayoutManager mLayout;
    private Adapter mAdapter;
    private final List<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    private boolean mHasFixedSize;
    private int mContentWidth;
    private int mContentHeight;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;
    private final int mTouchSlop;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Unlike the library, this does not reject a manager already attached to another RecyclerView.
     */
    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservers.remove(this);
        }
        mAdapter = adapter;
        removeAllViews();
        mHolders.clear();
        if (adapter != null) {
            adapter.mObservers.add(this);
            rebind();
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        mHasFixedSize = hasFixedSize;
    }

    // Creates a holder where the position has none of the right view type, binds every position.
    @SuppressWarnings("unchecked")
    void rebind() {
        int count = mAdapter.getItemCount();
        // Unlike the library, every adapter item keeps its own child view, reused only at the same
        // position with the same view type; nothing is recycled or limited to items in view.
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            ViewHolder holder = i < mHolders.size() ? mHolders.get(i) : null;
            if (holder == null || holder.mItemViewType != type) {
                holder = mAdapter.onCreateViewHolder(this, type);
                holder.mItemViewType = type;
                if (i < mHolders.size()) {
                    removeViewAt(i);
                    mHolders.set(i, holder);
                } else {
                    mHolders.add(holder);
                }
                addView(holder.itemView, i);
            }
            holder.mPosition = i;
            mAdapter.onBindViewHolder(holder, i);
        }
        while (mHolders.size() > count) {
            mHolders.remove(mHolders.size() - 1);
            removeViewAt(getChildCount() - 1);
        }
        // The library keeps the scroll offset across notifyDataSetChanged; here the list jumps to
        // the top unless setHasFixedSize(true) was set and items remain.
        if (!mHasFixedSize || count == 0) {
            scrollTo(0, 0);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With no layout manager the library lays out no children; this stub falls back to a new
        // vertical LinearLayoutManager on each pass.
        LayoutManager lm = mLayout != null ? mLayout : new LinearLayoutManager(getContext());
        int[] size = lm.measureChildren(this, widthSpec, heightSpec);
        mContentWidth = size[0];
        mContentHeight = size[1];
        setMeasuredDimension(resolveSize(size[0], widthSpec), resolveSize(size[1], heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutManager lm = mLayout != null ? mLayout : new LinearLayoutManager(getContext());
        lm.placeChildren(this, r - l, b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
            mLastY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mDragging = Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int dx = Math.round(mLastX - ev.getX());
            int dy = Math.round(mLastY - ev.getY());
            int maxX = Math.max(0, mContentWidth - getWidth());
            int maxY = Math.max(0, mContentHeight - getHeight());
            // A reversed layout starts at the far end, so its extra content lies before 0.
            int shift = mLayout instanceof LinearLayoutManager && ((LinearLayoutManager) mLayout).mReverseLayout ? 1 : 0;
            int x = Math.max(-maxX * shift, Math.min(maxX * (1 - shift), getScrollX() + dx));
            int y = Math.max(-maxY * shift, Math.min(maxY * (1 - shift), getScrollY() + dy));
            // The library scrolls by offsetting children and ignores scrollTo; here the view's own
            // scroll offset moves, and there is no fling.
            scrollTo(x, y);
            mLastX = ev.getX();
            mLastY = ev.getY();
        }
        return true;
    }

    @Override
    public boolean drawChild(android.graphics.Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> mObservers = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<RecyclerView>(mObservers)) {
                rv.rebind();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mItemViewType;
        int mPosition = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class LayoutManager {
        // Measures every child and returns the size of the content {width, height}.
        abstract int[] measureChildren(RecyclerView rv, int widthSpec, int heightSpec);

        // Places the measured children inside a list of the given size.
        abstract void placeChildren(RecyclerView rv, int width, int height);
    }
}
