/*
 * Turns raw touch events into a tethered, smoothed stroke by forwarding every single- and
 * two-finger event to TouchFilter. While active is set, the position passed on is not the finger
 * but an anchor that stays still until the finger is radius/Camera.zoom away, and is then dragged
 * along to stay exactly that far behind. The anchors, the anchor-to-finger Lines and the multi
 * flag are static state shared by the event handlers and drawCursor. onDown or onMultiDown must
 * run first so the anchors start under the finger.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.drabelio.sketch.Camera;

import custom.utils.Line;

public class LazyFinger
{
	public static boolean active = false,prevActive = false;
	public static boolean draw = false;
	/**
	 * radius is the tether length in screen pixels; event coordinates are compared against
	 * radius/Camera.zoom.
	 */
	public static int radius = 0,prevRadius = 0;
	
	//The point drawn to the screen
	private static int pX1 = 0,pY1 = 0,pX2 = 0,pY2 = 0;
	/**
	 * True only between onMultiDown and the next onMultiUp or onDown; drawCursor draws the second
	 * tether only while it is set.
	 */
	private static boolean multi = false;
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG), dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Each runs from a finger's anchor to that finger's latest position; drawCursor reads their
	 * end points and angles.
	 */
	private static Line l1 = new Line(0,0,0,0), l2 = new Line(0,0,0,0);
	
	public static void init()
	{
		paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		paint.setShadowLayer(1,1,1,Color.DKGRAY);
		
		dashPaint.setColor(Color.LTGRAY);
		dashPaint.setDither(true);
	    DashPathEffect dash = new DashPathEffect(new float[]{5,5,5,5},0);
	    dashPaint.setPathEffect(dash);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeJoin(Paint.Join.ROUND);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
		dashPaint.setStrokeWidth(2);
	}
	
	public static void onDown(int x, int y)
	{
		pX1 = x;
		pY1 = y;
		// A zero-length line, so the first cursor frame shows no tether direction.
		l1.init(x,y,x,y);
		draw = true;
		
		TouchFilter.onDown(x,y);
		multi = false;
	}
	
	public static void onMove(int x, int y)
	{
		draw = true;
		if(active)
		{
			//always draw to x,y but limit group to radius from pX1,pY1
			l1.init(pX1,pY1,x,y);
			if(Math.sqrt(Math.pow(x-pX1,2)+Math.pow(y-pY1,2))<radius)
			{
				//do nothing
			}
			else
			{
				// Moves the anchor onto the anchor-to-finger line, radius/zoom short of the
				// finger: radius 20, zoom 1, anchor (0,0), finger (30,0) at angle 0 gives anchor
				// (10,0).
				int r = (int)l1.getLength();
				if(r >= radius*1.f/Camera.zoom)
				{
					float a = l1.getAngle();
					pX1 = (int)(x - radius*1.f/Camera.zoom*Math.cos(a));
					pY1 = (int)(y - radius*1.f/Camera.zoom*Math.sin(a));
					
					// TouchFilter gets a point only when the anchor moves, so jitter inside the
					// ring adds nothing to the stroke.
					TouchFilter.onMove(pX1,pY1);
				}
			}
		}
		else
		{
			// Passes the finger through unchanged and keeps the anchor under it, so turning active
			// on mid-stroke starts the tether from the current touch.
			TouchFilter.onMove(x,y);
			
			pX1 = x;
			pY1 = y;
		}
	}
	
	public static void onUp()
	{
		draw = false;
		TouchFilter.onUp();
	}
	
	public static void onMultiDown(int x1, int y1, int x2, int y2)
	{
		draw = true;
		
		pX1 = x1;
		pY1 = y1;
		pX2 = x2;
		pY2 = y2;
		
		l1.init(x1,y1,x1,y1);
		l2.init(x2,y2,x2,y2);
		
		TouchFilter.onMultiDown(x1,y1,x2,y2);
		multi = true;
	}
	
	public static void onMultiMove(int x1, int y1, int x2, int y2)
	{
		draw = true;
		//always draw to x,y but limit group to radius from pX,pY
		if(active)
		{
			l1.init(pX1,pY1,x1,y1);
			l2.init(pX2,pY2,x2,y2);
			
			int m1 = (int)l1.getLength();
			int m2 = (int)l2.getLength();
			// Each finger's anchor is pulled only when that finger is past the ring; TouchFilter
			// always gets both anchors, moved or not.
			if(m1 >= radius*1.f/Camera.zoom && m2 >= radius*1.f/Camera.zoom)
			{
				float a = l1.getAngle();
				pX1 = (int)(x1 - radius*1.f/Camera.zoom*Math.cos(a));
				pY1 = (int)(y1 - radius*1.f/Camera.zoom*Math.sin(a));
				
				float a2 = l2.getAngle();
				pX2 = (int)(x2 - radius*1.f/Camera.zoom*Math.cos(a2));
				pY2 = (int)(y2 - radius*1.f/Camera.zoom*Math.sin(a2));
				
				TouchFilter.onMultiMove(pX1,pY1,pX2,pY2);
			}
			else if(m1 >= radius*1.f/Camera.zoom)
			{
				float a = l1.getAngle();
				pX1 = (int)(x1 - radius*1.f/Camera.zoom*Math.cos(a));
				pY1 = (int)(y1 - radius*1.f/Camera.zoom*Math.sin(a));
				
				TouchFilter.onMultiMove(pX1,pY1,pX2,pY2);
			}
			else if(m2 >= radius*1.f/Camera.zoom)
			{
				float a2 = l2.getAngle();
				pX2 = (int)(x2 - radius*1.f/Camera.zoom*Math.cos(a2));
				pY2 = (int)(y2 - radius*1.f/Camera.zoom*Math.sin(a2));
				
				TouchFilter.onMultiMove(pX1,pY1,pX2,pY2);
			}
			else
				TouchFilter.onMultiMove(pX1,pY1,pX2,pY2);
		}
		else
		{
			TouchFilter.onMultiMove(x1,y1,x2,y2);
		}
	}
	
	public static void onMultiUp()
	{
		draw = false;
		TouchFilter.onMultiUp();
		multi = false;
	}
	
	public static void draw(Canvas canvas)
	{
		TouchFilter.draw(canvas);
	}
	
	public static void drawCursor(Canvas canvas, int x, int y)
	{
		if(draw && active)
		{
			// Maps event coordinates to screen space by dividing by zoom and then subtracting the
			// camera translation.
			int xa = (int)(pX1 / (float)Camera.zoom - Camera.tx), ya = (int)(pY1 / (float)Camera.zoom - Camera.ty);
			int xb = (int)(l1.x2 / (float)Camera.zoom - Camera.tx), yb = (int)(l1.y2 / (float)Camera.zoom - Camera.ty);
			float m;
			
			if(radius > 0)
			{
				m = (float)l1.getLength();
				// A solid line means the tether is taut and the anchor is being dragged; a dashed
				// line to the finger means it is still slack.
				if(m >= radius*1.f/Camera.zoom)
				{
					float a = l1.getAngle();
					xb = (int)(xa + radius*Math.cos(a));
					yb = (int)(ya + radius*Math.sin(a));

					canvas.drawLine(xa,ya,xb,yb,paint);
				}
				else
				{
					canvas.drawLine(xa,ya,xb,yb,dashPaint);
				}
				
				//draw tethers
				canvas.drawCircle(xa,ya,radius*1.f/Camera.zoom,paint);
				
				//draw center dot
				canvas.drawCircle(xa,ya,5*1.f/Camera.zoom,paint);
			}
			
			if(multi && radius > 0)
			{
				int xa2 = (int)(pX2 / (float)Camera.zoom - Camera.tx), ya2 = (int)(pY2 / (float)Camera.zoom - Camera.ty);
				int xb2 = (int)(l2.x2 / (float)Camera.zoom - Camera.tx), yb2 = (int)(l2.y2 / (float)Camera.zoom - Camera.ty);
			
				m = (float)l2.getLength();
				if(m >= radius*1.f/Camera.zoom)
				{
					float a = l2.getAngle();
					xb2 = (int)(xa2 + radius*Math.cos(a));
					yb2 = (int)(ya2 + radius*Math.sin(a));

					canvas.drawLine(xa2,ya2,xb2,yb2,paint);
				}
				else
				{
					canvas.drawLine(xa2,ya2,xb2,yb2,dashPaint);
				}
				
				//draw tethers
				canvas.drawCircle(xa2,ya2,radius*1.f/Camera.zoom,paint);
				
				//draw center dot
				canvas.drawCircle(xa2,ya2,5*1.f/Camera.zoom,paint);
			}
		}
		
		// Runs even when inactive, so the brush cursor sits at the anchor, which matches the
		// finger when the tether is off.
		TouchFilter.drawCursor(canvas,(int)(pX1 / (float)Camera.zoom - Camera.tx),(int)(pY1 / (float)Camera.zoom - Camera.ty));
	}
}
