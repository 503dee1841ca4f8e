/*
 * Keeps the view transform as static state shared by the whole app. The pending part is a pan,
 * zoom and rotation with a pivot (tx, ty, zoom, deg, px, py). update() sets it from gestures and
 * applyMatrix(Canvas) draws with it. applyMatrixToPaths folds the pending part into globalMatrix,
 * pushes it into symmetry, guide lines, strict and stroke data, then resets it to identity.
 * Reverse matrices, explode() and the global zoom read globalMatrix back by mapping the segment
 * from (-100000,0) to (100000,0) and measuring its center, angle and length.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.text.DecimalFormat;

public class Camera {
	public static final float TEST_SCREEN_W = 854;
	public static final float TEST_SCREEN_H = 480;
	public static boolean doubleTapped;
	private static float fullZoom;
	public static float prevZoom, prevTx, prevTy, prevDeg, prevPx, prevPy;
	public static float W_RATIO = 0;
	public static float H_RATIO = 0;
	public static int screen_w = 0;
	public static int screen_h = 0;
	public static int canvas_w = 0;
	public static int canvas_h = 0;
	public static int image_w = 0;
	public static int image_h = 0;
	public static float globalZoom = 1;
	public static float globalTX = 0;
	public static float globalTY = 0;
	public static float globalDeg = 0;
	public static float zoom = 1;
	public static float tx = 0;
	public static float ty = 0;
	public static float deg = 0;
	public static float px = 0;
	public static float py = 0;
	public static Matrix globalMatrix = new Matrix();

	/**
	 * Builds translate, then scale about the pivot, then rotate about the pivot. This is the same
	 * order applyMatrixToPaths uses, so baking the transform keeps the picture where it was drawn.
	 */
	public static void applyMatrix(Canvas canvas) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(tx, ty);
		matrix.postScale(zoom, zoom, px, py);
		matrix.postRotate(deg, px, py);
		canvas.concat(matrix);
	}

	/**
	 * Negates the translation scaled by zoom, scales by 1/zoom about the origin, then rotates by
	 * deg about the pivot. The result goes into a new path, and the argument is left unchanged.
	 */
	public static PathTracer applyMatrix(PathTracer path){
		Matrix matrix = new Matrix();
		matrix.setTranslate(-tx*zoom, -ty*zoom);
		matrix.postScale(1/zoom, 1/zoom);
		matrix.postRotate(deg, px, py);
		PathTracer dst = new PathTracer();
		path.transform(matrix, dst);
		return dst;
	}


	public static PathTracer applyReverseMatrix(PathTracer path){
		PathTracer dst = new PathTracer();
		path.transform(getReverseMatrix(), dst);
		return dst;
	}

	/**
	 * Builds a matrix that undoes the accumulated global transform,
	 * derived from how a long reference line is mapped by it.
	 */
	public static Matrix getReverseMatrix(){
		// The wide reference segment keeps length and angle measurements precise after
		// globalMatrix maps it.
		Point a = new Point(-100000, 0);
		Point b = new Point(+100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a,b);
		Point c = ab.getCenter();
		// The translation moves the mapped center back to the origin before the rotation and
		// scale, both of which act about the origin.
		float rtx = -c.x;
		float rty = -c.y;
		float rdeg = (float) Math.toDegrees(-ab.getAngle());
		// The segment starts 200000 long, so a globalMatrix that doubles sizes gives length 400000
		// and rzoom 0.5.
		float rzoom = 200000 / ab.getLength();
		Matrix m = new Matrix();
		m.setTranslate(rtx, rty);
		m.postRotate(rdeg);
		m.postScale(rzoom,rzoom);
		return m;
	}

	/**
	 * Returns a transformed copy; the stroke passed in is not modified. Paint and text sizes are
	 * scaled by BrushManager.sizeMul, not by the camera zoom. Style scaling happens only when
	 * PaintManager.scale is set.
	 */
	public static Stroke applyMatrixToStroke(Stroke stroke){
		Stroke temp = new Stroke(stroke.brush.copy(), stroke.attributes.copy());
		float zoom = BrushManager.sizeMul;
		if (temp.brush.type == 6) {
			Layer l = temp.attributes.layer;
			l.transform(globalMatrix, false, zoom);
			if (PaintManager.scale) {
				l.transformPaints(zoom);
			}
		}
		else if (temp.brush.type == 13){
			// Null entries in the path list are skipped.
			for(PathTracer p: temp.attributes.paths){
				if (p == null){
					continue;
				}
				if (temp.brush.type == 10 || temp.brush.type == 11) {
					globalMatrix.mapPoints(temp.attributes.data);
				}
				p.transform(globalMatrix);
			}
			if (PaintManager.scale) {
				temp.attributes.style.transform(zoom);
			}
			return temp;
		}
		else {
			if (temp.attributes.path != null) {
				if (temp.brush.type == 10 || temp.brush.type == 11) {
					globalMatrix.mapPoints(temp.attributes.data);
				}
				temp.attributes.path.transform(globalMatrix);
			}
			if (PaintManager.scale) {
				temp.attributes.style.transform(zoom);
			}
			// Text size is scaled even when PaintManager.scale is off.
			temp.attributes.textSize *= zoom;
		}
		return temp;
	}

	/**
	 * postConcat applies the pending transform after everything already in globalMatrix. The
	 * pending values are reset only after every dependent has used the matrix built from them.
	 * After the reset, applyMatrix draws identity, so the view is not transformed twice.
	 */
	public static synchronized void applyMatrixToPaths(boolean redraw) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(tx, ty);
		matrix.postScale(zoom, zoom, px, py);
		matrix.postRotate(deg, px, py);
		globalMatrix.postConcat(matrix);

		Symmetry.transform(matrix);

		GuideLines.transform(matrix);
		StrictManager.transform(matrix);
		StrokeManager.transform(matrix);

		if (redraw){
			LayersManager.redrawAndShowDialog();
		}

		tx = 0;
		ty = 0;
		zoom = 1;
		deg = 0;
		px = 0;
		py = 0;

		Selection.createAllPaths();
	}

	/**
	 * This overload translates by whole-pixel offsets and scales about the current pivot, with no
	 * rotation. Camera.zoom holds the given factor only while Symmetry and GuideLines transform,
	 * and is 1 again before the strict and stroke managers run. The pending values are not reset
	 * here.
	 */
	public static synchronized void applyMatrixToPaths(int tx, int ty, float zoom, boolean redraw) {
		Matrix matrix = new Matrix();
		matrix.setTranslate(tx, ty);
		matrix.postScale(zoom, zoom, px, py);
		globalMatrix.postConcat(matrix);
		Camera.zoom = zoom;
		Symmetry.transform(matrix);
		GuideLines.transform(matrix);
		Camera.zoom = 1;
		StrictManager.transform(matrix);
		StrokeManager.transform(matrix);
		if (redraw) {
			LayersManager.redrawAndShowDialog();
		}
	}

	/**
	 * Zoom is clamped to at least 0.5. Clearing doubleTapped means the next doubleTap saves a
	 * fresh view.
	 */
	public static void update(int x, int y, float zoom){
		if (zoom < 0.5f) zoom = 0.5f;
		tx = (int) (x);
		ty = (int) (y);
		Camera.zoom = zoom;
		doubleTapped = false;
	}

	public static void update(int x, int y, float zoom, int deg, int px, int py){
		if (zoom < 0.5f) zoom = 0.5f;
		tx = (int) (x);
		ty = (int) (y);
		Camera.zoom = zoom;
		Camera.deg = deg;
		Camera.px = px;
		Camera.py = py;
		doubleTapped = false;
	}

	/**
	 * The first tap saves the pending view into the prev fields and switches to full screen on a
	 * background thread. The second tap undoes that switch: it translates by the negated saved
	 * offsets and redraws, then scales by 1/prevZoom. For example, prevZoom 2 gives a scale of
	 * 0.5. Messages 8 and 9 are sent before and after each background job.
	 */
	public static void doubleTap(int x, int y){
		if (doubleTapped) {
			doubleTapped = false;
			Container.handler.sendEmptyMessage(8);

			Runnable runner = new Runnable() {
				@Override
				public void run() {
					applyMatrixToPaths(-(int) prevTx, -(int) prevTy, 1, true);
					applyMatrixToPaths(0, 0, 1f / prevZoom, false);
					Container.handler.sendEmptyMessage(9);
				}
			};
			Thread thread = new Thread(runner);
			thread.start();
		}
		else {
			doubleTapped = true;
			prevZoom = zoom;
			prevTx = tx;
			prevTy = ty;
			prevDeg = deg;
			prevPx = px;
			prevPy = py;
			Container.handler.sendEmptyMessage(8);
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					LayersManager.setToFullScreen(false);
					Container.handler.sendEmptyMessage(9);
				}
			};
			Thread thread = new Thread(runner);
			thread.start();
		}
	}

	/**
	 * Integer division truncates. Image width 1000 on an 800-wide screen gives dw 200 and tx -100.
	 */
	public static void center() {
		int dw = image_w - screen_w;
		tx = -dw / 2;
		int dh = image_h - screen_h;
		ty = -dh / 2;
	}

	/**
	 * fullZoom is the longer screen side over the longer image side. It is logged and then set
	 * back to 1. The current brush settings are saved before the brush is recreated.
	 */
	public static void fullscreen() {
		float fz = Math.max(screen_w, screen_h);
		float it = Math.max(image_w, image_h);
		fullZoom = fz/it;

		PaintManager.create();
		BrushManager.saveBrushSettings(BrushManager.type);
		BrushManager.create();
		Symmetry.init();
		Debugger.print("fullZoom = " + fullZoom);
		fullZoom = 1;
	}

	public static void applyInitialMatrix(Canvas canvas){
		Matrix m = getInitialMatrix();
		canvas.concat(m);
	}

	/**
	 * Returns identity, so applyInitialMatrix leaves the canvas unchanged.
	 */
	private static Matrix getInitialMatrix(){
		Matrix m = new Matrix();
		return m;
	}

	public static Matrix getReverseInitialMatrix(){
		Matrix m = new Matrix();
		return m;
	}

	/**
	 * Turns globalMatrix back into pending values with the pivot at the origin. A mapped length of
	 * 400000 gives rzoom 2, and a center of (50,20) divided by 2 gives tx 25 and ty 10.
	 */
	public static void explode(){
	Point a = new Point(-100000, 0);
	Point b = new Point(+100000, 0);
	a.transform(globalMatrix);
	b.transform(globalMatrix);
		Line ab = new Line(a,b);
		Point c = ab.getCenter();
		float rdeg = (float) Math.toDegrees(ab.getAngle());
		float rzoom = ab.getLength() / 200000;

		Matrix m = new Matrix();
		m.setScale(1 / rzoom, 1 / rzoom);
		c.transform(m);

		float rtx = c.x;
		float rty = c.y;
		tx = rtx;
		ty = rty;
		px = 0;
		py = 0;
		zoom = rzoom;
		deg = rdeg;
	}

	public static void implode(){
		tx = 0;
		ty = 0;
		px = 0;
		py = 0;
		zoom = 1;
		deg = 0;
	}

	/**
	 * Rotation and translation do not change the segment's length, so only scale shows up here. A
	 * mapped length of 100000 returns 0.5.
	 */
	public static float getGlobalZoom(){
		Point a = new Point(-100000, 0);
		Point b = new Point(+100000, 0);
		a.transform(globalMatrix);
		b.transform(globalMatrix);
		Line ab = new Line(a,b);
		float rzoom = ab.getLength() / 200000;
		return rzoom;
	}

	/**
	 * Smaller percentages get more fraction digits. For example, 250.7 prints as "251", 5.1234 as
	 * "5.123", and 0.5 as ".5".
	 */
	public static String getZoomText() {
		float z = getGlobalZoom() * zoom * 100;
		DecimalFormat df = new DecimalFormat("#####");
		if (z < 100) {
			df = new DecimalFormat("##.##");
		}
		if (z < 10) {
			df = new DecimalFormat("#.###");
		}
		if (z < 1) {
			df = new DecimalFormat(".#####");
		}
		return "Zoom " + df.format(z) + "%";
	}
}
