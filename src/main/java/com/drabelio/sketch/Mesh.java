/*
 * Draws a bitmap warped over a grid of (columns + 1) * (rows + 1) vertices and can overlay that
 * grid as lines. verts holds the current vertex positions as interleaved x,y pairs, and draw
 * passes them to Canvas.drawBitmapMesh. origs holds source positions, which pinch and bloat read
 * before writing the warped result into verts. draw applies matrix to the canvas, and onTouchEvent
 * maps touch points back through inverse before asking MainView to redraw.
 */
package com.drabelio.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.drabelio.sketch.views.MainView;

public class Mesh {

	int width, height;

	int columns;
	int rows;
	int count;
	float[] verts;
	float[] origs;
	int vertOffset;
	int[] colors;
	int colorOffset;

	public boolean drawGrid;
	Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Matrix matrix = new Matrix();
	private final Matrix inverse = new Matrix();

	public Mesh(int width, int height, int columns, int rows) {
		gridPaint.setColor(0xFFCCCCCC);
		this.width = width;
		this.height = height;
		this.columns = columns;
		this.rows = rows;

		// There is one vertex per grid corner, so 3 columns and 2 rows give 4 * 3 = 12 vertices,
		// or 24 floats.
		count = (columns + 1) * (rows + 1);
		verts = new float[count * 2];
		origs = new float[count * 2];

		int index = 0;
		for (int y = 0; y <= rows; y++) {
			// The product and division use int arithmetic before the float conversion, so with
			// height 100, rows 3 and y = 1 the value is 33, not 33.33.
			float fy = height * y / rows;
			for (int x = 0; x <= columns; x++) {
				float fx = width * x / columns;
				setXY(verts, index, fx, fy);
				setXY(origs, index, fx, fy);
				index += 1;
			}
		}
		// matrix is private, and this class only concatenates and inverts it, so inverse is the
		// identity.
		matrix.invert(inverse);

		vertOffset = 0;
		colors = null;
		colorOffset = 0;
	}

	/**
	 * Vertex index i takes array slots 2i (x) and 2i + 1 (y).
	 */
	private static void setXY(float[] array, int index, float x, float y) {
		array[index * 2 + 0] = x;
		array[index * 2 + 1] = y;
	}

	public void draw(Canvas canvas, Bitmap bitmap, Paint paint) {

		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmapMesh(bitmap, columns, rows, verts, vertOffset, colors, colorOffset, paint);

		if (drawGrid) {
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < columns; i++) {
					// k is the x slot of vertex (i, j). Each row holds columns + 1 vertices, so k
					// + 2 is its right neighbour and k + columns * 2 + 2 is the vertex below it.
					int k = j * (columns + 1) * 2 + i * 2;
					canvas.drawLine(verts[k], verts[k + 1], verts[k + 2], verts[k + 3], gridPaint);
					canvas.drawLine(verts[k], verts[k + 1], verts[k + columns * 2 + 2], verts[k + columns * 2 + 3], gridPaint);
				}
			}
		}
		canvas.restore();
	}

	private void pinch(float cx, float cy) {
		float[] src = origs;
		float[] dst = verts;

		for (int i = 0; i < count * 2; i += 2) {
			float x = src[i + 0];
			float y = src[i + 1];
			float dx = cx - x;
			float dy = cy - y;
			float dd = dx * dx + dy * dy;
			float d = FloatMath.sqrt(dd);
			// pull is about 100 / d³, and the small epsilons avoid dividing by zero when a vertex
			// sits on the centre. For d = 10, pull is 0.1 and the vertex moves 1 unit toward the
			// centre. Within d ≈ 4.64, pull reaches 1 and the vertex snaps onto the centre.
			float pull = 100 / (dd + 0.000001f);
			pull /= d + 0.000001f;

			if (pull >= 1) {
				dst[i + 0] = cx;
				dst[i + 1] = cy;
			} else {
				dst[i + 0] = x + dx * pull;
				dst[i + 1] = y + dy * pull;
			}
		}

		origs = verts;
	}

	private void bloat(float cx, float cy) {
		float[] src = origs;
		float[] dst = verts;

		for (int i = 0; i < count * 2; i += 2) {
			float x = src[i + 0];
			float y = src[i + 1];
			float dx = cx - x;
			float dy = cy - y;
			float dd = dx * dx + dy * dy;
			float d = FloatMath.sqrt(dd);
			float pull = 100 / (dd + 0.000001f);
			pull /= d + 0.000001f;

			if (pull >= 1) {
				dst[i + 0] = cx;
				dst[i + 1] = cy;
			} else {
				// Uses the same falloff as pinch, but subtracts, so the vertex moves away from the
				// centre.
				dst[i + 0] = x - dx * pull;
				dst[i + 1] = y - dy * pull;
			}
		}

		origs = verts;
	}

	public boolean onTouchEvent(MotionEvent event, int mode) {
		float[] pt = { event.getX(), event.getY() };
		// Converts screen coordinates into mesh coordinates by undoing the matrix that draw
		// applies.
		inverse.mapPoints(pt);
		int x = (int) pt[0];
		int y = (int) pt[1];

		MainView.redraw();
		return true;
	}
}
