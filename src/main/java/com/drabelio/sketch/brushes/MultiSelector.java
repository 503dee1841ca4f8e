/*
 * Lets the user pick strokes for the selection at slot index, either by drawing a freehand lasso
 * or by touching a single stroke, chosen by the static multi flag. In lasso mode, onDown starts a
 * path and onMove extends and smooths it. onUp tests the lasso under every symmetry transform on a
 * background thread and adds or removes each stroke it encloses. In single mode, the touch
 * previews the stroke under the finger together with its symmetry copies, and onUp adds or removes
 * that stroke. Two-finger gestures go to Hand, and the save and parse methods do nothing.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.views.MainView;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

public class MultiSelector extends Brush {

	/**
	 * Selection modes. mode is only ever compared with ADD, so SUB, COLOR or any other value takes
	 * the remove branch.
	 */
	public static final int ADD = 0;
	public static final int SUB = 1;
	public static final int COLOR = 2;
	/**
	 * These are static, so the lasso/single choice and the mode are shared by every instance, and
	 * each constructor call overwrites the shared mode.
	 */
	public static boolean multi = true;
	public static int mode = ADD;

	private Stroke stroke;

	public MultiSelector(int mode) {
		type = 40;
		MultiSelector.mode = mode;
		cursor.setColor(Color.DKGRAY);

		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}

	@Override
	public void onDown(int x, int y) {
		if (multi)
			multiOnDown(x, y);
		else
			singleOnDown(x, y);
	}

	@Override
	public void onMove(int x, int y) {
		if (multi)
			multiOnMove(x, y);
		else
			singleOnMove(x, y);
	}

	@Override
	public Stroke onUp() {
		return multi ? multiOnUp() : singleOnUp();
	}

	public void multiOnDown(int x, int y) {
		// Rewinds any earlier lasso and clears its points, so the new lasso starts fresh at the
		// touch.
		destroy();
		Selection.prepareStrokeLists(index);

		prevX = x;
		prevY = y;

		path.moveTo(prevX, prevY);
		points.add(new Point(x, y));
	}

	public void multiOnMove(int x, int y) {
		points.add(new Point(x, y));
		// The whole path is rebuilt from all the collected points on every move.
		smooth(points, path);

		prevX = x;
		prevY = y;
	}

	public Stroke multiOnUp() {
		// The lasso has to be copied before destroy() rewinds path, because the background pass
		// reads only this copy.
		final PathTracer lasso = new PathTracer();
		lasso.set(path);
		// The lasso is cleared before the selection pass starts.
		destroy();
		// Selection runs on a new thread between handler messages 8 and 9 and asks for a redraw
		// when it finishes. onUp returns null at once, so no stroke is committed.
		final Runnable runner = new Runnable() {
			public synchronized void run() {
				Container.handler.sendEmptyMessage(8);

				List<Matrix> matrices = Symmetry.getSymmetries(false);

				// for each transform, create a temporary clone of the path to
				// be transformed for the lasso
				// used to collect the sum of the selected strokes across all
				// symmetries
				for (Matrix matrix : matrices) {
					PathTracer temp = new PathTracer();
					// Each symmetry gets its own copy, so transforming it leaves the lasso
					// unchanged for the next matrix.
					temp.set(lasso);
					temp.transform(matrix);

					List<Stroke> selectedStrokes = LayersManager.getStrokes(temp);
					if (!selectedStrokes.isEmpty()) {
						for (Stroke stroke : selectedStrokes) {
							if (mode == ADD) {
								Selection.add(stroke, index);
							} else {
								Selection.remove(stroke, index);
							}
						}
					}
				}

				Container.handler.sendEmptyMessage(9);
				MainView.redraw();
			}
		};
		Thread thread = new Thread(runner);
		thread.start();
		return null;
	}

	public void singleOnDown(int x, int y) {
		Selection.prepareStrokeLists(index);
		// Cleared so that draw shows nothing when the touch hits no stroke.
		path = null;

		PathTracer temp = new PathTracer();
		stroke = LayersManager.getStroke(x, y);
		if (stroke != null) {
			// The preview joins the camera-mapped path of the stroke under every symmetry
			// transform into one path.
			Stroke converted = Camera.applyMatrixToStroke(stroke);
			path = new PathTracer();
			PathTracer source = converted.getPath();
			List<Matrix> matrices = Symmetry.getSymmetries(false);
			for (Matrix matrix : matrices) {
				PathTracer cloned = new PathTracer();
				cloned.set(source);
				cloned.transform(matrix);
				temp.addPath(cloned);
			}
			path.set(temp);
		}
		prevX = x;
		prevY = y;
	}

	public void singleOnMove(int x, int y) {
		PathTracer temp = new PathTracer();
		// If the finger moves off every stroke, stroke becomes null while path keeps the last
		// preview, so onUp then changes nothing.
		stroke = LayersManager.getStroke(x, y);
		if (stroke != null) {
			Stroke converted = Camera.applyMatrixToStroke(stroke);
			path = new PathTracer();
			PathTracer source = converted.getPath();
			List<Matrix> matrices = Symmetry.getSymmetries(false);
			for (Matrix matrix : matrices) {
				PathTracer cloned = new PathTracer();
				cloned.set(source);
				cloned.transform(matrix);
				temp.addPath(cloned);
			}
			path.set(temp);
		}
	}

	public Stroke singleOnUp() {
		if (stroke != null) {
			List<Matrix> matrices = Symmetry.getSymmetries(false);
			// Adds or removes the same stroke once for each symmetry matrix; the matrix itself is
			// not used.
			for (Matrix matrix : matrices) {
				if (mode == ADD) {
					Selection.add(stroke, index);
				} else {
					Selection.remove(stroke, index);
				}
			}
		}

		destroy();
		return null;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		destroy();
		// Two-finger gestures are forwarded to Hand only when index is 0, and the lasso is dropped
		// either way.
		if (index == 0)
			Hand.onMultiDown(x1, y1, x2, y2);
	}

	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		if (index == 0)
			Hand.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		if (index == 0)
			Hand.onMultiUp();
	}

	@Override
	public void draw(Canvas canvas) {
		if (path != null) {
			// The lasso is drawn with the guide-line paint and the single-stroke preview with the
			// selection paint.
			if (multi) {
				canvas.drawPath(path, GuideLines.paint);
			} else {
				canvas.drawPath(path, Selection.paint);
			}
		}
	}

	@Override
	public void destroy() {
		// singleOnDown can leave path null, so it is recreated before being rewound.
		if (path == null) {
			path = new PathTracer();
		}
		path.rewind();
		points.clear();
		attributes.reset();
	}

	@Override
	public Stroke getStroke() {
		return null;
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
	}

	@Override
	public void drawCursor(Canvas canvas, final int x, final int y) {
		// Draws a crosshair 10 pixels wide and 10 tall, centred on the touch.
		int arrowSize = 5;
		canvas.drawLine(x - arrowSize, y, x + arrowSize, y, cursor);
		canvas.drawLine(x, y - arrowSize, x, y + arrowSize, cursor);
	}

	@Override
	public Brush copy() {
		return new MultiSelector(mode);
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public void createFromString(String string) {
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
	}
}
