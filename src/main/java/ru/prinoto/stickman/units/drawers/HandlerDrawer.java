/*
 * Draws a handle's bitmap centred on its base point, skipping handles that are invisible or have
 * no bitmap. For example, a 40 by 40 bitmap on (100,100) is drawn from (80,80).
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.UPoint;

/**
 * Draws a handle's bitmap centred on its base point.
 */
public class HandlerDrawer extends AbstractDrawer {
    private final AbstractHandler mHandler;

    public HandlerDrawer(AbstractHandler handler) {
        super(handler);
        mHandler = handler;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bm = mHandler.getBitmap();
        if (!mHandler.mIsVisible || bm == null) {
            return;
        }
        UPoint p = mHandler.getBasePoint();
        canvas.drawBitmap(bm, p.x - bm.getWidth() / 2f, p.y - bm.getHeight() / 2f, mPaint);
    }
}
