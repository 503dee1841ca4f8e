/*
 * Draws a freehand stroke. Touch points are spaced apart, kept in points and fed to a
 * SplineConstructor, whose curve becomes the drawn path. During editing a ChainEdit holds the
 * points, and each drag rebuilds the spline from the editor's points into editPath, which getPath
 * returns while editing. onUp turns the spline into path, simplifying it when the static simplify
 * tolerance is positive. The points list also drives copy, transform, JSON storage and shape
 * detection.
 */
package com.dalvetec.design.constructors;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dalvetec.design.GraphicsRenderer;
import com.dalvetec.design.SplineConstructor;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.ChainEdit;
import com.dalvetec.design.geom.PathSimplifier;
import com.dalvetec.design.geom.ShapeDetector;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeConstructor extends Constructor {
    /**
     * This is the tolerance passed to PathSimplifier in onUp; a value of 0 or below keeps the
     * spline path unchanged.
     */
    public static float simplify = 0f;
    public static boolean restroke = false;

    /**
     * Holds the stroke points as they were collected. getControlPoints and getPoints both return
     * this same list object, so callers see any later changes to it.
     */
    List<Point> points = new ArrayList<Point>();
    SplineConstructor constructor = new SplineConstructor();
    /**
     * The last accepted touch position, used to keep drawing points more than 2 units apart.
     */
    private float prevX;
    private float prevY;

    private ChainEdit editor = new ChainEdit(0);
    private APath editPath = new APath();

    public void onShowPressed(float x, float y) {
    }

    public void onDown(float x, float y) {
        // A new stroke first clears the spline, path, editor and handle; destroy leaves the points
        // list as it is.
        if(!edit) destroy();
        if(edit) {
            Point xy = new Point(x, y);
            xy.transform(Camera.getReverseGlobalMatrix());
            x = xy.x;
            y = xy.y;
            editor.onDown(x, y);
            // The handle the editor picked, if any; onMove only edits while this is non-null.
            adjust = editor.adjust;
        }else {
            constructor.add(new Point(x, y));
            points.add(new Point(x, y));
        }
        prevX = x;
        prevY = y;
    }

    public void onMove(float x, float y) {
        if(!multi) {
            if(edit) {
                if (adjust != null) {
                    Point xy = new Point(x, y);
                    xy.transform(Camera.getReverseGlobalMatrix());
                    x = xy.x;
                    y = xy.y;
                    editor.onMove(x, y);

                    constructor.reset();

                    ArrayList<Point> dpPoints = new ArrayList<Point>();

                    // edit points come in pairs; pairs too close to the first one are dropped
                    List<Point> editPoints = editor.getPoints();
                    Point prevPoint = null;
                    // Stepping by 2 reads indices i and i+1, so with an odd count the last point
                    // is skipped (a size of 5 visits only i = 0 and i = 2). prevPoint is set only
                    // from the first pair, so each later pair is measured against that one point.
                    for(int i = 0; i < editPoints.size() - 1; i+=2){
                        Point p = editPoints.get(i);
                        Point p2 = editPoints.get(i + 1);
                        if(prevPoint != null){
                            Line line = new Line(prevPoint, p);
                            // The threshold is 5 screen units turned into world units. At global
                            // zoom 2 and zoom 1.25, a pair must be more than 2 units from the
                            // first point to be kept.
                            if(line.getLength() > 5 / (Camera.getGlobalZoom() * Camera.getZoom())){
                                dpPoints.add(p);
                                dpPoints.add(p2);
                            }
                        }else{
                            dpPoints.add(p);
                            dpPoints.add(p2);
                            prevPoint = p;
                        }
                    }

                    for(Point p : dpPoints){
                        constructor.add(p);
                    }

                    // Edits go only to editPath; path is refreshed in onUp.
                    editPath.set(constructor.getPath(true));
                }
            }else{
                // Touches within 2 units of the last kept point are ignored, which stops jitter
                // from piling up points.
                if(UsefulMethods.dist(prevX, prevY, x, y) > 2){
                    constructor.add(new Point(x, y));
                    points.add(new Point(x, y));
                    prevX = x;
                    prevY = y;
                }
                // The preview uses getPath(false) while the stroke is still open.
                path.set(constructor.getPath(false));
            }
        }
    }

    public void onUp() {
        if(edit)editor.onUp();

        {
            // This runs in both modes; after an edit it takes the spline that was rebuilt from the
            // editor's points.
            APath p = constructor.getPath(true);
            if(simplify > 0) {
                // path is emptied before PathSimplifier fills it from p.
                path.rewind();
                PathSimplifier.simplify(p, path, simplify);
            }else{
                path.set(p);
            }
        }
        if(strict) edit = true;
    }

    public APath getPath(boolean end) {
        // The order is editPath while editing, then the stored path, and the live spline only when
        // that path is empty.
        return edit ? editPath : path.isEmpty() ? constructor.getPath(end) : path;
    }

    public List<Point> getControlPoints() {
        return points;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }

    @Override
    public void destroy() {
        constructor.reset();
        path.reset();
        editor.destroy();
        adjust = null;
    }

    @Override
    public void drawControls(Canvas canvas) {
        if(edit){
            editor.draw(canvas, stroke, fill);
        }
    }

    public Constructor copy(){
        FreeConstructor copy = new FreeConstructor();
        copy.anchor = anchor;
        for(Point p : points){
            copy.points.add(new Point(p.x, p.y));
        }
        copy.path.set(getPath());
        return copy;
    }

    public void transform(Matrix matrix) {
        constructor.reset();
        // Each point is moved in place and added again to the cleared spline, so path is rebuilt
        // from the moved points.
        for(Point p : points) {
            p.transform(matrix);
            constructor.add(p.copy());
        }
        path.set(constructor.getPath(true));
    }

    @Override
    public void edit(boolean e) {
        super.edit(e);
        // This runs both when entering and when leaving edit mode, seeding the editor from points
        // and editPath from path.
        editor.set(points);
        editPath.set(path);
    }

    @Override
    public boolean isRigid() {
        return false;
    }

    @Override
    public Constructor convert() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void populateJSON(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        // Stored flat as [x0, y0, x1, y1, ...].
        for (Point p : points) {
            array.put(p.x);
            array.put(p.y);
        }
        json.put("data", array);
    }

    @Override
    protected void loadJSON(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("data");
        List<Point> pts = new ArrayList<Point>();
        // Reads the array in pairs; an array of odd length makes getDouble(i + 1) throw a
        // JSONException.
        for (int i = 0; i < array.length(); i+=2) {
            Point p = new Point((float)array.getDouble(i), (float)array.getDouble(i + 1));
            pts.add(p);
        }
        // The spline and points are rebuilt together in stored order. path is not set here, so
        // getPath falls back to the spline while path is empty.
        this.constructor.reset();
        points.clear();
        for(Point p : pts){
            points.add(p);
            constructor.add(p);
        }
    }

    @Override
    public Constructor detectShape() {
        return ShapeDetector.detectShape(getControlPoints());
    }

    @Override
    public void populateSettings(Activity activity, ViewGroup container) {
        View v = activity.getLayoutInflater().inflate(R.layout.settings_constructor_free, null);
        container.addView(v);

        ToggleButton autoShapesToggle = (ToggleButton)v.findViewById(R.id.auto_shapes_toggle);

        autoShapesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                GraphicsRenderer.shapeAuto = isChecked;
                Main.handler.sendEmptyMessage(2);
                ShapeDetector.save();
            }
        });

        // This is set after the listener is attached, so if the inflated state differs from
        // shapeAuto, the call also runs the listener, which sends the message and saves again.
        autoShapesToggle.setChecked(GraphicsRenderer.shapeAuto);
    }
}
