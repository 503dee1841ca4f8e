/*
 * Keeps a static set of overlay strokes and marker points that draw paints onto the canvas. add
 * and addPoints fill the set and clear empties it. init must run once before draw so that the
 * marker paint is configured.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.drabelio.sketch.views.MainView;

import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class StrokeManager {
	private static List<Stroke> strokes = new LinkedList<Stroke>();
	private static List<Point> points = new LinkedList<Point>();
	private static Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static float simplify = 1.0f;
	public static void init(){
		cursor.setColor(Color.LTGRAY);
		
		cursor.setDither(true);
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2);
		cursor.setShadowLayer(1, 1, 1, Color.DKGRAY);
		
		// The marker paint copies the cursor settings and then fills, giving light gray dots with
		// a dark gray shadow.
		paint.set(cursor);
		paint.setStyle(Paint.Style.FILL);
	}
	public synchronized static void draw(Canvas canvas){
		synchronized (strokes){
			for(int i = 0; i < strokes.size(); i++){
				Stroke stroke = strokes.get(i);
				stroke.brush.redraw(canvas, stroke.attributes);
				// Markers are drawn right after the first stroke, so later strokes paint over
				// them, and with no strokes no markers appear.
				if(i == 0){
					for(Point pt: points){
						Point p = new Point(pt.x, pt.y);
						canvas.drawCircle(p.x, p.y, 5f, paint);
					}
				}
			}
		}
	}
	public synchronized static void transform(Matrix matrix){
		synchronized (strokes){
			for(Stroke stroke: strokes){
				// Only each path moves; style sizes are not scaled here.
				stroke.attributes.path.transform(matrix);
			}
			for(Point point: points){
				point.transform(matrix);
			}
		}
	}
	public synchronized static void clear(){
		synchronized (strokes){
			strokes.clear();
			points.clear();
		}
	}
	public synchronized static void add(Stroke stroke){
		synchronized (strokes){
			strokes.add(stroke);
		}
	}
	public synchronized static void addPoints(List<Point> pts) {
		synchronized (points){
			points.clear();
			for(Point p : pts){
				points.add(p);
			}
		}
	}
	public synchronized static void refresh() {
		synchronized (strokes){
			for(Stroke stroke: strokes){
				// Every held stroke takes on the current global StyleManager.style before the view
				// is redrawn.
				stroke.attributes.style.set(StyleManager.style);
			}
		}
		MainView.redraw();
	}
}
