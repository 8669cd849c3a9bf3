/*
 * Draws the current frame of a Scene fitted into the view and turns touches into edits of its
 * units. computeMatrix() runs again on every draw and every touch, so the scene-to-view matrix,
 * its inverse and the scale shared with AbstractHandler always follow the current sizes. A gesture
 * goes from startDrag(), which picks a handle of the selected unit, a joint of any unit or a unit
 * to select, to drag(), which applies each move. Up or cancel then writes one undo step if
 * anything changed and clears the drag state. Offscreen instances ignore touch and never draw
 * handles; makeBitmapFromCurrentFrame() renders the scene into a bitmap without the view matrix.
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
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

/**
 * The scene canvas: draws the background and every unit of the current frame, fitted into the
 * view. In the editor a tap selects a unit (its handles appear), dragging a handle moves, turns
 * or scales the unit and dragging a joint moves that joint.
 */
public class StickmanView extends View {
    /**
     * The slop is in view pixels; startDrag() divides it by mScale, so the finger tolerance looks
     * the same at every zoom.
     */
    private static final float TOUCH_SLOP = 20f;

    /**
     * Draws a thin border around the scene; makeBitmapFromCurrentFrame() turns it off for the
     * length of its render.
     */
    public boolean mDrawBound = true;
    public float mDefaultMultiplier = 1f;

    private final boolean mOffscreen;
    private Scene mScene;
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    /**
     * View pixels per scene unit, written by computeMatrix().
     */
    private float mScale = 1f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private Unit mSelected;
    /**
     * Only one of mDragHandler and mDragUnit is set by a gesture; both are cleared on up or
     * cancel.
     */
    private AbstractHandler mDragHandler;
    private Unit mDragUnit;
    /**
     * Holds every point of mDragUnit that sits exactly on the grabbed joint, so joints sharing a
     * position move together.
     */
    private final List<UPoint> mDragJoint = new ArrayList<UPoint>();
    /**
     * Set by any applied move; on release it decides whether an undo step is written.
     */
    private boolean mChanged;

    public StickmanView(Context context) {
        this(context, false);
    }

    public StickmanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOffscreen = false;
    }

    /** offscreen: no editor handles, no touch; for makeBitmapFromCurrentFrame (export, thumbnails) and the preview. */
    public StickmanView(Context context, boolean offscreen) {
        super(context);
        mOffscreen = offscreen;
    }

    public void setScene(Scene scene) {
        mScene = scene;
        mSelected = null;
        invalidate();
    }

    public Scene getScene() {
        return mScene;
    }

    public void onItemPresenceChanged(Unit unit, boolean added) {
        // A newly added unit becomes selected. Removing the selected unit clears the selection,
        // and any other removal only redraws.
        if (added && unit != null) {
            select(unit);
        } else if (unit == mSelected) {
            select(null);
        }
        invalidate();
    }

    public void select(Unit unit) {
        // The old unit is unselected only when a different unit replaces it, so selecting the same
        // unit again never calls unselect() on it.
        if (mSelected != null && mSelected != unit) {
            mSelected.unselect();
        }
        mSelected = unit;
        if (unit != null) {
            unit.select();
        }
        invalidate();
    }

    private void computeMatrix() {
        float w = mScene.mSize.w;
        float h = mScene.mSize.h;
        // Uniform fit: a 640x480 scene in a 1080x1920 view gives min(1.6875, 4.0) = 1.6875. The
        // translation then centres it: x = (1080 - 1080) / 2 = 0 and y = (1920 - 810) / 2 = 555.
        mScale = Math.min(getWidth() / w, getHeight() / h);
        mMatrix.reset();
        mMatrix.postScale(mScale, mScale);
        mMatrix.postTranslate((getWidth() - w * mScale) / 2f, (getHeight() - h * mScale) / 2f);
        // toScene() maps touches with this inverse, so it reflects whichever computeMatrix() call
        // ran last.
        mMatrix.invert(mInverse);
        // The scale is stored in a static field of AbstractHandler, which every instance shares
        // and which the last view to compute its matrix overwrites.
        AbstractHandler.sSceneMatrixMult = mScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(StickmanApp.AppSettings.DEFAULT_EDITOR_BG_COLOR);
        // Without a scene, or before layout gives the view a width, only the editor background is
        // painted.
        if (mScene == null || getWidth() == 0) {
            return;
        }
        computeMatrix();
        canvas.save();
        canvas.concat(mMatrix);
        drawScene(canvas, !mOffscreen);
        canvas.restore();
    }

    private void drawScene(Canvas canvas, boolean editor) {
        // The clip keeps units that reach past the scene's edges from being drawn outside it.
        RectF sceneRect = new RectF(0, 0, mScene.mSize.w, mScene.mSize.h);
        canvas.save();
        canvas.clipRect(sceneRect);
        canvas.drawColor(Color.WHITE);
        Bitmap bg = BackgroundBitmapsHeap.getInstance().get(mScene.mBackground);
        // Offscreen renders always include the background. In the editor it is drawn when the
        // settings are missing or mShowBg is on.
        if (bg != null && (!editor || StickmanApp.getSettings() == null || StickmanApp.getSettings().mShowBg)) {
            canvas.drawBitmap(bg, null, sceneRect, mPaint);
        }
        // Units are painted in list order, so later units cover earlier ones; the selected unit's
        // handles come last and sit on top.
        for (Unit u : mScene.currentFrame().getUnits()) {
            u.getDrawer().draw(canvas);
        }
        if (editor && mSelected != null) {
            for (AbstractHandler h : mSelected.getHandlers()) {
                h.getDrawer().draw(canvas);
            }
        }
        // Restoring the canvas drops the clip before the border is drawn, so the half of the
        // stroke outside the scene is not cut away.
        canvas.restore();
        if (mDrawBound) {
            mPaint.setStyle(Paint.Style.STROKE);
            // The canvas is scaled by mScale, so 2 / mScale gives a border 2 view pixels wide. The
            // style is set back to FILL because the same paint draws the background bitmap.
            mPaint.setStrokeWidth(2f / mScale);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawRect(sceneRect, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

    /** The current frame as a bitmap of the scene size times multiplier. */
    public Bitmap makeBitmapFromCurrentFrame(float multiplier) {
        // Example: a 640x480 scene at multiplier 0.25 gives 160x120. Math.max keeps at least 1 px
        // on each side when the multiplier is tiny.
        int w = Math.max(1, Math.round(mScene.mSize.w * multiplier));
        int h = Math.max(1, Math.round(mScene.mSize.h * multiplier));
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.scale(multiplier, multiplier);
        // The border flag is saved and restored so exported frames never have a border, while the
        // on-screen setting is left as it was.
        boolean bound = mDrawBound;
        mDrawBound = false;
        drawScene(c, false);
        mDrawBound = bound;
        return bm;
    }

    /** Scene coordinates of a view point. */
    public float[] toScene(float x, float y) {
        // Before the first draw or touch the inverse is still the identity, so points come back
        // unchanged.
        float[] pt = {x, y};
        mInverse.mapPoints(pt);
        return pt;
    }

    /** View coordinates of a scene point. */
    public float[] toView(float x, float y) {
        // When there is no scene or no layout, the matrix from the last computation, or the
        // identity, is used.
        if (mScene != null && getWidth() > 0) {
            computeMatrix();
        }
        float[] pt = {x, y};
        mMatrix.mapPoints(pt);
        return pt;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScene == null || mOffscreen) {
            return false;
        }
        // Recomputing here keeps the touch-to-scene mapping right even if no draw has run since
        // the last resize.
        computeMatrix();
        float[] p = toScene(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(p[0], p[1]);
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(p[0], p[1]);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // One undo step per gesture, and only if something moved; a tap that only selects
                // writes none.
                if (mChanged) {
                    mScene.writeUndo();
                }
                mDragHandler = null;
                mDragUnit = null;
                mDragJoint.clear();
                mChanged = false;
                return true;
            default:
                // Returning true for any other action keeps the rest of the gesture flowing to
                // this view.
                return true;
        }
    }

    private void startDrag(float x, float y) {
        if (mSelected != null) {
            AbstractHandler nearest = null;
            // Handles are tested at the exact scene point with zero slop. When several contain it,
            // the one whose base point is closest wins, and grabbing a handle keeps the current
            // selection.
            for (AbstractHandler h : mSelected.getHandlers()) {
                if (h.contains(x, y, 0) && (nearest == null
                        || h.getBasePoint().distanceTo(x, y) < nearest.getBasePoint().distanceTo(x, y))) {
                    nearest = h;
                }
            }
            if (nearest != null) {
                mDragHandler = nearest;
                return;
            }
        }
        // Example: at mScale 2 the 20 px slop becomes 10 scene units.
        float slop = TOUCH_SLOP / mScale;
        UPoint nearest = null;
        for (Unit u : mScene.currentFrame().getUnits()) {
            for (UPoint pt : u.getPoints()) {
                // The comparison is strict, so among joints at equal distance the first one found
                // is kept.
                if (pt.distanceTo(x, y) < slop && (nearest == null || pt.distanceTo(x, y) < nearest.distanceTo(x, y))) {
                    nearest = pt;
                }
            }
        }
        if (nearest != null) {
            mDragUnit = nearest.getOwnUnit();
            // Coincident joints are matched by exact float equality of their coordinates, so
            // points only close to each other are not gathered.
            for (UPoint pt : mDragUnit.getPoints()) {
                if (pt.x == nearest.x && pt.y == nearest.y) {
                    mDragJoint.add(pt);
                }
            }
            select(mDragUnit);
            return;
        }
        Unit hit = null;
        // The loop keeps the last hit in list order, which is the unit drawn on top. When nothing
        // is hit, select(null) clears the selection.
        for (Unit u : mScene.currentFrame().getUnits()) {
            if (u.contains(x, y, slop)) {
                hit = u;
            }
        }
        select(hit);
    }

    private void drag(float x, float y) {
        if (mDragHandler != null) {
            // The handle is moved by its own base point to the touch position in scene units.
            mDragHandler.move(mDragHandler.getBasePoint(), x, y);
            mChanged = true;
        } else if (mDragUnit != null) {
            for (UPoint pt : mDragJoint) {
                mDragUnit.move(pt, x, y);
            }
            // The joint change leaves the unit's handles where they were, so they are placed again
            // to follow the moved joints.
            mDragUnit.placeHandlers(null);
            mChanged = true;
        }
        invalidate();
    }
}
