/*
 * Builds a circle from two control points: a is the center and b lies on the rim, so the radius is
 * the distance between them. While drawing, with edit false, onDown puts both points at the touch
 * and onMove drags b. In edit mode, onShowPressed grabs the nearer point within the touch radius,
 * and onMove shifts it by the finger's step in canvas coordinates. Grabbing the center moves the
 * whole circle. Every change rebuilds the cached path from getPath, and the two points are saved
 * as a four-number JSON array.
 */
package com.dalvetec.design.constructors;

import android.graphics.Matrix;
import android.graphics.Path;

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

public class CircleConstructor extends Constructor{

	private float sweep = 1;
	/**
	 * a is the center and b is the rim handle. copy gives the copy new Point objects, so the two
	 * circles never share points.
	 */
	Point a = new Point(0,0), b = new Point(0,0);
	
	@Override
	public void onShowPressed(float x, float y) {
		destroy();
		
		if(edit){
			Point point = new Point(x, y);
			// Touches arrive in screen space. The reverse global matrix maps them into the canvas
			// space where a and b are stored.
			point.transform(Camera.getReverseGlobalMatrix());
			x = point.x; y = point.y;
			float distA = UsefulMethods.dist(x, y, a.x, a.y);
			float distB = UsefulMethods.dist(x, y, b.x, b.y);
			// The touch radius is divided by the global zoom so it stays the same size on screen.
			// At zoom 2 the radius in canvas units is halved.
			if(Math.min(distA, distB) < TOUCH_SIZE/Camera.getGlobalZoom()){
				if(distA < distB) adjust = a;
				else adjust = b;
			}
			// Saved as the reference for the first step in onMove, even when no point was grabbed.
			downX = x;
			downY = y;
		}
	}

	@Override
	public void onDown(float x, float y) {
		if(this.edit == false){
			a.x = x;
			a.y = y;
			b.x = x;
			b.y = y;
		}
	}

	@Override
	public void onMove(float x, float y) {
		if(multi == false){
			if(edit){
				if(adjust != null){
					Point point = new Point(x, y);
					point.transform(Camera.getReverseGlobalMatrix());
					x = point.x; y = point.y;
					float dx = x - downX;
					float dy = y - downY;
					downX = x;
					downY = y;
					
					// Moving the center drags the whole circle
					if(adjust == a){
						a.x += dx;
						a.y += dy;
						b.x += dx;
						b.y += dy;
					}
					else{
						adjust.x += dx;
						adjust.y += dy;
					}
				}
			}
			else{
				b.x = x;
				b.y = y;
			}
			path.set(getPath());
		}
	}

	@Override
	public void onUp() {
		// edit is set before destroy because destroy rewinds the path only while edit is false. A
		// strict circle therefore keeps its path and becomes adjustable, while a non-strict one is
		// cleared.
		if(strict == true) edit = true;
		destroy();
	}

	@Override
	public APath getPath(boolean end) {
		Line line = new Line(a, b);
		float radius = line.getLength();
		APath temp = new APath();
		temp.addCircle(a.x, a.y, radius, Path.Direction.CW);
		Matrix matrix = new Matrix();
		// Rotating about the center by the a-to-b angle leaves the circle's shape unchanged. It
		// only moves the point where the path starts.
		matrix.setRotate((float)Math.toDegrees(line.getAngle()), a.x, a.y);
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
	public boolean isClosed(){
		return true;
	}

	@Override
	public Constructor copy() {
		CircleConstructor circle = new CircleConstructor();
		// Only anchor and the geometry are carried over. edit, strict and multi keep their
		// defaults in the copy.
		circle.anchor = anchor;
		circle.a = new Point(a.x, a.y);
		circle.b = new Point(b.x, b.y);
		circle.path.set(getPath());
		return circle;
	}
	
	@Override
	public void transform(Matrix matrix) {
		a.transform(matrix);
		b.transform(matrix);
		path.set(getPath());
	}

	@Override
	public boolean isRigid() {
		return true;
	}

	@Override
	public int getType() {
		return ConstructorManager.CIRCLE;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		JSONArray array = new JSONArray();
		// The order is a.x, a.y, b.x, b.y. loadJSON reads indices 0 to 3 in the same order.
		array.put(a.x);
		array.put(a.y);
		array.put(b.x);
		array.put(b.y);
		json.put(JSON_DATA, array);
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		// Only the fields are set here. Constructor.fromJSON rebuilds the cached path afterwards.
		JSONArray array = json.getJSONArray(JSON_DATA);
		a.x = (float)array.getDouble(0);
		a.y = (float)array.getDouble(1);
		b.x = (float)array.getDouble(2);
		b.y = (float)array.getDouble(3);
	}
}
