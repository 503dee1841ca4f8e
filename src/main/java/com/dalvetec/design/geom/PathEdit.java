/*
 * Turns an APath into a list of editable segment objects, lets a touch drag one of their points,
 * draws those points with their tangent handles, and writes the segments back into a path. set
 * fills the list from the path's segment iterator and links each object to its neighbours. onDown
 * picks the nearest point within a zoom-scaled radius, onMove shifts it by each pointer step, and
 * getPath rebuilds the one APath this editor holds. Dragging a curve's control point can rotate
 * the neighbouring curve's control point about their shared end, so the join keeps its angle.
 * Points are matched by reference, so a handle is the very Point instance a segment object stores.
 */
package com.dalvetec.design.geom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class PathEdit {

    /**
     * Pick radius in screen terms; onDown divides it by the camera zoom to get a radius in path
     * units.
     */
    public static final float TOUCH_SIZE = GuideLines.TOUCH_SIZE * 4;
    protected static final float STROKE_SIZE = 2f;
    /**
     * Segment objects in path order, replaced on each call to set.
     */
    private List<PathObject> objects = new ArrayList<>();
    /**
     * The grabbed segment and the exact Point instance inside it; both are null when nothing is
     * grabbed.
     */
    private PathObject adjust;
    private Point adjustPoint;
    /**
     * Last pointer position, so each onMove turns into a step rather than an offset from the
     * touch-down point.
     */
    private float prevX, prevY;
    private float downX, downY;
    /**
     * Raised by onMove; getPath rebuilds when this or its end argument is true.
     */
    private boolean rebuild = true;
    /**
     * The same instance is returned by every getPath call, so callers holding it see later
     * rebuilds passed through set.
     */
    private APath path = new APath();

    /**
     * Clears the current objects and builds one object per path segment, linking each to the one
     * before it.
     */
    public void set(APath path) {

        objects.clear();

        PathIterator iter = path.getPath2D().getPathIterator(null);

        // Start of the current subpath, kept so a close segment can line back to it.
        MoveTo prevMove = null;
        PathObject prevObject = null;

        while (!iter.isDone()) {
            float[] coords = new float[6];
            int type = iter.currentSegment(coords);
            PathObject object = null;

            switch (type) {
                case 4: // close
                    object = new Close(prevMove, prevObject);
                    break;
                case 0: // move to
                    // Clearing prevObject gives the new subpath's MoveTo no left link, and the
                    // previous subpath's last object gets no right link from it.
                    prevObject = null;
                    object = prevMove = new MoveTo(coords[0], coords[1]);
                    break;
                case 1: // line to
                    object = new LineTo(coords[0], coords[1]);
                    break;
                case 2: // quad to
                    object = new QuadTo(coords[0], coords[1], coords[2], coords[3]);
                    break;
                case 3: // cubic to
                    object = new CubicTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    break;
            }

            // A type code with no case yields no object and is skipped. Some subclasses ignore the
            // links they are given: MoveTo drops its left link, LineTo and Close drop both, yet
            // they are still stored as neighbours by the objects beside them.
            if(object != null) {
                object.setLeftObject(prevObject);
                if(prevObject != null) {
                    prevObject.setRightObject(object);
                }
                prevObject = object;

                objects.add(object);
            }

            iter.next();
        }
    }

    public void onDown(float x, float y) {
        // The old selection is cleared first, so a touch far from every point leaves nothing
        // grabbed.
        destroy();

        PathObject closestObject = null;
        Point closest = null;
        // min starts at 0, but the closest == null test lets the first point win regardless.
        float min = 0;

        //Grab the closest point within the acceptable distance
        for(PathObject o : objects) {
            Point[] points = o.getPoints();
            if(points != null) {
                for (Point p : points) {
                    float d = UsefulMethods.dist(x, y, p.x, p.y);

                    if(closest == null || d < min) {
                        closestObject = o;
                        closest = p;
                        min = d;
                    }
                }
            }
        }

        // At zoom 2 the accepted distance is TOUCH_SIZE / 2 in path units. With no points at all,
        // min stays 0 and passes, but closestObject and closest are still null, so nothing is
        // grabbed.
        if(min < TOUCH_SIZE / Camera.getGlobalZoom()) {
            this.adjust = closestObject;
            this.adjustPoint = closest;
        }

        prevX = x;
        prevY = y;
        downX = x;
        downY = y;
    }

    /**
     * Applies only the step since the previous call: down at (10,10) then a move to (13,14) moves
     * the point by dx 3, dy 4, and prevX/prevY are then updated so the next step starts from
     * (13,14). Without a grabbed point nothing changes, including prevX/prevY.
     */
    public void onMove(float x, float y) {
        if(adjust != null) {
            float dx = x - prevX;
            float dy = y - prevY;

            if(adjust != null) {

                adjust.move(adjustPoint, dx, dy);

                rebuild = true;

            }

            prevX = x;
            prevY = y;
        }
    }

    public void onUp() {

    }

    public void destroy() {
        adjust = null;
        adjustPoint = null;
    }

    /**
     * Objects draw in path coordinates under the camera matrix; save and restore keep that matrix
     * from affecting whatever the caller draws afterwards.
     */
    public void draw(Canvas canvas, Paint stroke, Paint fill) {

        Matrix m = Camera.globalMatrix;

        canvas.save();
        canvas.concat(m);

        for(PathObject o : objects) {
            o.draw(canvas, stroke, fill);
        }

        canvas.restore();
    }

    /**
     * Builds into a fresh APath so segments are never appended onto old contents, then hands it to
     * path.set.
     */
    public APath getPath(boolean end) {

        if(end || rebuild) {
            APath p = new APath();
            for(PathObject o : objects) {
                o.addToPath(p);
            }
            path.set(p);
        }

        return path;
    }

    /**
     * Base for one segment. getPoints returns the stored, draggable Point instances: the last is
     * the segment's end point and, for curves, the first is the control point beside the previous
     * segment's end.
     */
    private abstract class PathObject {

        PathObject left, right;

        public abstract void move(Point adjust, float dx, float dy);
        public abstract void addToPath(APath path);
        public abstract Point[] getPoints();

        /**
         * Rotates adjust about pivot by da degrees while keeping its distance, writing the result
         * into adjust itself. Example: pivot (0,0), adjust (10,0), da 90 leaves adjust 10 away
         * from the pivot with its angle raised by 90 degrees.
         */
        public void knot(Point adjust, Point pivot, float da) {

            Line ab = new Line(pivot, adjust);
            float angle = (float) Math.toDegrees(ab.getAngle()) + da;
            Point np = Line.project(pivot, ab.getLength(), (float) Math.toRadians(angle));

            adjust.x = np.x;
            adjust.y = np.y;
        }

        /**
         * Draws a dot per point, using the highlight color for the grabbed one, found by reference
         * equality.
         */
        public void draw(Canvas canvas, Paint stroke, Paint fill) {
            Point[] points = getPoints();
            if(points != null) {
                for (Point p : points) {

                    fill.setColor(adjustPoint == p ? ThemeManager.getHighlightColor() : Color.GRAY);
                    fill.setAlpha(200);

                    float scale = 1f / Camera.getGlobalZoom();
                    // The radius is GuideLines.TOUCH_SIZE / 8 divided by the global zoom, so in
                    // path units the dot shrinks as the zoom grows.
                    float r = GuideLines.TOUCH_SIZE / 4 * scale * 0.5f;

                    // The circles don't use this width; it stays on the shared Paint and applies
                    // to handle lines drawn by later objects, which draw their lines before
                    // calling this method.
                    stroke.setStrokeWidth(STROKE_SIZE * scale);

                    canvas.drawCircle(p.x, p.y, r, fill);
                }
            }
        }

        /**
         * Applies m to each stored point in place, so the segment's geometry itself changes.
         */
        public void transform(Matrix m) {
            Point[] points = getPoints();
            if(points != null) {
                for (Point p : points) {
                    p.transform(m);
                }
            }
        }

        public void setLeftObject(PathObject o) {
            left = o;
        }

        public void setRightObject(PathObject o) {
            right = o;
        }
    }

    /**
     * A single anchor point; it never keeps a left link, though its right link is still set.
     */
    private class MoveTo extends PathObject {

        Point p = new Point();

        public MoveTo(float x, float y) {
            p.x = x;
            p.y = y;
        }

        @Override
        public void move(Point adjust, float dx, float dy) {
            if(adjust == p) {
                p.x += dx;
                p.y += dy;
            }
        }

        @Override
        public void addToPath(APath path) {
            path.moveTo(p.x, p.y);
        }

        @Override
        public Point[] getPoints() {
            return new Point[] { p };
        }

        @Override
        public void setLeftObject(PathObject o) {
            //Do nothing
        }
    }

    /**
     * pa is the first control point, pb the second, pc the end point.
     */
    private class CubicTo extends PathObject {

        Point pa = new Point();
        Point pb = new Point();
        Point pc = new Point();

        public CubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            pa.x = x1;
            pa.y = y1;
            pb.x = x2;
            pb.y = y2;
            pc.x = x3;
            pc.y = y3;
        }

        @Override
        public void move(Point adjust, float dx, float dy) {

            // When the left neighbour is a curve (two or more points), c is its end, where this
            // curve starts, and a its last control point. a is turned about c by however much the
            // line from pa to c turned, so the handles on either side of the join keep their
            // angle. A one-point neighbour just lets pa move.
            if(pa == adjust) {

                Point[] points = left.getPoints();
                if(points != null && points.length >= 2) {

                    Point c = points[points.length - 1];
                    Point a = points[points.length - 2];

                    Line line = new Line(pa, c);
                    float angle1 = (float) Math.toDegrees(line.getAngle());

                    pa.x += dx;
                    pa.y += dy;

                    line = new Line(pa, c);
                    float angle2 = (float) Math.toDegrees(line.getAngle());

                    left.knot(a, c, Line.getDifferenceAngle(angle1, angle2));

                } else {
                    pa.x += dx;
                    pa.y += dy;
                }

            }

            // Same idea at this curve's end: the pivot is pc and the point turned is the right
            // neighbour's first control point, following the turn of the line from pc to pb.
            if(pb == adjust) {

                Point[] points = right != null ? right.getPoints() : null;
                if(points != null && points.length >= 2) {

                    Point c = pc;
                    Point a = points[0];

                    Line line = new Line(c, pb);
                    float angle1 = (float) Math.toDegrees(line.getAngle());

                    pb.x += dx;
                    pb.y += dy;

                    line = new Line(c, pb);
                    float angle2 = (float) Math.toDegrees(line.getAngle());

                    right.knot(a, c, Line.getDifferenceAngle(angle1, angle2));

                } else {
                    pb.x += dx;
                    pb.y += dy;
                }

            }

            // Moving the end point carries pb and, for a curve neighbour, its first control point,
            // so both handles keep their offsets from the anchor.
            if(pc == adjust) {
                pb.x += dx;
                pb.y += dy;
                pc.x += dx;
                pc.y += dy;

                Point[] points = right != null ? right.getPoints() : null;
                if(points != null && points.length >= 2) {
                    Point c = points[0];
                    c.x += dx;
                    c.y += dy;
                }

            }
        }

        @Override
        public void draw(Canvas canvas, Paint stroke, Paint fill) {

            // Handle lines are drawn before super.draw so the dots sit on top of them.
            if(left != null) {
                Point[] points = left.getPoints();
                if(points != null && points.length >= 1) {
                    Point a = points[points.length - 1];

                    int color = Color.GRAY;
                    if(points.length >= 2) {
                        Point b = points[points.length - 2];

                        Line ab = new Line(a, b);
                        float a1 = (float) Math.toDegrees(ab.getAngle());

                        Line bc = new Line(b, pa);
                        float a2 = (float) Math.toDegrees(bc.getAngle());

                        // tangency is the angle difference as a share of 180 degrees, raised to
                        // the eighth power, so it stays small until the handles are nearly in
                        // line: 90 degrees gives about 0.004 and 170 degrees about 0.63. That
                        // share picks the mix between HOLO_RED and gray.
                        float tangency = Math.abs(Line.getDifferenceAngle(a1, a2)) / 180f;
                        tangency = (float) Math.pow(tangency, 8d);

                        color = ColorUtils.interpolate(Colors.HOLO_RED, color, tangency);

                        // The stroke color only changes when the neighbour has a control point;
                        // otherwise the line uses whatever color the stroke already had. The
                        // stroke's current alpha is passed along with the mixed color.
                        stroke.setColor(ColorUtils.getTransparentColor(color, stroke.getAlpha()));
                    }

                    canvas.drawLine(a.x, a.y, pa.x, pa.y, stroke);
                }
            }

            // On the right, a is pc and b the neighbour's first control point; the angle from pc
            // to b is compared with the angle from b to pb, and the drawn handle runs from pb to
            // pc.
            if(right != null) {
                Point[] points = right.getPoints();
                if(points != null && points.length >= 1) {
                    Point a = pc;

                    int color = Color.GRAY;
                    if(points.length >= 2) {
                        Point b = points[0];

                        Line ab = new Line(a, b);
                        float a1 = (float) Math.toDegrees(ab.getAngle());

                        Line bc = new Line(b, pb);
                        float a2 = (float) Math.toDegrees(bc.getAngle());

                        float tangency = Math.abs(Line.getDifferenceAngle(a1, a2)) / 180f;
                        tangency = (float) Math.pow(tangency, 8d);

                        color = ColorUtils.interpolate(Colors.HOLO_RED, color, tangency);

                        stroke.setColor(ColorUtils.getTransparentColor(color, stroke.getAlpha()));
                    }

                    canvas.drawLine(pb.x, pb.y, pc.x, pc.y, stroke);
                }
            }

            super.draw(canvas, stroke, fill);
        }

        @Override
        public void addToPath(APath path) {
            path.cubicTo(pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
        }

        @Override
        public Point[] getPoints() {
            return new Point[] {pa, pb, pc};
        }

    }

    /**
     * pa is the control point, pb the end point. Dragging only shifts the grabbed point, so unlike
     * CubicTo no neighbour follows.
     */
    private class QuadTo extends PathObject {

        Point pa = new Point();
        Point pb = new Point();

        public QuadTo(float x1, float y1, float x2, float y2) {
            pa.x = x1;
            pa.y = y1;
            pb.x = x2;
            pb.y = y2;
        }

        @Override
        public void move(Point adjust, float dx, float dy) {
            if(pa == adjust) {
                pa.x += dx;
                pa.y += dy;
            }
            if(pb == adjust) {
                pb.x += dx;
                pb.y += dy;
            }
        }

        /**
         * Same handle coloring as CubicTo, except both sides compare against the single control
         * point pa, and the right handle runs from pa to pb.
         */
        @Override
        public void draw(Canvas canvas, Paint stroke, Paint fill) {

            if(left != null) {
                Point[] points = left.getPoints();
                if(points != null && points.length >= 1) {
                    Point a = points[points.length - 1];

                    int color = Color.GRAY;
                    if(points.length >= 2) {
                        Point b = points[points.length - 2];

                        Line ab = new Line(a, b);
                        float a1 = (float) Math.toDegrees(ab.getAngle());

                        Line bc = new Line(b, pa);
                        float a2 = (float) Math.toDegrees(bc.getAngle());

                        float tangency = Math.abs(Line.getDifferenceAngle(a1, a2)) / 180f;
                        tangency = (float) Math.pow(tangency, 8d);

                        color = ColorUtils.interpolate(Colors.HOLO_RED, color, tangency);

                        stroke.setColor(ColorUtils.getTransparentColor(color, stroke.getAlpha()));
                    }

                    canvas.drawLine(a.x, a.y, pa.x, pa.y, stroke);
                }
            }

            if(right != null) {
                Point[] points = right.getPoints();
                if(points != null && points.length >= 1) {
                    Point a = pb;

                    int color = Color.GRAY;
                    if(points.length >= 2) {
                        Point b = points[0];

                        Line ab = new Line(a, b);
                        float a1 = (float) Math.toDegrees(ab.getAngle());

                        Line bc = new Line(b, pa);
                        float a2 = (float) Math.toDegrees(bc.getAngle());

                        float tangency = Math.abs(Line.getDifferenceAngle(a1, a2)) / 180f;
                        tangency = (float) Math.pow(tangency, 8d);

                        color = ColorUtils.interpolate(Colors.HOLO_RED, color, tangency);

                        stroke.setColor(ColorUtils.getTransparentColor(color, stroke.getAlpha()));
                    }

                    canvas.drawLine(pa.x, pa.y, pb.x, pb.y, stroke);
                }
            }

            super.draw(canvas, stroke, fill);
        }

        @Override
        public void addToPath(APath path) {
            path.quadTo(pa.x, pa.y, pb.x, pb.y);
        }

        @Override
        public Point[] getPoints() {
            return new Point[] {pa, pb};
        }

    }

    /**
     * A single end point that ignores both links, so its own left and right stay null.
     */
    private class LineTo extends PathObject {

        Point p = new Point();

        public LineTo(float x, float y) {
            p.x = x;
            p.y = y;
        }

        @Override
        public void move(Point adjust, float dx, float dy) {
            if(adjust == p) {
                p.x += dx;
                p.y += dy;
            }
        }

        @Override
        public void addToPath(APath path) {
            path.lineTo(p.x, p.y);
        }

        @Override
        public Point[] getPoints() {
            return new Point[] { p };
        }

        @Override
        public void setLeftObject(PathObject o) {
            //Do nothing
        }

        @Override
        public void setRightObject(PathObject o) {
            //Do nothing
        }
    }

    /**
     * A line back to the subpath's start followed by a close.
     */
    private class Close extends LineTo {

        /**
         * Copies the MoveTo's coordinates into a Point of its own, so the closing point is a
         * separate handle from the MoveTo's point; set passes the latest MoveTo, which must not be
         * null here.
         */
        public Close(MoveTo m, PathObject prevObject) {
            super(m.p.x, m.p.y);
        }

        @Override
        public void addToPath(APath path) {
            super.addToPath(path);
            path.close();
        }
    }
}
