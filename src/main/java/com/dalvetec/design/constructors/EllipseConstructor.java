/*
 * Builds an ellipse, which may be rotated, from two stored points a and b. Touch callbacks drive
 * it: onDown puts both points at the touch, onMove stretches b while drawing or drags a grabbed
 * handle while editing, and onUp ends the gesture. getPath works out the outline from a, b, anchor
 * and angle, and each step that changes them stores the outline in the inherited path. With anchor
 * 0 the points are opposite corners of the box; otherwise a is the centre and b is a corner.
 */
package com.dalvetec.design.constructors;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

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

public class EllipseConstructor extends Constructor {
    public Point a = new Point(0, 0);
    public Point b = new Point(0, 0);

    public void onShowPressed(float x, float y){
        destroy();
        if(edit){
            Point xy = new Point(x, y);
            xy.transform(Camera.getReverseGlobalMatrix());
            x = xy.x;
            y = xy.y;
            // The hit test runs in world coordinates. The touch is first mapped through the
            // reverse camera matrix, and the grab radius TOUCH_SIZE is divided by the zoom so it
            // stays the same size on screen. When both distances are equal, b is picked.
            float da = UsefulMethods.dist(x, y, a.x, a.y);
            float db = UsefulMethods.dist(x, y, b.x, b.y);
            if(Math.min(da, db) < TOUCH_SIZE / Camera.getGlobalZoom()){
                if(da < db){
                    adjust = a;
                }else{
                    adjust = b;
                }
            }
            // onMove measures its drag deltas from this point.
            downX = x;
            downY = y;
        }
    }

    public void onDown(float x, float y) {
        if(!edit) {
            // A new drawing starts with no rotation and with both points at the raw touch
            // position; unlike edit mode, no camera mapping is applied here.
            angle = 0;
            a.x = x;
            a.y = y;
            b.x = x;
            b.y = y;
        }
    }

    public void onMove(float x, float y) {
        if(!multi) {
            if (edit) {
                if(adjust != null) {
                    Point xy = new Point(x, y);
                    xy.transform(Camera.getReverseGlobalMatrix());
                    x = xy.x;
                    y = xy.y;
                    // The deltas are incremental: downX and downY move with each event, so each
                    // step adds only the motion since the last one.
                    float dx = x - downX;
                    float dy = y - downY;
                    downX = x;
                    downY = y;
                    // with anchor 1, dragging the first point moves the whole ellipse
                    if(anchor == 1 && adjust == a){
                        a.x += dx;
                        a.y += dy;
                        b.x += dx;
                        b.y += dy;
                    }else{
                        adjust.x += dx;
                        adjust.y += dy;
                    }
                }
            } else {
                // While drawing, b follows the finger and a stays where the touch began.
                b.x = x;
                b.y = y;
            }

            path.set(getPath());
        }
    }

    public void onUp() {
        if(strict) edit = true;
        destroy();
    }

    public APath getPath(boolean end) {
        APath temp = new APath();
        Point ta = new Point(a.x, a.y);
        Point tb = new Point(b.x, b.y);
        float cx = 0;
        float cy = 0;
        // Anchor 0 rotates about the box centre; any other anchor keeps the pivot at (0,0). The
        // same pivot is used both to undo and to redo the rotation.
        if(anchor == 0){
            cx = (ta.x + tb.x) / 2;
            cy = (ta.y + tb.y) / 2;
        }
        Matrix matrix = new Matrix();
        // Rotating a and b by -angle brings them into the ellipse's own frame, where an
        // axis-aligned RectF can describe it; the finished oval is then rotated back by +angle.
        matrix.setRotate(-angle, cx, cy);
        ta.transform(matrix);
        tb.transform(matrix);

        if(anchor == 0) {
            temp.addOval(new RectF(ta.x, ta.y, tb.x, tb.y), Path.Direction.CW);
        }else{
            // Here a is the centre and b a corner. For example, a=(10,10) and b=(4,6) give dx=6
            // and dy=4, so the box is (4,6,16,14) with radii 6 and 4.
            float dx = ta.x - tb.x;
            float dy = ta.y - tb.y;
            temp.addOval(new RectF(ta.x - dx, ta.y - dy, ta.x + dx, ta.y + dy), Path.Direction.CW);
        }

        matrix.setRotate(angle, cx, cy);
        temp.transform(matrix);
        return temp;
    }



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

    public Constructor copy() {
        EllipseConstructor copy = new EllipseConstructor();
        copy.anchor = anchor;
        // The copy gets its own Point objects, so moving its handles does not move this ellipse.
        copy.a = new Point(a.x, a.y);
        copy.b = new Point(b.x, b.y);
        copy.angle = angle;
        copy.path.set(getPath());
        return copy;
    }

    public void transform(Matrix matrix) {
        a.transform(matrix);
        b.transform(matrix);

        // The image of a horizontal segment shows how far the matrix turns the plane. That angle,
        // converted from radians by toDegrees, is added to angle so the outline turns along with
        // the points.
        Point c = new Point(-10000, 0);
        Point d = new Point(10000, 0);
        c.transform(matrix);
        d.transform(matrix);
        Line line = new Line(c, d);
        angle += Math.toDegrees(line.getAngle());
        path.set(getPath());
    }

    public boolean isRigid() {
        return true;
    }

    public Constructor convert(){
        PenConstructor constructor = new PenConstructor();
        List<SmartPoint> points = new ArrayList<SmartPoint>();

        // Takes 7 samples (i = 0..6) at equal arc-length steps along the closed outline; on a
        // closed path, i = 0 and i = 6 land on the same spot.
        PathMeasure pm = new PathMeasure(getPath(true), true);
        float length = pm.getLength();
        float[] aCoordinates = new float[2];
        int times = 6;
        for(int i = 0; i <= times; i++) {
            pm.getPosTan(length * i / times, aCoordinates, null);
            SmartPoint sp = new SmartPoint(aCoordinates[0], aCoordinates[1], 1);
            points.add(sp);
        }

        constructor.setPoints(points);
        constructor.finish();
        return constructor;
    }

    public int getType() {
        return 4;
    }

    /**
     * The data array is [a.x, a.y, b.x, b.y], and loadJSON reads it back at the same indices.
     */
    protected void populateJSON(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        array.put(a.x);
        array.put(a.y);
        array.put(b.x);
        array.put(b.y);
        json.put("data", array);
        json.put("angle", angle);
    }

    protected void loadJSON(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("data");
        a.x = (float)array.getDouble(0);
        a.y = (float)array.getDouble(1);
        b.x = (float)array.getDouble(2);
        b.y = (float)array.getDouble(3);
        // angle is optional in the stored JSON; when it is absent, the current value is kept.
        if(json.has("angle")) angle = (float) json.getDouble("angle");
    }
}
