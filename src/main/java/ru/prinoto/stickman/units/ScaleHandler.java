/*
 * Scales the controlled unit around its base point by how far this drag step moved the handle away
 * from or toward it.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

/**
 * Handle at the unit's corner: dragging it away from the base point enlarges the controlled unit.
 */
public class ScaleHandler extends AbstractHandler {
    public static Bitmap sHandlerBm;

    public ScaleHandler(Frame frame, Unit controlled) {
        super(frame);
        mControlled = controlled;
        init();
    }

    @Override
    public Bitmap getBitmap() {
        return sHandlerBm;
    }

    @Override
    protected void translateControlledUnit(float offx, float offy) {
        UPoint c = mControlled.getBasePoint();
        UPoint now = getBasePoint();
        float before = (float) Math.hypot(now.x - offx - c.x, now.y - offy - c.y);
        float after = (float) Math.hypot(now.x - c.x, now.y - c.y);
        // Distances of a pixel or less are skipped to avoid huge or near-zero factors; 50 before
        // and 75 after scales by 1.5. Handlers are placed again either way.
        if (before > 1f && after > 1f) {
            mControlled.scale(c.x, c.y, after / before);
        }
        mControlled.placeHandlers(this);
    }
}
