/*
 * Lets the user reshape an existing stroke by dragging its stored points. The constructor fills
 * the working list tempPoints with the same Point objects as the stroke's own point list, so
 * moving one moves the stroke's point too. onDown picks the point nearest the touch within
 * TOUCH_SIZE. onMove drags that point and its path neighbours with a falloff, then rebuilds the
 * stroke through its own brush, and onUp hands the edited points back to the stroke. Touches are
 * mapped into canvas space with the camera's reverse matrix, while anything drawn or given to
 * StrokeManager goes through Camera.globalMatrix. Two-finger gestures are passed to Hand.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeManager;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class BrushEditor extends Brush{
	
	/**
	 * Largest distance, in canvas units, at which onDown still grabs the nearest point.
	 */
	public static final int TOUCH_SIZE = 40;
	/**
	 * Path length over which a drag fades: a neighbour whose accumulated distance along the path
	 * is d moves by (1 - d/100) of the finger's delta, and reaching 100 stops the walk.
	 */
	public static final int POINT_DISTANCE = 100;
	public static final int POINT_PER_DISTANCE = 20;
	
	Interpolator interp = new AccelInterpolator(1);
	
	/**
	 * Point grabbed by onDown, or null when the touch missed; onMove does nothing while it is
	 * null.
	 */
	Point point = null;
	private int pointIndex;
	/**
	 * Last touch in canvas space, so each onMove applies only the delta since the previous event.
	 */
	int prevX;
	int prevY;
	
	private boolean multi;
	
	List<Point> points = new LinkedList<Point>();
	private LinkedList<Point> tempPoints = new LinkedList<Point>();
	
	/**
	 * Copy of the cursor paint switched to FILL, used for the solid dots drawn on each editable
	 * point.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Stroke stroke;

	public BrushEditor(Stroke _stroke) {
		super();

		type = 42;
		
		stroke = _stroke;
		
		if(_stroke != null)
		{
			points = _stroke.attributes.points;
		}
			
		tempPoints = new LinkedList<Point>();
		// Only references are added, so tempPoints and the stroke's list hold the same Point
		// objects.
		for(Point p : points)
		{			
			tempPoints.add(p);
		}
		
		cursor.setColor(Color.LTGRAY);
		
		cursor.setDither(true);
		cursor.setStyle(Paint.Style.STROKE);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(2f);
		cursor.setShadowLayer(1, 1, 1, Color.DKGRAY);
		
		paint.set(cursor);
		paint.setStyle(Paint.Style.FILL);
		
		StrokeManager.add(Camera.applyMatrixToStroke(_stroke));
		
		// StrokeManager gets screen-space copies, and tempPoints stays in canvas space.
		List<Point> pts = new LinkedList<Point>();
		for(Point pt : tempPoints)
        {
        	Point p = new Point(pt.x, pt.y);
        	p.transform(Camera.globalMatrix);
        	pts.add(p);
        }  		
		StrokeManager.addPoints(pts);
	}

	@Override
	public void onDown(int x, int y) {
		
		Point xy = new Point(x, y);
		xy.transform(Camera.getReverseMatrix());
		int tx = (int) xy.x; int ty = (int) xy.y;
		
		// Clearing happens before the empty check, so every touch clears StrokeManager.
		StrokeManager.clear();
		
		if(tempPoints.isEmpty()) return;
		
		float min = 0;
		Point nearest = tempPoints.get(0);
		
		int nearestIndex = 0;
		
		for(int k = 0; k < tempPoints.size(); k++)
		{		
			// The first point seeds min, and later points replace it only when strictly closer, so
			// on ties the lowest index wins.
			if(k == 0)
			{
				min = (float) Math.sqrt(Math.pow(tx - nearest.x, 2) + Math.pow(ty - nearest.y, 2));
			}			
			else
			{
				Point p = tempPoints.get(k);
				float dist = (float) Math.sqrt(Math.pow(tx - p.x, 2) + Math.pow(ty - p.y, 2));
				if(dist < min)
				{
					min = dist;
					nearest = p;
					nearestIndex = k;
				}
			}
		}
		
		// For example, a nearest point 30 units away is grabbed, while one 50 units away clears
		// point and ends the drag.
		if(min > TOUCH_SIZE)
		{
			this.point = null;
			return;
		}
				
		this.point = nearest;
		this.pointIndex = nearestIndex;
		this.prevX = tx;
		this.prevY = ty;
	}
	
	@Override
	public void onMove(int x, int y) {
	
		Point xy = new Point(x, y);
		xy.transform(Camera.getReverseMatrix());
		int tx = (int) xy.x; int ty = (int) xy.y;
		
		if(point == null) return;
		
		int dx = tx - prevX;
		int dy = ty - prevY;
		
		int mag = 0;
		
		int index = pointIndex;
		int count = 0;
		
		// The grabbed point's position is copied before it moves, so both walks measure neighbour
		// distances from where it was.
		Point start = new Point(point.x, point.y);
		Point last = start;
		
		// For brushes of type 2 or 3 both walks wrap around the ends of the list instead of
		// stopping there.
		boolean pathClosed = (stroke.brush.type == 2 || stroke.brush.type == 3);
		
		if(pathClosed && index >= tempPoints.size()) index = 0;
		
		//forward
		while(count < tempPoints.size() && index < tempPoints.size())
		{
			// The first step reads the grabbed point itself, with mag 0 and so mul 1, which moves
			// it by the full delta; a neighbour 40 units further along gets mul 0.6.
			Point next = tempPoints.get(index);
			Line l = new Line(last, next);
			mag += l.getLength();
			last = new Point(next.x, next.y);
			
			if(mag >= POINT_DISTANCE) break;
			
			float mul = 1-((float)mag/(float)POINT_DISTANCE);
			
			next.x += dx*mul;
			next.y += dy*mul;
			
			count++;
			index++;
			
			if(pathClosed && index >= tempPoints.size()) index = 0;
		}

		mag = 0;
		
		// The backward walk starts one before the grabbed point and reuses count, so the two walks
		// together move at most tempPoints.size() points, which bounds them on a wrapping path.
		index = pointIndex - 1;
		last = start;
		
		if(pathClosed && index < 0) index = tempPoints.size()-1;
		
		//backward
		while(count < tempPoints.size() && index >= 0)
		{
			Point next = tempPoints.get(index);
			Line l = new Line(last, next);
			mag += l.getLength();
			last = new Point(next.x, next.y);
			
			if(mag >= POINT_DISTANCE) break;
						
			float mul = 1-((float)mag/(float)POINT_DISTANCE);
			
			next.x += dx*mul;
			next.y += dy*mul;

			count++;
			index--;
			
			if(pathClosed && index < 0) index = tempPoints.size()-1;
		}
		
		constructStroke();
		
		prevX = tx;
		prevY = ty;
	}
	
	@Override
	public Stroke onUp() {
		
		Selection.createAllPaths();
		
		StrokeManager.add(Camera.applyMatrixToStroke(stroke));
		
		List<Point> pts = new LinkedList<Point>();
		for(Point pt : tempPoints)
        {
        	Point p = new Point(pt.x, pt.y);
        	p.transform(Camera.globalMatrix);
        	pts.add(p);
        	
        }  
		StrokeManager.addPoints(pts);
		
		LayersManager.redraw();
		
		// The stroke gets a new list object holding the same edited Point objects, so it no longer
		// shares the list with tempPoints.
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : tempPoints){
			tPoints.add(p);
		}
		
		stroke.attributes.points = tPoints;
		
		return null;
	}
	
	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		
		Hand.onMultiDown(x1, y1, x2, y2);
		
	}
	
	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		
		Hand.onMultiMove(x1, y1, x2, y2);
		
	}
	
	@Override
	public void onMultiUp() {
		
		Hand.onMultiUp();
		
	}
	
	/**
	 * Clears the brush's state, feeds it screen-space copies of the points and copies the rebuilt
	 * attributes onto the edited stroke; if reconstruction returns null the stroke keeps its
	 * previous attributes.
	 */
	private void constructStroke()
	{
		//rebuild the edited stroke from the temp points
		
		Brush brush = stroke.brush;
				
		brush.destroy();
		
		List<Point> pts = new LinkedList<Point>();
		for(Point pt : tempPoints)
        {
        	Point p = new Point(pt.x, pt.y);
        	p.transform(Camera.globalMatrix);
        	pts.add(p);
        }        
		
		Stroke s = brush.reconstructFromPoints(pts);
		
		if(s != null)
		{			
			stroke.attributes = s.attributes.copy();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		if(stroke != null)
		{
			Stroke stroke = Camera.applyMatrixToStroke(this.stroke);
			
			stroke.brush.redraw(canvas, stroke.attributes);
			
			// Each point gets a 5-pixel dot at its screen position so the user can see what can be
			// grabbed.
			for(Point pt : tempPoints)
	        {
	        	Point p = new Point(pt.x, pt.y);
	        	p.transform(Camera.globalMatrix);
	        	canvas.drawCircle(p.x, p.y, 5, paint);
	        }  
		}
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		
	}

	@Override
	public Brush copy() {
		return null;
	}

	@Override
	public void destroy() {
		
		point = null;
	}

	@Override
	public String toString() {
		
		return null;
	}

	@Override
	public void createFromString(String string) {
		
	}

	@Override
	public void save(BufferedWriter buf, Attributes attr) throws IOException {
		
		
	}

	@Override
	public void transform(Matrix matrix) {
		
		
	}
	
	/**
	 * Thins a polyline in place by repeatedly removing the middle point b of the consecutive
	 * triple a, b, c with the smallest |ab| + |bc|. Intensity above 1 leaves the list unchanged,
	 * as do two or fewer points. With 12 points and intensity 0.5, num is 5 and removal runs while
	 * at least 7 remain, leaving 6. Intensity 0 leaves only the two end points.
	 */
	public void simplify(float intensity, List<Point> points)
	{
		if(intensity > 1 )
		{
			return;
		}
		
		List<Point> newPoints = new LinkedList<Point>();
		for(Point p : points)
		{
			newPoints.add(p);
		}
		
		int size = newPoints.size();
		
		if(size <= 2) return;
		
		int num = (int)((size-2)*(intensity/1f));
		
		while(newPoints.size() >= num+2 && newPoints.size() > 2)
		{
			float min = 0;
			int index = 0;
			
			for(int i = 0; i < newPoints.size()-2; i++)
			{
				Point a = newPoints.get(i);
				Point b = newPoints.get(i+1);
				Point c = newPoints.get(i+2);
				
				Line ab = new Line(a, b);
				Line bc = new Line(b, c);
				
				float d = ab.getLength()+bc.getLength();
				
				// i == 0 seeds the minimum. Only interior points (index 1 to size-2) can be
				// picked, so both ends always survive.
				if(i == 0 || d < min)
				{
					min = d; index = i+1;
				}
			}
			
			newPoints.remove(index);
		}
		
		// The caller's list object is cleared and refilled so the result reaches it without
		// returning a new list.
		points.clear();
		for(Point p : newPoints)
		{
			points.add(p);
		}
	}
}
