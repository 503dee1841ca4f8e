/*
 * Holds the static state of strict-line editing: finished strokes, a point list, smart points and
 * the edited path. draw paints every stroke with its own style, then the symmetry copies, the
 * delete and convert controls around StrictLine's focus point, and Pen's controls for the path.
 * transform, clear, add and refresh act on the stroke list under its lock; addPoints and
 * addSmartPoints replace their lists' contents.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.brushes.Pen;
import com.drabelio.sketch.brushes.StrictLine;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.MainView;

import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class StrictManager {

	public static PathTracer path = null;
	
	private static List<Stroke> strokes = new LinkedList<Stroke>();
	private static List<Point> points = new LinkedList<Point>();
	private static List<SmartPoint> smartPoints = new LinkedList<SmartPoint>();
	
	
	public static float simplify = 1;
	
	public static synchronized void draw(Canvas canvas) {
		synchronized(strokes) {
			for(int i = 0; i < strokes.size(); i++) {
				Stroke stroke = strokes.get(i);
				stroke.attributes.style.drawPath(canvas, stroke.attributes.path);
				
				// Only the first stroke shows its skeleton, and only while no smart points are
				// stored.
				if(i == 0 && smartPoints.isEmpty()) stroke.attributes.path.drawSkeleton(canvas);
			}

			// This return leaves the whole method, so with no strokes the focus controls and path
			// controls are not drawn either.
			if(strokes.isEmpty()) return;
			int count = 0;
			List<Matrix> mats = Symmetry.getSymmetries(false);
			for(Matrix m : mats) {
				// count tells drawSymmetry which matrix of the list it is drawing.
				Symmetry.brush.drawSymmetry(canvas, m, count);
				count++;
			}
		}
		
		if(StrictLine.showPointOps && StrictLine.focusPoint != null) {
			
			canvas.drawCircle(StrictLine.focusPoint.x, StrictLine.focusPoint.y, 60, GuideLines.paint);
			
			Point dP = StrictLine.getDeletePosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
			Drawable d = Container.res.getDrawable(R.drawable.close_control);
			// Bounds are centred on the origin, so after the translate the 40-pixel icon sits
			// centred on the target point.
			d.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(dP.x, dP.y);
			d.draw(canvas);
			canvas.restore();
			
			if(StrictLine.convertable) {
				Point cP = StrictLine.getConvertPosition(StrictLine.focusPoint.x, StrictLine.focusPoint.y);
				d = Container.res.getDrawable(R.drawable.convert_curve_control);
				d.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(cP.x, cP.y);
				d.draw(canvas);
				canvas.restore();
			}
		}
		
		if(path != null) {
			Pen.drawControls(canvas, path, smartPoints);
		}
	}
	
	public static synchronized void transform(Matrix matrix) {
		synchronized(strokes) {
			for(Stroke stroke : strokes) {
				stroke.attributes.path.transform(matrix);
			}
			
			for(Point point : points) {
				point.transform(matrix);
			}
		}
	}
	
	public static synchronized void clear() {
		synchronized(strokes) {
			strokes.clear();
			points.clear();
		}
		path = null;
	}
	
	public static synchronized void add(Stroke stroke) {
		synchronized(strokes) {
			strokes.add(stroke);
		}
	}
	
	public static synchronized void addPoints(List<Point> pts) {
		synchronized(points) {
			points.clear();
			// References are stored, not copies, so a later transform also moves the caller's
			// Point objects.
			for(Point p : pts) {
				points.add(p);
			}
		}
	}
	
	public static synchronized void addSmartPoints(List<SmartPoint> pts) {
		synchronized(smartPoints) {
			smartPoints.clear();
			for(SmartPoint p : pts) {
				smartPoints.add(p);
			}
		}
	}
	
	public static synchronized void refresh() {
		synchronized(strokes) {
			for(Stroke stroke : strokes) {
				stroke.attributes.style.set(StyleManager.style);
			}
		}
		MainView.redraw();
	}
	
	public static void destroyUndos() {
		//remove the actions recorded under id 1
		ActionManager.deleteActionsById(1);
	}
}
