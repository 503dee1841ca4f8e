/*
 * Draws and edits a single on-screen ellipse guide kept entirely in static state, and offers
 * helpers that pull a point onto that ellipse. The shape is stored unrotated: a centre `close` and
 * a corner `scale`, whose x and y offsets from the centre are the semi-axes. `angle`, in degrees
 * about the centre, is applied wherever the guide is drawn or hit-tested. Snapping helpers rotate
 * their input by -angle into the unrotated frame, work there, and rotate the result back. init
 * must run before the rest, since they read close and scale. onDown picks a handle and a mode,
 * onMove applies the drag, and onUp toggles the lock or removes the guide. Drawing, touch,
 * transform and snapping methods do nothing while active is false.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;

import custom.utils.Line;
import custom.utils.Point;

public class CircleGuide {
	
	/**
	 * Handle hit by onDown, compared by identity in onMove and onUp; null when no handle was hit.
	 */
	private static Point adjust;
	/**
	 * Ratio set by setStartDistance and used by snap to place points on a scaled copy of the
	 * ellipse.
	 */
	private static float startDistance;
	/**
	 * Polar offset of scale from close, taken when the move handle is grabbed, so a move keeps the
	 * size.
	 */
	private static float scaleAngle;
	private static float scaleR;
	/**
	 * Finger and centre positions at the start of a move drag; the new centre is the start centre
	 * plus the finger's travel.
	 */
	private static int startX; private static int startY;
	private static float startCloseX; private static float startCloseY;
	public static boolean active = false;
	static float angle = 0;
	
	private static final int MOVE = 0;
	private static final int ROTATE = 1;
	private static final int REMOVE = 2;
	/**
	 * Mode chosen in onDown. The scale handle also sets MOVE, but onMove checks adjust == scale
	 * before it looks at type.
	 */
	static int type = MOVE;
	
	static Point close;
	static Point scale;
	/**
	 * Lock flag toggled by tapping the centre; while it is set, only the centre handle is drawn
	 * and can be hit.
	 */
	private static boolean closed;
	
	/**
	 * Centres the guide on screen with both semi-axes equal to min/3, so it starts as an upright
	 * circle; on a 1080x1920 screen that gives centre (540, 960), scale (900, 600) and radius 360.
	 */
	public static void init()
	{
		active = true;
		
		int min = Math.min(Camera.screen_w, Camera.screen_h);
		
		angle = 0;
		close = new Point(Camera.screen_w/2, Camera.screen_h/2);
		scale = new Point(Camera.screen_w/2 + (min/3), Camera.screen_h/2 - (min/3));
		
		closed = false;
	}
	
	public static void draw(Canvas canvas)
	{
		if(!active) return;
		
		Path circ = new Path();
		
		// Absolute offsets make the bounds the same whichever quadrant scale sits in relative to
		// the centre.
		float l = close.x - Math.abs(scale.x - close.x);
		float t = close.y + Math.abs(scale.y - close.y);
		float r = close.x + Math.abs(scale.x - close.x);
		float b = close.y - Math.abs(scale.y - close.y);
		
		circ.addOval(new RectF(l, t, r, b), Path.Direction.CW);
		
		Matrix m = new Matrix();				
		// One rotation about the centre turns each unrotated handle position into its place on
		// screen.
		m.setRotate(angle, close.x, close.y);
		circ.transform(m);		
		
		canvas.drawPath(circ, GuideLines.paint);	
		
		Drawable control;
		
		if(closed)
		{
			control = Container.res.getDrawable(R.drawable.closed_control);
			control.setBounds(-20, -20, 20, 20);
			
			canvas.save();
			canvas.translate(close.x, close.y);	
			control.draw(canvas);
			canvas.restore();
			
			return;
		}
		else
		{
			control = Container.res.getDrawable(R.drawable.open_control);
			control.setBounds(-20, -20, 20, 20);
			
			canvas.save();
			canvas.translate(close.x, close.y);	
			control.draw(canvas);
			canvas.restore();	
		}
		
		float[] scalePts = new float[]{scale.x, scale.y};
		m.mapPoints(scalePts);
		int sx = (int)scalePts[0]; int sy = (int)scalePts[1];
		
		control = Container.res.getDrawable(R.drawable.resize_control);
		control.setBounds(-20, -20, 20, 20);
		
		canvas.save();
		canvas.translate(sx, sy);	
		control.draw(canvas);
		canvas.restore();		
		
		control = Container.res.getDrawable(R.drawable.rotate_control);
		control.setBounds(-20, -20, 20, 20);
		
		canvas.save();
		// Handles sit at fixed ellipse parameters: rotate at t = 0, the end of the x semi-axis;
		// move at 0.5, the opposite end; remove at 0.25, the end of the y semi-axis.
		Point p = getEllipticalPoint(.0);
		float[] nr = new float[]{p.x, p.y};
		m.mapPoints(nr);
		int rx = (int) nr[0]; int ry = (int) nr[1]; 
		canvas.translate(rx, ry);	
		control.draw(canvas);
		canvas.restore();	
		
		control = Container.res.getDrawable(R.drawable.move_control);
		control.setBounds(-20, -20, 20, 20);
		
		canvas.save();
		
		Point p2 = getEllipticalPoint(.5);
		float[] nm = new float[]{p2.x, p2.y};				
		m.mapPoints(nm);
		int mx = (int) nm[0]; int my = (int) nm[1]; 
		canvas.translate(mx, my);
		
		control.draw(canvas);
		canvas.restore();	
		
		control = Container.res.getDrawable(R.drawable.close_control);
		control.setBounds(-20, -20, 20, 20);
		
		canvas.save();
		
		Point p3 = getEllipticalPoint(.25);
		float[] nRemove = new float[]{p3.x, p3.y};				
		m.mapPoints(nRemove);
		int removeX = (int) nRemove[0]; int removeY = (int) nRemove[1]; 
		canvas.translate(removeX, removeY);
		
		control.draw(canvas);
		canvas.restore();	
	}
	
	public static boolean onDown(int x, int y) 
	{
		if(!active) return false;
		
		Matrix m = new Matrix();				
		m.setRotate(angle, close.x, close.y);
		float[] scalePts = new float[]{scale.x, scale.y};
		m.mapPoints(scalePts);
		int sx = (int)scalePts[0]; int sy = (int)scalePts[1];
		
		adjust = null;
		
		Point rotate = getEllipticalPoint(.0);
		float[] nr = new float[]{rotate.x, rotate.y};
		m.mapPoints(nr);
		int rx = (int) nr[0]; int ry = (int) nr[1]; 
		
		Point move = getEllipticalPoint(.5);
		float[] nm = new float[]{move.x, move.y};				
		m.mapPoints(nm);
		int mx = (int) nm[0]; int my = (int) nm[1]; 
		
		Point remove = getEllipticalPoint(.25);
		float[] nRemove = new float[]{remove.x, remove.y};				
		m.mapPoints(nRemove);
		int removeX = (int) nRemove[0]; int removeY = (int) nRemove[1]; 
		
		// The positions match those in draw and the hit radius is 40 pixels. The centre is tested
		// first, even while locked, then scale, rotate, move and remove in that order.
		if(dist(x, y, close.x, close.y) < 40)
		{
			adjust = close;
		}
		else if(!closed){
			if(dist(x, y, sx, sy) < 40)
			{
				adjust = scale;
				type = MOVE;
			}
			else if(dist(x, y, rx, ry) < 40)
			{
				adjust = rotate;
				type = ROTATE;
			}
			else if(dist(x, y, mx, my) < 40)
			{
				adjust = move;
				Line ms = new Line(close, scale);
				scaleR = ms.getLength();
				scaleAngle = ms.getAngle();
				startX = x; startY = y;
				startCloseX = close.x; startCloseY = close.y;
				type = MOVE;
			}
			else if(dist(x, y, removeX, removeY) < 40)
			{
				adjust = remove;
				type = REMOVE;
			}
		}
		return adjust != null;
	}

	private static float dist(float x1, float y1, float x2, float y2) {
		
		return (float)Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	public static boolean onMove(int x, int y) {
		
		if(!active) return false;
		
		if(adjust == null) return false;
		
		// Dragging the centre changes nothing; its tap is handled in onUp.
		if(adjust == close) return true;
		
		if(adjust == scale)
		{
			// The finger is rotated back by -angle so scale stays in the unrotated frame; the new
			// semi-axes are the absolute x and y offsets of the result.
			Matrix m = new Matrix();				
			m.setRotate(-angle, close.x, close.y);
			float[] ns = new float[]{x, y};
			m.mapPoints(ns);
			
			int sx = (int) ns[0]; int sy = (int) ns[1]; 
			
			adjust.x = sx;
			adjust.y = sy;
		}
		else if(type == MOVE)
		{
			// For example, with the centre starting at (500, 500) and the touch at x = 300, a
			// finger at x = 320 puts the centre at x = 520.
			close.x = (startCloseX + (x - startX));
			close.y = (startCloseY + (y - startY));
			
			scale.x = (float)(close.x + (scaleR*Math.cos(scaleAngle)));
			scale.y = (float)(close.y + (scaleR*Math.sin(scaleAngle)));
		}
		else if(type == ROTATE)
		{
			// The angle becomes the direction from the centre to the finger in degrees, which
			// keeps the rotate handle, at the end of the rotated x axis, under the finger.
			Line rm = new Line(close, new Point(x, y));
			angle = (float)Math.toDegrees(rm.getAngle());
		}
		
		return true;
	}

	public static boolean onUp() {
		
		if(!active) return false;
		
		if(adjust == null) return false;
		
		// A tap on the centre flips the lock. The remove handle deactivates the guide and posts a
		// message to Container.handler.
		if(adjust == close)
		{
			closed = !closed;
		}
		else if(type == REMOVE)
		{
			active = false;
			Container.handler.sendEmptyMessage(4);
		}
		
		return true;
	}
	
	/**
	 * Moves the guide along with a view matrix such as a pan or zoom. It maps the centre, the
	 * rotated scale corner and the rotate handle through the matrix, then adds to angle the change
	 * in direction from the centre to the rotate handle. Finally it rotates the mapped corner back
	 * by the new angle, which keeps scale in the unrotated frame. Coordinates of the corner and
	 * handle are truncated to whole numbers.
	 */
	public static void transform(Matrix matrix)
	{	
		if(!active) return;
		
		Matrix m = new Matrix();				
		m.setRotate(angle, close.x, close.y);
		float[] scalePts = new float[]{scale.x, scale.y};
		m.mapPoints(scalePts);
		int sx = (int)scalePts[0]; int sy = (int)scalePts[1];
		
		Point rotate = getEllipticalPoint(.0);
		float[] nr = new float[]{rotate.x, rotate.y};
		m.mapPoints(nr);
		int rx = (int) nr[0]; int ry = (int) nr[1]; 
		
		Line mr = new Line(close, new Point(rx, ry));
		float prevAngle = mr.getAngle();
		
		float[] pts = new float[]{close.x, close.y, sx, sy, rx, ry};
		
		matrix.mapPoints(pts);
		
		close.x = pts[0]; close.y = pts[1];
		Point r = new Point(pts[4], pts[5]);
		
		Line mr2 = new Line(close, r);
		float newAngle = mr2.getAngle();
		
		angle += Math.toDegrees(newAngle - prevAngle);
		
		Matrix m2 = new Matrix();				
		m2.setRotate(-angle, close.x, close.y);
		float[] ns = new float[]{pts[2], pts[3]};
		m2.mapPoints(ns);
		
		scale.x = (int) ns[0]; 
		scale.y = (int) ns[1]; 
	}

	/**
	 * Places p at startDistance times the ellipse radius along its own direction from the centre.
	 * For example, with startDistance 1.2 and the ellipse 100 units from the centre in that
	 * direction, p lands 120 units out. setStartDistance must have set the ratio first.
	 */
	public static void snap(Point p)
	{
		if(!active) return;
		
		Matrix m = new Matrix();				
		m.setRotate(-angle, close.x, close.y);
		float[] pt = new float[]{p.x, p.y};
		m.mapPoints(pt);
		Point np = new Point(pt[0], pt[1]); 
		
		Point centroid = getCentroidIntersect(np);
		Line ci = new Line(close, centroid);
		float r = ci.getLength()*startDistance;
		
		float a = ci.getAngle();
		
		Point snapped = new Point((float) (close.x + r*Math.cos(a)), (float) (close.y + r*Math.sin(a)));
		
		Matrix m2 = new Matrix();				
		m2.setRotate(angle, close.x, close.y);
		float[] ni = new float[]{snapped.x, snapped.y};
		m2.mapPoints(ni);
		
		p.x = (float) ni[0]; 
		p.y = (float) ni[1]; 
	}
	
	/**
	 * Point on the unrotated ellipse: x = cx + a cos(2πt), y = cy + b sin(2πt). At t = 0.25 this
	 * gives (cx, cy + b).
	 */
	public static Point getEllipticalPoint(double t)
	{
		//where t is a value between 0 and 1
		float x = (float)(close.x + getA()*Math.cos(2*Math.PI*t));
		float y = (float)(close.y + getB()*Math.sin(2*Math.PI*t));
		
		Point p = new Point(x, y);
		
		return p;
	}
	
	private static float getB()
	{
		float[] norm = new float[]{scale.x, scale.y};
		return Math.abs(norm[1] - close.y);
	}
	
	private static float getA()
	{	
		float[] norm = new float[]{scale.x, scale.y};
		return Math.abs(norm[0] - close.x);
	}
	
	/**
	 * Returns where the ray from the centre towards target crosses the unrotated ellipse by
	 * scaling the offset by ab / sqrt(a²y² + b²x²). The local angle is 0 and shadows the field, so
	 * the rotation terms reduce to the identity and xPos is returned. With a = b = 100 and an
	 * offset of (200, 0), denom is 20000 and the result is (cx + 100, cy). A target exactly at the
	 * centre makes denom zero, and 0/0 in float arithmetic gives NaN coordinates.
	 */
	public static Point getCentroidIntersect(Point target)
	{
		float angle = 0;
		
		float x0 = target.x - close.x;
		float y0 = target.y - close.y;
		float xRot = (float)(x0*Math.cos(-angle/360) + y0*Math.sin(-angle/360));
		float yRot = (float)(-x0*Math.sin(-angle/360) + y0*Math.cos(-angle/360));
		
		float a = getA();
		float b = getB();			
		float denom = (float) Math.sqrt((a*a)*(yRot*yRot) + (b*b)*(xRot*xRot));
		float xTermRot = a*b*xRot/denom;
		float yTermRot = a*b*yRot/denom;
		float xTerm = (float)(xTermRot*Math.cos((angle/360)) + yTermRot*Math.sin((angle/360)));
		float yTerm = (float)(-xTermRot*Math.sin((angle/360)) + yTermRot*Math.cos((angle/360)));
		
		Point xNeg = new Point(-xTerm + close.x, -yTerm + close.y);
		Point xPos = new Point(xTerm + close.x, yTerm + close.y);
		float dNeg = dist(xNeg.x, target.y, xNeg.y, target.y);
		float dPos = dist(xPos.x, target.y, xPos.y, target.y);
		
		Line ip = new Line(close, target);
		
		Point ret;
		
		if(angle > 225 || angle < 45) ret = xPos;
		else ret = xNeg;
		return ret;
	}
	
	/**
	 * Stores p's distance from the centre divided by the ellipse radius in p's direction. A point
	 * 150 units out where the ellipse is 100 gives 1.5. The unrotated p is used for the distance,
	 * which is the same because the rotation is about the centre.
	 */
	public static void setStartDistance(Point p)
	{
		if(!active) return;
		
		Matrix m = new Matrix();				
		m.setRotate(-angle, close.x, close.y);
		float[] pt = new float[]{p.x, p.y};
		m.mapPoints(pt);
		Point np = new Point(pt[0], pt[1]); 
		
		Point centroid = getCentroidIntersect(np);
		Line ip = new Line(centroid, np);
		float i = ip.getLength();
		
		Line ci = new Line(close, centroid);
		Line cp = new Line(close, p);
		startDistance = (cp.getLength()/ci.getLength());
	}
	
	/**
	 * Moves p onto the ellipse when it lies within GuideLines.SNAP_DISTANCE and the direction from
	 * the ellipse point to p differs by more than 0.01 radians from the centre-to-ellipse
	 * direction, as it does when p is inside the ellipse.
	 */
	public static void snapOut(Point p)
	{
		if(!active) return;
		
		Matrix m = new Matrix();				
		m.setRotate(-angle, close.x, close.y);
		float[] pt = new float[]{p.x, p.y};
		m.mapPoints(pt);
		Point np = new Point(pt[0], pt[1]); 
		
		Point centroid = getCentroidIntersect(np);
		Line ip = new Line(centroid, np);
		float i = ip.getLength();
		
		Line cp = new Line(new Point(close.x, close.y), centroid);
		if(Math.abs(cp.getAngle() - ip.getAngle()) > .01f && i < GuideLines.SNAP_DISTANCE)
		{
			Matrix m2 = new Matrix();				
			m2.setRotate(angle, close.x, close.y);
			float[] ni = new float[]{centroid.x, centroid.y};
			m2.mapPoints(ni);
			
			p.x = (float) ni[0]; 
			p.y = (float) ni[1]; 
		}
	}
	
	/**
	 * The counterpart of snapOut: it snaps only when the two directions agree within 0.01 radians,
	 * as they do when p lies just outside the ellipse.
	 */
	public static void snapIn(Point p)
	{
		if(!active) return;
		
		Matrix m = new Matrix();				
		m.setRotate(-angle, close.x, close.y);
		float[] pt = new float[]{p.x, p.y};
		m.mapPoints(pt);
		Point np = new Point(pt[0], pt[1]); 
		
		Point centroid = getCentroidIntersect(np);
		Line ip = new Line(centroid, np);
		float i = ip.getLength();
		
		Line cp = new Line(new Point(close.x, close.y), centroid);
		if(Math.abs(cp.getAngle() - ip.getAngle()) < .01f && i < GuideLines.SNAP_DISTANCE)
		{
			Matrix m2 = new Matrix();				
			m2.setRotate(angle, close.x, close.y);
			float[] ni = new float[]{centroid.x, centroid.y};
			m2.mapPoints(ni);
			
			p.x = (float) ni[0]; 
			p.y = (float) ni[1]; 
		}
	}
}
