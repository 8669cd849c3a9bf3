/*
 * Holds one mutable point position, plus the index, base flag and owning unit that Unit.addPoint
 * assigns to it.
 */
package ru.prinoto.stickman.units;

/**
 * One point of a Unit, in scene pixels.
 */
public class UPoint {
    public float x;
    public float y;
    public boolean mFixed;
    private int mId;
    private boolean mBase;
    private Unit mOwnUnit;

    public UPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setBase(boolean base) {
        mBase = base;
    }

    public void setOwnUnit(Unit unit) {
        mOwnUnit = unit;
    }

    public Unit getOwnUnit() {
        return mOwnUnit;
    }

    /**
     * Euclidean distance; for example, from (0,0) to (3,4) it is 5.
     */
    public float distanceTo(float px, float py) {
        return (float) Math.hypot(px - x, py - y);
    }
}
