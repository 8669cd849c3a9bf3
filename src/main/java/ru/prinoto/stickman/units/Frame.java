package ru.prinoto.stickman.units;

import java.util.ArrayList;
import java.util.List;

/**
 * One key frame of a scene: the units as they stand on it.
 */
public class Frame {
    private final List<Unit> mUnits = new ArrayList<Unit>();

    public List<Unit> getUnits() {
        return mUnits;
    }

    /**
     * Sets the unit's back-reference to this frame, so units should be added here rather than
     * straight into the list.
     */
    public void addUnit(Unit u) {
        u.mFrame = this;
        mUnits.add(u);
    }

    public Unit findUnit(int id) {
        for (Unit u : mUnits) {
            if (u.mId == id) {
                return u;
            }
        }
        return null;
    }

    public void updateBoundingBoxes() {
        for (Unit u : mUnits) {
            u.updateBoundingBox();
            for (AbstractHandler h : u.getHandlers()) {
                h.updateBoundingBox();
            }
        }
    }

    public Frame copy() {
        Frame f = new Frame();
        // The copies skip addUnit; u.copy(f) gets the new frame as its owner.
        for (Unit u : mUnits) {
            f.mUnits.add(u.copy(f));
        }
        return f;
    }

    /**
     * The frame at fraction t (0..1) of the way from this frame to next: units present on both
     * with the same number of points are interpolated, the others are kept as they are here.
     */
    public Frame interpolate(Frame next, float t) {
        // Works on a copy, so neither this frame nor next changes. With t = 0.25, x = 0 here and
        // 100 on next, the result is 25.
        Frame f = copy();
        for (Unit u : f.mUnits) {
            Unit to = next.findUnit(u.mId);
            // Units are matched by id and points by index. A missing unit or a different point
            // count keeps this frame's shape.
            if (to == null || to.getPoints().size() != u.getPoints().size()) {
                continue;
            }
            for (int i = 0; i < u.getPoints().size(); i++) {
                UPoint p = u.getPoints().get(i);
                UPoint q = to.getPoints().get(i);
                p.x += (q.x - p.x) * t;
                p.y += (q.y - p.y) * t;
            }
            u.mHeadRadius += (to.mHeadRadius - u.mHeadRadius) * t;
            u.updateBoundingBox();
        }
        return f;
    }

    public void toXml(StringBuilder sb) {
        sb.append("<frame>\n");
        for (Unit u : mUnits) {
            u.toXml(sb);
        }
        sb.append("</frame>\n");
    }
}
