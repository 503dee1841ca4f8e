/*
 * Shows a screen-space grid guide with two draggable handles: an origin, and a scale point whose x
 * and y distances from the origin set cell width and height. init must run before onDown or draw,
 * because both handles start as null. onDown picks the handle within 40 pixels of the touch,
 * onMove drags it, and draw tiles lines across the screen aligned to the origin and then draws
 * both handles.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;

import custom.utils.Point;

public class GridGuide {
	
	private static Point gridOrigin;
	private static Point gridScalePoint;
	private static Point adjust;
	public static boolean active;
	
	private static float angle = 0;
	
	public static void init(){
		active = true;
		gridOrigin = new Point(Camera.screen_w/2, Camera.screen_h/2);
		// The scale point starts a quarter screen width right of and below center, so cells start
		// square: on an 800x1280 screen the origin is (400,640) and the scale point is (600,840),
		// giving 200x200 cells.
		gridScalePoint = new Point(Camera.screen_w*3/4, Camera.screen_h/2 + Camera.screen_w/4);
	}
	
	public static boolean onDown(int x, int y){
		adjust = null;
		if(active) {
			// The origin is tested first, so it wins when both handles are within 40 pixels.
			if(dist(x, y, gridOrigin.x, gridOrigin.y) < 40) adjust = gridOrigin;
			else if(dist(x, y, gridScalePoint.x, gridScalePoint.y) < 40) adjust = gridScalePoint;
			if(adjust != null) return true;
		}
		return false;
	}
	
	private static float dist(float x1, float y1, float x2, float y2){
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}
	
	public static boolean onMove(int x, int y){
		if(active) {
			if(adjust != null) { 
				// adjust is the handle Point itself, so writing to it moves that handle.
				adjust.x = x; adjust.y = y;
				return true;
			}
		}
		return false;
	}
	
	public static void transform(Matrix matrix){
		if(active) {
			
		}
	}
	
	public static void draw(Canvas canvas){
		if(active) {
			// Skipped when the handles line up on either axis, which would make w or h zero and
			// the modulo below divide by zero.
			if(gridOrigin.x != gridScalePoint.x && gridOrigin.y != gridScalePoint.y) { 
				int w = (int) Math.abs(gridScalePoint.x - gridOrigin.x);
				int h = (int) Math.abs(gridScalePoint.y - gridOrigin.y);
				// The offset makes one line pass through the origin: with origin x 430 and w 200,
				// the lines fall at 30, 230, 430 and so on.
				int xOffset = (int) (gridOrigin.x % w);
				int yOffset = (int) (gridOrigin.y % h);
				// One extra line is drawn in each loop to cover the partial cell after the offset.
				int rows = Camera.screen_w/w;
				int cols = Camera.screen_h/h;
				int i;
				for(i = 0; i < rows + 1; i++){
					canvas.drawLine(i*w+xOffset, 0, i*w+xOffset, Camera.screen_h, GuideLines.paint);
				}
				for(i = 0; i < cols + 1; i++){
					canvas.drawLine(0, i*h+yOffset, Camera.screen_w, i*h+yOffset, GuideLines.paint);
				}
			}
			Drawable control = Container.res.getDrawable(R.drawable.control);
			// A 20x20 handle centered on the translated point; save and restore keep the
			// translation from affecting later drawing.
			control.setBounds(-10, -10, 10, 10);
			canvas.save();
			canvas.translate(gridOrigin.x, gridOrigin.y);
			control.draw(canvas);
			canvas.restore();
			control = Container.res.getDrawable(R.drawable.control);
			control.setBounds(-10, -10, 10, 10);
			canvas.save();
			canvas.translate(gridScalePoint.x, gridScalePoint.y);
			control.draw(canvas);
			canvas.restore();
		}
	}
}
