/*
 * Holds one quadratic Bézier curve as start, control and end points, and can evaluate it, split
 * it, draw it and measure it on an Android canvas. getPointAtT works on the curve parameter t. The
 * closest-point searches instead sample an android.graphics Path by arc length through
 * PathMeasure. Both cut methods overwrite this curve's points with the piece left after each split
 * and return this same object as the last list element, so callers hold a changed instance.
 * computeControlPoints ignores the stored points and solves a tridiagonal system over the given
 * knot values.
 */
package custom.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.drabelio.sketch.PathTracer;

import java.util.LinkedList;
import java.util.List;

public class QuadraticBezier {
    /**
     * (x1,y1) is the start, (x2,y2) the control point and (x3,y3) the end point.
     */
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float x3;
    public float y3;

    public QuadraticBezier(float x1, float y1, float x2, float y2, float x3, float y3) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
    }

    public Point getPointAtT(float t) {
        // Expanded form of (1-t)²·P1 + 2t(1-t)·P2 + t²·P3, with the result truncated to int; for
        // x1=0, x2=10, x3=0 and t=0.5 it gives 0.25·(-20) + 10 + 0 = 5.
        int x = (int) (Math.pow(t, 2) * (x1 - 2 * x2 + x3) - 2 * t * (x1 - x2) + x1);
        int y = (int) (Math.pow(t, 2) * (y1 - 2 * y2 + y3) - 2 * t * (y1 - y2) + y1);
        return new Point(x, y);
    }

    public static float setControlFromMax(float p1, float p2, float max) {
        // Control value that makes the curve pass through max at t=0.5, since B(0.5) = p1/4 + c/2
        // + p2/4; for p1=p2=0 and max=10 it returns 20.
        return -p1/2 - p2/2 + 2*max;
    }

    public List<QuadraticBezier> cut(float... locations) {
        List<QuadraticBezier> result = new LinkedList<>();
        for (float location : locations) {
            float x1, y1, x2, y2, x3, y3;
            x1 = this.x1;
            y1 = this.y1;
            Point p = getPointAtT(location);
            x3 = p.x;
            y3 = p.y;
            // De Casteljau split: the first piece keeps the start, its control is the lerp of
            // start and control by location, and its end is the curve point, which getPointAtT
            // truncates to int.
            x2 = this.x1 + (this.x2 - this.x1) * location;
            y2 = this.y1 + (this.y2 - this.y1) * location;
            result.add(new QuadraticBezier(x1, y1, x2, y2, x3, y3));

            x1 = x3;
            y1 = y3;
            x3 = this.x3;
            y3 = this.y3;
            x2 = this.x2 + (this.x3 - this.x2) * location;
            y2 = this.y2 + (this.y3 - this.y2) * location;

            // This curve becomes the remaining piece, so each later location is a parameter of
            // what is left and not of the original curve; with no locations the list holds only
            // this.
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }
        // The last element is this object itself, now holding the final piece.
        result.add(this);
        return result;
    }

    public void draw(Canvas canvas, Paint paint) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.quadTo(x2, y2, x3, y3);
        canvas.drawPath(path, paint);
    }

    /**
     * Samples the curve every step units of arc length. A step of zero or less never ends
     * the loop when the length is positive.
     */
    public Point getClosestPoint(Point point, float step) {
        Point closest = null;
        float distance = -1;
        Path path = new Path();
        path.moveTo(x1, y1);
        path.quadTo(x2, y2, x3, y3);
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        float pos[] = new float[2];

        for (float cur = 0; cur < length; cur += step) {
            measure.getPosTan(cur, pos, null);
            float curDist = (float) Math.sqrt(Math.pow(pos[0] - point.x, 2) + Math.pow(pos[1] - point.y, 2));
            if (closest == null) {
                closest = new Point(pos[0], pos[1]);
                distance = curDist;
            } else if (curDist < distance) {
                closest = new Point(pos[0], pos[1]);
                distance = curDist;
            }
        }

        // The end point is checked separately because the loop stops before reaching length; on a
        // zero-length curve it is the only sample. Ties keep the earlier sample.
        measure.getPosTan(length, pos, null);
        float curDist = (float) Math.sqrt(Math.pow(pos[0] - point.x, 2) + Math.pow(pos[1] - point.y, 2));
        if (closest == null) {
            closest = new Point(pos[0], pos[1]);
        } else if (curDist < distance) {
            closest = new Point(pos[0], pos[1]);
        }

        return closest;
    }

    public List<QuadraticBezier> cut(Point p) {
        float closestPos = 0, dist = 0, minDist = -1;
        Path path = new Path();
        path.moveTo(x1, y1);
        path.quadTo(x2, y2, x3, y3);
        PathMeasure measure = new PathMeasure(path, false);
        float length = measure.getLength();
        float pos[] = new float[2];

        // Samples one unit of arc length apart and keeps the first arc position of minimum
        // distance.
        for (float cur = 0; cur < length; cur += 1) {
            measure.getPosTan(cur, pos, null);
            dist = (float) Math.sqrt(Math.pow(pos[0] - p.x, 2) + Math.pow(pos[1] - p.y, 2));
            if (minDist < 0) {
                closestPos = cur;
                minDist = dist;
            } else if (dist < minDist) {
                closestPos = cur;
                minDist = dist;
            }
        }

        measure.getPosTan(length, pos, null);
        float endDist = (float) Math.sqrt(Math.pow(pos[0] - p.x, 2) + Math.pow(pos[1] - p.y, 2));
        if (minDist < 0) {
            closestPos = length;
        } else if (endDist < minDist) {
            closestPos = length;
        }

        // Passes the fraction of arc length at the closest sample to cut(float...) as its
        // location.
        return cut(closestPos / length);
    }

    /**
     * Takes knot values K and fills one row per segment (n = K.length - 1) with sub-diagonal a,
     * diagonal b, super-diagonal c and right side r. It returns a list holding p1 and then p2,
     * each of length n, and needs at least two knots.
     */
    public List<float[]> computeControlPoints(float[] K) {
        int n = K.length - 1;

        /*rhs vector*/
        float[] a = new float[n];
        float[] b = new float[n];
        float[] c = new float[n];
        float[] r = new float[n];

        /*left most segment*/
        a[0] = 0;
        b[0] = 2;
        c[0] = 1;
        r[0] = K[0] + 2 * K[1];

        /*internal segments*/
        for (int i = 1; i < n - 1; i++) {
            a[i] = 1;
            b[i] = 4;
            c[i] = 1;
            r[i] = 4 * K[i] + 2 * K[i + 1];
        }

        /*right segment*/
        a[n - 1] = 2;
        b[n - 1] = 7;
        c[n - 1] = 0;
        r[n - 1] = 8 * K[n - 1] + K[n];

        /*solves Ax=b with the Thomas algorithm*/
        for (int i = 1; i < n; i++) {
            // Forward elimination removes each sub-diagonal entry using the row before it.
            float m = a[i] / b[i - 1];
            b[i] = b[i] - m * c[i - 1];
            r[i] = r[i] - m * r[i - 1];
        }

        float[] p1 = new float[n];
        float[] p2 = new float[n];

        p1[n - 1] = r[n - 1] / b[n - 1];
        // Back substitution from the last row gives every p1.
        for (int i = n - 2; i >= 0; --i)
            p1[i] = (r[i] - c[i] * p1[i + 1]) / b[i];

        /*we have p1, now compute p2*/
        for (int i = 0; i < n - 1; i++)
            p2[i] = 2 * K[i + 1] - p1[i + 1];

        // Each interior p2 mirrors the next p1 about their shared knot, so the slopes match there;
        // the last p2 lies halfway between the end knot and the last p1.
        p2[n - 1] = (float) (0.5 * (K[n] + p1[n - 1]));

        List<float[]> ret = new LinkedList<>();
        ret.add(p1);
        ret.add(p2);
        return ret;
    }

    public float getLength() {
        // PathMeasure accepts the PathTracer, so the length is that of the same start, control and
        // end points.
        PathMeasure measure = new PathMeasure(getPath(), false);
        return measure.getLength();
    }

    private PathTracer getPath() {
        PathTracer path = new PathTracer();
        path.moveTo(x1, y1);
        path.quadTo(x2, y2, x3, y3);
        return path;
    }
}
