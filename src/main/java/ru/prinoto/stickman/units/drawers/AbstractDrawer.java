package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Paint;

import ru.prinoto.stickman.units.Unit;

/**
 * Renders one Unit onto a canvas in scene coordinates.
 */
public abstract class AbstractDrawer {
    protected final Unit mUnit;
    /**
     * Each drawer has its own anti-aliased Paint, which subclasses reconfigure on every draw.
     */
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected AbstractDrawer(Unit unit) {
        mUnit = unit;
    }

    public abstract void draw(Canvas canvas);
}
