/*
 * Splits the screen into panels by cutting lines out of a frame rectangle. init adds the screen
 * rectangle and must run before the touch handlers. onDown snaps a new line's start to the nearest
 * committed line or border, and onMove lets its end follow the finger. onUp snaps the end,
 * subtracts a band around the line from frame and keeps the line, so later lines can snap to it.
 * onMove and onUp need a preceding onDown because they use line without a null check.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.drabelio.sketch.Camera;

import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

public class QuickPanel {

	private static float spacing = 10f;
	private static Path frame = new Path();
	private static List<Line> lines = new ArrayList<Line>();
	private static Line line;

	public static void init(){
		frame.addRect(0,0,Camera.screen_w,Camera.screen_h, Path.Direction.CCW);
	}

	public static void onDown(float x, float y){
		Point closest = getClosestPoint(x, y);
		line = new Line(closest, closest.copy());
	}

	public static void onMove(float x, float y){
		line.init(line.x1, line.y1, x, y);
	}

	public static void onUp(float x, float y){
		Point closest = getClosestPoint(x, y);
		line.init(line.x1, line.y1, closest.x, closest.y);

		Path linePath = getLinePath(line);
		// Frame changes only here; draw subtracts the line in progress from a copy.
		frame.op(linePath, Path.Op.DIFFERENCE);
		lines.add(line);
		line = null;
	}

	/**
	 * Returns a band 2 * spacing wide centered on the line, 20 wide for the default spacing of 10,
	 * whose ends stop at the line's endpoints.
	 */
	private static Path getLinePath( Line line){
		Point p1 = new Point(line.x1, line.y1);
		Point p2 = new Point(line.x2, line.y2);

		float angle = line.getAngle();
		Point a = Line.project(p1, spacing, angle + (float) Math.PI / 2);
		Point b = Line.project(p1, spacing, angle - (float) Math.PI / 2);
		Point c = Line.project(p2, spacing, angle - (float) Math.PI / 2);
		Point d = Line.project(p2, spacing, angle + (float) Math.PI / 2);

		Path p = new Path();
		p.moveTo(a.x, a.y);
		p.lineTo(b.x, b.y);
		p.lineTo(c.x, c.y);
		p.lineTo(d.x, d.y);
		p.close();
		return p;
	}

	/**
	 * The border lines sit spacing outside the screen, so a cut snapped to a border starts beyond
	 * the frame edge and its band crosses the edge completely.
	 */
	private static List<Line> getSidesAndLines(){
		float s = spacing;
		List<Line> sidesAndLines = new ArrayList<Line>();
		for(Line line : lines) sidesAndLines.add(line);
		sidesAndLines.add(new Line(-s, -s, Camera.screen_w + s, -s));
		sidesAndLines.add(new Line(Camera.screen_w + s, -s, Camera.screen_w + s, Camera.screen_h + s));
		sidesAndLines.add(new Line(Camera.screen_w + s, Camera.screen_h + s, -s, Camera.screen_h + s));
		sidesAndLines.add(new Line(-s, Camera.screen_h + s, -s, -s));
		return sidesAndLines;
	}

	/**
	 * Never returns null, since the four border lines are always present. On equal distances the
	 * earlier line wins, which puts committed lines ahead of borders.
	 */
	private static Point getClosestPoint(float x, float y){
		List<Line> sidesAndLines = getSidesAndLines();
		Point p = new Point(x, y);
		Point closest = null;
		float min = 0;
		for(Line line : sidesAndLines){
			Point c = line.getClosestPoint(p);
			float d = UsefulMethods.dist(x, y, c.x, c.y);
			if(closest == null || d < min){
				closest = c;
				min = d;
			}
		}
		return closest;
	}

	public static void draw(Canvas canvas){
		Path path = frame;
		if(line != null){
			Path linePath = getLinePath(line);

			Path p = new Path();
			p.set(frame);
			p.op(linePath, Path.Op.DIFFERENCE);

			path = p;
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2F);
		canvas.drawPath(path, paint);
	}

	public static Path getPath(){ return frame; }
}
