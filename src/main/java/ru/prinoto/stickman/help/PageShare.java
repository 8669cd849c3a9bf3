/*
 * Tutorial page where a phone bitmap stays still, centred within the left half of the view, while
 * a hearts bitmap, driven by mPos, rises from behind the phone to two heart-heights above the top
 * edge.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

class PageShare extends MovingView {

    Bitmap mPhone = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_screen, mBmOptions);
    Bitmap mHearts = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_hearts, mBmOptions);

    public PageShare(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // phone
        int y = (getHeight()-mPhone.getHeight()) / 2;
        int x = (getWidth()/2-mPhone.getWidth()) / 2;

        // hearts
        int hx = (getWidth()/2-mHearts.getWidth()) / 2;
        int hyStart = y+mHearts.getHeight()/2;
        // A negative end y means that at mPos 1 the hearts are fully above the visible area.
        int hyEnd = mHearts.getHeight()*(-2);
        // The hearts are drawn before the phone, so the phone covers them while they overlap it.
        canvas.drawBitmap(mHearts, hx, hyStart + (hyEnd-hyStart)*mPos, null);
        canvas.drawBitmap(mPhone, x, y, null);
    }
}
