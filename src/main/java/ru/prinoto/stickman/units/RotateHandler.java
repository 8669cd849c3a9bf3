/*
 * Turns the controlled unit by the angle the handle sweeps around the unit's base point, then
 * places the handlers again.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

/**
 * Handle above the unit: dragging it turns the controlled unit around its base point.
 */
public class RotateHandler extends AbstractHandler {
    public static Bitmap sHandlerBm;

    public RotateHandler(Frame frame, Unit controlled) {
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
        // Position before this step: with c at (0,0), the handle now at (0,10) and offset (10,0),
        // the angle is 135° before and 90° after, a turn of -45° in radians.
        double before = Math.atan2(now.y - offy - c.y, now.x - offx - c.x);
        double after = Math.atan2(now.y - c.y, now.x - c.x);
        mControlled.rotate(c.x, c.y, after - before);
        mControlled.placeHandlers(this);
    }
}
