/*
 * Keeps one on-screen guide line and lets strokes be held parallel to it. The line is defined by a
 * centre point and an angle. draw extends it to the screen edges and places move, rotate and
 * remove handles along it. onDown hit-tests those handles, onMove drags or rotates the line, and
 * onUp toggles the lock or removes the guide. transform keeps the line attached to the canvas
 * under a matrix. setStartDistance, called at the start of a stroke, records a point's offset from
 * the line, and snap later puts each point back at that same perpendicular offset.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;

import custom.utils.Line;
import custom.utils.Point;

public class LineGuide{
	public static boolean active = false;
	private static final int MOVE = 0;
	private static final int ROTATE = 1;
	private static final int REMOVE = 2;
	
	/**
	 * Centre handle and anchor of the line; a tap on it toggles the lock, and onDown and onUp
	 * compare adjust against it by reference.
	 */
	static Point close;
	private static float angle = 0;
	private static int type;
	/**
	 * Touch and centre positions captured on a MOVE down, so the drag moves the line by the total
	 * offset from the touch-down point.
	 */
	private static float startX,startY,startCloseX,startCloseY;
	/**
	 * Offset from the guide to the stroke's first point, written by setStartDistance and added
	 * back by snap.
	 */
	private static float startDistanceX;
	private static int startDistanceY;
	
	/**
	 * When locked, only the centre icon is drawn and only the centre handle reacts to touches.
	 */
	private static boolean closed = false;
	
	public static void init(){
		active = true;
		close = new Point(Camera.screen_w/2,Camera.screen_h/2);
		angle = 0;
		closed = false;
	}
	
	public static void draw(Canvas canvas){
		if(active){
			int min = Math.min(Camera.screen_w,Camera.screen_h);
			// Handles sit along the angle at fixed fractions of the shorter screen side, using
			// integer min/6: on 1080x1920, move is 180 px ahead of the centre, rotate 180 px
			// behind, and remove 360 px behind.
			int mx = (int)(close.x+min/6*Math.cos(angle)), my = (int)(close.y+min/6*Math.sin(angle));
			int rx = (int)(close.x-min/6*Math.cos(angle)), ry = (int)(close.y-min/6*Math.sin(angle));
			int xx = (int)(close.x-min*2/6*Math.cos(angle)), xy = (int)(close.y-min*2/6*Math.sin(angle));
			
			Point move = new Point(mx,my);
			Point rotate = new Point(rx,ry);
			Point remove = new Point(xx,xy);
			
			//gotta line to screen size
			if(move.x == rotate.x)
				canvas.drawLine(move.x,0,move.x,Camera.screen_h,GuideLines.paint);
			else if(move.y == rotate.y)
				canvas.drawLine(0,move.y,Camera.screen_w,move.y,GuideLines.paint);
			else{
				Point a,b;
				Line l = new Line(move.x,move.y,rotate.x,rotate.y);
				// The angle modulo a right angle picks whether to clip against the top and bottom
				// edges or the left and right edges.
				double q = l.getAngle()%(Math.PI/2);
				if(q > Math.PI/4){
					a = l.intersectsAt(new Line(0,0,Camera.screen_w,0));
					b = l.intersectsAt(new Line(0,Camera.screen_h,Camera.screen_w,Camera.screen_h));
				}else{
					a = l.intersectsAt(new Line(0,0,0,Camera.screen_h));
					b = l.intersectsAt(new Line(Camera.screen_w,0,Camera.screen_w,Camera.screen_h));
				}
				
				// Nothing is drawn if either edge intersection is missing.
				if(a != null && b != null)
					canvas.drawLine(a.x,a.y,b.x,b.y,GuideLines.paint);	
			}
			
			Drawable d;
			if(closed){
				d = Container.res.getDrawable(R.drawable.closed_control);
				d.setBounds(-20,-20,20,20);
				canvas.save();
				canvas.translate(close.x,close.y);
				d.draw(canvas);
				canvas.restore();
			}else{
				d = Container.res.getDrawable(R.drawable.open_control);
				d.setBounds(-20,-20,20,20);
				canvas.save();
				canvas.translate(close.x,close.y);
				d.draw(canvas);
				canvas.restore();
				
				d = Container.res.getDrawable(R.drawable.move_control);
				d.setBounds(-20,-20,20,20);
				canvas.save();
				canvas.translate(move.x,move.y);
				d.draw(canvas);
				canvas.restore();
				
				d = Container.res.getDrawable(R.drawable.rotate_control);
				d.setBounds(-20,-20,20,20);
				canvas.save();
				canvas.translate(rotate.x,rotate.y);
				d.draw(canvas);
				canvas.restore();
				
				d = Container.res.getDrawable(R.drawable.close_control);
				d.setBounds(-20,-20,20,20);
				canvas.save();
				canvas.translate(remove.x,remove.y);
				d.draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * Handle touched on the last down, or null; onMove and onUp act only while it is set.
	 */
	private static Point adjust;
	
	public static boolean onDown(int x, int y){
		adjust = null;
		if(active){
			int min = Math.min(Camera.screen_w,Camera.screen_h);
			int mx = (int)(close.x +min/6*Math.cos(angle)), my = (int)(close.y+min/6*Math.sin(angle));
			int rx = (int)(close.x -min/6*Math.cos(angle)), ry = (int)(close.y-min/6*Math.sin(angle));
			int xx = (int)(close.x -min*2/6*Math.cos(angle)), xy = (int)(close.y-min*2/6*Math.sin(angle));
			
			Point move = new Point(mx,my);
			Point rotate = new Point(rx,ry);
			Point remove = new Point(xx,xy);
			
			//Detect if touch happens close to any of the guide line points, if so allow adjustment
			if(dist(x,y,close.x,close.y) < 40)
				adjust = close;
			else{
				if(!closed){
					if(dist(x,y,move.x, move.y) < 40){
						adjust = move;
						type = MOVE;
						startX = x;
						startY = y;
						startCloseX = close.x;
						startCloseY = close.y;
					}
					else if(dist(x,y,rotate.x, rotate.y) < 40){
						adjust = rotate;
						type = ROTATE;
					}else if(dist(x,y,remove.x, remove.y) < 40){
						adjust = remove;
						type = REMOVE;
					}
				}
			}
			// Returning true tells the caller this touch belongs to the guide and not to the
			// drawing.
			return adjust != null;
		}
		return false;
	}
	
	private static float dist(float x1, float y1, float x2, float y2){
		return (float)Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2));
	}
	
	public static boolean onMove(int x, int y){
		if(adjust != null){
			if(adjust != close){
				if(type != REMOVE){
				if(type == MOVE){
						close.x = startCloseX + (x-startX);
						close.y = startCloseY + (y-startY);
					}else if(type == ROTATE){
						// The angle is taken from the finger towards the centre, and then snaps to
						// a 45° multiple when within a few degrees: 43° becomes 45°, while 40°
						// stays 40°.
						Line ca = new Line(x,y,close.x,close.y);
						angle = ca.getAngle();
						int deg = (int) Math.toDegrees(angle);
						if(deg > 356 && deg <= 360 || deg < 4 && deg >= 0)
							deg = 0;
						else if(deg < 49 && deg > 41)
							deg = 45;
						else if(deg < 94 && deg > 86)
							deg = 90;
						else if(deg < 139 && deg > 131)
							deg = 135;
						else if(deg < 184 && deg > 176)
							deg = 180;
						else if(deg < 229 && deg > 221)
							deg = 225;
						else if(deg < 274 && deg > 266)
							deg = 270;
						else if(deg < 319 && deg > 311)
							deg = 315;
						else if(deg < -41 && deg > -49)
							deg = -45;
						else if(deg < -86 && deg > -94)
							deg = -90;
						else if(deg < -131 && deg > -139)
							deg = -135;
						else if(deg < -176 && deg > -184)
							deg = -180;
						else if(deg < -221 && deg > -229)
							deg = -225;
						else if(deg < -266 && deg > -274)
							deg = -270;
						else if(deg < -311 && deg > -319)
							deg = -315;
						
						float a = (float)Math.toRadians(deg);
						angle = a;
					}
				}
			}
			
			// Consumes the move even for the centre or remove handle, where nothing changes, so no
			// stroke starts from it.
			return true;
		}
		return false;
	}
	
	public static void transform(Matrix matrix){
		if(active){
			// A point 10000 px away along the line is mapped with the centre, so the new angle
			// survives any rotation or scale in the matrix.
			int rx = (int)(close.x -10000*Math.cos(angle)), ry = (int)(close.y-10000*Math.sin(angle));
			float[] moveXY = new float[]{close.x,close.y,rx,ry};
			matrix.mapPoints(moveXY);
			
			close.x = moveXY[0];
			close.y = moveXY[1];
			Line cr = new Line(close.x,close.y,moveXY[2],moveXY[3]);
			angle = cr.getAngle();
		}
	}
	
	public static void snap(Point p){
		if(active){
			int rx = (int)(close.x -10000*Math.cos(angle)), ry = (int)(close.y-10000*Math.sin(angle));
			Point rotate = new Point(rx,ry);
			
			if(close.x == rotate.x){
				// With a vertical guide, the new x is close.x plus the stored offset: a stroke
				// begun 15 px right of the line stays 15 px right of it.
				int d = (int)((int)close.x - p.x);
				p.x = p.x + d + startDistanceX;
			}else if(close.y == rotate.y){
				int d = (int)((int)close.y - p.y);
				p.y = p.y + d + startDistanceY;
			}else{
				Point a,b;
				a = close;
				b = rotate;
				Line ab = new Line(a,b);
				int i = (int)closestPoint(ab,p);
				
				//find a perpendicular intersecting the point
				float perp = (float)(ab.getAngle() + Math.PI/2);
				// Builds a 10 px segment from p, perpendicular to the guide, and intersects it
				// with the guide to find the foot point np.
				int nx = (int)(p.x+10*Math.cos(perp)), ny = (int)(p.y+10*Math.sin(perp));
				Line p2 = new Line(p.x,p.y,nx,ny);
				
				//gotta remember x,y difference from this np and p.  When drag is over, transplant points with difference to where cursor ends.
				Point np = ab.intersectsAt(p2);
				// The shift moves p to its foot on the guide, then adds back the stroke's starting
				// offset.
				int dx = (int)(np.x - p.x + startDistanceX), dy = (int)(np.y - p.y + startDistanceY);
				
				if(np != null){
					p.x += dx;
					p.y += dy;
				}
			}
		}
	}
	
	public static void setStartDistance(Point p){
		if(active){
			int rx = (int)(close.x -10000*Math.cos(angle)), ry = (int)(close.y-10000*Math.sin(angle));
			Point rotate = new Point(rx,ry);
			
			if(close.x == rotate.x){
				int d = (int)((int)close.x - p.x);
				// Stored negated, so snap's close.x - p.x plus this offset restores the starting
				// gap.
				startDistanceX = -d;
			}else if(close.y == rotate.y){
				int d = (int)((int)close.y - p.y);
				startDistanceY = -d;
			}else{
				Point a,b;
				a = close;
				b = rotate;
				Line ab = new Line(a,b);
				int i = (int)closestPoint(ab,p);
				
				//find a perpendicular intersecting the point
				float perp = (float)(ab.getAngle() + Math.PI/2);
				int nx = (int)(p.x+10*Math.cos(perp)), ny = (int)(p.y+10*Math.sin(perp));
				Line p2 = new Line(p.x,p.y,nx,ny);
				
				//gotta remember x,y difference from this np and p.  When drag is over, transplant points with difference to where cursor ends.
				Point np = ab.intersectsAt(p2);
				// Records the negated vector from p to its foot on the guide, which snap adds back
				// later.
				startDistanceX = (int)-(np.x - p.x);
				startDistanceY = (int)-(np.y - p.y);
			}
		}
	}
	
	public static float closestPoint(Line l, Point p){
		float x1,x2,x3,y1,y2,y3,dist;
		x1 = l.x1;
		y1 = l.y1;
		x2 = l.x2;
		y2 = l.y2;
		x3 = p.x;
		y3 = p.y;
		
		float ux = x2 - x1;
		float uy = y2 - y1;
		float vx = x3 - x1;
		float vy = y3 - y1;
		float dot = ux*vx + uy*vy;
		float a = (float)(Math.pow(vx,2) + Math.pow(vy,2));
		float b = (float)(Math.pow(ux,2) + Math.pow(uy,2));
		// Gives the perpendicular distance by Pythagoras: squared length of v minus the squared
		// projection onto u. For the line (0,0)-(10,0) and p (3,4): 25 - 900/100 = 16, so the
		// result is 4.
		dist = (float)Math.sqrt(a - (Math.pow(dot,2) / b));
		return dist;
	}
	
	public static boolean onUp(){
		if(active && adjust != null){
			// A tap on the centre toggles the lock, and ending a drag that started on the remove
			// handle turns the guide off.
			if(adjust == close)
				closed = !closed;
			else if(type == REMOVE){
				active = false;
				//tell the container the guide line was turned off
				Container.handler.sendEmptyMessage(4);
			}
			return true;
		}
		return false;
	}
}
