// Stand-in for the support library's ItemTouchUIUtil (recyclerview-v7 can't be had here). Only what
// ItemTouchUIUtilImpl implements.
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws an item of a RecyclerView while it is dragged or swiped. */
public interface ItemTouchUIUtil {

    void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState,
            boolean isCurrentlyActive);

    void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY,
            int actionState, boolean isCurrentlyActive);

    void onSelected(View view);

    void clearView(View view);
}
