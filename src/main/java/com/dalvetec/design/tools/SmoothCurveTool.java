/*
 * Builds a cubic curve over a stretch of one path, between two points snapped onto it, with two
 * handles the user can drag. onDown maps the touch to world space, then either grabs a handle or
 * snaps the first point to any path in the selected layer. onMove then snaps the second point only
 * onto that same path, or drags the grabbed handle. draw derives endpoints, tangents and handles
 * into the shared fields that onDown and onMove read afterwards.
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

public class SmoothCurveTool {

	//finding two key points along the path with SnapResults, includes t and path
	protected static PathSnap.SnapResult selectedResult;
	protected static PathSnap.SnapResult nextResult;

	private static Point control1, control2;
	
	private static Point min, max;
	private static float minAngle, maxAngle;
	private static float distance;
	private static float minFillet = 0.5f;
	private static float maxFillet = 0.5f;
	
	private static Point adjust = null;
	
	public static void onDown(float x, float y){
		Point p = new Point(x,y);
		p.transform(Camera.getReverseMatrix());
		p.transform(Camera.getReverseGlobalMatrix());
		
		if(selectedResult != null && nextResult != null){
			adjust = null;
			// Dividing by zoom keeps the grab radius the same on screen at any zoom.
			float threshold = (GuideLines.TOUCH_SIZE / 2.0f) * 1f / Camera.getGlobalZoom();
			if(control1 != null && control2 != null){
				if(UsefulMethods.dist(p.x, p.y, control1.x, control1.y) < threshold) adjust = control1;
				else if(UsefulMethods.dist(p.x, p.y, control2.x, control2.y) < threshold) adjust = control2;
			}
			// A handle hit leaves both points and fillet factors intact; a miss starts a fresh
			// selection below.
			if(adjust != null) return;
		}
		Layer selectedLayer = LayersManager.getSelected();
		List<APath> paths = new ArrayList<APath>();
		for(DesignObject o : selectedLayer.objects)
			paths.add(o.getPath());
		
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
		
		//adjusting the control points
		if(adjust != null){
			if(adjust == control1){
				Line a = new Line(min, control1);
				// The intersection of this perpendicular with the handle's line is the touch
				// projected onto that line, so the handle stays on its tangent.
				Line b = new Line(p, Line.project(p, 100000, minAngle + (float) Math.PI / 2));
				Point newControl = a.intersectsAt(b);
				float d = UsefulMethods.dist(min.x, min.y, newControl.x, newControl.y);
				// Example: 30 from max with distance 100 gives 30 / 50 = 0.6.
				minFillet = d / (distance * 0.5f);
				// Updating fields in place keeps control1 the same object, so adjust keeps
				// matching it.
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
		else{ //choosing the end point
			// Restricting the snap to selectedResult.path keeps both points on one path, which
			// draw relies on.
			PathSnap.SnapResult result = PathSnap.findSnapResult(p.x, p.y, selectedResult.path);
			if(result != null) nextResult = result;
		}
		
	}
	public static void onUp(float x, float y){
		adjust = null;
	}
	public static void draw(Canvas canvas){
		if(selectedResult == null || nextResult == null) return;
		
		PathSnap.SnapResult minResult = (selectedResult.t < nextResult.t) ? selectedResult : nextResult;
		// When t is equal, neither comparison holds and both results are nextResult, so min equals
		// max, distance is 0 and both handles sit on that point.
		PathSnap.SnapResult maxResult = (selectedResult.t > nextResult.t) ? selectedResult : nextResult;
		
		float[] pos = new float[2];
		float[] tan = new float[2];
		
		// One PathMeasure serves both points because they share a path. t is a length fraction, so
		// t 0.5 on a 300-long path samples 150.
		PathMeasure pm = new PathMeasure(minResult.path, false);
		float length = pm.getLength();
		pm.getPosTan(minResult.t * length, pos, tan);
		min = new Point(pos[0], pos[1]);
		minAngle = (float) Math.atan2(tan[1], tan[0]);
		
		pm.getPosTan(maxResult.t * length, pos, tan);
		max = new Point(pos[0], pos[1]);
		// Adding PI reverses the tangent at max, so its handle points back along the path while
		// control1 points forward.
		maxAngle = (float) Math.atan2(tan[1],tan[0]) + (float) Math.PI;
		
		distance = UsefulMethods.dist(min.x, min.y, max.x, max.y);

		// Only handles not being dragged are rebuilt; their length is distance * 0.5 * factor, so
		// 100 * 0.5 * 0.5 = 25 at the defaults.
		if(adjust == null || adjust != control1)
			control1 = Line.project(min, distance * 0.5f * minFillet, minAngle);
		if(adjust == null || adjust != control2)
			control2 = Line.project(max, distance * 0.5f * maxFillet, maxAngle);
		
		// The protected path field keeps the last curve drawn.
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
