/*
 * Tutorial page where, as the inherited mPos goes from 0 to 1, the dino slides right by half the
 * view width while a frame-parts bitmap moves from left of the dino's centre toward x = 0. Both
 * bitmaps are vertically centred and are decoded once, when the view is constructed, with the
 * inherited options.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

class PageChars extends MovingView {

    Bitmap mDinoFrame = BitmapFactory.decodeResource(getResources(), R.drawable.tut_frames_parts, mBmOptions);
    Bitmap mDino = BitmapFactory.decodeResource(getResources(), R.drawable.tut_chars_dino, mBmOptions);

    public PageChars(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // dino
        int dinoY = (getHeight()-mDino.getHeight()) / 2;
        // With a width of 1000 and a dino 200 wide, startX = 300 and endX = 800, so at mPos 0.5
        // the dino is drawn at x = 550.
        int startX = getWidth()/2 - mDino.getWidth();
        int endX = startX+getWidth()/2;
        canvas.drawBitmap(mDino, startX + (endX-startX)*mPos, dinoY, null);

        // frame
        int frameY = (getHeight()-mDinoFrame.getHeight()) / 2;
        // The frame starts with its right edge at the dino's centre; a frame 100 wide next to that
        // dino starts at 300 + 100 - 100 = 300 and moves left to 0.
        int fStartX = startX + mDino.getWidth()/2 - mDinoFrame.getWidth();
        int fEndX = 0;
        canvas.drawBitmap(mDinoFrame, fStartX + (fEndX-fStartX)*mPos, frameY, null);
    }
}
