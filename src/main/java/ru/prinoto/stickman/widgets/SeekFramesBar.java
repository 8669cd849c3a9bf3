/*
 * Draws a horizontal strip of frame markers for a Scene, one marker per frame index. The indices
 * are split into pages ("windows") of WINDOW_SIZE consecutive indices sized to the view width.
 * onLayout recomputes WINDOW_SIZE and, once a scene is set, rebuilds the windows through
 * updateFrames and refresh. refresh picks the window that holds the scene's current index and the
 * marker centres. A tap near a marker goes to setActiveFrameIndex, which turns the window slot
 * into an absolute frame index and reports it to the OnSeekBarChangeListener. nextPage and
 * prevPage move between windows. A double tap opens the range dialog when the host context
 * supports it.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.BuildType;
import com.zalivka.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.units.Scene;

public class SeekFramesBar extends ImageView {

    /**
     * Set in init so that a marker bitmap is centred vertically within the frame_navig_btn height.
     */
    protected int FRAMES_OFFSET_Y;

    protected final int FRAMES_OFFSET_X = ScrProps.scale(5);
    
    /**
     * Horizontal step between the left edges of neighbouring markers. It also sets how many
     * markers fit in a window.
     */
    protected int FRAMES_DISTANCE = ScrProps.scale(12); //TODO hardcode

    private int mActiveFrameIndex = 0;

    /**
     * Centre X of each slot in the current window, used for hit testing touches.
     */
    private int[] mIndexXes;

    private Bitmap mFrame, mFrameHl;

    protected Bitmap mFrameSel;

    private OnSeekBarChangeListener mCallback;

    /**
     * Consecutive index slices, for example 7 frames with WINDOW_SIZE 3 give [0,1,2], [3,4,5],
     * [6].
     */
    private List<int[]> mWindows = new LinkedList<>();

    private int[] mCurWindow;

    private int mCurWindowIndex;
    
    private GestureDetector mGestureDetector;

    /**
     * Stays 1 until the first onLayout measures the width.
     */
    protected int WINDOW_SIZE = 1;

    protected Paint mPaint = new Paint();

    protected Scene mScene;

    public boolean mAllowGestures = true;

    public void setScene(Scene scene) {
        mScene = scene;
        // The windows are not built here; the next onLayout builds them because updateOnLayout is
        // set.
        updateOnLayout = true;
    }

    public SeekFramesBar(Context context) {
        super(context);
        init(context);
    }

    public SeekFramesBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Loops frNum/WINDOW_SIZE+1 times so a partial last window is kept. With 7 frames and size 3,
     * i=2 gives [6]. With 6 frames, i=2 asks for 6..9, which clamps to empty and is skipped. Zero
     * frames leave mWindows empty.
     */
    public void updateFrames() {
        int frNum = mScene.getFramesNumber();
        int[] full = new int[frNum];

        for (int i=0; i<frNum; i++) {
            full[i] = i;
        }

        mWindows.clear();
        for (int i=0; i<frNum/WINDOW_SIZE+1; i++) {
            int[] sub = subarray(full, i*WINDOW_SIZE, (i+1)*WINDOW_SIZE);
            if (sub == null || sub.length == 0) {
                continue;
            }
            mWindows.add(sub);
        }
        invalidate();
    }
    
    /**
     * If no window holds the current index, mCurWindow stays null and mIndexXes keeps its old
     * values.
     */
    public void refresh() {
        updateFrames();

        int cur = mScene.getCurrentIndex();

        mCurWindow = null;
        for (int i=0; i<mWindows.size(); i++) {
            int[] window = mWindows.get(i);
            if (contains(window, cur)) {
                mCurWindow = window;
                mCurWindowIndex = i;
                break;
            }
        }

        if (mCurWindow != null) {
            mIndexXes = new int[mCurWindow.length];

            for (int i=0; i<mIndexXes.length; i++) {
                // Slot i is below WINDOW_SIZE here, so the modulo leaves i unchanged. With an
                // offset of 5, a step of 12 and a 10-pixel selected bitmap, slot 2 is centred at
                // 5+24+5=34.
                int x = FRAMES_OFFSET_X + i%WINDOW_SIZE*FRAMES_DISTANCE + mFrameSel.getWidth()/2;
                mIndexXes[i] = x;
            }

            mActiveFrameIndex = mScene.getCurrentIndex();
            // setActiveFrameIndex takes a window-relative position and adds mCurWindow[0] back.
            setActiveFrameIndex(mActiveFrameIndex - mCurWindow[0], false);
        }
    }

    protected void init(final Context context) {
        mPaint.setAntiAlias(true);

        try {
            mFrameSel = BitmapFactory.decodeResource(getResources(), R.drawable.frame_sel);
            mFrame = BitmapFactory.decodeResource(getResources(), R.drawable.frame);
            mFrameHl = BitmapFactory.decodeResource(getResources(), R.drawable.frame_hl);
            FRAMES_OFFSET_Y = (int) ((getResources().getDimension(com.animationcartoon.drawcartoon.animationmaker.animation3d.R.dimen.frame_navig_btn) - mFrame
                    .getHeight()) / 2f);
            
            // Double-tap handling is only set up when the hosting context implements IRangeDialog
            // and BuildType.isKDDI() is false.
            if (context instanceof IRangeDialog && !BuildType.isKDDI()) {
                mGestureDetector = new GestureDetector(getContext(), new SeekBarGestureListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean updateOnLayout = true;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Width minus both margins, divided by the step and floored, with at least 1. For example,
        // width 300, offset 5 and step 12 give 290/12 = 24 markers.
        int space = getWidth() - FRAMES_OFFSET_X*2;
        WINDOW_SIZE = (int) (space / (float) FRAMES_DISTANCE);
        WINDOW_SIZE = WINDOW_SIZE == 0 ? 1 : WINDOW_SIZE;

        if (mScene != null && updateOnLayout && !isInEditMode()) {
            // refresh calls updateFrames itself as well, so the windows are rebuilt twice per
            // layout.
            updateFrames();
            refresh();
        }
    }

    private class SeekBarGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    break;

                case MotionEvent.ACTION_DOWN:

                    // Opens the range dialog only when the tap lands within the hit tolerance of a
                    // marker.
                    int nearest = findNearestIndexByX((int) event.getX(0));
                    if (nearest == -1) {
                        return false;
                    }
                    ((IRangeDialog) getContext()).showRangeDialog(mScene, new Bundle());
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
    }

    /**
     * Returns a window slot, not an absolute frame, or -1 when nothing lies within 20 pixels. With
     * centres [11,23,35] and x=26 the differences are 15, 3 and 9, giving slot 1. x=60 gives a
     * minimum of 25 and so -1. On a tie the earlier slot wins.
     */
    private int findNearestIndexByX(int x) {
        int minDiff = Integer.MAX_VALUE;
        int nearestIndex = -1;
        for (int i=0; i< mIndexXes.length; i++) {
            int curDiff = Math.abs(mIndexXes[i]-x);
            if ( curDiff < minDiff) {
                nearestIndex = i;
                minDiff = curDiff;
            }
        }
        
        if (minDiff > 20) {
            nearestIndex = -1;
        }
        
        return nearestIndex;
    }
    
    /**
     * index = 0 sets activeFrameIndex to mCurWindow[0];
     */
    public void setActiveFrameIndex(int index, boolean notifyClient) {
        // Adds the window's first absolute index, for example window [24..47] with index 3 gives
        // 27. Without a window the value is taken as absolute.
        if (mCurWindow != null) {
            mActiveFrameIndex = mCurWindow[0]+index;
        } else {
            mActiveFrameIndex = index;
        }

        if (mCallback != null) {
            // notifyClient is passed on as the listener's fromUser flag.
            mCallback.onProgressChanged(this, mActiveFrameIndex, notifyClient);
        }
        
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (isInEditMode()) {
            return;
        }

        drawFrames(canvas);
    }

    private void drawFrames(Canvas canvas) {
        if (mScene == null) {
            return;
        }

        if (mCurWindow == null) {
            // Falls back to the first window, which needs mWindows to be non-empty.
            mCurWindow = mWindows.get(0);
        }

        for (int i=0; i<mCurWindow.length; i++) {
            // Windows are consecutive slices of WINDOW_SIZE, so this equals mCurWindow[i].
            int absIndex = mCurWindowIndex*WINDOW_SIZE+i;

            Bitmap bm;
            // The current frame takes priority over range highlighting.
            if (mScene.getCurrentIndex() == absIndex) {
                bm = mFrameSel;
            } else  {
                int[] range = mScene.getActiveRange();
                // Both ends of the active range are inclusive.
                boolean inRange = absIndex >= range[0] && absIndex <= range[1];
                bm = (inRange) ? mFrameHl : mFrame;
            }
            int x = FRAMES_OFFSET_X + FRAMES_DISTANCE * (i%WINDOW_SIZE);
            int y = FRAMES_OFFSET_Y;

            if (bm == mFrameHl) {
                mPaint.setColor(Color.BLUE);
                // Highlighted frames become a filled blue rectangle the size of the bitmap instead
                // of the bitmap itself.
                canvas.drawRect(x, y, x + bm.getWidth(), y + bm.getHeight(), mPaint);
            } else {
                canvas.drawBitmap(bm, x, y, mPaint);
            }
        }
    }

    public int[] activePointPosition() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        // Gives the screen position of the selected marker's centre. The current index modulo
        // WINDOW_SIZE is its slot, for example index 27 with size 24 is slot 3.
        pos[0] += FRAMES_OFFSET_X+FRAMES_DISTANCE * (mScene.getCurrentIndex()%WINDOW_SIZE) + mFrameSel.getWidth()/2;
        pos[1] += FRAMES_OFFSET_Y + mFrameSel.getHeight()/2;
        return pos;
    }

    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Gestures are tried first. Anything thrown by the detector is swallowed and the event
            // counts as consumed.
            if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        } catch (Throwable e) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

            invalidate();
            break;

            case MotionEvent.ACTION_DOWN:
            
            int nearest = findNearestIndexByX((int)event.getX());
            if (nearest == -1) {
                // Returning false on a missed ACTION_DOWN means Android sends no later events of
                // that gesture to this view.
                return false;
            }

            // nearest is a window slot, and setActiveFrameIndex turns it into an absolute frame.
            setActiveFrameIndex(nearest, true);
        }

        return true;
    }

    public void setOnSeekListener(OnSeekBarChangeListener listener) {
        mCallback = listener;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser);
    }
    
    private static int indexOf(int[] array, int valueToFind) {
        return indexOf(array, valueToFind, 0);
    }

    private boolean contains(int[] array, int valueToFind) {
        return indexOf(array, valueToFind) != -1;
    }

    /**
     * A null array gives -1, and a negative start is treated as 0.
     */
    private static int indexOf(int[] array, int valueToFind, int startIndex) {
        if (array == null) {
            return -1;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }

        for (int i = startIndex; i < array.length; i++) {
            if (valueToFind == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both bounds are clamped to the array, and an empty or reversed range gives a zero-length
     * array.
     */
    private static int[] subarray(int[] array, int startIndexInclusive, int endIndexExclusive) {
        if (array == null) {
            return null;
        }
        if (startIndexInclusive < 0) {
            startIndexInclusive = 0;
        }
        if (endIndexExclusive > array.length) {
            endIndexExclusive = array.length;
        }
        int newSize = endIndexExclusive - startIndexInclusive;
        if (newSize <= 0) {
            return new int[0];
        }

        int[] subarray = new int[newSize];
        System.arraycopy(array, startIndexInclusive, subarray, 0, newSize);
        return subarray;
    }

    public void nextPage() {
        if (mCurWindow == null) {
            return;
        }
        int index = mCurWindowIndex;
        // On the last window, the last slot is selected instead of moving on.
        if (index == mWindows.size()-1) {
            setActiveFrameIndex(mCurWindow.length-1, true);
        } else {
            mCurWindowIndex = index+1;
            mCurWindow = mWindows.get(index+1);
            setActiveFrameIndex(0, true);
        }
        // Rebuilding the windows afterwards does not change mCurWindowIndex, so the chosen page is
        // kept.
        updateFrames();
    }

    public void prevPage() {
        if (mCurWindow == null) {
            return;
        }
        int index = mCurWindowIndex;
        // On the first window this stays put and selects slot 0.
        mCurWindowIndex = index == 0 ? 0 : index-1;
        mCurWindow = mWindows.get( index == 0 ? 0 : index-1 );
        setActiveFrameIndex(0, true);
        updateFrames();
    }
}
