/*
 * Builds a polygon stroke one vertex per tap: the first touch on an empty poly records its down
 * point, and later taps either drag the vertex they land near, insert a vertex on the nearest
 * edge, or append the release point in onUp. Holding a touch still for one second lets the static
 * longTimer set close and post message 3 to Container.handler; the next onUp then closes myPath,
 * packs it into a Stroke through getStroke and clears the state with destroy. Until then every
 * onUp republishes a preview stroke and the point list to StrictManager, which onDown clears
 * again. The points list, path, myPath and touch fields are shared by the touch handlers, draw and
 * drawCursor.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.AnimControl;
import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StrictPoly extends Brush {
	
	/**
	 * Movement in pixels from the down position beyond which a touch stops counting as a long
	 * press; draw also uses it to switch between the stored path and the smoothed preview.
	 */
	private static final int TOUCH_SIZE = 20;
	/**
	 * Static, so all instances share it; a cancelled Timer accepts no new tasks, which is why
	 * every cancel below is followed by creating a fresh Timer.
	 */
	private static Timer longTimer = new Timer();
	
	/**
	 * Vertex being dragged during the current touch, set in onDown when the touch grabs or inserts
	 * a vertex and cleared in onUp's drag branch.
	 */
	private Point point;
	private int downX, downY;
	
	Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	PathTracer myPath = new PathTracer();
	
	/**
	 * drawCursor animates the long-press circle only while its step is 1, which onDown sets with
	 * reset(1); the 30 passed to init matches the frame clamp there.
	 */
	private AnimControl aControl = new AnimControl("a");
	private AccelInterpolator accel = new AccelInterpolator(4);
	
	private Style prevStyle;
	
	/**
	 * Snapshot taken in setupDialog so the cancel button can restore BrushManager.fillAfter.
	 */
	boolean prevFillAfter;
	/**
	 * True from onDown to onUp; draw previews the live poly only while it is set.
	 */
	boolean fillAfter, touched;
	
	public StrictPoly(Style set, boolean defaultSmooth, boolean defaultFill){
		super();
		// The same id 3 is returned by toString, written by save and set on BrushManager by the
		// dialog's OK button.
		type = 3;
		fillAfter = defaultFill;
		smooth = defaultSmooth;
		style = set;
		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1);
		
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
		
		dashPaint.setColor(Color.LTGRAY);
		dashPaint.setDither(true);
		DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5}, 1);
		dashPaint.setPathEffect(dash);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeJoin(Paint.Join.ROUND);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
		dashPaint.setStrokeWidth(2);
		
		aControl.init(30);
	}
	
	@Override
	public void onDown(int x, int y) {
		
		 // Drops whatever the previous onUp handed to StrictManager; the next onUp adds the
		 // updated preview again.
		 StrictManager.clear();
		
		if (points.size() != 0) {
			// allow the user to move their poly point.
			float min2 = -1;
			Point pt = null;
			// Picks the vertex nearest the touch within 40 px; with vertices at 30 px and 10 px
			// the one at 10 px wins, and on a tie the earlier one is kept.
			for(Point p : points){
				float dist = (float) Math.sqrt(Math.pow(x-p.x, 2) + Math.pow(y-p.y,2));
				if(dist < 40 && (min2 == -1 || dist < min2)){
					min2 = dist;
					pt = p;
				}
			}
			if(pt != null) point = pt;
			
			// allow the user to add a point to the poly (the closest)
			if(point == null){
				int index = 0;
				float min = -1;
				// For each edge a to b this is the distance from the touch to the infinite line
				// through a and b: sqrt(|v|² − dot²/|u|²). Example a=(0,0), b=(10,0), touch (5,3):
				// dot=50, ap=34, bp=100, so sqrt(34−25)=3. Because the line is infinite, a touch
				// past an edge's end can still match it; if a and b coincide bp is 0, the result
				// is NaN and the test below is false, so that edge is skipped. The closing edge
				// from last to first point is not tested.
				for(int i = 0; i < points.size()-1; i++){
					Point a = points.get(i);
					Point b = points.get(i+1);
					Line ab = new Line(a, b);
					float x1 = ab.x1;
					float y1 = ab.y1;
					float x2 = ab.x2;
					float y2 = ab.y2;
					float x3 = x;
					float y3 = y;
					
					float ux = x2 - x1;
					float uy = y2 - y1;
					
					float vx = x3 - x1;
					float vy = y3 - y1;
					
					float dot = ux * vx + uy * vy;
					
					float ap = (float) (Math.pow(vx, 2) + Math.pow(vy, 2));
					float bp = (float) (Math.pow(ux, 2) + Math.pow(uy, 2));
					
					float dist = (float) Math.sqrt(ap - Math.pow(dot, 2) / bp);
					
					if(dist < 40 && (dist < min || min == -1)){
						min = dist;
						index = i+1;
					}
				}
				// element was found
				if(min != -1){
					Point p = new Point(x, y);
					// Inserting at i+1 puts the new vertex between a and b, and it becomes the
					// dragged vertex.
					points.add(index, p);
					point = p;
				}
			}
			
			// start the long-press close animation
			aControl.reset(1);
			longTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					close = true;
					Container.handler.sendEmptyMessage(3);
				}
			}, 1000);
		} else {
			// First touch of a new poly: starts the path, copies the current style into attributes
			// and applies the shadow layer that the closing branch of onUp clears.
			prevX = x;
			prevY = y;
			points.add(new Point(x, y));
			path.moveTo(x, y);
			close = false;
			attributes.style.set(style);
			style.applyShadowLayer();
		}
		touched = true;
		prevX = x;
		prevY = y;
		downX = x;
		downY = y;
	}

	@Override
	public void onMove(int x, int y) {
		// prevX/prevY follow the finger; onUp appends this position as the new vertex when nothing
		// is being dragged.
		prevX = x;
		prevY = y;

		// user is moving a point, no need to smooth
		if (point != null) {
			point.x = x;
			point.y = y;
			
			// Past 20 px the long press is abandoned: the animation is reset and the cancelled
			// timer replaced.
			float touchDist = (float) Math.sqrt(Math.pow(x-downX, 2) + Math.pow(y-downY, 2));
			if(touchDist > TOUCH_SIZE){
				aControl.reset();
				longTimer.cancel();
				longTimer.purge();
				longTimer = new Timer();
			}
			
		} else {
			if (smooth) {
				// Copies the vertices plus the finger position into a new list so the stored
				// vertices stay unchanged, and path is replaced by the smoothed result.
				List<Point> pts = new LinkedList<Point>();
				for (Point point : points) {
					pts.add(point);
				}
				pts.add(new Point(x, y));
				PathTracer temp = new PathTracer();
				smoothPoly(pts, temp);
				path = temp;
			} else {
				// Rebuilds myPath as an open polyline through the stored vertices only; the
				// segment to the finger comes from drawCursor's dashed line.
				myPath.rewind();
				if (points.isEmpty() == false) {
					Point p = points.get(0);
					myPath.moveTo(p.x, p.y);
					for (int i = 1; i < points.size(); i++) {
						Point q = points.get(i);
						myPath.lineTo(q.x, q.y);
					}
				}
			}
			
			float touchDist = (float) Math.sqrt(Math.pow(x-downX, 2) + Math.pow(y-downY, 2));
			if(touchDist > TOUCH_SIZE){
				aControl.reset();
				longTimer.cancel();
				longTimer.purge();
				longTimer = new Timer();
			}
		}
	}

	@Override
	public Stroke onUp() {
		// Any release ends the long-press countdown and animation.
		aControl.reset();
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
		touched = false;
		// Only this branch returns a Stroke; getStroke runs before destroy because destroy clears
		// the points and paths it reads. The other branches return null and leave the poly open.
		if (close) {
			myPath.close();
			style.clearShadowLayer();
			Stroke stroke = getStroke();
			destroy();
			return stroke;
		} else if (point != null) {
			point = null;
			if (smooth) {
				smoothPoly(points, myPath);
			} else {
				myPath.rewind();
				if (points.isEmpty() == false) {
					Point p = points.get(0);
					myPath.moveTo(p.x, p.y);
					for (int i = 1; i < points.size(); i++) {
						Point q = points.get(i);
						myPath.lineTo(q.x, q.y);
					}
				}
			}
			path = myPath;
			StrictManager.add(getStroke());
			StrictManager.addPoints(points);
			return null;
		} else {
			// Appends the release position as a vertex; non-smooth mode extends myPath by one
			// line, smooth mode recomputes the whole closed curve.
			points.add(new Point(prevX, prevY));

			if (smooth) {
				smoothPoly(points, myPath);
			} else {
				myPath.lineTo(prevX, prevY);
			}
			path = myPath;
			StrictManager.add(getStroke());
			StrictManager.addPoints(points);
			return null;
		}
	}
	
	/**
	 * A second finger abandons the poly: the countdown stops, the state is cleared and the gesture
	 * goes to Hand.
	 */
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		aControl.reset();
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}

	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	public void onMultiUp() {
		Hand.onMultiUp();
	}

	public void draw(Canvas canvas) {
		
		float dist = (float) Math.sqrt(Math.pow(prevX-downX, 2) + Math.pow(prevY-downY, 2));
		// The stored path is skipped only while a smooth poly is touched and moved past
		// TOUCH_SIZE; the branches below draw the smoothed preview instead.
		if (!smooth || touched == false || dist <= TOUCH_SIZE) {
			style.drawPath(canvas, Camera.applyMatrix(path));
		}

		if (points.size() != 0 && touched) {
			Point point = points.get(points.size() - 1);
			
			// While dragging in smooth mode, a new curve through all vertices is built every
			// frame.
			if (this.point != null) {
				if (smooth) {
					if (dist > TOUCH_SIZE) {
						List<Point> pts = new LinkedList<Point>();
						for (Point p : points) {
							pts.add(p);
						}
						PathTracer temp = new PathTracer();
						smoothPoly(pts, temp);
						style.drawPath(canvas, temp);
					}
				} else {
					style.drawPath(canvas, myPath);
				}
			} else {
				// What reaches the canvas here is path, which onMove already replaced with the
				// smoothed curve through the vertices and the finger.
				if (smooth && dist > TOUCH_SIZE) {
					List<Point> pts = new LinkedList<Point>();
					for (Point p : points) {
						pts.add(p);
					}
					pts.add(new Point(prevX, prevY));
					PathTracer temp = new PathTracer();
					smoothPoly(pts, temp);
					style.drawPath(canvas, path);
				}
			}
		}
	}

	@Override
	public Brush copy() {
		// The Style is copied so the new brush does not share this brush's Style object.
		Style s = new Style();
		s.set(style);
		return new StrictPoly(s, smooth, fillAfter);
	}

	@Override
	public void destroy() {
		// Leaves points empty, so the next onDown takes the new-poly branch.
		myPath.rewind();
		path.rewind();
		points.clear();
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {
		// set the strokes point's in world-space, not camera-space. this
		// avoids (barely) visible translation errors when zooming and
		// panning
		List<Point> tPoints = new LinkedList<Point>();
		// Each vertex is copied into a new Point and mapped by the camera's reverse matrix,
		// leaving the live points in screen space.
		for (Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		attributes.points = tPoints;

		// myPath is set into a new PathTracer before Camera.applyMatrix, so myPath itself is not
		// passed in.
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(myPath);
		attributes.path = Camera.applyMatrix(path);
		Stroke stroke = new Stroke(copy(), attributes);
		return stroke;
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		
		// Dashed outline: consecutive vertices, then last vertex to the cursor, and while dragging
		// also the cursor back to the first vertex.
		if(points.size() > 0){
			for(int i = 1; i < points.size(); i++){
				Point p1 = points.get(i-1);
				Point p2 = points.get(i);
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, dashPaint);
			}
			Point last = points.get(points.size()-1);
			canvas.drawLine(last.x, last.y, x, y, dashPaint);
			if(point != null){
				Point start = points.get(0);
				canvas.drawLine(x, y, start.x, start.y, dashPaint);
			}
		}
		
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);

		// long-press close animation: a shrinking circle around the touch
		if (aControl.step == 1) {
			aControl.next();
			if (aControl.frame > 30)
				aControl.frame = 30;
			int r = scale(Math.max(Camera.screen_h, Camera.screen_w) / 2, 0, aControl.frame, 30, accel);
			circlePaint.setStrokeWidth(scale(1, 20, aControl.frame, 30, accel));
			canvas.drawCircle(prevX, prevY, r, circlePaint);
		}

	}
	
	/**
	 * Adds the interpolator's offset for frame f of fMax to n, with the span to−n; for f outside
	 * 0..fMax it returns 0.
	 */
	public int scale(float n, float to, float f, float fMax, Interpolator i) {
		float dS = to - n;
		return f >= 0 && f <= fMax ? (int) (i.interpolate(dS, f, fMax) + n) : 0;
	}
	
	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		// Snapshots so cancel can restore BrushManager's values.
		prevSmooth = smooth;
		prevFillAfter = fillAfter;
		
		TableRow row1 = (TableRow) brushDialog.findViewById(R.id.toggle1_row);
		row1.setVisibility(View.VISIBLE);
		
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.strict_poly_desc));
		
		TextView text = (TextView) brushDialog.findViewById(R.id.toggle1_text);
		text.setText("Smooth");
		
		// The listener only writes BrushManager.strictSmooth; smooth on this instance is not
		// changed by the dialog.
		final ToggleButton toggle = (ToggleButton) brushDialog.findViewById(R.id.toggle1);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				BrushManager.strictSmooth = arg1;
			}
		});
		toggle.setChecked(smooth);
		
		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				toggle.setChecked(false);
			}
		});
		
		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				// Cancel copies each helper's prev value back over its current one before
				// dismissing.
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				BrushManager.strictSmooth = prevSmooth;
				BrushManager.fillAfter = prevFillAfter;
				FatFinger.mode = FatFinger.prevMode;
				TangentGuide.active = TangentGuide.prevActive;
				
				brushDialog.dismiss();
			}
		});
		
		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				BrushManager.type = 3;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Smooth a closed poly line using quadTo smoothing and write the
	 * result into the given path. Fewer than 3 points leave it untouched.
	 */
	private void smoothPoly(List<Point> points, PathTracer path){
		// For vertices A, B, C the list becomes [mid(C,A), A, mid(A,B), B, mid(B,C), C, mid(C,A)]:
		// 2n+1 entries, so the step-2 loop reads each vertex as a quadTo control point and the
		// following midpoint as its end, and the curve ends where it began.
		List<Point> newPoints = new LinkedList<Point>();
		int size = points.size();
		if(size >= 3){
			
			Point start = points.get(0);
			Point last = points.get(size - 1);
			
			// seam between first and last point
			Line line = new Line(last, start);
			Point lastSeam = line.getCenter();
			newPoints.add(lastSeam);
			
			for(int i = 0; i < size; i++){
				newPoints.add(points.get(i));
				if(i < size - 1){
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
			
			for(int i = 1; i < newPoints.size(); i+=2){
				Point a = newPoints.get(i);
				Point b = newPoints.get(i+1);
				temp.quadTo(a.x, a.y, b.x, b.y);
			}
			// Built in temp and copied in with set, so the target path changes only once the curve
			// is complete.
			path.set(temp);
			
		}
	}
	
	public String toString() {
		return "3";
	}

	public void createFromString(String s) {
		// Replaces myPath only; points and path keep their values.
		myPath = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes id 3, two "b" markers and the stroke's path; the vertices are not saved.
		buf.write(Integer.toString(3));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

	@Override
	public void transform(Matrix matrix) {
		path.transform(matrix);
		
		// Flattens the vertices into x,y pairs so one mapPoints call moves them with the same
		// matrix as path.
		float[] p = new float[points.size() * 2];
		for(int i = 0; i < p.length; i+=2){
			Point pt = points.get(i/2);
			p[i] = pt.x;
			p[i+1] = pt.y;
		}
		
		matrix.mapPoints(p);
		// The vertices are rebuilt as new Point objects, so a vertex held in point is no longer in
		// the list.
		points.clear();
	
		for(int i = 0; i < p.length; i+=2){
			points.add(new Point(p[i], p[i+1]));
		}
		
		style.transform(Camera.zoom);
	}

}
