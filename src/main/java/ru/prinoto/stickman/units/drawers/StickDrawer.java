/*
 * Draws a stick unit as line segments between consecutive points. When the head radius is
 * positive, it adds a filled head circle at the last point in the same colour.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * Draws a STICK unit: a polyline through its points, and a filled head circle at the last point.
 */
public class StickDrawer extends AbstractDrawer {

    public StickDrawer(Unit unit) {
        super(unit);
        // Round caps make the joints between segments look continuous.
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        List<UPoint> points = mUnit.getPoints();
        mPaint.setColor(mUnit.mColor);
        mPaint.setStrokeWidth(mUnit.mWidth);
        // The style is reset on each draw because drawing the head leaves the shared paint set to
        // FILL.
        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 1; i < points.size(); i++) {
            UPoint a = points.get(i - 1);
            UPoint b = points.get(i);
            canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
        }
        if (mUnit.mHeadRadius > 0 && !points.isEmpty()) {
            UPoint head = points.get(points.size() - 1);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(head.x, head.y, mUnit.mHeadRadius, mPaint);
        }
    }
}
