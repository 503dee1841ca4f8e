/*
 * Holds a ready-made APath rather than one drawn by touch. The touch callbacks act only in edit
 * mode, where a PathEdit works in world coordinates and its result shows through editPath. onMove
 * previews the edit, and onUp commits it to both editPath and path. edit(e) reseeds the editor and
 * editPath from path, and path is what copy, transform and JSON storage carry.
 */
package com.dalvetec.design.constructors;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathEdit;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathConstructor extends Constructor {

    private PathEdit editor = new PathEdit();
    private APath editPath = new APath();

    public PathConstructor() { }

    public PathConstructor(APath p){
        setPath(p);
    }

    public void setPath(APath p){
        path.set(p);
    }

    @Override
    public void onShowPressed(float x, float y) {
    }

    @Override
    public void onDown(float x, float y) {
        // Each press clears the editor and the grabbed handle before forwarding the touch.
        destroy();
        if(edit) {
            Point xy = new Point(x, y);
            xy.transform(Camera.getReverseGlobalMatrix());
            x = xy.x;
            y = xy.y;
            editor.onDown(x, y);
        }
    }

    @Override
    public void onMove(float x, float y) {
        if(edit) {
            Point xy = new Point(x, y);
            xy.transform(Camera.getReverseGlobalMatrix());
            x = xy.x;
            y = xy.y;
            editor.onMove(x, y);
            // The preview uses getPath(false); the committed form comes from getPath(true) in
            // onUp.
            editPath.set(editor.getPath(false));
        }
    }

    @Override
    public void onUp() {
        if(edit) {
            editor.onUp();
            editPath.set(editor.getPath(true));
            path.set(editPath);
        }
    }

    @Override
    public APath getPath(boolean end) {
        return edit ? editPath : path;
    }

    public List<Point> getControlPoints() {
        // Returns a new empty list on each call, so callers get no control points for this shape.
        return new ArrayList<Point>();
    }

    @Override
    public void destroy() {
        editor.destroy();
        adjust = null;
    }

    public void drawControls(Canvas canvas) {
        if(edit) {
            editor.draw(canvas, stroke, fill);
        }
    }

    public Constructor copy(){
        PathConstructor copy = new PathConstructor();
        copy.setPath(path);
        copy.anchor = anchor;
        return copy;
    }

    /**
     * Transforms path. In edit mode the editor and editPath are reseeded from it.
     */
    public void transform(Matrix matrix) {
        path.transform(matrix);
        if(edit) {
            editor.set(path);
            editPath.set(path);
        }
    }

    @Override
    public boolean isRigid() {
        return false;
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public Constructor convert() {
        return null;
    }

    public static final String JSON_PATH = "path";
    protected void populateJSON(JSONObject json) throws JSONException {
        // Stored under the key "path" in APath's own JSON array form.
        json.put(PathConstructor.JSON_PATH, path.toJSONArray());
    }

    protected void loadJSON(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray(PathConstructor.JSON_PATH);
        // This replaces the path object itself instead of copying into it, so editPath and the
        // editor keep their old content until edit(e) reseeds them.
        path = APath.fromJSONArray(array);
    }

    @Override
    public void edit(boolean e) {
        super.edit(e);
        editor.set(path);
        editPath.set(path);
    }
}
