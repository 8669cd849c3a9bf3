/*
 * Renders an item being swiped or dragged in three ways. Gingerbread hides the real view when it
 * is selected and paints a translated copy onto the canvas: in onDraw for other states, and in
 * onDrawOver while dragging so the copy lands above its siblings. clearView shows the view again.
 * Honeycomb moves the real view with translation properties and resets them in clearView. Lollipop
 * builds on Honeycomb: it raises the active item's elevation above every sibling and keeps the old
 * value in a view tag, which clearView restores and then removes.
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class ItemTouchUIUtilImpl
{

    static class Gingerbread
        implements ItemTouchUIUtil
    {

        /**
         * Saves the canvas, shifts it by the offset, draws the child there and restores it, so the
         * translation does not leak into later drawing; the view's own position never changes.
         */
        private void draw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY)
        {
            canvas.save();
            canvas.translate(dX, dY);
            recyclerView.drawChild(canvas, view, 0L);
            canvas.restore();
        }

        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            // Action state 2 is ItemTouchHelper's drag state; a dragged item is left to onDrawOver
            // so it paints over the other children.
            if (actionState != 2)
            {
                draw(canvas, recyclerView, view, dX, dY);
            }
        }

        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            if (actionState == 2)
            {
                draw(canvas, recyclerView, view, dX, dY);
            }
        }

        public void onSelected(View view)
        {
            // The view is hidden because draw paints a translated copy of it; leaving it visible
            // would show the item twice.
            view.setVisibility(View.INVISIBLE);
        }

        public void clearView(View view)
        {
            view.setVisibility(View.VISIBLE);
        }
    }

    static class Honeycomb
        implements ItemTouchUIUtil
    {

        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            // Moving the view itself means the canvas and action state are not needed here.
            ViewCompat.setTranslationX(view, dX);
            ViewCompat.setTranslationY(view, dY);
        }

        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
        }

        public void onSelected(View view)
        {
        }

        public void clearView(View view)
        {
            ViewCompat.setTranslationX(view, 0.0F);
            ViewCompat.setTranslationY(view, 0.0F);
        }
    }

    static class Lollipop extends Honeycomb
    {

        /**
         * Returns the highest elevation among children other than view, or 0 when there are none;
         * for example, siblings at 2 and 4 give 4.
         */
        private float findMaxElevation(RecyclerView recyclerView, View view)
        {
            int childCount = recyclerView.getChildCount();
            float max = 0.0F;
            for (int i = 0; i < childCount; i++)
            {
                View child = recyclerView.getChildAt(i);
                if (child == view)
                {
                    continue;
                }
                float elevation = ViewCompat.getElevation(child);
                if (elevation > max)
                {
                    max = elevation;
                }
            }

            return max;
        }

        public void clearView(View view)
        {
            // Only a Float tag, as written by onDraw, is restored; the tag is cleared either way
            // so the next gesture records a fresh original.
            Object tag = view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float))
            {
                ViewCompat.setElevation(view, ((Float)tag).floatValue());
            }
            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }

        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            // The null-tag check lifts the item once per gesture, so a later frame cannot save the
            // raised value as the original; with the highest sibling at 4, the item goes to 5.
            if (isCurrentlyActive && view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation) == null)
            {
                float originalElevation = ViewCompat.getElevation(view);
                ViewCompat.setElevation(view, 1.0F + findMaxElevation(recyclerView, view));
                view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, Float.valueOf(originalElevation));
            }
            super.onDraw(canvas, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }
    }

}
