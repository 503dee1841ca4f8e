/*
 * Builds and edits a freehand spline from a list of SmartPoint knots, and getPath turns the knots
 * into an APath. Knots are split into runs that end at each type 0 knot, and each run is drawn as
 * a smooth cubic spline through its knots. Type 0 knots therefore act as corners, while type 1
 * knots let the curve pass through smoothly. The gesture callbacks share state that the others
 * leave behind: editCase, move, adjust and downX/downY. onShowPressed picks a knot or the accept
 * button, onDown inserts or appends a knot when nothing was picked, onMove drags, and onUp
 * commits. Each change rebuilds the cached path, and a tap on the accept button finishes the
 * shape, after which isStrict turns false.
 */
package com.dalvetec.design.constructors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;

import com.dalvetec.design.SmartPoint;
import com.dalvetec.design.geom.APath;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenConstructor extends Constructor {
    /**
     * Values of editCase: nothing picked, a knot being dragged, or the accept button pressed.
     */
    public final int NONE = 0, MOVE = 1, ACCEPT = 2;

    private int editCase;

    /**
     * move turns true once a drag passes the pick radius, which lets onUp tell a tap from a drag;
     * finish is set by the accept button, finish() or loadJSON, and clears isStrict.
     */
    private boolean move = false, finish = false;
    /**
     * Knots in drawing order; a type 0 knot ends a smooth run, a type 1 knot lets the curve pass
     * through smoothly.
     */
    public List<SmartPoint> points = new ArrayList<>();

    /**
     * Shared by all instances and loaded once, by the first constructor call that finds it null.
     */
    private static Drawable acceptDrawable;
    private static Paint fillAccept = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean transformTouchSize = true;
    /**
     * Copied from GuideLines.TOUCH_SIZE when the class loads; used as the pick radius, divided by
     * the global zoom while editing.
     */
    public static float TOUCH_SIZE = GuideLines.TOUCH_SIZE;

    public PenConstructor(){
        if(acceptDrawable == null) {
            int dim = (int) (GuideLines.TOUCH_SIZE / 2f);
            acceptDrawable = Main.res.getDrawable( R.drawable.pen_accept );
            // Bounds are centred on the origin so drawControls can draw it by translating to the
            // button centre.
            acceptDrawable.setBounds(-dim, -dim, dim, dim);
        }
    }

    public PenConstructor(Constructor constructor) {
        this();
        // Resamples another constructor's outline into type 1 knots every 100 units along its
        // length; for a length of 250 that gives knots at 0, 100 and 200, so the tail after the
        // last step is not kept.
        APath path = constructor.getPath(true);
        PathMeasure pm = new PathMeasure(path, false);
        float length = pm.getLength();
        float floor = 100f;
        points.clear();
        float[] pos = new float[2];
        for(float i = 0f; i < length; i += floor){
            pm.getPosTan(i, pos, null);
            points.add(new SmartPoint(pos[0], pos[1],1));
        }
        path.set(getPath());
    }

    @Override
    public void onShowPressed(float x, float y) {
        destroy();
        float size = TOUCH_SIZE;

        // While editing, the touch is mapped from screen into canvas space and the pick radius
        // shrinks with zoom (unless setTransformTouchSize(false)), so picking keeps the same
        // on-screen size.
        if (edit) {
            Point pt = new Point(x, y);
            pt.transform(Camera.getReverseGlobalMatrix());
            x = pt.x;
            y = pt.y;

            if (transformTouchSize) {
                size /= Camera.getGlobalZoom();
            }
        }

        move = false;
        editCase = NONE;

        if (points.isEmpty() == false) {
            // The accept button is tested first, so it wins over a knot lying under it.
            Point pt = getAcceptPoint();
            if (pt != null && UsefulMethods.dist(x, y, pt.x, pt.y) < size) {
                editCase = ACCEPT;
            } else {
                //Find the closest point
                float dist = -1f;
                // Linear scan for the nearest knot; the first knot always seeds min, so dist is a
                // real distance before any comparison matters.
                SmartPoint min = null;
                for (SmartPoint point : points) {
                    float distance = UsefulMethods.dist(x, y, point.x, point.y);
                    if (min == null || distance < dist) {
                        min = point;
                        dist = distance;
                    }
                }

                // Only a knot within the pick radius is grabbed; otherwise editCase stays NONE,
                // which is what lets onDown insert a knot.
                if (dist < size) {
                    adjust = min;
                    editCase = MOVE;
                }

                // Drag deltas in onMove are measured from this point.
                downX = x;
                downY = y;
            }
        }
    }

    @Override
    public void onDown(float x, float y) {
        float size = TOUCH_SIZE;

        if (edit) {
            Point pt = new Point(x, y);
            pt.transform(Camera.getReverseGlobalMatrix());
            x = pt.x;
            y = pt.y;

            if (transformTouchSize) {
                size /= Camera.getGlobalZoom();
            }
        }

        if(points.isEmpty()){
            // The first touch creates two knots at the same spot and drags the second, so the
            // first drag pulls out the first segment.
            points.add(new SmartPoint(x, y, getStartType()));

            SmartPoint point = new SmartPoint(x, y, getStartType());
            points.add(point);
            adjust = point;

            downX = x;
            downY = y;
            editCase = MOVE;
        }else if(adjust == null && editCase == NONE) {
            // A touch that picked nothing either inserts a knot on the curve or appends one at the
            // end.
            move = true;

            //Search throughout the spline and see if a new point should be added...
            float dist = -1f;
            SmartPoint min = null;
            if (points.size() > 1) {
                // timePoints holds each knot's position along the curve as a fraction of its
                // length; the ends are pinned at 0 and 1 and the interior knots are estimated
                // below.
                float[] timePoints = new float[points.size()];
                PathMeasure pm = new PathMeasure(getPath(), false);
                float length = pm.getLength();

                if (length > 0) {
                    float floor = length / 100f;
                    float[] pos = new float[2];
                    timePoints[0] = 0f;
                    timePoints[points.size() - 1] = 1f;
                    int index = 1;
                    float i = 0f;

                    //Discover where the key points lie on the spline
                    float pd = 0;
                    float pt = 0;
                    boolean starting = true;
                    // Walks the curve in steps of half the distance to the current interior knot,
                    // but at least length/100. When the distance grows again, the previous sample
                    // was the closest, so its fraction is stored and the next knot is tracked.
                    // Example: a length of 500 gives a floor of 5, and a knot 80 away gives a step
                    // of 40, then about 20 as the walk nears it.
                    while (i <= length && index < points.size() - 1) {
                        SmartPoint point = points.get(index);
                        pm.getPosTan(i, pos, null);
                        float d = UsefulMethods.dist(point.x, point.y, pos[0], pos[1]);
                        if (starting) {
                            starting = false;
                        } else if (pd < d) {
                            timePoints[index] = pt;
                            index++;
                            starting = true;
                            continue;
                        }
                        pd = d;
                        pt = i / length;
                        i += Math.max(d / 2f, floor);
                    }
                    // If the curve ran out while tracking a knot, that knot's last closest sample
                    // is used.
                    if (!starting && index < points.size() - 1) {
                        timePoints[index] = pt;
                    }

                    //Search for the point
                    float minDist = 0.5f;
                    float minT = 0f;
                    float minX = 0f;
                    float minY = 0f;
                    i = 0f;
                    // Same adaptive walk, this time for the curve sample nearest the touch; the i
                    // == 0 test makes the first sample the start value whatever minDist begins at.
                    while (i <= length) {
                        pm.getPosTan(i, pos, null);
                        float d = UsefulMethods.dist(x, y, pos[0], pos[1]);
                        if (i == 0f || d < minDist) {
                            minDist = d;
                            minT = i / length;
                            minX = pos[0];
                            minY = pos[1];
                        }
                        i += Math.max(d / 2f, floor);
                    }

                    if (minDist < size) {
                        // The new knot copies the type of points.get(index), with index as the
                        // discovery walk left it. It is then inserted after every knot whose
                        // fraction is at or before minT, which keeps curve order.
                        int type = points.get(index).type;
                        min = new SmartPoint(minX, minY, type);
                        index = 0;
                        for (; index < timePoints.length && timePoints[index] <= minT; index++);
                        points.add(index, min);
                    }
                }

                // A knot inserted on the curve becomes the dragged knot; otherwise a new knot is
                // appended at the touch with the last knot's type, extending the spline.
                if (min != null && dist < size) {
                    adjust = min;
                    editCase = MOVE;
                } else {
                    int type = 1;
                    if (!points.isEmpty()) {
                        type = points.get(points.size() - 1).type;
                    }

                    SmartPoint point = new SmartPoint(x, y, type);
                    adjust = point;
                    editCase = MOVE;
                    points.add(point);
                }

                path.set(getPath());
            }
        }
    }

    /**
     * Type given to the two knots the first touch creates; protected so a subclass can choose
     * another.
     */
    protected int getStartType(){
        return 0;
    }

    @Override
    public void onMove(float x, float y) {
        if(multi==false){
            float size = TOUCH_SIZE;

            if (edit) {
                Point pt = new Point(x, y);
                pt.transform(Camera.getReverseGlobalMatrix());
                x = pt.x;
                y = pt.y;

                if (transformTouchSize) {
                    size /= Camera.getGlobalZoom();
                }
            }

            // A drag starts only after the finger leaves the pick radius around the down point;
            // until then onUp treats the gesture as a tap.
            if(move == false){
                move = UsefulMethods.dist(downX, downY, x, y) > size;
            }

            if(move) {
                // Deltas are applied incrementally and the reference point advances, so the knot
                // keeps its offset from the finger.
                float dx = x - downX;
                float dy = y - downY;
                downX = x;
                downY = y;

                if (adjust != null && editCase == MOVE) {
                    adjust.x += dx;
                    adjust.y += dy;

                    // With more than two knots, dropping the dragged knot within the pick radius
                    // of a neighbour marks it for removal; getPath already leaves it out, so the
                    // preview shows the result before onUp deletes it.
                    if(points.size() > 2) {
                        int selection = points.indexOf(adjust);
                        int before = selection - 1;
                        int after = selection + 1;
                        removing = false;

                        if (before != -1) {
                            Point pta = points.get(before);
                            removing = UsefulMethods.dist(pta.x, pta.y, adjust.x, adjust.y) < size;
                        }

                        if (removing == false && after != points.size()) {
                            Point ptb = points.get(after);
                            removing = UsefulMethods.dist(ptb.x, ptb.y, adjust.x, adjust.y) < size;
                        }
                    }
                }
            }

            path.set(getPath());
        }
    }

    @Override
    public void onUp() {
        if(editCase == MOVE) {
            // A drag that ended on a neighbour deletes the knot.
            if (move && removing) {
                removing = false;
                points.remove(adjust);
                path.set(getPath());
            } else if (move == false) {
                // A tap on a knot toggles it between type 0 (corner, ends a run) and type 1
                // (smooth); any other type value becomes 0.
                if (adjust != null) {
                    SmartPoint point = (SmartPoint) adjust;
                    if (point.type == 0) {
                        point.type = 1;
                    } else {
                        point.type = 0;
                    }
                }

                path.set(getPath());
            }
        }else if(editCase == ACCEPT && move == false){
            finish = true;
        }
        adjust = null;
        editCase = NONE;
    }

    @Override
    public void drawControls(Canvas canvas, boolean transform) {
        super.drawControls(canvas, transform);

        Point pt = getAcceptPoint();
        if(pt != null){
            Matrix matrix = Camera.globalMatrix;
            if(edit && transform){
                pt.transform(matrix);
            }

            // The button grows by half while pressed.
            float scale = 1f;
            if(editCase == ACCEPT && move == false){
                fillAccept.setColor(ThemeManager.getHighlightColor());
                scale *= 1.5f;
            }else{
                fillAccept.setColor(Color.DKGRAY);
            }

            // Sizes are divided by the camera zoom so the ring, fill and icon keep a constant
            // on-screen size; the ring radius is 0.6 of the touch size and the fill 0.5.
            float zoom = 1f / Camera.getZoom();
            float radius = zoom * GuideLines.TOUCH_SIZE;
            stroke.setStrokeWidth(2 * zoom);
            stroke.setColor(Color.GRAY);
            canvas.drawCircle(pt.x, pt.y, radius * 0.6f * scale, stroke);
            canvas.drawCircle(pt.x, pt.y, radius * 0.5f * scale, fillAccept);

            canvas.save();
            canvas.translate(pt.x, pt.y);
            canvas.scale(zoom, zoom);
            acceptDrawable.draw(canvas);
            canvas.restore();
        }
    }

    private Point getAcceptPoint(){
        // The button shows only while not editing and once two knots exist. It sits three
        // zoom-scaled touch sizes beyond the first knot, on the side away from the second,
        // extending the spline's start direction.
        if(edit)
            return null;

        if(points.size()<2){
            return null;
        }

        Point pta = points.get(0);
        Point ptb = points.get(1);

        Line line = new Line(pta, ptb);

        //Move the center of the accept point out
        return Line.project(pta, GuideLines.TOUCH_SIZE * 3f / Camera.getZoom(), (float) (line.getAngle() + Math.PI));
    }

    @Override
    public APath getPath(boolean end) {
        APath path = new APath();
        if(points.isEmpty()==false) {
            // When closed, the last knot overlaps the first and is skipped; the gap is bridged
            // after the loop.
            boolean close = isClosed();

            // first holds the last knot, the one dropped when the spline is closed.
            Point first = points.get(points.size() - 1);
            boolean start = true;
            List<Point> pts = new ArrayList<Point>();
            for (SmartPoint point : points) {
                // Also skips the knot marked for removal mid-drag.
                if((move && removing && (point == adjust)) || (close && point == first))
                    continue;
                if (start) {
                    path.moveTo(point.x, point.y);
                    pts.add(point);
                    start = false;
                } else {
                    pts.add(point);
                    // A type 0 knot ends the current run: the run is smoothed, then the knot
                    // starts the next run, so the curve may turn sharply here. The first knot's
                    // type is never checked.
                    if (point.type == 0) {
                        knotSmooth(pts, path);

                        pts.clear();
                        pts.add(point);
                    }
                }
            }

            // The trailing run ends at the last drawn knot whatever its type.
            if(pts.isEmpty()==false){
                knotSmooth(pts, path);
            }

            //Close the spline
            if(close){
                Point a = points.get(0);
                SmartPoint b = points.get(points.size()-2);
                // If the knot before the duplicate end is smooth, the gap is closed with a cubic
                // whose handles follow the reversed start tangent and the end tangent, each half
                // the gap long; otherwise a straight line closes it.
                if(b.type == 1){
                    PathMeasure pm = new PathMeasure(path, false);
                    float[] tans1 = new float[2];
                    pm.getPosTan(0, null, tans1);
                    float[] tans2 = new float[2];
                    pm.getPosTan(pm.getLength(), null, tans2);

                    float dist = UsefulMethods.dist(a.x, a.y, b.x, b.y);
                    Point pt1 = Line.project(a, dist / 2f, (float) (Math.atan2(tans1[1], tans1[0]) + Math.PI));
                    Point pt2 = Line.project(b, dist / 2f, (float) (Math.atan2(tans2[1], tans2[0])));
                    path.cubicTo(pt2.x, pt2.y, pt1.x, pt1.y, a.x, a.y);
                }else{
                    path.lineTo(a.x, a.y);
                }
                path.close();
            }
        }

        return path;
    }

    @Override
    public List<Point> getControlPoints() {
        // Returns a new list holding the same knot objects, so moving them edits this spline
        // directly.
        List<Point> pts = new ArrayList<Point>();
        for(Point pt: points){
            pts.add(pt);
        }
        return pts;
    }

    @Override
    public boolean isClosed() {
        boolean close = false;
        // Closed when at least three knots exist and the last lies within the pick radius of the
        // first, as when the end knot is dragged onto the start.
        if(points.size()>=3){
            Point pta = points.get(0);
            Point ptb = points.get(points.size()-1);
            float size = TOUCH_SIZE;

            if(edit){
                size /= Camera.getGlobalZoom();
            }

            close = UsefulMethods.dist(pta.x, pta.y, ptb.x, ptb.y) < size;
        }
        return close;
    }

    @Override
    public Constructor copy() {
        // Knots are copied into new SmartPoints so the copy can be edited independently.
        PenConstructor constructor = new PenConstructor();
        constructor.anchor = this.anchor;
        for(SmartPoint point: points){
            constructor.points.add(new SmartPoint(point.x, point.y, point.type));
        }
        constructor.path.set(getPath());
        constructor.finish = this.finish;
        constructor.transformTouchSize = this.transformTouchSize;
        return constructor;
    }

    @Override
    public boolean isStrict() {
        // Strict until finished.
        return finish == false;
    }

    @Override
    public void transform(Matrix matrix) {
        // Knots are transformed in place, then the path is rebuilt from them.
        for(Point pt: points){
            pt.transform(matrix);
        }
        this.path.set(getPath());
    }

    /**
     * Draws an open cubic spline through the knots, one cubicTo per gap, with control points
     * solved per axis so the curve stays smooth at every interior knot. Fewer than two knots draw
     * nothing and two draw a line, so the solver always gets at least two segments.
     */
    private void knotSmooth(List<Point> points, APath path){
        int n = points.size();
        if(n < 2)
            return;

        if (n == 2) {
            Point to = points.get(1);
            path.lineTo(to.x, to.y);
            return;
        }

        float[] Kx = new float[n];
        float[] Ky = new float[n];

        for(int i = 0; i < n; i++){
            Point pt = points.get(i);
            Kx[i] = pt.x;
            Ky[i] = pt.y;
        }

        List<float[]> cx = computeControlSmartPoints(Kx);
        List<float[]> cy = computeControlSmartPoints(Ky);

        float[] p1x = cx.get(0);
        float[] p1y = cy.get(0);
        float[] p2x = cx.get(1);
        float[] p2y = cy.get(1);

        for (int i = 0; i < n - 1; i++) {
            path.cubicTo(p1x[i], p1y[i], p2x[i], p2y[i], Kx[i+1], Ky[i+1]);
        }
    }

    /**
     * Solves for the first control points p1 of the n segments from a tridiagonal system whose
     * rows match first and second derivatives at interior knots and set zero curvature at both
     * ends; p2 then follows from p1. Example, knots 0, 3, 6: rows 2p0+p1=6 and 2p0+7p1=30 give
     * p1=[1,4] and p2=[2,5], evenly spaced handles on a straight line.
     */
    private List<float[]> computeControlSmartPoints(float[] K) {
        int n = K.length - 1;
        float[] p1 = new float[n];
        float[] p2 = new float[n];

        // Tridiagonal coefficients and right hand side
        float[] a = new float[n];
        float[] b = new float[n];
        float[] c = new float[n];
        float[] r = new float[n];

        a[0] = 0;
        b[0] = 2;
        c[0] = 1;
        r[0] = K[0] + 2 * K[1];

        for (int i = 1; i < n - 1; i++) {
            a[i] = 1;
            b[i] = 4;
            c[i] = 1;
            r[i] = 4 * K[i] + 2 * K[i + 1];
        }

        a[n - 1] = 2;
        b[n - 1] = 7;
        c[n - 1] = 0;
        r[n - 1] = 8 * K[n - 1] + K[n];

        // Solves Ax=b with the Thomas algorithm
        for (int i = 1; i < n; i++)
        {
            // Forward elimination folds each sub-diagonal entry into the row above, overwriting b
            // and r.
            float m = a[i] / b[i - 1];
            b[i] = b[i] - m * c[i - 1];
            r[i] = r[i] - m * r[i - 1];
        }

        // Back substitution from the last row.
        p1[n - 1] = r[n - 1] / b[n - 1];
        for (int i = n - 2; i >= 0; --i)
            p1[i] = (r[i] - c[i] * p1[i + 1]) / b[i];

        // we have p1, now compute p2
        for (int i = 0; i < n - 1; i++)
            p2[i] = 2 * K[i + 1] - p1[i + 1];

        // The last segment's second control point comes from the zero-curvature end condition.
        p2[n - 1] = (float) (0.5 * (K[n] + p1[n - 1]));

        List<float[]> smartCurve = new ArrayList<>();
        smartCurve.add(p1);
        smartCurve.add(p2);
        return smartCurve;
    }

    @Override
    public boolean isRigid() {
        return false;
    }

    @Override
    public void finish() {
        finish = true;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    protected void populateJSON(JSONObject json) throws JSONException {
        // Flat array of x, y, type triples; three knots give nine entries.
        JSONArray data = new JSONArray();
        for(SmartPoint pt: points){
            data.put(pt.x);
            data.put(pt.y);
            data.put(pt.type);
        }
        json.put("data", data);
    }

    @Override
    protected void loadJSON(JSONObject json) throws JSONException {
        JSONArray data = json.getJSONArray("data");
        // Parses into a temporary list first, so a malformed array throws before the current knots
        // are cleared; a length not divisible by three throws on the partial triple. Loaded shapes
        // count as finished.
        List<SmartPoint> pts = new ArrayList<>();
        for(int i = 0; i < data.length(); i+=3){
            SmartPoint pt = new SmartPoint((float) data.getDouble(i), (float) data.getDouble(i+1), data.getInt(i+2));
            pts.add(pt);
        }
        points.clear();
        for(SmartPoint pt: pts){
            points.add(pt);
        }
        finish = true;
    }

    @Override
    public List<Point> getPoints() {
        List<Point> points = new ArrayList<>();

        // Flattens the spline into a polyline. The step is a fifth of the shortest nonzero gap
        // among pairs (0,1), (2,3)… of the path's own points. A shortest gap of 20 samples every 4
        // units, and the exact end is appended because the stepping can stop short of it. With no
        // nonzero gap, the path's points are returned as they are.
        APath spline = getPath(true);

        List<Point> path = spline.getPoints();
        int n = path.size();

        if(n>=2) {
            float dist = -1f;
            for (int i = 0; i < n - 1; i += 2) {
                Point pta = path.get(i);
                Point ptb = path.get(i + 1);
                float distance = UsefulMethods.dist(pta.x, pta.y, ptb.x, ptb.y);
                if (distance == 0)
                    continue;
                if (dist == -1f || distance < dist) {
                    dist = distance;
                }
            }

            if (dist > 0) {
                PathMeasure pm = new PathMeasure(spline, false);
                float floor = dist / 5f;
                float length = pm.getLength();
                float[] pos = new float[2];
                for (float i = 0f; i <= length; i += floor) {
                    pm.getPosTan(i, pos, null);
                    points.add(new Point(pos[0], pos[1]));
                }
                pm.getPosTan(length, pos, null);
                points.add(new Point(pos[0], pos[1]));
                path = points;
            }
        }

        return path;
    }

    /**
     * Stores the given objects themselves, not copies, and rebuilds the path.
     */
    public void setPoints(List<SmartPoint> pts){
        this.points.clear();
        for(SmartPoint pt: pts){
            this.points.add(pt);
        }
        path.set(getPath());
    }

    /**
     * Sets whether the touch size used for selecting control points
     * is scaled by the global zoom while editing.
     * @param transform
     */
    public void setTransformTouchSize(boolean transform){
        this.transformTouchSize = transform;
    }
}
