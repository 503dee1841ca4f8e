/*
 * Lets the user drag the movable points of one stroke's path, using static state. init selects the
 * stroke and its path, onDown picks the point to drag, onMove repositions it with snapping and
 * rebuilds the path, and onUp asks for a redraw. onMove uses the path without checking active or
 * null, so init must run before any move.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;

import custom.utils.Line;
import custom.utils.Point;

import java.util.List;

public class StrokeEditor {

	private static Stroke stroke;
	private static PathTracer path;
	public static boolean active = false;
	private static Point adjust;
	private static int adjustIndex;
	private static int prevX, prevY;
	
	public static void init(Stroke stroke){
		StrokeEditor.stroke = stroke;	
		path = stroke.attributes.path;
		active = true;
	}
	public static void draw(Canvas canvas){
		if(active && stroke != null){
				stroke.attributes.path.drawSkeleton(canvas);
		}
	}
	/**
	 * Picks the nearest movable point within 40 units of the touch. If none is that close but the
	 * path passes within 10 units, the path is cut at that spot and the nearest movable point is
	 * searched again. Returns whether a point is now being dragged.
	 */
	public static boolean onDown(int x, int y) {
		if(active && stroke != null){
			adjust = null;
			prevX = x;
			prevY = y;
			List<Point> pts = path.getMoveablePoints();
			float min = 40f;
			adjustIndex = -1;
			for(int i = 0; i < pts.size(); i++){
				Point p = pts.get(i);
				float d = dist(p.x,p.y, x, y);
				if(d < min){
					min = d;
					adjust = p;
					adjustIndex = i;
				}
			}
			if(adjust == null){
				//find moveablepoint to cut at
				Point xy = new Point(x,y);
				Point p = path.getClosestPoint(xy, 5f);
				if(p != null){
					float d = dist(p.x, p.y, xy.x, xy.y);
					if(d < 10){
						path.cut(p, true);
						pts = path.getMoveablePoints();
						//find closest moveable point
						min = 40f;
						adjustIndex = -1;
						for(int i = 0; i < pts.size(); i++){
							Point pt = pts.get(i);
							float dt = dist(pt.x,pt.y, x, y);
							if(dt < min){
								min = dt;
								adjust = pt;
								adjustIndex = i;
							}
						}
					}
				}
			}
			return adjust != null;
		}
		else return false;
	}
	private static float dist(float x1, float y1, float x2, float y2){
		return (float) Math.sqrt((Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2)));
	}
	public static boolean onMove(int x, int y) {
		prevX = x;
		prevY = y;
		//code for snap
		float min = 5f;
		List<Point> pts = path.getMoveablePoints();
		Point point = null;
		for(int i = 0; i < pts.size(); i++){
			Point p = pts.get(i);
			float d = dist(p.x,p.y, x, y);
			if(d < min){
				min = d;
				point = p;
			}
		}
		if(point != null){
			x = (int)point.x;
			y = (int)point.y;
			if(adjust != null){
				adjust.x = (int)point.x;
				adjust.y = (int)point.y;
			}
		}
		// Points a and b are the two movable points before the dragged one, and c and d the two
		// after it. If the lines ab and cd cross within 10 units of the pointer, the point goes to
		// the crossing. Otherwise it snaps onto each line that lies within 10 units, ab first and
		// then cd.
		if(adjust != null){
			Point a,b,c,d;
			a = path.getMoveablePoint(adjustIndex-2);
			b = path.getMoveablePoint(adjustIndex-1);
			c = path.getMoveablePoint(adjustIndex+1);
			d = path.getMoveablePoint(adjustIndex+2);
			Line ab = null, cd=null;
			if(a != null && b !=null){
				ab = new Line(a,b);
			}
			if(c != null && d !=null){
				cd = new Line(c,d);
			}
			Point xy = new Point(x,y);
			boolean snapped = false;
			if(ab != null && cd != null){
				Point intersection = ab.intersectsAt(cd);
				if(intersection != null){
					float dt = dist(x, y, intersection.x, intersection.y);
					if(dt < 10){
						xy.x = intersection.x;
						xy.y = intersection.y;
						snapped = true;
					}
				}
			}
			if(!snapped){
				if(ab != null){
					if(Line.distanceFromLine(ab, xy) < 10){
						Line.snap(ab, xy);
					}
				}
				if(cd != null){
					if(Line.distanceFromLine(cd, xy) < 10){
						Line.snap(cd, xy);
					}
				}
			}
			
			x = (int) xy.x;
			y = (int) xy.y;
			adjust.x = x;
			adjust.y = y;
			path.reconstruct();
			// Because the path is rebuilt, the dragged point is fetched again by index so the next
			// move edits the point the path now holds.
			adjust = path.getMoveablePoint(adjustIndex);
			return true;
		}else{
			return false;
		}
	}
	public static void onUp() {
		LayersManager.redraw();
	}
	
	
}
