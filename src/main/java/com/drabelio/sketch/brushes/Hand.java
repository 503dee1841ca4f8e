/*
 * Drives the Camera from touch input as pan, rotate and zoom. With one pointer, mode decides:
 * NORMAL pans, while ROTATE, ZOOM_IN and ZOOM_OUT measure a line from the down point to the finger
 * and draw a dial over it. With two pointers, the midpoint movement pans, the change in spacing
 * zooms, and rotation applies only after the angle passes R_THRESHOLD and allowRotate is set. Each
 * gesture snapshots the camera or line at its down event, and both up handlers call
 * Camera.applyMatrixToPaths. init must run before draw, because it sets the paints and the dial
 * size.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.drabelio.sketch.Camera;

import custom.utils.Line;
import custom.utils.Point;

import java.text.DecimalFormat;

public class Hand {
	
	private static float prevAngle;
	private static float pendingAngle;
	private static float prevZoom;
	private static float pZoom;
	private static float prevTX;
	private static float prevTY;
	private static float ptx;
	private static float pty;
	private static float tX;
	private static float tY;
	public static final int NORMAL = 0;
	public static final int ROTATE = 1;
	public static final int ZOOM_IN = 2;
	public static final int ZOOM_OUT = 3;
	public static int mode = NORMAL;
	
	// Rotation threshold in radians for two-finger rotating
	private static final float R_THRESHOLD = 0.31415927F;
	
	/**
	 * Gesture line: from the down point (x1,y1) to the current finger (x2,y2) in one-pointer
	 * modes, or between the two pointers.
	 */
	private static Line transform = new Line(0,0,0,0);
	private static int size;
	public static boolean setAngle;
	private static float angleOffset;
	public static boolean multi = false;
	public static boolean allowRotate;
	private static boolean rotate;
	private static float zoom;
	private static boolean draw;
	
	public static void init(){
		stroke.setColor(Color.LTGRAY);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3f);
		stroke.setShadowLayer(2f, 1f, 1f, Color.DKGRAY);
		fill.setColor(Color.LTGRAY);
		int w = Camera.screen_w;
		// Width is capped at 480 and at the screen height, then divided by 5: a 720x1280 screen
		// gives size 96, a dial radius of 48 and a text size of 24.
		if(w > 854) w = 854;
		if(w > 480) w = 480;
		if(w > Camera.screen_h) w = Camera.screen_h;
		size = w / 5;
		text.setTextSize(size / 4);
		text.setTextAlign(Paint.Align.CENTER);
		text.setColor(Color.BLACK);
	}
	
	public static void onDown(int x, int y){
		switch(mode) {
		case NORMAL:
			ptx = x;
			pty = y;
			tX = Camera.tx;
			tY = Camera.ty;
			break;
		case ROTATE:
		case ZOOM_IN:
		case ZOOM_OUT:
			// setAngle makes the first ROTATE move record angleOffset, so rotation is measured
			// from the first drag direction rather than from the horizontal.
			setAngle = true;
			transform = new Line(x,y,x,y);
			break;
		}
		draw = true;
		// Clearing multi lets onMove act on a one-pointer gesture that follows a two-pointer one.
		multi = false;
	}
	
	public static void onMove(int x, int y){
		if(!multi){
			switch(mode) {
			case NORMAL:
				// Dividing by zoom keeps the canvas under the finger: at zoom 2, a 10 px drag
				// moves the translation by 5.
				tX += (x - ptx) / Camera.zoom;
				tY += (y - pty) / Camera.zoom;
				ptx = x;
				pty = y;
				Camera.update((int) tX, (int) tY, Camera.zoom);
				break;
			case ROTATE:
				transform.x2 = x;
				transform.y2 = y;
				// Rebuilds the line from its updated end point before the angle is read.
				transform.init(transform.x1, transform.y1, transform.x2, transform.y2);
				if(setAngle){
					setAngle = false;
					angleOffset = transform.getAngle();
				}
				Camera.update((int) Camera.tx, (int) Camera.ty, Camera.zoom, (int) Math.toDegrees(transform.getAngle() - angleOffset), (int) transform.x1, (int) transform.y1);
				break;
			case ZOOM_IN:
				transform.x2 = x;
				transform.y2 = y;
				// No zoom inside half the dial; beyond it, zoom is sqrt(length/(size/2)), so with
				// size 96 and length 192 it is sqrt(4) = 2.
				if(transform.getLength() >= size / 2) Camera.update((int) Camera.tx, (int) Camera.ty, (float) Math.pow((transform.getLength() / (size / 2)), 0.5), 0, (int) transform.x1, (int) transform.y1);
				else Camera.update((int) Camera.tx, (int) Camera.ty, 1, 0, (int) transform.x1, (int) transform.y1);
				break;
			case ZOOM_OUT:
				transform.x2 = x;
				transform.y2 = y;
				// Zoom out uses the squared inverse ratio: with size 96 and length 96, (48/96)^2 =
				// 0.25.
				if(transform.getLength() >= size / 2) Camera.update((int) Camera.tx, (int) Camera.ty, (float) Math.pow((size / 2) / transform.getLength(), 2), 0, (int) transform.x1, (int) transform.y1);
				else Camera.update((int) Camera.tx, (int) Camera.ty, 1, 0, (int) transform.x1, (int) transform.y1);
				break;
			}
		}
	}
	
	public static void onUp(){
		draw = false;
		Camera.applyMatrixToPaths(true);
	}
	
	public static void onMultiDown(int x1, int y1, int x2, int y2){
		multi = true;
		transform.init(x1, y1, x2, y2);
		prevAngle = transform.getAngle();
		prevZoom = Camera.zoom;
		// Finger spacing at the start, the base for the zoom change in onMultiMove.
		pZoom = transform.getLength();
		prevTX = Camera.tx;
		prevTY = Camera.ty;
		Point center = transform.getCenter();
		ptx = center.x;
		pty = center.y;
		rotate = false;
	}
	
	public static void onMultiMove(int x1, int y1, int x2, int y2){
		transform.init(x1, y1, x2, y2);
		if(!rotate){
			// Once the angle moves more than the threshold (about 18 degrees), rotate stays true
			// for the rest of the gesture.
			if (Math.abs(transform.getAngle() - prevAngle) > R_THRESHOLD) rotate = true;
		}
		if(rotate && allowRotate) {
			Point center = transform.getCenter();
			// Zoom is prevZoom + (len - pZoom)/len: spacing growing from 100 to 200 at zoom 1
			// gives 1.5, while shrinking to 50 gives 0.
			Camera.update((int) (prevTX + (center.x - ptx) / Camera.zoom), (int) (prevTY + (center.y - pty) / Camera.zoom), prevZoom + ((transform.getLength() - pZoom) / transform.getLength()), (int) Math.toDegrees(transform.getAngle() - prevAngle), (int) center.x, (int) center.y);
		} else { 
			Point center = transform.getCenter();
			// Same pan and zoom as above, with rotation held at 0.
			Camera.update((int) (prevTX + (center.x - ptx) / Camera.zoom), (int) (prevTY + (center.y - pty) / Camera.zoom), prevZoom + ((transform.getLength() - pZoom) / transform.getLength()), 0, (int) center.x, (int) center.y);
		}
	}
	
	public static void onMultiUp() {
		Camera.applyMatrixToPaths(true);
	}
	
	static Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public static void draw(Canvas canvas){
		if(draw) {
			// Draws only while a one-pointer gesture is down, and nothing in NORMAL mode.
			DecimalFormat formatter = new DecimalFormat("##.##");
			switch(mode) {
			case ROTATE:
				canvas.drawLine(transform.x1, transform.y1, transform.x2, transform.y2, stroke);
				canvas.drawCircle(transform.x2, transform.y2, size/4, fill);
				canvas.drawCircle(transform.x2, transform.y2, size/4, stroke);
				canvas.drawCircle(transform.x1, transform.y1, size/2, fill);
				canvas.drawCircle(transform.x1, transform.y1, size/2, stroke);
				// Appends a degree sign and moves the text down a quarter of its size to center it
				// in the dial.
				canvas.drawText((int) Math.toDegrees(transform.getAngle() - angleOffset) + "" + ((char) 0x00B0), transform.x1, transform.y1+text.getTextSize()/4, text);
				break;
			case ZOOM_IN:
				canvas.drawLine(transform.x1, transform.y1, transform.x2, transform.y2, stroke);
				canvas.drawCircle(transform.x2, transform.y2, size/4, fill);
				canvas.drawCircle(transform.x2, transform.y2, size/4, stroke);
				canvas.drawCircle(transform.x1, transform.y1, size/2, fill);
				canvas.drawCircle(transform.x1, transform.y1, size/2, stroke);
				canvas.drawText(formatter.format(Camera.zoom * 100) + "%", transform.x1, transform.y1+text.getTextSize()/4, text);
				break;
			case ZOOM_OUT:
				canvas.drawLine(transform.x1, transform.y1, transform.x2, transform.y2, stroke);
				canvas.drawCircle(transform.x2, transform.y2, size/4, fill);
				canvas.drawCircle(transform.x2, transform.y2, size/4, stroke);
				canvas.drawCircle(transform.x1, transform.y1, size/2, fill);
				canvas.drawCircle(transform.x1, transform.y1, size/2, stroke);
				canvas.drawText(formatter.format(Camera.zoom * 100) + "%", transform.x1, transform.y1+text.getTextSize()/4, text);
				break;
			}
		}
	}
	
}
