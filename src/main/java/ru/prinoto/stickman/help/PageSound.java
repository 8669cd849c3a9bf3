/*
 * Tutorial page where, as mPos grows, the monster bitmap moves right by two thirds of the view
 * width and up until its bottom meets the top edge, while its shadow moves right by half the width
 * and down to the bottom edge.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

class PageSound extends MovingView {

    Bitmap mMonster = BitmapFactory.decodeResource(getResources(), R.drawable.tut_sound_monster, mBmOptions);
    Bitmap mShadow = BitmapFactory.decodeResource(getResources(), R.drawable.tut_sound_shadow, mBmOptions);

    public PageSound(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The monster and its shadow are stacked and centred vertically as one block of this
        // combined height.
        int h = mMonster.getHeight() + mShadow.getHeight();

        // monster
        int mXStart = (getWidth()/2-mMonster.getWidth())/2;
        int mXEnd = mXStart + getWidth()*2/3;
        int mYStart = (getHeight()-h) / 2;
        // Ending at minus the monster's height puts its bottom edge exactly at y = 0.
        int mYEnd = -mMonster.getHeight();
        canvas.drawBitmap(mMonster, mXStart + (mXEnd-mXStart)*mPos, mYStart + (mYEnd-mYStart)*mPos, null);

        // shadow
        int sXStart = (getWidth()/2-mShadow.getWidth())/2;
        int sXEnd = sXStart + getWidth()/2;
        // The shadow starts 10 pixels below the monster's bottom edge.
        int sYStart = mYStart + mMonster.getHeight()+10;
        int sYEnd = getHeight();
        canvas.drawBitmap(mShadow, sXStart + (sXEnd-sXStart)*mPos, sYStart + (sYEnd-sYStart)*mPos, null);
    }


}
