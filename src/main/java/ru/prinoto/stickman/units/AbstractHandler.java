/*
 * Base for on-screen handles that drive another unit: each handle is a one-point Unit, and moving
 * it is turned into a change of mControlled through the abstract translateControlledUnit. move
 * passes the point's offset and moveUnit passes zero offsets. Lifecycle and attachment calls go on
 * to the controlled unit. The box is a square around the base point, sized by DEF_OFFSET and the
 * shared sSceneMatrixMult.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.EnvUtils;
import com.zalivka.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.HandlerDrawer;

public abstract class AbstractHandler extends Unit {

    public static final int DEF_OFFSET = EnvUtils.isTablet() ? 80 : 80;
    protected Unit mControlled;
    public boolean mIsVisible = true;

    public static float sSceneMatrixMult = 1;

    public AbstractHandler(Frame frame) {
        super(frame);
    }

    static {
        // Runs once when the class is initialised and needs StickmanApp.sInstance to exist
        // already, since the three handle bitmaps are decoded from its resources.
        RotateHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.handler_rotate);
        ScaleHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.handler_scale);
        MoveHandler.sHandlerBm = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.handler_move);
    }

    @Override
    public void deleteItself() {

    }

    /**
     * Gives the handle one fixed base point at the origin with id 0 before the bounding box is
     * updated, since calculateBoundingBox builds its box around getBasePoint.
     */
    protected void init() {
        UPoint newPoint = new UPoint(0, 0);
        newPoint.mFixed = true;
        newPoint.setId(0);
        newPoint.setBase(true);
        newPoint.setOwnUnit(this);
        addPoint(newPoint);
        updateBoundingBox();

        mType = UnitsFactory.TYPE.HANDLER;
    }

    @Override
    public float[] moveUnit(UPoint point, float newx, float newy, boolean placeHandlers){
        // The caller's placeHandlers flag is not passed on; false is always used. The controlled
        // unit is then updated with a zero offset.
        float[] realCoords = super.moveUnit(point, newx, newy, false);
        translateControlledUnit(0, 0);
        return realCoords;
    }


    abstract protected void translateControlledUnit(float offx, float offy);

    @Override
    public void move(UPoint point, float x, float y) {
        // Offsets are taken before super.move, so they measure the step from the old position;
        // moving from (10, 10) to (15, 7) gives (5, -3).
        float offsx = x - point.x;
        float offsy = y - point.y;

        super.move(point, x, y);

        translateControlledUnit(offsx, offsy);
    }

    @Override
    public void calculateBoundingBox() {
        // Half the side of the box is 80 / sSceneMatrixMult / 1.5 before screen scaling, so a
        // multiplier of 2 gives about 26.7, a third of DEF_OFFSET.
        float off = ScrProps.scale(DEF_OFFSET / sSceneMatrixMult / 1.5f);
        UPoint p = getBasePoint();
        mBoundingBox = new UPoint[] {
                new UPoint(p.x - off, p.y - off),
                new UPoint(p.x + off, p.y + off)
        };
    }


    abstract public Bitmap getBitmap();

    protected float[] getControlledCenter() {
        UPoint p = mControlled.getCenter();
        return new float[] {p.x, p.y};
    }

    public Unit getOwner() {
        return mControlled;
    }

    @Override
    public void select() {
    }

    @Override
    public void unselect() {
    }

    @Override
    public AbstractDrawer getDrawer() {
        if (mUnitDrawer == null) {
            mUnitDrawer = new HandlerDrawer(this);
        }

        return mUnitDrawer;
    }

    @Override
    public void ensureHandlers() {
        // None of the forwarding methods checks mControlled for null, so it must be set before any
        // of them runs.
        mControlled.ensureHandlers();
    }

    @Override
    public void removeHandlers() {
        mControlled.removeHandlers();
    }

    @Override
    public boolean isHandler() {
        return true;
    }

    @Override
    public Unit getControlled() {
        return mControlled;
    }

    @Override
    public void exposeSlavePoint(boolean expose) {
        mControlled.exposeSlavePoint(expose);
    }

    @Override
    public boolean isStraying() {
        return mControlled.isStraying();
    }

    @Override
    public boolean attemptAttach() {
        return mControlled.attemptAttach();
    }

    /**
     * Replaces every point with basePoint and makes it the base. Unlike init, it sets neither the
     * fixed flag nor the id, and it does not update the bounding box.
     */
    public void setBasePoint(UPoint basePoint) {
        basePoint.setBase(true);
        basePoint.setOwnUnit(this);
        getPoints().clear();
        getPoints().add(basePoint);
        mBasePoint = basePoint;
    }



}
