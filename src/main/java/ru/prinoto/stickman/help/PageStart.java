/*
 * Tutorial page that draws the oscar bitmap vertically centred and a quarter of the spare width
 * from the left, without using mPos.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

class PageStart extends MovingView {

    Bitmap mOscar = BitmapFactory.decodeResource(getResources(), R.drawable.tut_start_oscar, mBmOptions);

    public PageStart(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int y = (getHeight()-mOscar.getHeight()) / 2;
        // With width 1000 and a bitmap 200 wide, x = 800 / 4 = 200.
        int x = (getWidth()-mOscar.getWidth()) / 4;
        canvas.drawBitmap(mOscar, x, y, null);
    }
}
