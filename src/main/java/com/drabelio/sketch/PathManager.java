/*
 * Builds preset closed shapes and stores them in the static path for other code to read.
 * constructAndSetPath first replaces path with an empty one, then fills it with a rounded circle
 * or a square, or sends a message to Container.handler. smoothPath turns a corner list into a
 * closed curve through quadratic segments, and constructAndSetPolygon builds a regular polygon
 * centered by its bounding box.
 */
package com.drabelio.sketch;

import android.graphics.RectF;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class PathManager {
	
	public static final int CREATE_NEW = 0;
	public static final int TOP_LEFT = 1;
	/**
	 * CENTER shares 0 with CREATE_NEW, and TOP_LEFT shares 1 with CIRCLE.
	 */
	public static final int CENTER = 0;
	public static final int CIRCLE = 1;
	public static final int RECT = 2;
	
	public static final String PREF_PATH_TYPE = "PREF_PATH_TYPE";
	public static final String PREF_ROUND = "PREF_ROUND";
	
	public static final String CIRCLE_NAME = "CIRCLE";
	public static final String RECT_NAME = "RECTANGLE";
	public static final String ROUND_RECT_NAME = "ROUNDED RECTANGLE";
	public static final String POLY_NAME = "POLYGON";
	public static final String LINE_NAME = "LINE";
	
	public static float round = 0.5f;
	
	public static PathTracer path = new PathTracer();
	
	public static void constructAndSetPath(int which) {
		// A new object replaces path before the switch, so CREATE_NEW and unmatched values leave
		// path empty.
		path = new PathTracer();
		switch(which) {
			case CREATE_NEW:
				Container.handler.sendEmptyMessage(5);
				break;
			case CIRCLE:
				PathTracer temp = new PathTracer();
				int points = 4;
				float sweep = (float)((Math.PI * 2D) / (float)points);
				
				float outerR = 100f;
				// The inner radius equals the outer radius, so all eight generated points lie on a
				// circle of radius 100, 45 degrees apart.
				float innerR = outerR;
				float innerStartAngle = sweep / 2f;
				
				
				int x;
				int y;
		        
		        List<Point> pts = new LinkedList<Point>();
		        for (int i = 1; i < points * 2 + 1; i++) {
		        	if (i % 2 != 0) {
		        		x = (int)(innerR * Math.cos((i / 2) * sweep + innerStartAngle));
		                y = (int)(innerR * Math.sin((i / 2) * sweep + innerStartAngle));
		                
		                pts.add(new Point(x, y));
		        	} else {
		        		x = (int)(outerR * Math.cos((i / 2) * sweep));
		                y = (int)(outerR * Math.sin((i / 2) * sweep));
		        		
		        		pts.add(new Point(x, y));
		        	}
		        }
		        
		        smoothPath(pts, temp);
		        
		        path.set(temp);
				break;
			case RECT:
				PathTracer temp2 = new PathTracer();
				
				// A square from -1 to 1 on both axes, side 2, centered on the origin.
				temp2.moveTo(-1, -1);
				temp2.lineTo(1, -1);
				temp2.lineTo(1, 1);
				temp2.lineTo(-1, 1);
				temp2.lineTo(-1, -1);
				temp2.close();

				path.set(temp2);
				break;
		}
	}
	
	/**
	 * Lists of fewer than 3 points return without changing the target. Otherwise each point
	 * becomes a control point between the midpoints of its two edges, and the closed result is
	 * written into the given path.
	 */
	public static void smoothPath(List<Point> points, PathTracer path) {
		List<Point> newPoints = new LinkedList<Point>();
		int size = points.size();
		if (size < 3) return;
		
		Point start = points.get(0);
		Point last = points.get(size - 1);
		
		Line line = new Line(last, start);
		Point lastSeam = line.getCenter();
		newPoints.add(lastSeam);
		
		// interleave each point with the midpoint of the edge that follows it
		for (int i = 0; i < size; i++) {
			newPoints.add(points.get(i));
			if (i < size - 1) {
				Point a = points.get(i);
				Point b = points.get(i + 1);
				
				Line l = new Line(a, b);
				newPoints.add(l.getCenter());
			} else {
				newPoints.add(lastSeam);
			}
		}
		
		PathTracer temp = new PathTracer();
		
		temp.moveTo(lastSeam.x, lastSeam.y);
		// newPoints holds 2n + 1 entries, starting and ending with the seam; for 3 points it is
		// seam, p0, m01, p1, m12, p2, seam, so quads are drawn at i = 1, 3 and 5.
		for (int i = 1; i < newPoints.size(); i+=2) {
			
			Point a = newPoints.get(i);
			Point b = newPoints.get(i + 1);
			
			temp.quadTo(a.x, a.y, b.x, b.y);
		}
		
		temp.close();
		path.set(temp);
	}
	
	public static void constructAndSetPolygon(int sides) {
		
		if (PathManager.path == null) {
			PathManager.path = new PathTracer();
		}
		
		PathTracer temp = new PathTracer();
		final float xr = 0;
		final float yr = 0;
		
		// Vertices lie at radius 2, with vertex 0 at angle 0.
		int r = 2;
		float period = (float) ((Math.PI * 2D) / sides);
		for (int i = 0; i < sides; i++) {
			float ax = (float)(xr + r * Math.cos((float)i * period));
			float ay = (float)(yr + r *Math.sin((float)i * period));
			
			Debugger.print("xr = " + ax);
	    	Debugger.print("yr = " + ay);
			
			if (i == 0) temp.moveTo(ax, ay);
			else temp.lineTo(ax, ay);
		}
		temp.close();
		
		// Centers on the bounding box rather than the circle's center; for a triangle the x values
		// run from -1 to 2, so the shape shifts left by 0.5.
		RectF bounds = new RectF();
		temp.computeBounds(bounds, false);
		float centerX = bounds.centerX();
		float centerY = bounds.centerY();
		temp.translate(-centerX, -centerY);
		
		PathManager.path.set(temp);
	}
	
}
