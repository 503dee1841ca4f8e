/*
 * Keeps a rectangle as two points plus a rotation angle in degrees. With anchor 0, a and b are
 * opposite corners; otherwise a is the centre and b a corner. The first drag sets both points, and
 * a strict rectangle then enters edit mode, where either point can be dragged. getPath and convert
 * both undo the rotation, lay out an axis-aligned rectangle from the two points and rotate it
 * back, so the sides follow angle rather than the canvas axes.
 */
package com.dalvetec.design.constructors;

import android.graphics.Matrix;

import com.dalvetec.design.SmartPoint;
import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RectangleConstructor extends Constructor {
    /**
     * a and b are canvas coordinates whose meaning depends on anchor, as getPath shows.
     */
    public Point a = new Point(0, 0);
    public Point b = new Point(0, 0);

    @Override
    public void onShowPressed(float x, float y) {
        destroy();

        if(edit){
            Point pt = new Point(x, y);
            pt.transform(Camera.getReverseGlobalMatrix());
            float ax = pt.x;
            float ay = pt.y;

            float adistance = UsefulMethods.dist(ax, ay, a.x, a.y);
            float bdistance = UsefulMethods.dist(ax, ay, b.x, b.y);
            float distance = Math.min(adistance, bdistance);

            // Grabs the nearer of the two points only if it lies within the touch size scaled by
            // zoom.
            if(distance < TOUCH_SIZE / Camera.getGlobalZoom()){
                if(adistance < bdistance){
                    adjust = a;
                } else {
                    adjust = this.b;
                }
            }

            // The reference for drag deltas is set even when nothing was grabbed.
            downX = ax;
            downY = ay;
        }
    }

    @Override
    public void onDown(float x, float y) {
        // Outside edit mode a new rectangle starts collapsed at the touch, unrotated.
        if(edit == false){
            angle = 0;
            a.x = x;
            a.y = y;
            b.x = a.x;
            b.y = a.y;
        }
    }

    @Override
    public void onMove(float x, float y) {
        if(multi==false) {
            // In edit mode the grabbed point follows the finger by incremental deltas in canvas
            // space; while drawing, b takes the raw coordinates directly.
            if (edit) {
                Point pt = new Point(x, y);
                pt.transform(Camera.getReverseGlobalMatrix());
                float ax = pt.x;
                float ay = pt.y;
                float dx = ax - downX;
                float dy = ay - downY;
                downX = ax;
                downY = ay;

                if (adjust != null) {
                    adjust.x += dx;
                    adjust.y += dy;
                }
            } else {
                b.x = x;
                b.y = y;
            }
            path.set(getPath());
        }
    }

    @Override
    public void onUp() {
        // A strict rectangle switches to edit mode after its first drag.
        if(strict) edit = true;
        destroy();
    }

    @Override
    public APath getPath(boolean end) {
        APath temp = new APath();
        Point ta = new Point(a.x, a.y);
        Point tb = new Point(b.x, b.y);
        float cx = 0;
        float cy = 0;
        // With anchor 0 the rotation pivots on the midpoint of a and b; otherwise it pivots on the
        // origin.
        if(anchor == 0) {
            cx =  (ta.x + tb.x) / 2;
            cy =  (ta.y + tb.y) / 2;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, cx, cy);
        ta.transform(matrix);
        tb.transform(matrix);

        if(anchor == 0) {
            temp.moveTo(ta.x, ta.y);
            temp.lineTo(tb.x, ta.y);
            temp.lineTo(tb.x, tb.y);
            temp.lineTo(ta.x, tb.y);
            temp.lineTo(ta.x, ta.y);
        }else{
            // Centre mode: the corners are a ± (dx, dy). Example: a (0,0) and b (3,2) give corners
            // (3,2), (-3,2), (-3,-2), (3,-2).
            float dx = ta.x - tb.x;
            float dy = ta.y - tb.y;
            temp.moveTo(ta.x - dx, ta.y - dy);
            temp.lineTo(ta.x + dx, ta.y - dy);
            temp.lineTo(ta.x + dx, ta.y + dy);
            temp.lineTo(ta.x - dx, ta.y + dy);
            temp.lineTo(ta.x - dx, ta.y - dy);
        }
        temp.close();
        matrix.setRotate(angle, cx, cy);
        temp.transform(matrix);
        return temp;
    }

    @Override
    public List<Point> getControlPoints() {
        List<Point> points = new ArrayList<Point>(2);
        points.add(a);
        points.add(b);
        return points;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public Constructor copy() {
        RectangleConstructor constructor = new RectangleConstructor();
        constructor.anchor = anchor;
        constructor.a = new Point(a.x, a.y);
        constructor.b = new Point(b.x, b.y);
        constructor.angle = this.angle;
        constructor.path.set(getPath());
        return constructor;
    }

    @Override
    public void transform(Matrix matrix) {
        a.transform(matrix);
        b.transform(matrix);
        //Estimate the rotation from a transformed horizontal line
        Point c = new Point(-10000, 0);
        Point d = new Point(10000, 0);
        c.transform(matrix);
        d.transform(matrix);
        Line testing = new Line(c, d);
        // Adds the angle of a long horizontal segment after transformation, so a rotating matrix
        // turns the rectangle's sides with it, while a and b carry translation and scale.
        angle += Math.toDegrees(testing.getAngle());
        this.path.set(getPath());
    }

    @Override
    public boolean isRigid() {
        return true;
    }

    @Override
    public Constructor convert(){
        // Produces a closed pen shape from five type 0 knots, the last repeating the first. Every
        // corner is sharp, isClosed holds, and the closing edge is a straight line. The knots are
        // laid out unrotated and turned afterwards.
        PenConstructor result = new PenConstructor();
        List<SmartPoint> points = new ArrayList<>();
        Point ta = new Point(a.x, a.y);
        Point tb = new Point(b.x, b.y);
        float cx = 0;
        float cy = 0;
        if(anchor == 0) {
            cx =  (ta.x + tb.x) / 2;
            cy =  (ta.y + tb.y) / 2;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, cx, cy);
        ta.transform(matrix);
        tb.transform(matrix);

        if(anchor == 0) {
            points.add(new SmartPoint(ta.x, ta.y, 0));
            points.add(new SmartPoint(tb.x, ta.y, 0));
            points.add(new SmartPoint(tb.x, tb.y, 0));
            points.add(new SmartPoint(ta.x, tb.y, 0));
            points.add(new SmartPoint(ta.x, ta.y, 0));
        }else{
            float dx = ta.x - tb.x;
            float dy = ta.y - tb.y;
            points.add(new SmartPoint(ta.x - dx, ta.y - dy, 0));
            points.add(new SmartPoint(ta.x + dx, ta.y - dy, 0));
            points.add(new SmartPoint(ta.x + dx, ta.y + dy, 0));
            points.add(new SmartPoint(ta.x - dx, ta.y + dy, 0));
            points.add(new SmartPoint(ta.x - dx, ta.y - dy, 0));
        }
        result.setPoints(points);
        // Turned back by angle, as getPath does.
        matrix.setRotate(angle, cx, cy);
        result.transform(matrix);
        result.finish();
        return result;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    protected void populateJSON(JSONObject json) throws JSONException {
        JSONArray data = new JSONArray();
        data.put(a.x);
        data.put(a.y);
        data.put(b.x);
        data.put(b.y);
        json.put("data", data);
        json.put("angle", angle);
    }

    @Override
    protected void loadJSON(JSONObject json) throws JSONException {
        JSONArray data = json.getJSONArray("data");
        a.x = (float) data.getDouble(0);
        a.y = (float) data.getDouble(1);
        b.x = (float) data.getDouble(2);
        b.y = (float) data.getDouble(3);
        // Data without an angle keeps the current angle.
        if(json.has("angle")){
            angle = (float) json.getDouble("angle");
        }
    }
}
