package ru.prinoto.stickman.help;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * A help page picture: subclasses decode their bitmaps with mBmOptions and draw them at positions
 * that follow mPos, which this view animates from 0 to 1 while it is attached.
 */
public abstract class MovingView extends View {

    private static final long DURATION_MS = 2500;

    /** Set here so that it is ready before the subclasses' field initialisers decode. */
    protected final BitmapFactory.Options mBmOptions = new BitmapFactory.Options();

    /** Animation progress, 0..1. */
    protected float mPos;

    private ValueAnimator mAnimator;

    public MovingView(Context context) {
        super(context);
        mBmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(DURATION_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPos((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    void setPos(float pos) {
        mPos = Math.max(0f, Math.min(1f, pos));
        invalidate();
    }
}
