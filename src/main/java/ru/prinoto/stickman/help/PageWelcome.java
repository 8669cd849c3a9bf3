/*
 * Tutorial page showing police, robber and clown side by side at one height, all sliding right as
 * the inherited mPos goes from 0 to 1. The robber starts centred in the left half, with police
 * just to its left and the clown just to its right, and each moves to its own end position.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

class PageWelcome extends MovingView {
    Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_police, mBmOptions);
    Bitmap mRobber = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_rob, mBmOptions);
    Bitmap mClown = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_clown, mBmOptions);

    public PageWelcome(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The subtraction and division are done on ints before widening to float, so half pixels
        // are dropped.
        float y = (getHeight()-mRobber.getHeight()) / 2;

        float rStartX = (getWidth()/2 - mRobber.getWidth()) /2;
        float cStartX = rStartX+mRobber.getWidth();
        float pStartX = rStartX-mPolice.getWidth();

        // With width 1000 and a robber 150 wide, rStartX = (500 - 150) / 2 = 175 and rEndX = 350,
        // so its right edge ends at the centre line.
        float rEndX = getWidth()/2-mRobber.getWidth();
        // The clown ends one clown-width right of the centre, leaving a gap of that width after
        // the robber.
        float cEndX = getWidth()/2+mClown.getWidth();
        // Police keeps touching the robber's left edge at both the start and the end.
        float pEndX = rEndX - mPolice.getWidth();

        canvas.drawBitmap(mPolice, pStartX + (pEndX-pStartX)*mPos, y, null);
        canvas.drawBitmap(mRobber, rStartX + (rEndX-rStartX)*mPos, y, null);
        canvas.drawBitmap(mClown, cStartX + (cEndX-cStartX)*mPos, y, null);
    }

}
