/*
 * Abstract base for drawing tools: subclasses take single and two-finger touch events through
 * onDown, onMove, onUp and the multi variants, paint with draw and redraw, and write or read
 * themselves as text. The base class adds shared helpers that turn a list of sampled points into a
 * PathTracer using quadratic, cubic or through-every-point spline curves. The smoothing helpers
 * build into a temporary tracer and copy it into the caller's tracer with set.
 * reconstructFromPoints drives a subclass through its own event methods. drawSymmetry borrows the
 * index field and the canvas matrix for one draw and puts both back.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.CatmullRomUtils;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public abstract class Brush {

    public Style style = new Style();

    public float size;
    public float prevSize;
    public float angle;
    public int type;
    public int index;

    public boolean smooth;
    public boolean prevSmooth;
    /**
     * Package-private so subclasses in this package can gather the sampled points of the current
     * stroke here.
     */
    List<Point> points = new LinkedList<Point>();
    public PathTracer path = new PathTracer();
    public Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Attributes attributes = new Attributes();

    boolean hasPressure;
    boolean draw;
    boolean close;

    public abstract Brush copy();

    /**
     * Default has no stroke to offer; subclasses that keep one can return it.
     */
    public Stroke getStroke() {
        return null;
    }

    @Override
    public abstract String toString();

    /**
     * Default no-op, along with setupDialog, the multi-touch handlers and destroy, so a subclass
     * overrides only what it uses.
     */
    public void undo() { }

    public void setupDialog(BrushDialog dialog) { }

    public abstract void onDown(int x, int y);

    public abstract void onMove(int x, int y);

    public abstract Stroke onUp();

    public abstract void draw(Canvas canvas);

    public void onMultiDown(int x1, int y1, int x2, int y2) { }

    public void onMultiMove(int x1, int y1, int x2, int y2) { }

    public void onMultiUp() { }

    public void destroy() { }

    /**
     * Package-private, so subclasses can keep the previous touch position here between events.
     */
    int prevX;
    int prevY;

    public abstract void redraw(Canvas canvas, Attributes attributes);

    /**
     * Scales the style and the brush size by the shared Camera.zoom factor, so size 10 at zoom 1.5
     * becomes 15; each call multiplies again, so calls compound.
     */
    public void transform(Matrix matrix) {
        style.transform(Camera.zoom);
        this.size *= Camera.zoom;
    }

    public abstract void save(BufferedWriter bw, Attributes attributes) throws IOException;

    public abstract void createFromString(String line);

    public void drawCursor(Canvas canvas, int x, int y) { }

    /**
     * The caller's index is stored in this.index only for the length of one draw call, then the
     * old value is put back. save and restore confine the concatenated matrix to this draw, so the
     * canvas transform the caller sees is unchanged afterwards.
     */
    public void drawSymmetry(Canvas canvas, Matrix matrix, int index) {
        int i = this.index;
        this.index = index;
        canvas.save();
        canvas.concat(matrix);
        draw(canvas);
        canvas.restore();
        this.index = i;
    }

    /**
     * Non-static inner classes, so each event needs an enclosing Brush instance to be created. x2
     * and y2 are filled only by the multi-touch events, and Up and MultiUp leave all coordinates
     * at zero.
     */
    public class BrushEvent {
        public static final int DOWN = 1, MOVE = 2, UP = 3, MULTI_DOWN = 4, MULTI_MOVE = 5, MULTI_UP = 6;
        int type;
        int x1, y1, x2, y2;
    }

    public class Down extends BrushEvent {
        public Down(int x, int y) {
            type = DOWN;
            x1 = x;
            y1 = y;
        }
    }

    public class Move extends BrushEvent {
        public Move(int x, int y) {
            type = MOVE;
            x1 = x;
            y1 = y;
        }
    }

    public class Up extends BrushEvent {
        public Up() {
            type = UP;
        }
    }

    public class MultiDown extends BrushEvent {
        public MultiDown(int x1, int y1, int x2, int y2) {
            type = MULTI_DOWN;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    public class MultiMove extends BrushEvent {
        public MultiMove(int x1, int y1, int x2, int y2) {
            type = MULTI_MOVE;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    public class MultiUp extends BrushEvent {
        public MultiUp() {
            type = MULTI_UP;
        }
    }

    /**
     * Replays the given points as a down, moves and an up, returning the resulting stroke.
     */
    public Stroke reconstructFromPoints(List<Point> points) {
        // An empty list returns null without calling onDown, so the subclass never sees a stroke
        // begin.
        if (!points.isEmpty()){
            Point firstPoint = points.get(0);
            // Float coordinates are cast to int, which truncates toward zero: 3.9 becomes 3 and
            // -0.5 becomes 0.
            onDown((int) firstPoint.x, (int) firstPoint.y);
            // The loop starts at index 0, so the first point reaches onMove as well as onDown.
            for (Point nextPoint : points) {
                onMove((int) nextPoint.x, (int) nextPoint.y);
            }
            return onUp();
        } else {
            return null;
        }
    }

    /**
     * Walks the points two at a time. Point i is the control point, and the curve ends halfway
     * between point i and point i+2, which smooths the join with the next segment. Point i+1 is
     * not used in that branch. Trace n=5: move to p0, quad via p1 to the midpoint of p1 and p3,
     * then quad via p3 to p4. With n=4 the second pass adds nothing, so the path ends at the
     * midpoint of p1 and p3. Fewer than three points leave thePath unchanged.
     */
    public void quadSmooth(List<Point> points, PathTracer thePath) {
        PathTracer temp = new PathTracer();
        int n = points.size();
        if (n >= 3) {
            Point point0 = points.get(0);
            temp.moveTo(point0.x, point0.y);
            for (int i = 1; i < n; i = i + 2) {
                if (i + 2 < n) {
                    Point pointI = points.get(i);
                    Point pointI2 = points.get(i + 2);
                    Line lineAC = new Line(pointI, pointI2);
                    Point pointB = lineAC.getCenter();
                    temp.quadTo(pointI.x, pointI.y, pointB.x, pointB.y);
                } else {
                    //This else will happen if n is not odd
                    if (i + 1 < n) {
                        Point pointI = points.get(i);
                        Point pointI1 = points.get(i + 1);
                        temp.quadTo(pointI.x, pointI.y, pointI1.x, pointI1.y);
                    }
                }
            }
            thePath.set(temp);
        }
    }

    public void quadSmooth2(List<Point> points, PathTracer thePath) { }

    /**
     * Gives the turn at b between the direction a→b and the direction b→c. The Line angles are
     * converted to degrees and folded into [-180, 180].
     */
    private static float getCornerAngle(Point a, Point b, Point c) {
        Line lineAB = new Line(a, b);
        Line lineBC = new Line(b, c);
        float angleAB = (float) Math.toDegrees(lineAB.getAngle());
        float angleBC = (float) Math.toDegrees(lineBC.getAngle());
        return getDifferenceAngle(angleAB, angleBC);
    }

    //Difference between two angles in degrees, normalized to [-180, 180]
    private static float getDifferenceAngle(double a, double b) {
        // Example: a=170 and b=-170 give -340, plus 360, which is 20. Swapping them gives 340,
        // minus 360, which is -20. Exactly ±180 is left as it is.
        double difference = b - a;
        while (difference < -180.0) {
            difference += 360.0;
        }
        while (difference > 180.0) {
            difference -= 360.0;
        }
        return (float) difference;
    }

    /**
     * Same two-point stepping as quadSmooth, but the end point B is chosen so that the middle
     * sample p(i+1) guides the curve. B is where a line through p(i+1), perpendicular to AC, meets
     * AC.
     */
    public void quadSmooth3(List<Point> points, PathTracer thePath) {
        PathTracer temp = new PathTracer();
        int n = points.size();
        if (n >= 3) {
            //What we test here is to change the anchor point position so the middle point is fixed
            Point point0 = points.get(0);
            temp.moveTo(point0.x, point0.y);
            for (int i = 1; i < n; i = i + 2) {
                if (i + 2 < n) {
                    Point pointI = points.get(i);
                    Point pointIm1 = points.get(i + 1);
                    Point pointI2 = points.get(i + 2);
                    Line lineAC = new Line(pointI, pointI2);
                    double angle1 = lineAC.getAngle() + Math.PI / 2;
                    // b2 lies 10 units from p(i+1) along the perpendicular, and exists only to
                    // give that perpendicular line a direction.
                    Point b2 = new Point((float) (pointIm1.x + 10 * Math.cos(angle1)), (float) (pointIm1.y + 10 * Math.sin(angle1)));
                    Line lineBB2 = new Line(pointIm1, b2);
                    Point pointB = lineBB2.intersectsAt(lineAC);
                    if (pointB == null) {
                        pointB = lineAC.getCenter();
                    }
                    Line newLine = new Line(pointI, pointB);
                    // mod is B's distance from p(i) as a fraction of the length of AC. For
                    // example, AC of 100 with B 20 from p(i) gives 0.2, so B is moved to the point
                    // at parameter 0.3. The clamp keeps B in the middle 40 percent of the span, so
                    // one control point never collapses onto its neighbour.
                    float mod = newLine.getLength() / lineAC.getLength();
                    if (mod < 0.3f) {
                        pointB = lineAC.getPointAtT(0.3f);
                    } else if (mod > 0.7f) {
                        pointB = lineAC.getPointAtT(0.7f);
                    }
                    temp.quadTo(pointI.x, pointI.y, pointB.x, pointB.y);
                } else {
                    //This else will happen if n is not odd
                    if (i + 1 < n) {
                        Point pointI = points.get(i);
                        Point pointI1 = points.get(i + 1);
                        temp.quadTo(pointI.x, pointI.y, pointI1.x, pointI1.y);
                    }
                }
            }
            thePath.set(temp);
        }
    }

    /**
     * Steps three points at a time. p(i) and p(i+1) are the cubic's control points, and the curve
     * ends at the midpoint of p(i+1) and p(i+3). Trace n=7: cubic via p1 and p2 to mid(p2, p4),
     * then the tail cubic via p4 and p5 to p6. With n=6 the second pass adds nothing and the path
     * ends at mid(p2, p4). Fewer than four points leave thePath unchanged.
     */
    public void cubicSmooth(List<Point> points, PathTracer thePath) {
        PathTracer temp = new PathTracer();
        int n = points.size();
        if (n >= 4) {
            Point point0 = points.get(0);
            temp.moveTo(point0.x, point0.y);
            for (int i = 1; i < n; i = i + 3) {
                if (i + 3 < n) {
                    //The end point is the middle of the second control point and the next one
                    Point pointI = points.get(i);
                    Point pointIp = points.get(i + 1);
                    Point pointIp2 = points.get(i + 3);
                    Line lineBD = new Line(pointIp, pointIp2);
                    Point pointC = lineBD.getCenter();
                    temp.cubicTo(pointI.x, pointI.y, pointIp.x, pointIp.y, pointC.x, pointC.y);
                } else {
                    if (i + 2 < n) {
                        Point pointI = points.get(i);
                        Point pointIp = points.get(i + 1);
                        Point pointIp2 = points.get(i + 2);
                        //We still need a Cubic curve before going to the next point
                        temp.cubicTo(pointI.x, pointI.y, pointIp.x, pointIp.y, pointIp2.x, pointIp2.y);
                    }
                }
            }
            thePath.set(temp);
        }
    }

    /**
     * Same as cubicSmooth, but it also handles short tails and short inputs, and it always
     * replaces thePath. With zero or one point, thePath becomes an empty tracer.
     */
    public void cubicSmooth2(List<Point> points, PathTracer thePath) {
        PathTracer temp = new PathTracer();
        int n = points.size();
        if (n >= 4) {
            Point point0 = points.get(0);
            temp.moveTo(point0.x, point0.y);
            for (int i = 1; i < n; i = i + 3) {
                if (i + 3 < n) {
                    //The end point is the middle of the second control point and the next one
                    Point pointI = points.get(i);
                    Point pointIp = points.get(i + 1);
                    Point pointIp2 = points.get(i + 3);
                    Line lineBD = new Line(pointIp, pointIp2);
                    Point pointC = lineBD.getCenter();
                    temp.cubicTo(pointI.x, pointI.y, pointIp.x, pointIp.y, pointC.x, pointC.y);
                } else {
                    if (i + 2 < n) {
                        Point pointI = points.get(i);
                        Point pointIp = points.get(i + 1);
                        Point pointIp2 = points.get(i + 2);
                        //We still need a Cubic curve before going to the next point
                        temp.cubicTo(pointI.x, pointI.y, pointIp.x, pointIp.y, pointIp2.x, pointIp2.y);
                    } else {
                        // One point left over: n=6 ends with a cubic to mid(p2, p4) and then a
                        // straight line to p5. p(i) itself is not used here.
                        if (i + 1 < n) {
                            //Too close to the end: use a linear path
                            Point pointI = points.get(i);
                            Point pointIp = points.get(i + 1);
                            temp.lineTo(pointIp.x, pointIp.y);
                        }
                    }
                }
            }
        } else {
            // Lists too short for a cubic become a single line (two points) or a single quad
            // through the middle point (three points).
            if (n == 2) {
                Point pointI = points.get(0);
                Point pointIp = points.get(1);
                temp.moveTo(pointI.x, pointI.y);
                temp.lineTo(pointIp.x, pointIp.y);
            } else if (n == 3) {
                Point pointI = points.get(0);
                Point pointIp = points.get(1);
                Point pointIp2 = points.get(2);
                temp.moveTo(pointI.x, pointI.y);
                temp.quadTo(pointIp.x, pointIp.y, pointIp2.x, pointIp2.y);
            }
        }
        thePath.set(temp);
    }

    /**
     * Builds a path that ends exactly on the last point. Up to four points, a single line, quad or
     * cubic is drawn through them. An empty list leaves thePath unchanged.
     */
    public void smooth(List<Point> points, PathTracer thePath) {
        PathTracer temp = new PathTracer();
        int n = points.size();
        if (n != 0) {
            Point point0 = points.get(0);
            temp.moveTo(point0.x, point0.y);
            if (n == 1) {
                thePath.set(temp);
            } else if (n == 2) {
                Point point1 = points.get(1);
                temp.lineTo(point1.x, point1.y);
                thePath.set(temp);
            } else if (n == 3) {
                Point point1 = points.get(1);
                Point point2 = points.get(2);
                temp.quadTo(point1.x, point1.y, point2.x, point2.y);
                thePath.set(temp);
            } else if (n == 4) {
                Point point1 = points.get(1);
                Point point2 = points.get(2);
                Point point3 = points.get(3);
                temp.cubicTo(point1.x, point1.y, point2.x, point2.y, point3.x, point3.y);
                thePath.set(temp);
            } else if (n > 4) {
                //Work needs to start from the 1st point (in the array of points) as the 0 point is the one created with operator moveTo
                //Integer truncated division tells how many cubic curves we need
                int c = (n + 1) / 3;
                // % is used here to get the modulus part of the division, so now we know what kind of path we need to end with
                // 0 -> we finish with two quadratic curves
                // 1 -> we finish with a cubic curve, then a quadratic
                // 2 -> we finish with two cubic curves
                int b = (n + 1) % 3;
                //We need c-2 cubic curves
                int dd = c - 2;
                // Cubic k uses points 3k+1 and 3k+2 as controls and ends at the midpoint of 3k+2
                // and 3k+4. This leaves the pen where the tail branch below expects to start. For
                // example, n=8 gives c=3, b=0 and dd=1, which is one cubic via p1 and p2 to
                // mid(p2, p4). The tail then draws a quad via p4 to mid(p4, p6) and a quad via p6
                // to p7.
                for (int i = 0; i < dd; i++) {
                    Point ai = points.get(i * 3 + 1);
                    Point bi = points.get(i * 3 + 2);
                    Point ai2 = points.get(i * 3 + 4);
                    Line lineBD = new Line(bi, ai2);
                    Point ci = lineBD.getCenter();
                    temp.cubicTo(ai.x, ai.y, bi.x, bi.y, ci.x, ci.y);
                }
                //Now still need to do something with the last actual point (index==n-1)
                //In a quadratic Bezier curve the defining form is path.quadTo(x1,y1,x2,y2) where x1,y1 is the center control point
                //x2,y2 is the final point of the curve
                if (b == 0) {
                    //We draw two quadratic curves joined at a seam
                    Point a1 = points.get(n - 4);
                    Point b1 = points.get(n - 2);
                    Point c2 = points.get(n - 1);
                    Line lineb1b2 = new Line(a1, b1);
                    Point seam = lineb1b2.getCenter();
                    temp.quadTo(a1.x, a1.y, seam.x, seam.y);
                    temp.quadTo(b1.x, b1.y, c2.x, c2.y);
                } else if (b == 1) {
                    //We need to draw first a cubic curve and finish with a quadratic one
                    Point a1 = points.get(n - 5);
                    Point b1 = points.get(n - 4);
                    Point a2 = points.get(n - 2);
                    Point b2 = points.get(n - 1);
                    //Draw the seam
                    Line lineAB = new Line(b1, a2);
                    Point seam = lineAB.getCenter();
                    temp.cubicTo(a1.x, a1.y, b1.x, b1.y, seam.x, seam.y);
                    temp.quadTo(a2.x, a2.y, b2.x, b2.y);
                } else if (b == 2) {
                    //We draw two cubic curves joined at a seam
                    Point a1 = points.get(n - 6);
                    Point b1 = points.get(n - 5);
                    Point a2 = points.get(n - 3);
                    Point b2 = points.get(n - 2);
                    Point c2 = points.get(n - 1);
                    //Draw the seam
                    Line lineAB = new Line(b1, a2);
                    Point seam = lineAB.getCenter();
                    temp.cubicTo(a1.x, a1.y, b1.x, b1.y, seam.x, seam.y);
                    temp.cubicTo(a2.x, a2.y, b2.x, b2.y, c2.x, c2.y);
                }
                thePath.set(temp);
            }
        }
    }

    /**
     * Draws a spline that passes through every point. Each pair of neighbouring points is joined
     * by one cubic, with control points solved separately for x and for y, so the curve's slope
     * and bend match where segments meet. Two points give a straight line. Zero or one point leave
     * thePath unchanged. savedPoints holds the same Point objects in a separate list.
     */
    public void knotSmooth(List<Point> points, PathTracer thePath) {
        PathTracer temp = new PathTracer();
        List<Point> savedPoints = new LinkedList<>();
        for (int i = 0; i < points.size(); i++) {
            savedPoints.add(points.get(i));
        }
        int n = savedPoints.size();
        if (n >= 3) {
            float[] points0 = new float[n];
            float[] points1 = new float[n];
            for (int i = 0; i < n; i++) {
                Point pointi = savedPoints.get(i);
                points0[i] = pointi.x;
                points1[i] = pointi.y;
            }
            List<float[]> controlPoints0 = computeControlPoints(points0);
            List<float[]> controlPoints1 = computeControlPoints(points1);
            temp.moveTo(points0[0], points1[0]);
            float[] ctrlPoints0_a = controlPoints0.get(0);
            float[] ctrlPoints1_a = controlPoints1.get(0);
            float[] ctrlPoints0_b = controlPoints0.get(1);
            float[] ctrlPoints1_b = controlPoints1.get(1);
            for (int i = 0; i < n - 1; i++) {
                temp.cubicTo(ctrlPoints0_a[i], ctrlPoints1_a[i], ctrlPoints0_b[i], ctrlPoints1_b[i], points0[i + 1], points1[i + 1]);
            }
            thePath.set(temp);
        } else {
            if (n == 2) {
                Point pointI = savedPoints.get(0);
                Point pointIp = savedPoints.get(1);
                temp.moveTo(pointI.x, pointI.y);
                temp.lineTo(pointIp.x, pointIp.y);
                thePath.set(temp);
            }
        }
    }

    /**
     * Joins several point lists into one continuous path. last holds the end point of the previous
     * non-empty list. When last is set, it is put in front of the next list as an extra knot and
     * no moveTo is issued, so each list's spline starts where the previous one ended. Empty lists
     * are skipped. thePath is always replaced, and becomes empty when no list has points.
     */
    public void knotSmooth2(List<LinkedList<Point>> points, PathTracer thePath) {
        PathTracer temp = new PathTracer();
        Point last = null;
        for (int pl = 0; pl < points.size(); pl++) {
            List<Point> savedPoints = points.get(pl);
            int n = savedPoints.size();
            if (n != 0) {
                if (n != 1) {
                    if (n != 2) {
                        if (last != null) {
                            // One extra slot for the knot taken from the previous list, so i is
                            // shifted back by one when reading savedPoints.
                            n = n + 1;
                        }
                        float[] points0 = new float[n];
                        float[] points1 = new float[n];
                        for (int i = 0; i < n; i++) {
                            if (i == 0 && last != null) {
                                points0[i] = last.x;
                                points1[i] = last.y;
                            } else {
                                int i2 = i;
                                if (last != null) {
                                    i2 = i - 1;
                                }
                                Point pointi = savedPoints.get(i2);
                                points0[i] = pointi.x;
                                points1[i] = pointi.y;
                            }
                        }
                        List<float[]> controlPoints0 = computeControlPoints(points0);
                        List<float[]> controlPoints1 = computeControlPoints(points1);
                        float[] ctrlPoints0_a = controlPoints0.get(0);
                        float[] ctrlPoints1_a = controlPoints1.get(0);
                        float[] ctrlPoints0_b = controlPoints0.get(1);
                        float[] ctrlPoints1_b = controlPoints1.get(1);
                        if (last == null) {
                            temp.moveTo(points0[0], points1[0]);
                        }
                        for (int i = 0; i < n - 1; i++) {
                            temp.cubicTo(ctrlPoints0_a[i], ctrlPoints1_a[i], ctrlPoints0_b[i], ctrlPoints1_b[i], points0[i + 1], points1[i + 1]);
                        }
                        last = savedPoints.get(savedPoints.size() - 1);
                    } else {
                        Point pointI;
                        Point pointIp;
                        float[] points1;
                        float[] points0;
                        int n2;
                        pointI = savedPoints.get(0);
                        pointIp = savedPoints.get(1);
                        // A two-point list after an earlier one becomes three knots: last followed
                        // by its two points. The spline through them gives two cubics. last is
                        // non-null here only after some earlier list was handled, so pl is never 0
                        // in this branch.
                        if (last != null) {
                            //Expand the points by anchoring first element of list to last point
                            n2 = n - 1 + 2;
                            points0 = new float[n2];
                            points1 = new float[n2];
                            for (int i = 0; i < n2; i++) {
                                if (i == 0 && pl != 0) {
                                    points0[i] = last.x;
                                    points1[i] = last.y;
                                } else {
                                    int i2 = i;
                                    if (pl != 0) {
                                        i2 = i - 1;
                                    }
                                    Point pointi = savedPoints.get(i2);
                                    points0[i] = pointi.x;
                                    points1[i] = pointi.y;
                                }
                            }
                            List<float[]> controlPoints0 = computeControlPoints(points0);
                            List<float[]> controlPoints1 = computeControlPoints(points1);
                            float[] ctrlPoints0_a = controlPoints0.get(0);
                            float[] ctrlPoints1_a = controlPoints1.get(0);
                            float[] ctrlPoints0_b = controlPoints0.get(1);
                            float[] ctrlPoints1_b = controlPoints1.get(1);
                            for (int i = 0; i < 2; i++) {
                                temp.cubicTo(ctrlPoints0_a[i], ctrlPoints1_a[i], ctrlPoints0_b[i], ctrlPoints1_b[i], points0[i + 1], points1[i + 1]);
                            }
                        } else {
                            // A two-point list that starts the path is drawn as a plain line.
                            temp.moveTo(pointI.x, pointI.y);
                            temp.lineTo(pointIp.x, pointIp.y);
                        }
                        last = pointIp;
                    }
                } else {
                    Point p = savedPoints.get(0);
                    // A single-point list only moves the pen when it is the first non-empty list.
                    // Otherwise it is joined to the path with a straight line.
                    if (last == null) {
                        temp.moveTo(p.x, p.y);
                    } else {
                        temp.lineTo(p.x, p.y);
                    }
                    last = p;
                }
            }
        }
        thePath.set(temp);
    }

    /**
     * Solves for the cubic control points of a spline through the knots K along one axis. The
     * first-derivative and second-derivative conditions at each inner knot form a tridiagonal
     * system. The result holds two arrays, each of length K.length-1: the first and the second
     * control point of each segment. The callers here pass at least three knots.
     */
    public List<float[]> computeControlPoints(float[] K) {
        int n = K.length - 1;
        float[] p1 = new float[n];
        float[] p2 = new float[n];
        float[] a = new float[n];
        float[] b = new float[n];
        float[] c = new float[n];
        float[] r = new float[n];
        /* Left most segment */
        a[0] = 0;
        b[0] = 2;
        c[0] = 1;
        r[0] = K[0] + 2 * K[1];
        /* Internal segments */
        for (int i = 1; i < n - 1; i++) {
            a[i] = 1;
            b[i] = 4;
            c[i] = 1;
            r[i] = 4 * K[i] + 2 * K[i + 1];
        }
        /* Right segment */
        a[n - 1] = 2;
        b[n - 1] = 7;
        c[n - 1] = 0;
        r[n - 1] = 8 * K[n - 1] + K[n];
        /* Solves Ax = b with the Thomas algorithm */
        for (int i = 1; i < n; i++) {
            float m = a[i] / b[i - 1];
            b[i] = b[i] - m * c[i - 1];
            r[i] = r[i] - m * r[i - 1];
        }
        p1[n - 1] = r[n - 1] / b[n - 1];
        for (int i = n - 2; i >= 0; --i) {
            p1[i] = (r[i] - c[i] * p1[i + 1]) / b[i];
        }
        /* We have p1, now compute p2 */
        for (int i = 0; i < n - 1; i++) {
            // The second control of segment i mirrors the next segment's first control across knot
            // i+1, so the slope is continuous there. With K={0,3,6}, p2[0]=2*3-4=2.
            p2[i] = 2 * K[i + 1] - p1[i + 1];
        }
        // The last segment's end condition: p2[n-1] is the average of the final knot and the last
        // first-control. In the example, 0.5*(6+4)=5, so the segments are 0,1,2,3 and 3,4,5,6.
        p2[n - 1] = 0.5f * (K[n] + p1[n - 1]);
        List<float[]> controlPoints = new LinkedList<>();
        controlPoints.add(p1);
        controlPoints.add(p2);
        return controlPoints;
    }

    /**
     * Passes the points to CatmullRomUtils.subdividePoints with the given segment count and
     * returns its output in a new list. An empty input returns an empty list without calling the
     * utility.
     */
    public List<Point> catmullPopulate(List<Point> points, int catmullSegments) {
        List<Point> thePoints = new LinkedList<>();
        if (!points.isEmpty()) {
            //We create a Catmull clean point list based on the points passed by arguments
            int n = points.size();
            Point[] pointsLibLib = new Point[n];
            for (int j = 0; j < n; j++) {
                pointsLibLib[j] = points.get(j);
            }
            Point[] pointsLibLib2 = CatmullRomUtils.subdividePoints(pointsLibLib, catmullSegments);
            for (Point point : pointsLibLib2) {
                thePoints.add(point);
            }
        }
        return thePoints;
    }
}
