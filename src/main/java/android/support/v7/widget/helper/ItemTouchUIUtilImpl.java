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

        private void draw(Canvas canvas, RecyclerView recyclerview, View view, float f, float f1)
        {
            canvas.save();
            canvas.translate(f, f1);
            recyclerview.drawChild(canvas, view, 0L);
            canvas.restore();
        }

        public void onDraw(Canvas canvas, RecyclerView recyclerview, View view, float f, float f1, int i, boolean flag)
        {
            if (i != 2)
            {
                draw(canvas, recyclerview, view, f, f1);
            }
        }

        public void onDrawOver(Canvas canvas, RecyclerView recyclerview, View view, float f, float f1, int i, boolean flag)
        {
            if (i == 2)
            {
                draw(canvas, recyclerview, view, f, f1);
            }
        }

        public void onSelected(View view)
        {
            view.setVisibility(4);
        }

        public void clearView(View view)
        {
            view.setVisibility(0);
        }

        Gingerbread()
        {
        }
    }

    static class Honeycomb
        implements ItemTouchUIUtil
    {

        public void onDraw(Canvas canvas, RecyclerView recyclerview, View view, float f, float f1, int i, boolean flag)
        {
            ViewCompat.setTranslationX(view, f);
            ViewCompat.setTranslationY(view, f1);
        }

        public void onDrawOver(Canvas canvas, RecyclerView recyclerview, View view, float f, float f1, int i, boolean flag)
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

        Honeycomb()
        {
        }
    }

    static class Lollipop extends Honeycomb
    {

        private float findMaxElevation(RecyclerView recyclerview, View view)
        {
            int j = recyclerview.getChildCount();
            float f = 0.0F;
            for (int i = 0; i < j; i++)
            {
                View view1 = recyclerview.getChildAt(i);
                if (view1 == view)
                {
                    continue;
                }
                float f1 = ViewCompat.getElevation(view1);
                if (f1 > f)
                {
                    f = f1;
                }
            }

            return f;
        }

        public void clearView(View view)
        {
            Object obj = view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation);
            if (obj != null && (obj instanceof Float))
            {
                ViewCompat.setElevation(view, ((Float)obj).floatValue());
            }
            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }

        public void onDraw(Canvas canvas, RecyclerView recyclerview, View view, float f, float f1, int i, boolean flag)
        {
            if (flag && view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation) == null)
            {
                float f2 = ViewCompat.getElevation(view);
                ViewCompat.setElevation(view, 1.0F + findMaxElevation(recyclerview, view));
                view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, Float.valueOf(f2));
            }
            super.onDraw(canvas, recyclerview, view, f, f1, i, flag);
        }

        Lollipop()
        {
        }
    }

}
