/*
 * Builds a cubic curve between two points snapped onto the selected layer's paths, and draws it
 * with two draggable handles. onDown maps the touch to world space, then either grabs a handle or
 * snaps the first point. onMove either drags that handle or snaps the second point onto any path.
 * draw turns both snaps into endpoints, tangents and handles. It fills the shared min, max, angle,
 * distance and control fields that onDown and onMove later read, so a handle can only be grabbed
 * once draw has run with both points set.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.geom.PathSnap;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.GuideLines;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class FilletTool {

	//finding two key points along the paths with SnapResults, includes t and path
	protected static PathSnap.SnapResult selectedResult;
	protected static PathSnap.SnapResult nextResult;

	private static Point control1, control2;
	
	private static Point min, max;
	private static float minAngle, maxAngle;
	private static float distance;
	/**
	 * Handle length as a fraction of half the endpoint distance, so the default 0.5 puts a handle
	 * a quarter of the distance out: 50 for endpoints 200 apart.
	 */
	private static float minFillet = 0.5f;
	private static float maxFillet = 0.5f;
	
	/**
	 * Holds control1 or control2 by reference, or null; onUp and every onDown clear it.
	 */
	private static Point adjust = null;
	
	public static void onDown(float x, float y){
		Point p = new Point(x,y);
		p.transform(Camera.getReverseMatrix());
		p.transform(Camera.getReverseGlobalMatrix());
		
		if(selectedResult != null && nextResult != null){
			adjust = null;
			// Hit radius is half the touch size divided by zoom, so at zoom 2 it covers half the
			// world distance it does at zoom 1 and stays the same size on screen.
			float threshold = (GuideLines.TOUCH_SIZE / 2.0f) * 1f / Camera.getGlobalZoom();
			if(control1 != null && control2 != null){
				if(UsefulMethods.dist(p.x, p.y, control1.x, control1.y) < threshold) adjust = control1;
				else if(UsefulMethods.dist(p.x, p.y, control2.x, control2.y) < threshold) adjust = control2;
			}
			if(adjust != null) return;
		}
		Layer selectedLayer = LayersManager.getSelected();
		List<APath> paths = new ArrayList<APath>();
		for(DesignObject o : selectedLayer.objects)
			paths.add(o.getPath());
		
		// A new selection restores default handle lengths and clears the second point, so draw
		// shows nothing until onMove snaps one.
		minFillet = 0.5f;
		maxFillet = 0.5f;
		selectedResult = PathSnap.findSnapPath(p.x, p.y, paths);
		nextResult = null;
	}
	public static void onMove(float x, float y){
		if(selectedResult == null) return;
		
		Point p = new Point(x,y);
		p.transform(Camera.getReverseMatrix());
		p.transform(Camera.getReverseGlobalMatrix());
		
		if(adjust != null){
			if(adjust == control1){
				Line a = new Line(min, control1);
				// Line b passes through the touch perpendicular to the handle's tangent, so the
				// intersection is the touch projected onto the handle's line.
				Line b = new Line(p, Line.project(p, 100000, minAngle + (float) Math.PI / 2));
				Point newControl = a.intersectsAt(b);
				float d = UsefulMethods.dist(min.x, min.y, newControl.x, newControl.y);
				// Example: a handle dragged 60 from min with distance 200 gives 60 / 100 = 0.6.
				minFillet = d / (distance * 0.5f);
				// Coordinates are written into the same object rather than replacing control1, so
				// adjust == control1 keeps holding for later moves and for draw.
				control1.x = newControl.x;
				control1.y = newControl.y;
			}
			else if(adjust == control2){
				Line a = new Line(max, control2);
				Line b = new Line(p, Line.project(p, 100000, maxAngle + (float) Math.PI / 2));
				Point newControl = a.intersectsAt(b);
				float d = UsefulMethods.dist(max.x, max.y, newControl.x, newControl.y);
				maxFillet = d / (distance * 0.5f);
				control2.x = newControl.x;
				control2.y = newControl.y;
			}
		}
		else{
			Layer selectedLayer = LayersManager.getSelected();
			List<APath> paths = new ArrayList<APath>();
			for(DesignObject o : selectedLayer.objects)
				paths.add(o.getPath());
			// A move with no snap keeps the previous second point.
			PathSnap.SnapResult result = PathSnap.findSnapPath(p.x, p.y, paths);
			if(result != null) nextResult = result;
		}
		
	}
	public static void onUp(float x, float y){
		adjust = null;
	}
	public static void draw(Canvas canvas){
		if(selectedResult == null || nextResult == null) return;
		
		// Ordered by t. On equal t, nextResult is min and selectedResult is max.
		PathSnap.SnapResult minResult = (selectedResult.t < nextResult.t) ? selectedResult : nextResult;
		PathSnap.SnapResult maxResult = (minResult == selectedResult) ? nextResult : selectedResult;
		
		float[] pos = new float[2];
		float[] tan = new float[2];
		
		PathMeasure pmMin = new PathMeasure(minResult.path, false);
		float minLength = pmMin.getLength();
		pmMin.getPosTan(minResult.t * minLength, pos, tan);
		min = new Point(pos[0], pos[1]);
		minAngle = (float) Math.atan2(tan[1], tan[0]);
		
		PathMeasure pmMax = new PathMeasure(maxResult.path, false);
		float maxLength = pmMax.getLength();
		pmMax.getPosTan(maxResult.t * maxLength, pos, tan);
		max = new Point(pos[0], pos[1]);
		// Adding PI reverses the tangent, so control2 extends backwards along its own path.
		maxAngle = (float) Math.atan2(tan[1],tan[0]) + (float) Math.PI;
		
		distance = UsefulMethods.dist(min.x, min.y, max.x, max.y);

		// The dragged handle is left as onMove placed it; any other handle is rebuilt from the
		// current endpoints.
		if(adjust == null || adjust != control1)
			control1 = Line.project(min, distance * 0.5f * minFillet, minAngle);
		if(adjust == null || adjust != control2)
			control2 = Line.project(max, distance * 0.5f * maxFillet, maxAngle);
		
		path = new Path();
		path.moveTo(min.x, min.y);
		path.cubicTo(control1.x, control1.y, control2.x, control2.y, max.x, max.y);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setColor(Color.BLUE);
		canvas.drawPath(path, paint);
		paint.setColor(Color.GRAY);
		paint.setAlpha(100);
		canvas.drawLine(min.x, min.y, control1.x, control1.y, paint);
		canvas.drawLine(max.x, max.y, control2.x, control2.y, paint);
		canvas.drawCircle(control1.x, control1.y, 5, paint);
		canvas.drawCircle(control2.x, control2.y, 5, paint);
	}
	protected static Path path;
	
}
