/*
 * A draggable cubic Bézier guide held in four static screen-space points. init places and
 * activates it, onDown picks the control point within 40 px of the touch and onMove drags it, and
 * draw renders the curve with a handle icon at each point. transform keeps the points in step with
 * a view matrix, and snap pulls a point onto the curve when it is close enough.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;

import custom.utils.CubicBezier;
import custom.utils.Line;
import custom.utils.Point;

public class CurveGuide {
	
	public static boolean active = false;
	
	static Point startAnchor;
	static Point leftHandle;
	static Point rightHandle;
	static Point endAnchor;
	private static Point adjust;
	
	/**
	 * Example on a 960x1200 screen: start (120,1050), handles (320,600) and (640,600), end
	 * (840,1050), giving an arch near the bottom of the screen.
	 */
	public static void init(){
		active = true;
		startAnchor = new Point(Camera.screen_w/8, Camera.screen_h - Camera.screen_h/8);
		leftHandle = new Point(Camera.screen_w/3, Camera.screen_h/2);
		rightHandle = new Point(Camera.screen_w - Camera.screen_w/3, Camera.screen_h/2);
		endAnchor = new Point(Camera.screen_w - Camera.screen_w/8, Camera.screen_h - Camera.screen_h/8);
	}
	
	public static void draw(Canvas canvas){
		if(active){
			CubicBezier cubic = new CubicBezier(
					startAnchor.x, startAnchor.y, 
					leftHandle.x, leftHandle.y, 
					rightHandle.x, rightHandle.y, 
					endAnchor.x, endAnchor.y);
			cubic.draw(canvas, GuideLines.paint);
			
			Line a = new Line(startAnchor, leftHandle);
			
			Drawable control = Container.res.getDrawable(R.drawable.point_control);
			// The bounds are centred on the origin, so after each translate the 40x40 icon is
			// centred on its control point. save/restore stops the translations from adding up.
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(startAnchor.x, startAnchor.y);
			control.draw(canvas);
			canvas.restore();
			
			canvas.save();
			canvas.translate(leftHandle.x, leftHandle.y);
			control.draw(canvas);
			canvas.restore();
			
			canvas.save();
			canvas.translate(rightHandle.x, rightHandle.y);
			control.draw(canvas);
			canvas.restore();
			
			canvas.save();
			canvas.translate(endAnchor.x, endAnchor.y);
			control.draw(canvas);
			canvas.restore();
		}
	}

	public static boolean onDown(int x, int y) {
		// Cleared on every touch, so a touch that misses all four points leaves onMove doing
		// nothing.
		adjust = null;
		
		if(active){
			// The points are checked in a fixed order, so when two lie within 40 px the first one
			// matched wins.
			if(dist(x, y, startAnchor.x, startAnchor.y) < 40){
				adjust = startAnchor;
			}else if(dist(x, y, leftHandle.x, leftHandle.y) < 40){
				adjust = leftHandle;
			}else if(dist(x, y, rightHandle.x, rightHandle.y) < 40){
				adjust = rightHandle;
			}else if(dist(x, y, endAnchor.x, endAnchor.y) < 40){
				adjust = endAnchor;
			}
			
			if(adjust != null){
				return true;
			}
		}
		
		return false;
	}
	
	private static float dist(float x1, float y1, float x2, float y2){
		return (float) Math.sqrt(Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
	}

	public static boolean onMove(int x, int y) {
		if(adjust != null){
			// adjust refers to one of the four shared points, so this moves that control point in
			// place.
			adjust.x = x;
			adjust.y = y;
			return true;
		}
		
		return false;
	}

	public static void transform(Matrix matrix) {
		if(active){
			float[] pts = new float[]{startAnchor.x, startAnchor.y, leftHandle.x, leftHandle.y, rightHandle.x, rightHandle.y, endAnchor.x, endAnchor.y};
			// All eight coordinates are mapped in one call and written back in the same pair
			// order.
			matrix.mapPoints(pts);
			startAnchor.x = pts[0];
			startAnchor.y = pts[1];
			
			leftHandle.x = pts[2];
			leftHandle.y = pts[3];
			
			rightHandle.x = pts[4];
			rightHandle.y = pts[5];
			
			endAnchor.x = pts[6];
			endAnchor.y = pts[7];
		}
	}
	
	public static void snap(Point p){
		if(active){			
			CubicBezier cubic = new CubicBezier(
					startAnchor.x, startAnchor.y, 
					leftHandle.x, leftHandle.y, 
					rightHandle.x, rightHandle.y, 
					endAnchor.x, endAnchor.y);
			
			Point snap = cubic.getClosestPoint(p, 5);
			if(snap != null){
				float d = dist(p.x, p.y, snap.x, snap.y);

				// p is changed in place only when the nearest curve point is closer than
				// GuideLines.SNAP_DISTANCE; otherwise it is left as it was.
				if(d < GuideLines.SNAP_DISTANCE){
					p.x = snap.x;
					p.y = snap.y;
				}
			}
		}
	}
}
