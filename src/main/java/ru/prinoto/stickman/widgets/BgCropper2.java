/*
 * Lets the user place an image under a fixed-size crop frame and renders the framed part.
 * setImageBitmap() and setCropSize() both recenter the image at the current scale, so either may
 * be called first. Touch events go to the scale detector first, whose callback goes through
 * scale(). Only single-finger moves outside a pinch shift the offset. onDraw() and the drag code
 * convert between frame and view pixels with viewFactor(), so the placement, and therefore crop(),
 * does not depend on the view's size.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Shows an image under a crop frame of the scene size. One finger moves the image, two fingers
 * (or scale()) scale it around the frame centre; crop() returns the framed part at frame size.
 * Image placement is kept in frame pixels: mScale image px to frame px, mOffX/mOffY the image's
 * top-left corner relative to the frame's.
 */
public class BgCropper2 extends AbstractCropper {

    public static final float MIN_SCALE = 0.2f;
    public static final float MAX_SCALE = 2.2f;

    /**
     * The frame fills 90% of the view along whichever side is tighter, leaving a shaded border
     * around it.
     */
    private static final float FRAME_MARGIN = 0.9f;

    private Bitmap mBitmap;
    /**
     * Both crop sides stay 0 until setCropSize() is called; crop() needs them above zero, since
     * Bitmap.createBitmap rejects a zero width or height.
     */
    private int mCropW;
    private int mCropH;
    private float mScale = 1.0f;
    private float mOffX;
    private float mOffY;

    /**
     * Last touch position in view pixels; each ACTION_MOVE uses the difference from it as the drag
     * step.
     */
    private float mLastX;
    private float mLastY;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final RectF mFrame = new RectF();
    private ScaleGestureDetector mScaleDetector;

    public BgCropper2(Context context) {
        super(context);
        init(context);
    }

    public BgCropper2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.YELLOW);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(3);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // scale() clamps the requested value, so notifyScale() receives the clamped mScale
                // and not the raw product of the old scale and the gesture factor.
                scale(mScale * detector.getScaleFactor());
                notifyScale(mScale);
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        // Centering keeps the current mScale, so a new bitmap starts at the zoom the user last
        // chose.
        center();
    }

    public void setCropSize(int width, int height) {
        mCropW = width;
        mCropH = height;
        center();
    }

    /**
     * Sets the image scale, keeping the image point under the frame centre in place.
     */
    public void scale(float scale) {
        // For example, a request of 3.0 becomes 2.2 and one of 0.1 becomes 0.2. Because the scale
        // never leaves this range, dividing by mScale below is never a division by zero.
        float s = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        float cx = mCropW / 2f;
        float cy = mCropH / 2f;
        // Example: with crop width 200, cx is 100. With mOffX = -50 and mScale = 1, the image
        // point under the centre is 150 image px from the image's left edge. At s = 2 this gives
        // mOffX = 100 - 150 * 2 = -200, and (100 - (-200)) / 2 is still 150.
        mOffX = cx - (cx - mOffX) * s / mScale;
        mOffY = cy - (cy - mOffY) * s / mScale;
        mScale = s;
        invalidate();
    }

    public Bitmap crop() {
        // The output is always exactly the frame size. It uses the same placement as the screen
        // but without the view factor, and the white fill shows wherever the image does not cover
        // the frame.
        Bitmap out = Bitmap.createBitmap(mCropW, mCropH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(Color.WHITE);
        if (mBitmap != null) {
            // Scaling comes first and the translation is post-applied, so the offset is in frame
            // pixels and is not scaled. The reverse order would multiply the offset by mScale.
            mMatrix.setScale(mScale, mScale);
            mMatrix.postTranslate(mOffX, mOffY);
            c.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        }
        return out;
    }

    private void center() {
        if (mBitmap != null) {
            // Example: with a 320-wide frame, a 400-wide bitmap and scale 1, mOffX = (320 - 400) /
            // 2 = -40, so 40 px are cut off on each side.
            mOffX = (mCropW - mBitmap.getWidth() * mScale) / 2f;
            mOffY = (mCropH - mBitmap.getHeight() * mScale) / 2f;
        }
        invalidate();
    }

    /**
     * View pixels per frame pixel: the frame fits the view with a margin.
     */
    private float viewFactor() {
        // Before setCropSize() the sizes are 0; returning 1 avoids dividing by zero in onDraw()
        // and in drag handling.
        if (mCropW <= 0 || mCropH <= 0) {
            return 1f;
        }
        // Example: a 1000x800 view and a 320x240 frame give min(3.125, 3.333) * 0.9 = 2.8125 view
        // px per frame px.
        return FRAME_MARGIN * Math.min(getWidth() / (float) mCropW, getHeight() / (float) mCropH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float factor = viewFactor();
        // These values centre the frame in the view; they are recomputed on every draw, so a
        // resize needs no extra handling.
        float left = (getWidth() - mCropW * factor) / 2f;
        float top = (getHeight() - mCropH * factor) / 2f;
        mFrame.set(left, top, left + mCropW * factor, top + mCropH * factor);
        if (mBitmap != null) {
            mMatrix.setScale(mScale * factor, mScale * factor);
            // Frame coordinates become view coordinates by multiplying by the factor and then
            // adding the frame's top-left corner. The image scale is multiplied by the same factor
            // so both stay in step.
            mMatrix.postTranslate(left + mOffX * factor, top + mOffY * factor);
            canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        }
        // The four rectangles shade everything outside the frame without overlapping it. They are
        // drawn after the bitmap, so the image parts that the crop will drop appear dimmed.
        canvas.drawRect(0, 0, getWidth(), mFrame.top, mShadePaint);
        canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShadePaint);
        canvas.drawRect(mFrame, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector must see every event, including ACTION_DOWN, to track the pointers for a
        // pinch.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The check skips moves during a pinch. The step is divided by the factor because
                // the offset is kept in frame pixels: at factor 2.8125, a 28 px finger move shifts
                // the image by about 10 frame px.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    float factor = viewFactor();
                    mOffX += (event.getX() - mLastX) / factor;
                    mOffY += (event.getY() - mLastY) / factor;
                    invalidate();
                }
                // The last position is updated even when no move is applied, so the first
                // single-finger move after a pinch starts from the current finger position.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays goes on moving the image from where it is
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                break;
            default:
                break;
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }
}
