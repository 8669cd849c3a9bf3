/*
 * Models one drawable object on a frame as an ordered list of points: the first is the base, and
 * the last carries the optional head. Transform methods edit the points in place and then
 * recompute the cached bounding box, which contains, the handle layout and head sizing read.
 * Selecting builds three handles positioned from that box. copy makes a per-frame duplicate with
 * the same mId, and toXml and fromXml write and read the unit element.
 */
package ru.prinoto.stickman.units;

import android.graphics.Color;
import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.StickDrawer;

/**
 * A scene object on one frame: its points (the first is the base point), looks and handles.
 * The same object on other frames is a copy with the same mId.
 */
public class Unit {
    /**
     * Shared by the copies of this object on other frames; copy and fromXml carry it over.
     */
    public int mId;
    public UnitsFactory.TYPE mType = UnitsFactory.TYPE.STICK;
    public int mColor = Color.BLACK;
    /**
     * Stroke width in scene pixels; scale never lets it drop below 1.
     */
    public float mWidth = 6;
    /**
     * Zero or less means no head. Above zero, StickDrawer fills a circle of this radius at the
     * last point, and the bounding box grows to include it.
     */
    public float mHeadRadius;
    /** Full name of the catalogue item the unit came from, or null. */
    public String mItemName;

    protected Frame mFrame;
    protected UPoint mBasePoint;
    /**
     * Two corners, minimum then maximum; null until first requested.
     */
    protected UPoint[] mBoundingBox;
    protected AbstractDrawer mUnitDrawer;

    private final List<UPoint> mPoints = new ArrayList<UPoint>();
    private final List<AbstractHandler> mHandlers = new ArrayList<AbstractHandler>();
    private boolean mSelected;

    public Unit(Frame frame) {
        mFrame = frame;
    }

    public void addPoint(UPoint p) {
        // The first point added becomes the base point, which the move handle sits on; point ids
        // then equal their index in mPoints.
        if (mPoints.isEmpty()) {
            p.setBase(true);
            mBasePoint = p;
        }
        p.setId(mPoints.size());
        p.setOwnUnit(this);
        mPoints.add(p);
    }

    public List<UPoint> getPoints() {
        return mPoints;
    }

    public UPoint getBasePoint() {
        return mBasePoint;
    }

    public Frame getFrame() {
        return mFrame;
    }

    public UPoint[] getBoundingBox() {
        // Built on first use. After that, only methods that call updateBoundingBox refresh it, so
        // coordinates set directly on a UPoint leave it stale until that call.
        if (mBoundingBox == null) {
            updateBoundingBox();
        }
        return mBoundingBox;
    }

    public UPoint getCenter() {
        UPoint[] bb = getBoundingBox();
        return new UPoint((bb[0].x + bb[1].x) / 2f, (bb[0].y + bb[1].y) / 2f);
    }

    public void updateBoundingBox() {
        calculateBoundingBox();
    }

    public void calculateBoundingBox() {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (UPoint p : mPoints) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // With no points the loops leave the extreme sentinel values, so the box is reset to a
        // single corner at 0,0.
        if (mPoints.isEmpty()) {
            minX = minY = maxX = maxY = 0;
        }
        // Example: points (0,0) and (10,20) with head radius 5 give the corners (0,0) and (15,25).
        UPoint head = mPoints.isEmpty() ? null : mPoints.get(mPoints.size() - 1);
        if (head != null && mHeadRadius > 0) {
            minX = Math.min(minX, head.x - mHeadRadius);
            minY = Math.min(minY, head.y - mHeadRadius);
            maxX = Math.max(maxX, head.x + mHeadRadius);
            maxY = Math.max(maxY, head.y + mHeadRadius);
        }
        mBoundingBox = new UPoint[] {new UPoint(minX, minY), new UPoint(maxX, maxY)};
    }

    /**
     * Moves one point (a joint) to x, y.
     */
    public void move(UPoint point, float x, float y) {
        point.x = x;
        point.y = y;
        updateBoundingBox();
    }

    /**
     * Moves the whole unit so that point lands on newx, newy; with placeHandlers its handles
     * follow. Returns where the point ended up.
     */
    public float[] moveUnit(UPoint point, float newx, float newy, boolean placeHandlers) {
        // Example: a point at (3,4) moved to (10,10) shifts every point by 7, 6. The point ends
        // exactly on the target, which is returned.
        translate(newx - point.x, newy - point.y);
        if (placeHandlers) {
            placeHandlers(null);
        }
        return new float[] {point.x, point.y};
    }

    public void translate(float dx, float dy) {
        for (UPoint p : mPoints) {
            p.x += dx;
            p.y += dy;
        }
        updateBoundingBox();
    }

    /**
     * The angle is in radians about cx, cy; with the screen y axis pointing down, a positive angle
     * turns clockwise. Width and head radius are unchanged.
     */
    public void rotate(float cx, float cy, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (UPoint p : mPoints) {
            float dx = p.x - cx;
            float dy = p.y - cy;
            p.x = (float) (cx + dx * cos - dy * sin);
            p.y = (float) (cy + dx * sin + dy * cos);
        }
        updateBoundingBox();
    }

    /**
     * Scales point distances from cx, cy. The head radius scales freely, but the width is floored
     * at 1; for example, width 6 with factor 0.1 becomes 1, not 0.6.
     */
    public void scale(float cx, float cy, float factor) {
        for (UPoint p : mPoints) {
            p.x = cx + (p.x - cx) * factor;
            p.y = cy + (p.y - cy) * factor;
        }
        mHeadRadius *= factor;
        mWidth = Math.max(1f, mWidth * factor);
        updateBoundingBox();
    }

    /**
     * Drops the handles and removes this unit from its frame's unit list; a unit without a frame
     * only loses its handles.
     */
    public void deleteItself() {
        removeHandlers();
        if (mFrame != null) {
            mFrame.getUnits().remove(this);
        }
    }

    public void select() {
        mSelected = true;
        ensureHandlers();
    }

    public void unselect() {
        mSelected = false;
        removeHandlers();
    }

    public AbstractDrawer getDrawer() {
        if (mUnitDrawer == null) {
            mUnitDrawer = new StickDrawer(this);
        }
        return mUnitDrawer;
    }

    /**
     * Creates the move, rotate and scale handles only once, so repeated selects reuse them, and
     * then repositions them.
     */
    public void ensureHandlers() {
        if (mHandlers.isEmpty()) {
            mHandlers.add(new MoveHandler(mFrame, this));
            mHandlers.add(new RotateHandler(mFrame, this));
            mHandlers.add(new ScaleHandler(mFrame, this));
        }
        placeHandlers(null);
    }

    public void removeHandlers() {
        mHandlers.clear();
    }

    public List<AbstractHandler> getHandlers() {
        return mHandlers;
    }

    /**
     * Puts the move handle on the base point, the rotate handle above the unit and the scale
     * handle at its lower right corner; skip (the handle being dragged) stays where it is.
     */
    public void placeHandlers(AbstractHandler skip) {
        // The move handle reads mBasePoint, so the unit needs at least one point before its
        // handles are placed.
        UPoint[] bb = getBoundingBox();
        for (AbstractHandler h : mHandlers) {
            if (h == skip) {
                continue;
            }
            UPoint p = h.getBasePoint();
            if (h instanceof MoveHandler) {
                p.x = mBasePoint.x;
                p.y = mBasePoint.y;
            } else if (h instanceof RotateHandler) {
                p.x = (bb[0].x + bb[1].x) / 2f;
                p.y = bb[0].y - AbstractHandler.DEF_OFFSET / 2f;
            } else {
                // Any handle that is neither move nor rotate goes beyond the lower right corner.
                p.x = bb[1].x + AbstractHandler.DEF_OFFSET / 2f;
                p.y = bb[1].y + AbstractHandler.DEF_OFFSET / 2f;
            }
            h.updateBoundingBox();
        }
    }

    public boolean isHandler() {
        return false;
    }

    public Unit getControlled() {
        return this;
    }

    /** A stick has no slave points to show or hide. */
    public void exposeSlavePoint(boolean expose) {
    }

    /** A stick is never detached from anything. */
    public boolean isStraying() {
        return false;
    }

    /** A stick has nothing to attach to. */
    public boolean attemptAttach() {
        return false;
    }

    public boolean contains(float x, float y, float slop) {
        UPoint[] bb = getBoundingBox();
        // The box is widened by slop on every side; for example, box (0,0)-(10,10) with slop 4
        // accepts x = -3.
        return x >= bb[0].x - slop && x <= bb[1].x + slop && y >= bb[0].y - slop && y <= bb[1].y + slop;
    }

    public Unit copy(Frame frame) {
        // The copy gets fresh UPoints, so moving it leaves this frame untouched. Handles,
        // selection and drawer are not carried over; they are rebuilt on demand.
        Unit u = new Unit(frame);
        u.mId = mId;
        u.mType = mType;
        u.mColor = mColor;
        u.mWidth = mWidth;
        u.mHeadRadius = mHeadRadius;
        u.mItemName = mItemName;
        for (UPoint p : mPoints) {
            u.addPoint(new UPoint(p.x, p.y));
        }
        return u;
    }

    public void toXml(StringBuilder sb) {
        // %08x writes the colour as eight hex digits, alpha first, which Color.parseColor in
        // fromXml reads back.
        sb.append(String.format(Locale.US, "<unit id=\"%d\" type=\"%s\" color=\"#%08x\" width=\"%s\"",
                mId, mType.name(), mColor, fmt(mWidth)));
        if (mHeadRadius > 0) {
            sb.append(" head=\"").append(fmt(mHeadRadius)).append('"');
        }
        if (!TextUtils.isEmpty(mItemName)) {
            sb.append(" item=\"").append(mItemName).append('"');
        }
        sb.append('>');
        for (UPoint p : mPoints) {
            sb.append("<p x=\"").append(fmt(p.x)).append("\" y=\"").append(fmt(p.y)).append("\"/>");
        }
        sb.append("</unit>\n");
    }

    private static String fmt(float v) {
        // Whole values drop the fraction; for example, 6 gives "6" and 2.5 gives "2.50".
        return v == (int) v ? Integer.toString((int) v) : String.format(Locale.US, "%.2f", v);
    }

    /**
     * Reads a unit element, its points shifted by dx, dy.
     */
    public static Unit fromXml(Element e, Frame frame, float dx, float dy) {
        // Both the factory and TYPE.valueOf throw IllegalArgumentException for an unknown type
        // name, and the factory also refuses HANDLER.
        Unit u = UnitsFactory.create(e.getAttribute("type"), frame);
        u.mType = UnitsFactory.TYPE.valueOf(e.getAttribute("type"));
        if (e.hasAttribute("id")) {
            u.mId = Integer.parseInt(e.getAttribute("id"));
        }
        if (e.hasAttribute("color")) {
            u.mColor = Color.parseColor(e.getAttribute("color"));
        }
        if (e.hasAttribute("width")) {
            u.mWidth = Float.parseFloat(e.getAttribute("width"));
        }
        if (e.hasAttribute("head")) {
            u.mHeadRadius = Float.parseFloat(e.getAttribute("head"));
        }
        if (e.hasAttribute("item")) {
            u.mItemName = e.getAttribute("item");
        }
        // getElementsByTagName finds p elements at any depth in document order, which becomes
        // point order, and each point is offset by dx, dy.
        NodeList ps = e.getElementsByTagName("p");
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            u.addPoint(new UPoint(Float.parseFloat(p.getAttribute("x")) + dx,
                    Float.parseFloat(p.getAttribute("y")) + dy));
        }
        u.updateBoundingBox();
        return u;
    }
}
