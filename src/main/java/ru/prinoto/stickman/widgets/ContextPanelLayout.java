/*
 * A LinearLayout that paints its own backdrop: a dark grey fill, then a vertical strip down the
 * left edge whose width comes from a dimension resource and whose color is read from the view's
 * android:background attribute.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

public class ContextPanelLayout extends LinearLayout {

    private Paint mPaint = new Paint();
    private int mHighlightColor;
    private float mLineWidth;
    private int mBgColor;

    public ContextPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);


        // Layouts skip onDraw by default; without this neither the fill nor the strip would be
        // painted.
        setWillNotDraw(false);
        int[] attrsArray = new int[] {
                android.R.attr.background
        };
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        // Index 0 is the only requested attribute; a missing value falls back to 0, which gives a
        // fully transparent strip.
        mHighlightColor = ta.getColor(0, 0);
        ta.recycle();
        mLineWidth = getResources().getDimension(R.dimen.frags_hl_line);

        mBgColor = getResources().getColor(com.zalivka.newvp.R.color.dark_grey);
    }

    @Override
    protected void onDraw(Canvas canvas){
        canvas.drawColor(mBgColor);
        mPaint.setColor(mHighlightColor);
        canvas.drawRect(0, 0, mLineWidth, getHeight(), mPaint);

    }

}
