/*
 * Builds stamp outlines and the layers drawn from them. constructAndSetStamp fills the shared
 * static path, then constructLayerFromPath rebuilds the shared static layer as one StrictLine
 * stroke on that path, so the path must be set first. getBackgroundStamp and getEraseStamp copy a
 * given layer and rewrite its strokes, recursing into strokes whose brush type is 6.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.StrictLine;

import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class StampManager {
	
	public static final int CREATE_NEW = 0;
	public static final int CIRCLE = 1;
	public static final int SQUARE = 2;
	
	private static PathTracer path = new PathTracer();
	public static Layer layer = new Layer(0);
	
	public void init(Context context) {
		
	}
	
	public static void constructAndSetStamp(int type) {
		if(type == CREATE_NEW) {
			// CREATE_NEW builds no shape here; it only posts message 5.
			Container.handler.sendEmptyMessage(5);
		} else if(type == CIRCLE) {
			PathTracer temp = new PathTracer();
			float radius = 100;
			float innerRadius = 100;
			float edges = 4;
			
			float theta = (float)(Math.PI * 2 / edges);
			float originalTheta = theta / 2f;

			List<Point> stampPoints = new LinkedList<Point>();
			
			// i runs from 1 to 8 and i / 2 is integer division: odd i give 45, 135, 225 and 315
			// degrees through the half-step offset, and even i give 90, 180, 270 and 360, all at
			// radius 100. Coordinates are truncated, so 100 * cos 45° becomes 70.
			for(int i = 1; i < edges * 2 + 1; i++) {
				int x, y;
				if(i % 2 != 0) {
					x = (int)(innerRadius * Math.cos(i / 2 * theta + originalTheta));
					y = (int)(innerRadius * Math.sin(i / 2 * theta + originalTheta));
					stampPoints.add(new Point(x, y));
				} else {
					x = (int)(radius * Math.cos(i / 2 * theta));
					y = (int)(radius * Math.sin(i / 2 * theta));
					stampPoints.add(new Point(x, y));
				}
			
			}
			smoothPath(stampPoints, temp);
			path.set(temp);
			constructLayerFromPath();
		} else if(type == SQUARE) {
			PathTracer temp = new PathTracer();
			temp.moveTo(-1, -1);
			temp.lineTo(1, -1);
			temp.lineTo(1, 1);
			temp.lineTo(-1, 1);
			temp.close();
			path.set(temp);
			constructLayerFromPath();
		}
	}
	
	public static void constructLayerFromPath() {
		layer.clear();
		Brush brush = new StrictLine(new Style(), false);
		Attributes attr = new Attributes();
		attr.style.set(StyleManager.style);
		attr.path = path;
		Stroke stroke = new Stroke(brush, attr);
		List<Stroke> strokes = new LinkedList<Stroke>();
		strokes.add(stroke);
		layer.addPath(new StrokeList(strokes));
	}
	
	/**
	 * Each vertex becomes the control point of a quadratic curve joining the midpoints of its two
	 * edges. With fewer than 3 points it returns without touching the target path.
	 */
	public static void smoothPath(List<Point> points, PathTracer path) {
        List<Point> newPoints = new LinkedList<Point>();
        int count = points.size();
        if(count < 3) {
            return;
        }

        //connect the first and last points to make a smooth seam
        Point first = points.get(0);
        Point last = points.get(count - 1);
        Line firstToLast = new Line(last, first);
        Point lastSeam = firstToLast.getCenter();
        newPoints.add(lastSeam);

        //connect all the consecutive points with mid points to make quadratic curves
        for(int i = 0; i < count; i++) {
            newPoints.add(points.get(i));
            if(i < count - 1) {
                Point a = points.get(i);
                Point b = points.get(i+1);
                Line l = new Line(a, b);
                newPoints.add(l.getCenter());
            } else {
                newPoints.add(lastSeam);
            }
        }

        PathTracer temp = new PathTracer();
        temp.moveTo(lastSeam.x, lastSeam.y);
        // Odd indexes are vertices and the next index is their midpoint, so the odd length keeps i
        // + 1 in range; the last curve ends on the seam without close().
        for(int i = 1; i < newPoints.size(); i += 2) {
            Point a = newPoints.get(i);
            Point b = newPoints.get(i+1);
            temp.quadTo(a.x, a.y, b.x, b.y);
        }

        path.set(temp);
	}
	
	public static Layer getStamp(int color) {
		Layer stamp = new Layer(0);
		stamp.set(layer);
		int similarColor = stamp.getAverageColor();
		stamp.transformColors(similarColor, color);
		return stamp;
	}
	
	/**
	 * Strokes with brush type 6 get their nested layer replaced by a recursively converted copy;
	 * the others lose their effects and take the background color.
	 */
	public static synchronized Layer getBackgroundStamp(Layer layer) {
		Layer stamp = new Layer(0);
		stamp.set(layer);
		List<StrokeList> lPaths = stamp.getPaths();
		synchronized(lPaths) {
			for(StrokeList strokes : lPaths) {
				for(Stroke stroke : strokes.strokes) {
					Brush brush = stroke.brush;
					
					if(brush.type == 6) {
						stroke.attributes.layer = getBackgroundStamp(stroke.attributes.layer);
					} else {
						stroke.attributes.style.clearEffects();
						stroke.attributes.style.setColor(LayersManager.background);
					}
				}
			}
		}
		return stamp;
	}
	
	/**
	 * Same walk as getBackgroundStamp, but leaf strokes get the CLEAR mode, so drawing them wipes
	 * pixels instead of painting.
	 */
	public static synchronized Layer getEraseStamp(Layer layer) {
		Layer stamp = new Layer(0);
		stamp.set(layer);
		List<StrokeList> lPaths = stamp.getPaths();
		synchronized(lPaths) {
			for(StrokeList strokes : lPaths) {
				for(Stroke stroke : strokes.strokes) {
					Brush brush = stroke.brush;
					if(brush.type == 6) {
						stroke.attributes.layer = getEraseStamp(stroke.attributes.layer);
					} else {
						stroke.attributes.style.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					}
				}
			}
		}
		return stamp;
	}
}
