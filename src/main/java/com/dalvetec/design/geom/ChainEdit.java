/*
 * Lets a user drag one point of a chain of points and pulls nearby points along with a smooth
 * falloff. set loads the live points plus rest copies, onDown grabs the nearest point within a
 * zoom-scaled reach and builds influence branches, onMove places branch points relative to their
 * rest copies, and onUp in EUCLIDEAN mode eases the rest shape toward the edit. PARAMETRIC
 * measures influence as arc length along the chain on both sides of the grab, while EUCLIDEAN uses
 * straight distance from the touch. draw shows sampled dots colored by influence, and getPath
 * turns the edited points back into a path.
 */
package com.dalvetec.design.geom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class ChainEdit {

    /**
     * Influence is arc length along the chain, walked outward from the grabbed point on both
     * sides.
     */
    public static final int PARAMETRIC = 0;
    /**
     * Influence is straight-line distance from the touch to each rest point, held in one branch
     * over the whole chain.
     */
    public static final int EUCLIDEAN = 1;

    /**
     * Grab reach before zoom; onDown divides it by the global zoom, so it shrinks in world units
     * as that zoom grows.
     */
    public static final float TOUCH_SIZE = GuideLines.TOUCH_SIZE * 4;
    protected static final float STROKE_SIZE = 2f;

    public int editType = PARAMETRIC;
    /**
     * The grabbed point, which is one of the editPoints objects itself; null when nothing is in
     * reach, which makes onMove do nothing.
     */
    public Point adjust;
    private PointBranch leftBranch, rightBranch;
    private float prevX, prevY;
    private float downX, downY;
    /**
     * Set only by set(APath); set(List) leaves it as it was, and when true the parametric walk
     * wraps around the ends of the list.
     */
    private boolean closed = false;

    /**
     * Rest positions as copies, index-aligned with editPoints; EUCLIDEAN distances are measured
     * from these and onUp eases them.
     */
    List<Point> downPoints = new ArrayList<Point>();
    /**
     * Live points, the same objects passed to set(List), so edits move them in place.
     */
    List<Point> editPoints = new ArrayList<Point>();

    public ChainEdit(int editType) {
        this.editType = editType;
    }

    public void set(APath path) {
        closed = true;
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        PathMeasure pm = new PathMeasure(path, false);
        // Passes 2% of the measured length to getPoints, e.g. 10 for a 500-unit outline.
        float subs = pm.getLength() * 0.02f;
        List<Point> points = path.getPoints(subs);
        set(points);
    }

    public void set(List<Point> points) {
        // Clears any grab first, because existing branches hold references to the old points.
        destroy();
        editPoints.clear();
        downPoints.clear();
        for(Point p : points) {
            editPoints.add(p);
            downPoints.add(p.copy());
        }
    }

    /**
     * Linear nearest-point search: min starts at 0 but the first point always replaces it, and an
     * empty list leaves closest null so nothing is grabbed.
     */
    public void onDown(float x, float y) {
        destroy();

        List<Point> significantPoints = new ArrayList<Point>();
        for (int i = 0; i < editPoints.size(); i++) {
            significantPoints.add(editPoints.get(i));
        }
        Point closest = null;
        float min = 0;
        for (Point p : significantPoints) {
            float d = UsefulMethods.dist(x, y, p.x, p.y);
            if (closest == null || d < min) {
                closest = p;
                min = d;
            }
        }
        // For example, if TOUCH_SIZE were 160, at global zoom 2 only points closer than 80 are
        // grabbed.
        if (min < TOUCH_SIZE / Camera.getGlobalZoom()) {
            adjust = closest;
        }

        // Returns at once inside the call when no point was grabbed.
        createPointBranches(adjust, new Point(x, y));
        prevX = x;
        prevY = y;
        // The down position is the fixed origin of the drag; onMove measures the whole
        // displacement from it, not from the previous event.
        downX = x;
        downY = y;
    }

    public void onMove(float x, float y) {
        if (adjust != null) {
            float f = x - prevX;
            float f1 = y - prevY;
            // Drag vector from the down position: r is its length and an its angle.
            Line l2 = new Line(downX, downY, x, y);
            float r = l2.getLength();
            float an = l2.getAngle();
            // Projects backwards (angle plus pi) by the same length, putting the anchor on the far
            // side of the down point from the drag; bloat bends each point depending on where its
            // rest copy lies relative to this anchor.
            Point anchor = Line.project(new Point(downX, downY), r, (float) (an + Math.PI));
            if(leftBranch != null) {
                leftBranch.bloat(anchor, r, an);
            }
            if(rightBranch != null) {
                rightBranch.bloat(anchor, r, an);
            }
            prevX = x;
            prevY = y;
        }
    }

    /**
     * In EUCLIDEAN mode each rest point moves 20% toward its edited point (rest x 0, edited x 10
     * gives 2), so the next drag measures from a shape partly following the edit; PARAMETRIC
     * branches take fresh rest copies on every onDown instead.
     */
    public void onUp() {
        if(editType == EUCLIDEAN) {
            for (int i = 0; i < editPoints.size(); i++) {
                Point ep = editPoints.get(i);
                Point dp = downPoints.get(i);
                dp.x += (ep.x - dp.x) * 0.2f;
                dp.y += (ep.y - dp.y) * 0.2f;
            }
        }
    }

    /**
     * Drops the grab and branches but keeps the edited points.
     */
    public void destroy() {
        adjust = null;
        leftBranch = null;
        rightBranch = null;
    }

    public void draw(Canvas canvas, Paint stroke, Paint fill) {
        Matrix m = Camera.globalMatrix;
        List<Point> points = new ArrayList<Point>();
        List<Point> leftPoints = new ArrayList<Point>();
        List<Point> rightPoints = new ArrayList<Point>();
        int sp = 10;
        // The compound assignment truncates to int, so combined zoom 2.5 gives 25; results below
        // 10 are raised to 10. It sets roughly how many dots each list shows.
        sp *=  (Camera.getGlobalZoom() * Camera.getZoom());
        if(sp < 10) sp = 10;
        for (Point p : editPoints) {
            Point pt = new Point(p.x, p.y);
            pt.transform(m);
            // The grabbed point sits in every branch at influence 0 and the left check runs first,
            // so it is drawn as a left point at full highlight; branch points whose weight is 0 or
            // less are not drawn.
            if(leftBranch != null && leftBranch.points.contains(p)) {
                float influence = 1 - (Float)leftBranch.influences.get(leftBranch.points.indexOf(p)) / leftBranch.maxDistance;
                if(influence > 0) {
                    pt.pressure = influence;
                    leftPoints.add(pt);
                }
            } else if(rightBranch != null && rightBranch.points.contains(p)) {
                float influence = 1 - (Float)rightBranch.influences.get(rightBranch.points.indexOf(p)) / rightBranch.maxDistance;
                if(influence > 0) {
                    pt.pressure = influence;
                    rightPoints.add(pt);
                }
            } else {
                points.add(pt);
            }
        }

        if(leftPoints.isEmpty() && rightPoints.isEmpty()) {
            fill.setColor(Color.GRAY);
            fill.setAlpha(200);
            // Steps through the list so about sp dots appear: 200 points with sp 10 gives a step
            // of 20, and fewer points than sp gives step 1.
            int s = points.size() / sp;
            if(s < 1) s = 1;
            for (int i = 0; i < points.size(); i += s) {
                Point pt = points.get(i);
                float scale = 1f / Camera.getZoom();
                // Dot radius is half of this, an eighth of the guide touch size divided by the
                // view zoom.
                float r = (GuideLines.TOUCH_SIZE / 4f) * scale;
                stroke.setStrokeWidth(STROKE_SIZE * scale);
                canvas.drawCircle(pt.x, pt.y, r * 0.5f, fill);
            }
        } else {
            int s = leftPoints.size() / sp;
            if(s < 1) s = 1;
            for(int i = 0; i < leftPoints.size(); i+= s) {
                Point pt = leftPoints.get(i);
                fill.setColor(ColorUtils.interpolate(Color.GRAY, ThemeManager.getHighlightColor(), pt.pressure));
                fill.setAlpha(200);
                float scale = 1f / Camera.getZoom();
                float r = (GuideLines.TOUCH_SIZE / 4f) * scale;
                stroke.setStrokeWidth(STROKE_SIZE * scale);
                canvas.drawCircle(pt.x, pt.y, r * 0.5f * (1 + pt.pressure), fill);
            }
            s = rightPoints.size() / sp;
            if(s < 1) s = 1;
            for(int i = 0; i < rightPoints.size(); i+= s) {
                Point pt = rightPoints.get(i);
                fill.setColor(ColorUtils.interpolate(Color.GRAY, ThemeManager.getHighlightColor(), pt.pressure));
                fill.setAlpha(200);
                float scale = 1f / Camera.getZoom();
                float r = (GuideLines.TOUCH_SIZE / 4f) * scale;
                stroke.setStrokeWidth(STROKE_SIZE * scale);
                canvas.drawCircle(pt.x, pt.y, r * 0.5f * (1 + pt.pressure), fill);
            }
        }
    }

    /**
     * Each branch entry's influence is its distance from the grab, later weighed against
     * maxDistance to decide how far that point moves.
     */
    private void createPointBranches(Point adjust, Point touch) {
        if(adjust == null) return;
        if(editType == PARAMETRIC) {
            // Found by identity, since adjust is one of editPoints.
            int index = -1;
            for (int i = 0; i < editPoints.size(); i++) {
                Point pt = editPoints.get(i);
                if (pt == adjust) {
                    index = i;
                    break;
                }
            }
            leftBranch = new PointBranch(adjust);
            float startDistance = UsefulMethods.dist(adjust.x, adjust.y, touch.x, touch.y);
            // Distances start from the touch-to-point gap, so a touch slightly off the point
            // places every neighbour a little farther out.
            float prevLength = startDistance;
            float totalDistance;
            if (closed) {
                int size = editPoints.size();
                // Splits the loop in two: size 5 walks 2 steps left and 3 right; together the
                // walks cover size positions, so the point farthest round the loop is reached from
                // both sides.
                int leftSize = (int) Math.floor(size / 2f);
                int rightSize = (int) Math.ceil(size / 2f);
                Point prevPoint = adjust;
                for (int i = 0; i < leftSize; i++) {
                    int ni = index - 1 - i;
                    // Wraps negative indices, e.g. index 0 at the first step gives -1, which
                    // becomes size - 1.
                    if(ni < 0) ni += size;
                    Point a = prevPoint;
                    Point b = editPoints.get(ni);
                    float f = prevLength + UsefulMethods.dist(a.x, a.y, b.x, b.y);
                    leftBranch.addPointAndInfluence(b, f);
                    prevLength = f;
                    prevPoint = b;
                }
                totalDistance = prevLength;
                rightBranch = new PointBranch(adjust);
                Point prevPoint1 = adjust;
                prevLength = startDistance;
                for (int i = 0; i < rightSize; i++) {
                    int ni = (index + 1 + i) % size;
                    Point a = prevPoint1;
                    Point b = editPoints.get(ni);
                    float f = prevLength + UsefulMethods.dist(a.x, a.y, b.x, b.y);
                    rightBranch.addPointAndInfluence(b, f);
                    prevLength = f;
                    prevPoint1 = b;
                }
            } else {
                Point prevPoint = adjust;
                // Open chain: walks left to the first point and right to the last without
                // wrapping.
                for (int i = index - 1; i >= 0; i--) {
                    Point a = prevPoint;
                    Point b = editPoints.get(i);
                    float f = prevLength + UsefulMethods.dist(a.x, a.y, b.x, b.y);
                    leftBranch.addPointAndInfluence(b, f);
                    prevLength = f;
                    prevPoint = b;
                }
                totalDistance = prevLength;
                rightBranch = new PointBranch(adjust);
                prevPoint = adjust;
                prevLength = startDistance;
                for (int i = index + 1; i < editPoints.size(); i++) {
                    Point a = prevPoint;
                    Point b = editPoints.get(i);
                    float f = prevLength + UsefulMethods.dist(a.x, a.y, b.x, b.y);
                    rightBranch.addPointAndInfluence(b, f);
                    prevLength = f;
                    prevPoint = b;
                }
            }
            if (rightBranch.maxDistance > leftBranch.maxDistance) {
                leftBranch.maxDistance = rightBranch.maxDistance;
            } else {
                rightBranch.maxDistance = leftBranch.maxDistance;
            }

            // A quarter of both arc ends combined: left ending at 300 and right at 500 give 200,
            // which getInfluencialRadius may raise to its floor.
            totalDistance = (totalDistance + prevLength) * 0.25f;
            float r = getInfluencialRadius(totalDistance);
            // Both branches end up sharing the radius r for a nonzero total, so a point's weight
            // reaches 0 once its arc distance reaches r.
            leftBranch.maxDistance = (r / totalDistance) * totalDistance;
            rightBranch.maxDistance = (r / totalDistance) * totalDistance;
        } else if(editType == EUCLIDEAN) {
            leftBranch = new PointBranch(adjust);
            // Influence is the distance from the touch to each rest copy, while the point moved is
            // the matching live point; the grabbed point also enters once more through the
            // constructor at influence 0.
            for(int i = 0; i < downPoints.size(); i++) {
                Point a = touch;
                Point b = downPoints.get(i);
                float f = UsefulMethods.dist(a.x, a.y, b.x, b.y);
                leftBranch.addPointAndInfluence(editPoints.get(i), f);
            }
            RectF bounds = new RectF();
            for(int i = 0; i < downPoints.size(); i++) {
                Point p = downPoints.get(i);
                bounds.union(p.x, p.y);
            }
            // Radius base is 10% of the diagonal of the rest points' bounds.
            float totalDistance = UsefulMethods.dist(bounds.left, bounds.top, bounds.right, bounds.bottom) * 0.1f;
            float r = getInfluencialRadius(totalDistance);
            leftBranch.maxDistance = r;
        }
    }

    /**
     * Floors the radius at 30% of the longer screen side, then converts by dividing by both zooms:
     * a 1920-pixel side gives 576, and at combined zoom 2 the result is 288.
     */
    private float getInfluencialRadius(float totalDistance) {
        float min = Math.max(Camera.screen_w, Camera.screen_h) * 0.6f;
        return ((totalDistance < min / 2f) ? min / 2f : totalDistance) / (Camera.getGlobalZoom() * Camera.getZoom());
    }

    /**
     * Returns the live list itself, so changes made by the caller reach the editor.
     */
    public List<Point> getPoints() {
        return editPoints;
    }

    public APath getPath(boolean end) {
        APath path = new APath();
        if(end) {
            // The final path goes through PathSimplifier; otherwise a plain polyline joins the
            // points in order, and an empty list gives an empty path.
            PathSimplifier.simplify(path, editPoints, 1);
        } else {
            for (int i = 0; i < editPoints.size(); i++) {
                Point p = editPoints.get(i);
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
        }
        return path;
    }

    /**
     * Points that follow one grabbed root, each with a rest copy and an influence; the three lists
     * stay index-aligned, with the root at index 0 and influence 0.
     */
    private class PointBranch {
        private List<Point> points = new ArrayList<Point>();
        private List<Point> downPoints = new ArrayList<Point>();
        private List<Float> influences = new ArrayList<Float>();
        private Point point;
        /**
         * Falloff radius: a point's weight drops to 0 once its influence reaches this value.
         */
        private float maxDistance;
        public PointBranch(Point point) {
            this.point = point;
            this.points.add(point);
            this.downPoints.add(point.copy());
            this.influences.add(0f);
        }
        /**
         * Weight is (1 - influence / maxDistance), clamped at 0 and squared: influence 100 with
         * maxDistance 400 gives 0.75, then 0.5625, so that point moves 56% of the drag from its
         * rest copy.
         */
        public void move(float r, float an) {
            for(int i = 0; i < points.size(); i++) {
                float f = 1 - (float)influences.get(i) / maxDistance;
                if(f < 0) f = 0;
                Point p = points.get(i);
                Point dp = downPoints.get(i);
                f = (float) Math.pow(f, 2);
                Point np = Line.project(dp, r * f, an);
                p.x = np.x;
                p.y = np.y;
            }
        }
        // Moves each point along the drag direction, bent slightly toward its own direction from the anchor.
        public void bloat(Point anchor, float r, float an) {
            float anDegs = (float) Math.toDegrees(an);
            for (int i = 0; i < points.size(); i++) {
                float f = 1 - influences.get(i) / maxDistance;
                if (f < 0) f = 0;
                Point p = points.get(i);
                Point dp = downPoints.get(i);

                Line line = new Line(anchor, dp);
                float anotherAngle = line.getAngle();
                float da = Line.getDifferenceAngle(anDegs, Math.toDegrees(anotherAngle));
                // af runs from 0.1 when the rest point lies along the drag from the anchor down to
                // 0 when it lies opposite; the bend da * af peaks at 90 degrees, where af is 0.05
                // and the direction turns by 4.5 degrees.
                float af = (1 - Math.abs(da) / 180f) * 0.1f;
                if (af < 0) af = 0;

                f = (float) Math.pow(f, 2);

                float daRads = (float) Math.toRadians(da);
                anotherAngle = an + daRads * af;

                // Placed from the rest copy, so each call replaces the last move rather than
                // adding to it.
                Point np = Line.project(dp, r * f, anotherAngle);
                p.x = np.x;
                p.y = np.y;
            }
        }
        public void addPoint(Point p) {
            points.add(p);
            downPoints.add(p.copy());
            // Influence here is the straight distance from the root instead of a supplied value.
            float distance = UsefulMethods.dist(this.point.x, this.point.y, p.x, p.y);
            influences.add(distance);
            maxDistance = Math.max(maxDistance, distance);
        }
        /**
         * maxDistance keeps the largest influence added so far until something reassigns it.
         */
        public void addPointAndInfluence(Point p, float f) {
            points.add(p);
            downPoints.add(p.copy());
            influences.add(f);
            maxDistance = Math.max(maxDistance, f);
        }
    }
}
