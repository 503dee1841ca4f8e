/*
 * Keeps static state for one- and two-finger touches and forwards every event to TangentGuide.
 * When the filter is active, it holds back moves that stay within touchFilter pixels of the last
 * accepted point. drawCursor maps that point into canvas space and draws a dotted ring showing the
 * filter's reach around it, and init sets up the paints beforehand.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.drabelio.sketch.Camera;

import custom.utils.Line;

public class TouchFilter {    
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);	
    private static Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
    
    public static boolean draw = false; // Whether needs to be drawn
    
    // How much space to leave between the drawn line and the actual finger
    public static int touchFilter = 0;
    public static boolean active; // Whether the filter is active
    public static boolean prevActive;
    public static int prevTouchFilter;
    
    private static boolean multi = false;
    
    // Where the last touch was
    private static int pX1,pY1,pX2,pY2;

    private static Line firstLine = new Line(0,0,0,0);
    private static Line secondLine = new Line(0,0,0,0);
    
    public static void init() {
    	paint.setColor(0xFFCCCCCC);
		paint.setDither(true);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    paint.setStrokeWidth(2);
	    paint.setShadowLayer(1, 1, 1, Color.DKGRAY);
	    
	    dotPaint.setColor(0xFFCCCCCC);
	    dotPaint.setDither(true);
	    // Dashes of one pixel with ten-pixel gaps make the ring dotted.
	    DashPathEffect dot = new DashPathEffect(new float[] { 1, 10, 1, 10 }, 0);
	    dotPaint.setPathEffect(dot);
	    dotPaint.setStyle(Paint.Style.STROKE);
	    dotPaint.setStrokeJoin(Paint.Join.ROUND);
	    dotPaint.setStrokeCap(Paint.Cap.ROUND);
	    dotPaint.setStrokeWidth(2);
    }
    
    public static void onDown(int x, int y) {
    	pX1 = x;
    	pY1 = y;
    	
    	draw = true;
    	
    	TangentGuide.onDown(x, y);
    	multi = false;
    }
    
    public static void onMove(int x, int y) {
        draw = true;
        if(active) {
            // With the filter on, a move counts only once it reaches touchFilter from the last
            // accepted point: with 20, going from (100,100) to (110,110) is about 14.1 and
            // ignored, while going to (115,115) is about 21.2 and accepted.
            double d1 = Math.sqrt(Math.pow(x - pX1, 2) + Math.pow(y - pY1, 2));
            if (!(d1 < TouchFilter.touchFilter)) {
                pX1 = x;
                pY1 = y;
                TangentGuide.onMove(pX1, pY1);
            }
        } else {
            TangentGuide.onMove(x, y);
            pX1 = x;
            pY1 = y;
        }
    }
    
    public static void onUp() {
    	draw = false;
    	
    	TangentGuide.onUp();
    }
    
    public static void onMultiDown(int x1, int y1, int x2, int y2) {
    	draw = true;
    	
    	pX1 = x1; pY1 = y1; // First touch point
    	pX2 = x2; pY2 = y2; // Second touch point
    	
    	TangentGuide.onMultiDown(x1, y1, x2, y2);
    	multi = true;
    }
    
    public static void onMultiMove(int x1, int y1, int x2, int y2) {
    	TangentGuide.onMultiMove(x1, y1, x2, y2);
    }
    
    public static void onMultiUp() {
    	draw = false;
    	
    	TangentGuide.onMultiUp();
    	multi = false;
    }
    
    public static void draw(Canvas canvas) {
    	TangentGuide.draw(canvas);
    }
    
    // Draw a small ring visual indicator around the touch point
    static public void drawCursor(Canvas canvas, int x, int y) {
    	if(draw) {
    		if(active) {
    			// Draw the tiny ring around the center point
                int xa1 = (int) ((pX1 / Camera.zoom) - Camera.tx);
                int ya1 = (int) ((pY1 / Camera.zoom) - Camera.ty);

                if(multi) {

                } else {
                    if(touchFilter > 0) {
                        // The radius is touchFilter plus LazyFinger's radius when that is active,
                        // divided by zoom to match the converted point; with two fingers down no
                        // ring is drawn.
                        canvas.drawCircle(xa1,ya1, ((touchFilter + (LazyFinger.active ? LazyFinger.radius : 0)) * 1.f) / Camera.zoom, dotPaint);
                    }
                }
    		}
    	}
    	// TangentGuide always gets the converted last accepted point, not the x and y passed in.
    	TangentGuide.drawCursor(canvas, (int)((pX1 / Camera.zoom) - Camera.tx),(int)((pY1 / Camera.zoom) - Camera.ty));
    }
}
