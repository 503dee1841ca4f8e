/*
 * A shading brush that, as the finger moves, smooths the touched points into a path and appends
 * short quadratic curves sampled at a fixed spacing along it, giving the stroke a row of
 * hatch-like marks. onDown resets state and copies the brush style into the shared attributes.
 * onMove adds each point, smooths and adds the curves, and onUp returns a Stroke mapped through
 * the camera's reverse matrix. Two-finger gestures go to Hand instead. setupDialog binds two seek
 * bars to shared BrushManager values and restores saved settings on cancel.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Shader extends Brush {

	/**
	 * Scratch path for the curves built in one onMove; it is appended to path and then rewound.
	 */
	PathTracer shade = new PathTracer();
	private Paint radiusRing = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Snapshot of segInterval and segLength taken when the dialog opens, written back to
	 * BrushManager if the user cancels.
	 */
	private float prevInterval, prevLength;

	/**
	 * Arc length each shade curve covers along the smoothed path; segInterval below is the spacing
	 * between curve starts.
	 */
	float segLength;
	float segInterval;

	public Shader(Style style, float segLength, float interval) {
		// 14 is the same type id that toString and save write out.
		type = 14;
		smooth = true;
		this.style = style;
		this.segLength = segLength;
		segInterval = interval;

		cursor.setStyle(Paint.Style.STROKE);
		cursor.setColor(0xFF444444);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, 0xFFCCCCCC);

		radiusRing.setColor(0xFF444444);
		radiusRing.setDither(true);
		radiusRing.setStrokeJoin(Paint.Join.ROUND);
		radiusRing.setStrokeCap(Paint.Cap.ROUND);
		radiusRing.setStrokeWidth(2);
		radiusRing.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void onDown(int x, int y) {
		// Clears points, paths and attributes left from any earlier stroke so this one starts
		// empty.
		destroy();
		prevX = x;
		prevY = y;
		this.path.moveTo(prevX, prevY);
		attributes.style.set(this.style);

		points.add(new Point(x, y));
		// The shadow shows only while drawing; onUp clears it before the stroke is built.
		style.applyShadowLayer();
	}

	@Override
	public void onMove(int x, int y) {
		points.add(new Point(x, y));
		quadSmooth(points, path);
		shade.rewind();
		// lay a curved shade segment every segInterval along the smoothed path
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength();
		float l = segLength;
		float p = segInterval;
		// Example: length 250 and interval 40 give times 6, with curves starting at 0, 40, ...,
		// 200; getPosTan pins distances past the end, so with segLength 100 the later curves end
		// at the path's last point.
		int times = (int) (length / p);
		float[] pos1 = new float[2];
		float[] pos2 = new float[2];
		float[] pos3 = new float[2];
		for (int i = 0; i < times; i++) {
			// Each curve starts at i*p, bends through the sample at half its length and ends one
			// segLength further on.
			pm.getPosTan(i * p, pos1, null);
			pm.getPosTan((i * p) + l / 2, pos2, null);
			pm.getPosTan((i * p) + l, pos3, null);
			shade.moveTo(pos1[0], pos1[1]);
			shade.quadTo(pos2[0], pos2[1], pos3[0], pos3[1]);
		}
		path.addPath(shade);
		shade.rewind();
		prevX = x;
		prevY = y;
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		// A tap with no move leaves only a moveTo, which isEmpty treats as empty, so onUp returns
		// null.
		if (!path.isEmpty()) {
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		// A second finger discards the single-finger stroke in progress before the gesture starts.
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}

	@Override
	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}

	@Override
	public void draw(Canvas canvas) {
		style.drawPath(canvas, path);
	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		return new Shader(s, segLength, segInterval);
	}

	@Override
	public void destroy() {
		points.clear();
		shade.rewind();
		path.rewind();
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		// Draws from the stored attributes rather than this brush's live path, so saved strokes
		// can be replayed.
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {
		path.addPath(shade);
		// copy and transform the points
		List<Point> tPoints = new LinkedList<Point>();
		// Points are copied before the transform so the live list keeps screen coordinates.
		for (Point p : this.points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		// Undoes the screen size scaling; with sizeMul 2 the stored style is half size.
		attributes.style.transform(1 / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		// copy() gives the stroke its own brush with its own Style, so later edits to this brush
		// leave it unchanged.
		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}

	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		prevInterval = segInterval;
		prevLength = segLength;
		TableRow seek1Table = (TableRow) brushDialog.findViewById(R.id.seek1_row);
		seek1Table.setVisibility(View.VISIBLE);
		TableRow seek1TxtTable = (TableRow) brushDialog.findViewById(R.id.seek1_text_row);
		seek1TxtTable.setVisibility(View.VISIBLE);
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.shader_desc));

		final TextView seek1Txt = (TextView) brushDialog.findViewById(R.id.seek1_text);
		final TextView seek1Val = (TextView) brushDialog.findViewById(R.id.seek1_value);
		final SeekBar seek1 = (SeekBar) brushDialog.findViewById(R.id.seek1);
		seek1Txt.setText("Segment Length");
		seek1Val.setText("" + segLength);
		seek1.setMax(600);
		seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Progress 0 to 600 maps to a length of 100 to 700.
				BrushManager.shadeLength = 100 + arg1;
				seek1Val.setText("" + BrushManager.shadeLength);
			}
		});
		// Inverse of the listener's mapping: a segLength of 150 sets progress 50.
		seek1.setProgress((int) segLength - 100);
		// interval seek
		TableRow seek2Table = (TableRow) brushDialog.findViewById(R.id.seek2_row);
		seek2Table.setVisibility(View.VISIBLE);
		TableRow seek2TxtTable = (TableRow) brushDialog.findViewById(R.id.seek2_text_row);
		seek2TxtTable.setVisibility(View.VISIBLE);
		final TextView seek2Txt = (TextView) brushDialog.findViewById(R.id.seek2_text);
		final TextView seek2Val = (TextView) brushDialog.findViewById(R.id.seek2_value);
		final SeekBar seek2 = (SeekBar) brushDialog.findViewById(R.id.seek2);
		seek2Txt.setText("Segment Interval");
		seek2Val.setText("" + segInterval);
		seek2.setMax(90);
		seek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Progress 0 to 90 maps to an interval of 10 to 100.
				BrushManager.shadeInterval = 10 + arg1;
				seek2Val.setText("" + BrushManager.shadeInterval);
			}
		});
		// An interval of 40 sets progress 30.
		seek2.setProgress((int) segInterval - 10);

		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				seek1.setProgress(20);
				seek2.setProgress(100);
			}
		});

		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Cancel puts every shared touch setting back to its saved prev value, including
				// the shade values taken when the dialog opened.
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				BrushManager.shadeInterval = prevInterval;
				BrushManager.shadeLength = prevLength;
				FatFinger.mode = FatFinger.prevMode;
				TangentGuide.active = TangentGuide.prevActive;
				brushDialog.dismiss();
			}
		});

		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// OK rebuilds the current brush as type 14, which picks up the new BrushManager
				// shade values, and re-initialises Symmetry.
				BrushManager.type = 14;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		return "14";
	}

	@Override
	public void createFromString(String s) {
		// Only the path is restored from the string; style and spacing keep their current values.
		path = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes the type id and two "b" markers, then the stored path in canvas coordinates.
		buf.write(Integer.toString(14));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

}
