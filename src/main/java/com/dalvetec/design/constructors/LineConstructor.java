/*
 * Builds a straight segment from two points, a and b, through touch callbacks. onDown puts both at
 * the touch, onMove drags b while drawing or moves the grabbed endpoint while editing, and onUp
 * ends the gesture. After each change, getPath turns a, b and anchor into the stored path. With
 * anchor 0 the segment runs from a to b; otherwise a is its midpoint.
 */
package com.dalvetec.design.constructors;

import android.graphics.Matrix;

import com.dalvetec.design.SmartPoint;
import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineConstructor extends Constructor {
    public Point a = new Point(0, 0);
    public Point b = new Point(0, 0);

    public void onShowPressed(float x, float y){
        destroy();
        if(edit){
            Point xy = new Point(x, y);
            xy.transform(Camera.getReverseGlobalMatrix());
            x = xy.x;
            y = xy.y;
            float da = UsefulMethods.dist(x, y, a.x, a.y);
            float db = UsefulMethods.dist(x, y, b.x, b.y);
            // The grab radius is TOUCH_SIZE in screen units divided by the zoom; when both
            // distances are equal, b is picked.
            if(Math.min(da, db) < TOUCH_SIZE / Camera.getGlobalZoom()){
                if(da < db){
                    adjust = a;
                }else{
                    adjust = b;
                }
            }
            downX = x;
            downY = y;
        }
    }

    public void onDown(float x, float y) {
        if(!edit) {
            // Drawing starts with a zero-length segment at the raw touch position.
            a.x = x;
            a.y = y;
            b.x = x;
            b.y = y;
        }
    }

    public void onMove(float x, float y) {
        if (multi) return;
        if(edit) {
            Point xy = new Point(x, y);
            xy.transform(Camera.getReverseGlobalMatrix());
            x = xy.x;
            y = xy.y;
            // Delta tracking runs even with no handle, so downX and downY keep following the
            // finger.
            float dx = x - downX;
            float dy = y - downY;
            downX = x;
            downY = y;
            if(adjust != null) {
                adjust.x += dx;
                adjust.y += dy;
            }
        } else {
            b.x = x;
            b.y = y;
        }

        path.set(getPath());
    }

    public void onUp() {
        if(strict) edit = true;
        destroy();
    }

    public APath getPath(boolean end) {
        APath temp = new APath();
        if(anchor == 0) {
            temp.moveTo(a.x, a.y);
            temp.lineTo(b.x, b.y);
        } else {
            // This mirrors b through a. For example, a=(5,5) and b=(2,1) give dx=3 and dy=4, so
            // the segment runs from (2,1) to (8,9).
            float dx = a.x - b.x;
            float dy = a.y - b.y;
            temp.moveTo(a.x - dx, a.y - dy);
            temp.lineTo(a.x + dx, a.y + dy);
        }
        return temp;
    }

    public List<Point> getControlPoints() {
        List<Point> points = new ArrayList<Point>(2);
        points.add(a);
        points.add(b);
        return points;
    }

    public Constructor copy() {
        LineConstructor copy = new LineConstructor();
        copy.anchor = anchor;
        copy.a = new Point(a.x, a.y);
        copy.b = new Point(b.x, b.y);
        copy.path.set(getPath());
        return copy;
    }

    public void transform(Matrix matrix) {
        // No angle is kept here, so moving both endpoints is enough for the line to follow the
        // matrix.
        a.transform(matrix);
        b.transform(matrix);
        path.set(getPath());
    }

    public boolean isRigid() {
        return false;
    }

    public Constructor convert() {
        PenConstructor constructor = new PenConstructor();
        List<SmartPoint> points = new ArrayList<SmartPoint>();
        // The pen gets a and b, in that order, as its only points.
        points.add(new SmartPoint(a.x, a.y, 0));
        points.add(new SmartPoint(b.x, b.y, 0));
        constructor.setPoints(points);
        constructor.finish();
        return constructor;
    }

    public int getType() {
        return 1;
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
    }

    protected void loadJSON(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("data");
        a.x = (float)array.getDouble(0);
        a.y = (float)array.getDouble(1);
        b.x = (float)array.getDouble(2);
        b.y = (float)array.getDouble(3);
    }
}
