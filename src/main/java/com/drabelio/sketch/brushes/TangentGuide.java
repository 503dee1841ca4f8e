/*
 * Static helper that, while active, tracks the finger's travel direction and draws a dashed guide
 * ray from the finger along it, passing single touches to GuideLines and multi-touch and drawing
 * to Symmetry. With strictClose set it runs the same one-second long-press close as the poly
 * brush: onDown schedules a timer that sets close and posts message 3, moving more than TOUCH_SIZE
 * cancels it, and onUp either ends the GuideLines touch or sets continuing so the next onDown
 * skips GuideLines.onDown. All state is static; init must run once Camera's screen size is known,
 * because r is fixed from it.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.drabelio.custom.anim.AnimControl;
import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;

import custom.utils.Line;

import java.util.Timer;
import java.util.TimerTask;

public class TangentGuide {

	private static final int TOUCH_SIZE = 20;
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused in onMove: first to measure the step from the last position, then as the guide ray.
	 */
	private static Line line = new Line(0, 0, 0, 0);
	public static boolean active = false, prevActive, draw;
	private static boolean continuing;

	private static int prevX, prevY;
	private static float ang;
	/**
	 * Screen diagonal, so a ray from any on-screen point reaches past the edge; 1080×1920 gives
	 * 2202.
	 */
	private static int r;
	public static boolean crosshairs = false;
	
	private static AnimControl aControl = new AnimControl("a");
	private static boolean close;
	private static boolean strictClose;
	private static Timer longTimer = new Timer();
	private static int downX, downY;
	
	private static AccelInterpolator accel = new AccelInterpolator(4);
	
	public static void init() {
		paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		DashPathEffect dash = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		paint.setPathEffect(dash);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);
		
		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1);
		
		aControl.init(30);
		
		r = (int) Math.sqrt(Math.pow(Camera.screen_h, 2) + Math.pow(Camera.screen_w, 2)
				);
	}

	public static void onDown(int x, int y) {
		prevX = x;
		prevY = y;
		downX = x;
		downY = y;
		if(strictClose){
			if(!continuing) GuideLines.onDown(x, y);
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
			GuideLines.onDown(x, y);
		}
	}

	public static void onMove(int x, int y) {
		if(strictClose){
			float touchDist = (float) Math.sqrt(Math.pow(x-downX, 2) + Math.pow(y-downY, 2));
			if(touchDist > TOUCH_SIZE){
				aControl.reset();
				longTimer.cancel();
				longTimer.purge();
				longTimer = new Timer();
			}
		}
		if (active) {
			float prevAngle = line.getAngle();
			line.init(prevX, prevY, x, y);
			int mag = (int) line.getLength();
			float angle = prevAngle;
			// With integer coordinates the length truncates to 0 only when the finger has not
			// moved, and then the previous angle is kept.
			if (mag > 0) {
				angle = line.getAngle();
				ang = angle;
				prevX = x;
				prevY = y;
				draw = true;
			}

			// The angle is passed to Math.cos and Math.sin as radians; an angle of 0 gives a ray
			// to the right.
			line.init(x, y, (float) (x + r * Math.cos(angle)), (float) (y + r
					* Math.sin(angle)));
			GuideLines.onMove(x, y);
		} else {
			GuideLines.onMove(x, y);
			prevX = x;
			prevY = y;
		}
	}

	public static void onUp() {
		// Cleared on every release, so the ray shows again only after the next move.
		draw = false;
		if(strictClose){
			if(close){
				GuideLines.onUp();
				continuing = false;
				close = false;
			} else {
				aControl.reset();
				longTimer.cancel();
				longTimer.purge();
				longTimer = new Timer();
				continuing = true;
			}
		} else {
			GuideLines.onUp();
		}
	}

	public static void onMultiDown(int x1, int y1, int x2, int y2) {
		if(strictClose){
			aControl.reset();
			longTimer.cancel();
			longTimer.purge();
			longTimer = new Timer();
		}
		draw = false;
		Symmetry.onMultiDown(x1, y1, x2, y2);
	}

	public static void onMultiMove(int x1, int y1, int x2, int y2) {
		Symmetry.onMultiMove(x1, y1, x2, y2);
	}

	public static void onMultiUp() {
		Symmetry.onMultiUp();
	}

	public static void draw(Canvas canvas) {
		Symmetry.draw(canvas);
	}

	public static void drawCursor(Canvas canvas, int x, int y) {
		if (crosshairs){
			// Reset first because the long-press animation below changes this shared paint's
			// width.
			circlePaint.setStrokeWidth(1);
			canvas.drawLine(x, 0, x, Camera.screen_h, circlePaint);
			canvas.drawLine(0, y, Camera.screen_w, y, circlePaint);
		}
		if (draw && active)
			canvas.drawLine(line.x1, line.y1, line.x2, line.y2, paint);
		Symmetry.drawCursor(canvas, x, y);
		if (strictClose && aControl.step == 1) {
			aControl.next();
			if (aControl.frame > 30)
				aControl.frame = 30;
			// Same shrinking circle as the poly brush, centred on the last finger position.
			int r = scale((Math.max(Camera.screen_h, Camera.screen_w)/2), 0, aControl.frame, 30, accel);
			circlePaint.setStrokeWidth(scale(1, 20, aControl.frame, 30, accel));
			canvas.drawCircle(prevX, prevY, r, circlePaint);
		}
	}
	
	/**
	 * Returns n plus the interpolated share of to−n at frame f, or 0 when f is outside 0..fMax.
	 */
	public static int scale(float n, float to, float f, float fMax, Interpolator i) {
		float dS = to - n;
		return f >= 0 && f <= fMax ? (int) (i.interpolate(dS, f, fMax) + n) : 0;
	}

}
