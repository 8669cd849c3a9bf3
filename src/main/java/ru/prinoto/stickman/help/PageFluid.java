/*
 * Tutorial page that draws the stickmans bitmap centred in the view and does not use mPos, so it
 * stays still however far the page is moved.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

class PageFluid extends MovingView {

    Bitmap mStickmans = BitmapFactory.decodeResource(getResources(), R.drawable.tut_white_stickmans, mBmOptions);

    public PageFluid(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division, so an odd spare height rounds the offset down by half a pixel.
        int y = (getHeight()-mStickmans.getHeight()) / 2;
        int x = (getWidth()-mStickmans.getWidth()) / 2;
        canvas.drawBitmap(mStickmans, x, y, null);
    }
}
