/*
 * Tutorial page where, driven by the inherited mPos, the police bitmap slides right and 100 pixels
 * down while the roma bitmap slides right at a fixed height 50 pixels below the police's starting
 * top. Both end positions are measured from three quarters of the view width.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

class PageFaces extends MovingView {

    Bitmap mRoma = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_roma, mBmOptions);
    Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_police, mBmOptions);

    public PageFaces(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();
        // Divides before multiplying, so a width of 801 gives 200 * 3 = 600, the same as 800.
        int extWidth = width/4*3;
        int height = getHeight();

        // police
        int pYStart = (height-mPolice.getHeight()) / 2;
        int pYEnd = pYStart+100;
        // With width 800 and a police bitmap 100 wide, pXStart = 200 - 100 - 50 = 50 and pXEnd =
        // 600 - 50 = 550, so at mPos 0.5 it is drawn at x = 300.
        int pXStart = width/2/2 - mPolice.getWidth() - 50;
        int pXEnd = extWidth - mPolice.getWidth()/2;
        canvas.drawBitmap(mPolice, pXStart + (pXEnd-pXStart)*mPos, pYStart + (pYEnd-pYStart)*mPos, null);

        // roma
        int y = pYStart+50;
        int rXStart = width/2/2;
        // Roma ends with its right edge at the three-quarter line, while police ends centred on
        // it.
        int rXEnd = extWidth - mRoma.getWidth();
        canvas.drawBitmap(mRoma, rXStart + (rXEnd-rXStart)*mPos, y, null);
    }
}
