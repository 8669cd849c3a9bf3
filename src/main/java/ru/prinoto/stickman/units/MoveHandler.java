package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

/**
 * Handle on the base point: dragging it moves the whole controlled unit.
 */
public class MoveHandler extends AbstractHandler {
    public static Bitmap sHandlerBm;

    public MoveHandler(Frame frame, Unit controlled) {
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
        // placeHandlers runs after the move so the handles follow the unit.
        mControlled.translate(offx, offy);
        mControlled.placeHandlers(this);
    }
}
