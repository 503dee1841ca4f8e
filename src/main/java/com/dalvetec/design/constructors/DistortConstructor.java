/*
 * Wraps another constructor and warps its path with a perspective mapping from the original
 * bounding-box corners to four movable corners. setConstructor must run before getPath, copy,
 * isClosed, convert or populateJSON, since all of them read the wrapped constructor. It also
 * starts both corner sets on the wrapped path's bounds. In edit mode, onShowPressed grabs the
 * nearest corner within the touch radius, and onMove drags it by the finger's step. getPath
 * recomputes the mapping on every call. JSON stores the wrapped constructor as a nested object
 * plus sixteen corner numbers.
 */
package com.dalvetec.design.constructors;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.dalvetec.design.geom.APath;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistortConstructor extends Constructor{
	
	protected Constructor constructor;
	/**
	 * The fixed source quad, in the order top-left, top-right, bottom-right, bottom-left.
	 * transform moves only a to d, so any transform becomes part of the warp.
	 */
	Point initialA = new Point(0,0), initialB = new Point(0,0), initialC = new Point(0,0), initialD = new Point(0,0);
	Point a = new Point(0,0), b = new Point(0,0), c = new Point(0,0), d = new Point(0,0);
	
	@Override
	public void onShowPressed(float x, float y) {
		destroy();
		
		if(edit){
			Point point = new Point(x, y);
			point.transform(Camera.getReverseGlobalMatrix());
			x = point.x; y = point.y;
			float distA = UsefulMethods.dist(x, y, a.x, a.y);
			float distB = UsefulMethods.dist(x, y, b.x, b.y);
			float distC = UsefulMethods.dist(x, y, c.x, c.y);
			float distD = UsefulMethods.dist(x, y, d.x, d.y);
			// The pressure field holds each corner's distance to pick the nearest one
			a.pressure = distA; b.pressure = distB; c.pressure = distC; d.pressure = distD;
			// On a tie the earlier corner, in a, b, c, d order, wins.
			Point min = a;
			if(b.pressure < min.pressure) min = b;
			if(c.pressure < min.pressure) min = c;
			if(d.pressure < min.pressure) min = d;
			// Saved even when no corner is near, so the next move still has a valid reference.
			downX = x;
			downY = y;
			if(min.pressure < TOUCH_SIZE/Camera.getGlobalZoom())
				adjust = min;
		}
	}

	@Override
	public void onDown(float x, float y) {
		
	}

	@Override
	public void onMove(float x, float y) {
		if(multi == false){
			if(edit){
				Point point = new Point(x, y);
				point.transform(Camera.getReverseGlobalMatrix());
				x = point.x; y = point.y;
				float dx = x - downX;
				float dy = y - downY;
				downX = x;
				downY = y;
				// The reference advances on every move even with no corner grabbed, so a later
				// grab does not jump.
				if(adjust != null){
					adjust.x += dx;
					adjust.y += dy;
				}
			}
			path.set(getPath());
		}
	}

	@Override
	public void onUp() {
		// Unlike the circle, this never switches to edit. When edit is false, destroy rewinds the
		// cached path.
		destroy();
	}

	@Override
	public APath getPath(boolean end) {
		APath p = constructor.getPath(end);
		Matrix m = new Matrix();
		// Mapping four points to four points gives a perspective matrix. With unmoved corners it
		// is the identity. Example: dragging b right by 50 stretches the shape's top-right area
		// while the other corners stay fixed.
		m.setPolyToPoly(
				new float[]{
						initialA.x, initialA.y,
						initialB.x, initialB.y,
						initialC.x, initialC.y,
						initialD.x, initialD.y
				}, 0, 
				new float[]{
						a.x, a.y,
						b.x, b.y,
						c.x, c.y,
						d.x, d.y						
				}, 0, 4);
		p.transform(m);
		return p;
	}

	@Override
	public List<Point> getControlPoints() {
		List<Point> points = new ArrayList<Point>(2);
		points.add(a);
		points.add(b);
		points.add(c);
		points.add(d);
		return points;
	}

	@Override
	public boolean isClosed(){
		return constructor.isClosed();
	}

	@Override
	public Constructor copy() {
		DistortConstructor copy = new DistortConstructor();
		copy.anchor = anchor;
		// Corners are copied and the wrapped constructor is copied too, so editing the copy leaves
		// this one unchanged.
		copy.a = a.copy();
		copy.b = b.copy();
		copy.c = c.copy();
		copy.d = d.copy();
		copy.initialA = initialA.copy();
		copy.initialB = initialB.copy();
		copy.initialC = initialC.copy();
		copy.initialD = initialD.copy();
		copy.path.set(getPath());
		copy.constructor = constructor.copy();
		return copy;
	}
	
	@Override
	public void transform(Matrix matrix) {
		a.transform(matrix);
		b.transform(matrix);
		c.transform(matrix);
		d.transform(matrix);
		path.set(getPath());
	}
	
	public void setConstructor(Constructor constructor){
		this.constructor = constructor;
		APath p = constructor.getPath();
		RectF bounds = new RectF();
		// The bounds become the starting corners. Example: bounds (10,20)-(110,70) give a(10,20),
		// b(110,20), c(110,70) and d(10,70), and the initial corners equal them.
		p.computeBounds(bounds, false);
		a = new Point(bounds.left, bounds.top);
		b = new Point(bounds.right, bounds.top);
		c = new Point(bounds.right, bounds.bottom);
		d = new Point(bounds.left, bounds.bottom);
		initialA = a.copy();
		initialB = b.copy();
		initialC = c.copy();
		initialD = d.copy();
	}

	@Override
	public boolean isRigid() {
		return false;
	}
	
	@Override
	public Constructor convert(){
		// The unwarped shape is sampled first and then the warp is applied. Sample spacing follows
		// the original shape, so strongly stretched areas get sparser points.
		Constructor converted = constructor.convert();
		Matrix m = new Matrix();
		m.setPolyToPoly(
				new float[]{
						initialA.x, initialA.y,
						initialB.x, initialB.y,
						initialC.x, initialC.y,
						initialD.x, initialD.y
				}, 0, 
				new float[]{
						a.x, a.y,
						b.x, b.y,
						c.x, c.y,
						d.x, d.y						
				}, 0, 4);
		converted.transform(m);
		return converted;
	}

	@Override
	public int getType() {
		return ConstructorManager.DISTORT;
	}

	@Override
	protected void populateJSON(JSONObject json) throws JSONException {
		// The nested object carries its own type code, so it can be rebuilt on its own.
		json.put("constructor", constructor.getJSON());
		
		JSONArray array = new JSONArray();
		// Sixteen numbers: the initial corners A to D, then the current corners a to d. loadJSON
		// reads indices 0 to 15 in the same order.
		array.put(initialA.x);
		array.put(initialA.y);
		array.put(initialB.x);
		array.put(initialB.y);
		array.put(initialC.x);
		array.put(initialC.y);
		array.put(initialD.x);
		array.put(initialD.y);
		array.put(a.x);
		array.put(a.y);
		array.put(b.x);
		array.put(b.y);
		array.put(c.x);
		array.put(c.y);
		array.put(d.x);
		array.put(d.y);
		json.put(JSON_DATA, array);
	}

	@Override
	protected void loadJSON(JSONObject json) throws JSONException {
		// The wrapped constructor is restored first. After loadJSON returns, the outer fromJSON
		// rebuilds this path, which needs both the wrapped constructor and the corners.
		constructor = Constructor.fromJSON(json.getJSONObject("constructor"));
		JSONArray array = json.getJSONArray(JSON_DATA);
		initialA.x = (float)array.getDouble(0);
		initialA.y = (float)array.getDouble(1);
		initialB.x = (float)array.getDouble(2);
		initialB.y = (float)array.getDouble(3);
		initialC.x = (float)array.getDouble(4);
		initialC.y = (float)array.getDouble(5);
		initialD.x = (float)array.getDouble(6);
		initialD.y = (float)array.getDouble(7);
		a.x = (float)array.getDouble(8);
		a.y = (float)array.getDouble(9);
		b.x = (float)array.getDouble(10);
		b.y = (float)array.getDouble(11);
		c.x = (float)array.getDouble(12);
		c.y = (float)array.getDouble(13);
		d.x = (float)array.getDouble(14);
		d.y = (float)array.getDouble(15);
	}
	
}
