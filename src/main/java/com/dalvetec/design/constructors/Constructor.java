/*
 * Abstract base for shape tools driven by touch callbacks. Subclasses supply the single-finger
 * handlers, the path, control points, copying, transforms and their JSON fields. This class passes
 * two-finger gestures to Hand, draws control handles, samples paths into points, turns any shape
 * into a free-hand stroke, and wraps subclass JSON with a type code. The edit flag decides whether
 * destroy keeps the cached path and whether handles are mapped through the camera matrix. fromJSON
 * uses ConstructorManager to create the right subclass from the type code, then loads its fields
 * and rebuilds the cached path.
 */
package com.dalvetec.design.constructors;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.view.ViewGroup;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.sketchbook.tools.Hand;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Constructor {

	public static final String JSON_DATA = "data";
	public static final String JSON_TYPE = "type";
	public static final String JSON_ANGLE = "angle";
	
	public static final int ANCHOR_LEFT = 0, ANCHOR_CENTER = 1;
	/**
	 * A screen-pixel radius. Subclasses divide it by the global zoom before comparing it with
	 * canvas-space distances.
	 */
	public static final float TOUCH_SIZE = GuideLines.TOUCH_SIZE*4;
	
	protected static final float STROKE_SIZE = 2f;
	protected static final int MIN_DISTANCE = 20;

	/**
	 * Switches the grabbed handle to red in drawControls. Cleared by destroy.
	 */
	protected boolean removing;
	public int anchor = ANCHOR_LEFT;
	protected boolean edit = false;
	public boolean strict = false;
	public boolean multi = false;
	public float downX, downY;
	/**
	 * The control point currently being dragged. It is compared by identity, so it must be one of
	 * the objects returned by getControlPoints.
	 */
	public Point adjust = null;
	public float angle = 0;
	/**
	 * The cached shape. Subclasses reset it from getPath after every change.
	 */
	APath path = new APath();
	Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public Constructor(){
		fill.setColor(Color.WHITE);
		fill.setAlpha(100);
		
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(STROKE_SIZE);
		stroke.setColor(Color.GRAY);
	}
	
	public abstract void onShowPressed(float x, float y);
	public abstract void onDown(float x, float y);
	public abstract void onMove(float x, float y);
	public abstract void onUp();
	
	public void onMultiDown(float x1, float y1, float x2, float y2){
		// Clearing first drops any grabbed handle. Setting multi then makes subclass onMove ignore
		// single-finger moves until the next destroy.
		destroy();
		multi = true;
		Hand.onMultiDown(x1, y1, x2, y2);
	}
	
	public void onMultiMove(float x1, float y1, float x2, float y2){
		Hand.onMultiMove(x1, y1, x2, y2);
	}
	
	public void onMultiUp(){
		Hand.onMultiUp();
	}

	public void destroy(){
		multi = false;
		// In edit mode the path is kept, because it holds the finished shape being adjusted.
		if(edit == false) path.rewind();
		adjust = null;
		removing = false;
	}

	public APath getPath(){
		return getPath(true);
	}

	public abstract APath getPath(boolean end);

	public List<Point> getPoints(){
		List<Point> points = new ArrayList<Point>();
		PathMeasure pm = new PathMeasure(getPath(true), false);
		float length = pm.getLength();
		// Samples at 1/256 of the length. Example: length 512 gives a step of 2. A zero-length
		// path gives a step of 0, and the early return prevents an endless loop.
		float increment = length / 256f;
		if(increment == 0) return points;
		float[] coords = new float[2];
		for(float i = 0; i <= length; i += increment){
			pm.getPosTan(i, coords, null);
			points.add(new Point(coords[0], coords[1]));
		}
		// Float stepping may stop short of the end, so the exact endpoint is always appended. It
		// can repeat the last sample.
		pm.getPosTan(length, coords, null);
		points.add(new Point(coords[0], coords[1]));
		
		return points;
	}
	
	abstract public List<Point> getControlPoints();
	
	public boolean isClosed(){
		return false;
	}
	
	public void drawControls(Canvas canvas){
		drawControls(canvas, true);
	} 
	
	public void drawControls(Canvas canvas, boolean transform){
		Matrix m = Camera.globalMatrix;

		List<Point> points = getControlPoints();
		for(Point point : points){
			Point p = new Point(point.x, point.y);
			// In edit mode the points are in canvas space and are mapped to the screen. Passing
			// transform false suits a canvas that is already transformed.
			if(edit && transform) p.transform(m);
			
			float scale = 1;
			if(point == adjust){
				stroke.setColor(removing ? Colors.HOLO_RED : ThemeManager.getHighlightColor());
				scale *= 1.5f;
			}
			else stroke.setColor(Color.DKGRAY);
			
			// Sizes are divided by Camera.getZoom() so handles keep their screen size. The ring
			// radius is 0.6 and the fill radius 0.5 of the touch size, and a grabbed handle is 1.5
			// times larger.
			float zoom = 1f/Camera.getZoom();
			float inflate = zoom*GuideLines.TOUCH_SIZE;
			stroke.setStrokeWidth(STROKE_SIZE*zoom);
			
			canvas.drawCircle(p.x, p.y, inflate*.6f*scale, stroke);
			canvas.drawCircle(p.x, p.y, inflate*.5f*scale, fill);
		}
	}
	
	public void edit(boolean edit){
		this.edit = edit;
	}
	
	public boolean isStrict(){
		return false;
	}
	
	// Approximates the path with a free-hand constructor by sampling along it
	public Constructor convert(){
		FreeConstructor free = new FreeConstructor();
		APath path = getPath(true);
		PathMeasure pm = new PathMeasure(path, false);
		// Sample spacing is MIN_DISTANCE divided by the global zoom. The first sample starts the
		// free stroke, and the exact end is added after the loop.
		float increment = MIN_DISTANCE/Camera.getGlobalZoom();
		float length = pm.getLength();
		float[] coords = new float[2];
		// Example: at global zoom 2 the step is 10; a length of 95 samples 0, 10, ... 90, and then
		// the end point at 95 is added.
		for(float i = 0; i <= length; i += increment){
			pm.getPosTan(i, coords, null);
			// The exact comparison works because i starts at exactly 0.
			if(i == 0) free.onDown(coords[0], coords[1]);
			else free.onMove(coords[0], coords[1]);
		}
		pm.getPosTan(length, coords, null);
		free.onMove(coords[0], coords[1]);
		// The free constructor receives the same down, move, up sequence a finger would produce.
		free.onUp();
		return free;
	}
	
	public abstract Constructor copy();
	public abstract void transform(Matrix matrix);
	
	private void refreshPath(){
		// Used by fromJSON, because loadJSON only sets the fields.
		path.set(getPath(true));
	}
	
	public void finish(){}
	
	public abstract int getType();
	
	public abstract boolean isRigid();
	
	protected abstract void populateJSON(JSONObject json) throws JSONException;
	protected abstract void loadJSON(JSONObject json) throws JSONException;
	
	public JSONObject getJSON() throws JSONException{
		JSONObject json = new JSONObject();
		// The type code is written so fromJSON can pick the subclass before loading. Subclasses
		// add their own keys, usually JSON_DATA.
		json.put(JSON_TYPE, getType());
		populateJSON(json);
		return json;
	}
	
	public static Constructor fromJSON(JSONObject json) throws JSONException{
		// Unknown type codes become a PathConstructor, through the default case in
		// ConstructorManager.
		Constructor constructor = ConstructorManager.getConstructor(json.getInt(JSON_TYPE));
		constructor.loadJSON(json);
		constructor.refreshPath();
		return constructor;
	}
	
	public Constructor detectShape(){
		return null;
	}
	
	public void populateSettings(Activity activity, ViewGroup container){
	}
	
}
