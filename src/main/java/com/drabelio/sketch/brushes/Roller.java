/*
 * Stamps a template shape repeatedly along the user's drag path, then hands the result back as a
 * Stroke. The constructor scales the template so its width equals the style size. The spacing
 * between stamps is the scaled template height times a factor. onDown starts the touch path, and
 * each onMove rebuilds the whole stamped output myPath from the full path. onUp turns that output
 * into a Stroke in camera-independent coordinates, then clears all touch state. The settings
 * dialog writes choices to BrushManager static fields: OK recreates the brush from them, and
 * Cancel restores the values saved when the dialog opened.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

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

public class Roller extends Brush {

	/**
	 * Unscaled template as passed in; copy() and transform() rescale from it, so repeated size
	 * changes do not compound.
	 */
	private PathTracer origPath;

	/**
	 * One of TRANSLATE, ROTATE or MORPH; the switch in onMove branches on it.
	 */
	private int rollStyle;
	/**
	 * Spacing in pixels between stamps along the path, derived from advance.
	 */
	private float phase;
	/**
	 * Unitless spacing factor as given by the caller and shown in the dialog; phase is recomputed
	 * from it whenever the template is rescaled.
	 */
	private float advance;
	/**
	 * Built only when rollStyle is MORPH, and only the MORPH branch of onMove uses it.
	 */
	Warp morpher;

	public Roller(PathTracer path, Style s, float phase, int rollStyle,
			boolean elastic) {
		type = 12;

		// A null template becomes an empty PathTracer, so origPath and rollPath.set always get an
		// object.
		if (path == null) {
			path = new PathTracer();
		}
		origPath = path;

		this.elastic = elastic;
		smooth = true;

		style = s;

		this.rollPath.set(path);

		this.advance = phase;
		this.rollStyle = rollStyle;

		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, Color.LTGRAY);

		this.rollPath.set(origPath);
		RectF rect = new RectF();
		path.computeBounds(rect, true);
		// Example: a 40×20 template with size 10 gives mul 0.25 and a 10×5 stamp. width becomes 5,
		// and a factor of 2 makes phase 20*0.25*2 = 10.
		float mul = s.size / rect.width();
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		this.rollPath.transform(m);
		this.phase = rect.height() * mul * phase;
		if (rollStyle == MORPH)
			morpher = new Warp(path, s);
		width = rect.height() * mul;
	}

	/**
	 * Stamped output of the current gesture, drawn by draw() and copied by getStroke().
	 */
	private PathTracer myPath = new PathTracer();
	/**
	 * Template after scaling to the style size; onMove copies it for each stamp rather than
	 * changing it.
	 */
	private PathTracer rollPath = new PathTracer();
	/**
	 * Scaled template height. Half of it offsets the first stamp from the path start, and in MORPH
	 * it is the length of each warped segment.
	 */
	float width = 0;
	/**
	 * When set, every odd-indexed stamp in TRANSLATE and ROTATE is mirrored, so stamps alternate.
	 */
	boolean flipH;
	boolean flipV;
	boolean elastic = true;
	
	/**
	 * These values double as spinner positions, because setupDialog selects position rollStyle and
	 * stores the chosen position as the type.
	 */
	public static final int TRANSLATE = 0;
	public static final int ROTATE = 1;
	public static final int MORPH = 2;

	@Override
	public void onDown(int x, int y) {
		prevX = x;
		prevY = y;
		path.moveTo(prevX, prevY);
		// Copies the brush style into the gesture's attributes at touch-down, so the stored stroke
		// keeps these settings.
		attributes.style.set(style);
		points.add(new Point(x, y));
	}

	@Override
	public void onMove(int x, int y) {
		points.add(new Point(x, y));
		if (smooth) {
			cubicSmooth(points, path);
		} else {
			path.lineTo(x, y);
		}

		// The full output is regenerated from the whole path on each move, so the work grows with
		// stroke length.
		PathTracer temp = new PathTracer();
		PathTracer rollTemp = new PathTracer();
		rollTemp.set(rollPath);
		PathMeasure m = new PathMeasure(path, false);
		Matrix matrix = new Matrix();
		float actual = m.getLength();
		// Example: length 100, width 20, phase 15 gives (100-10)/15 = 6, so 7 stamps. A path
		// shorter than width/2 gives a negative quotient truncated to 0, so still one stamp.
		int times = (int) ((actual - (int) (width / 2)) / phase) + 1;
		// Elastic spreads the stamps over the measured length. In the example, spacing becomes
		// 100/7 ≈ 14.29 instead of 15, so stamps stretch or squeeze to fit.
		float newPhase = elastic ? actual / times : phase;
		switch (rollStyle) {
		case TRANSLATE:
			for (int i = 0; i < times; i++) {
				rollTemp.set(rollPath);
				// Mirroring happens in the template's own coordinates, before placement, so the
				// flip is about the stamp's origin and not the canvas.
				if (i % 2 == 1) {
					if (flipH) {
						Matrix fh = new Matrix();
						fh.setScale(-1, 1);
						rollTemp.transform(fh);
					}
					if (flipV) {
						Matrix fv = new Matrix();
						fv.setScale(1, -1);
						rollTemp.transform(fv);
					}
				}
				// Position only: each stamp keeps the template's orientation.
				m.getMatrix(width / 2 + i * newPhase, matrix,
						PathMeasure.POSITION_MATRIX_FLAG);
				rollTemp.transform(matrix);
				temp.addPath(rollTemp);
			}
			break;
		case ROTATE:
			for (int i = 0; i < times; i++) {
				rollTemp.set(rollPath);
				if (i % 2 == 1) {
					if (flipH) {
						Matrix fh = new Matrix();
						fh.setScale(-1, 1);
						rollTemp.transform(fh);
					}
					if (flipV) {
						Matrix fv = new Matrix();
						fv.setScale(1, -1);
						rollTemp.transform(fv);
					}
				}
				// Adding the tangent flag also rotates each stamp to follow the path direction at
				// its distance.
				m.getMatrix(width / 2 + i * newPhase, matrix,
						PathMeasure.POSITION_MATRIX_FLAG
								| PathMeasure.TANGENT_MATRIX_FLAG);
				rollTemp.transform(matrix);
				temp.addPath(rollTemp);
			}
			break;
		case MORPH:
			for (int i = 0; i < times; i++) {
				rollTemp.set(rollPath);

				PathTracer seg = new PathTracer();
				// Cuts a piece of the path one width long, centred on the stamp position.
				// startWithMoveTo keeps each piece separate; morpher bends the template onto it
				// and leaves the result in morpher.temp.
				m.getSegment(width / 2 + i * newPhase - width / 2,
						width / 2 + i * newPhase + width / 2, seg, true);

				morpher.path = seg;
				morpher.warp();
				temp.addPath(morpher.temp);
			}
			break;
		}
		// Replaced in one step, so draw() shows either the previous or the new output.
		myPath.set(temp);
		prevX = x;
		prevY = y;
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		// Returns null when no path was recorded. destroy() runs in both cases so the next onDown
		// starts clean.
		if (!path.isEmpty()) {
			// Clears the shadow on the brush style, which copy() inside getStroke passes to the
			// stroke's brush.
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		// Discards the unfinished single-finger stroke before Hand takes over the two-finger
		// gesture.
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
		style.drawPath(canvas, myPath);
	}

	@Override
	public Brush copy() {
		// The style is copied so the stroke's brush does not share it with this one. advance is
		// passed rather than phase because the constructor derives phase. The flip flags are not
		// passed, so the copy has both false.
		Style s = new Style();
		s.set(style);
		return new Roller(origPath, s, advance, rollStyle, elastic);
	}

	@Override
	public void destroy() {
		myPath.rewind();
		points.clear();
		path.rewind();
		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		// Replays a saved path with its saved style; no stamping is recomputed.
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {
		List<Point> tPoints = new LinkedList<Point>();
		for (Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		// Works on copies, so the live brush is untouched. Dividing the style by sizeMul and
		// applying the reverse camera matrix stores the stroke independent of the current view.
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(myPath);
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		return new Stroke(copy(), attributes);
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}

	/**
	 * Values captured when the dialog opens, written back to BrushManager by Cancel.
	 */
	private int prevStyle;
	private float prevPhase;
	private boolean prevElastic;
	
	@Override
	public void setupDialog(final BrushDialog brushDialog) {

		// Save settings in case of cancel
		prevStyle = rollStyle;
		prevPhase = advance;
		prevElastic = elastic;
		
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.roller_desc));
		TableRow toggle1Table = (TableRow) brushDialog
				.findViewById(R.id.toggle1_row);
		toggle1Table.setVisibility(View.VISIBLE);
		TableRow seek1Table = (TableRow) brushDialog
				.findViewById(R.id.seek1_row);
		seek1Table.setVisibility(View.VISIBLE);
		TableRow seek1TxtTable = (TableRow) brushDialog
				.findViewById(R.id.seek1_text_row);
		seek1TxtTable.setVisibility(View.VISIBLE);

		TableRow spin2 = (TableRow) brushDialog.findViewById(R.id.spinner2_row);
		spin2.setVisibility(View.VISIBLE);
		TextView toggleText = (TextView) brushDialog
				.findViewById(R.id.toggle1_text);
		toggleText.setText("Elastic");
		final ToggleButton toggle = (ToggleButton) brushDialog
				.findViewById(R.id.toggle1);
		toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Like the other controls, only sets a BrushManager field, which OK applies by
				// recreating the brush.
				BrushManager.rollerElastic = isChecked;
			}
		});
		toggle.setChecked(elastic);

		final Spinner types = (Spinner) brushDialog
				.findViewById(R.id.spinner2);
		ArrayAdapter<CharSequence> typesAdapter = ArrayAdapter
				.createFromResource(brushDialog.getContext(),
						R.array.roller_types_array,
						android.R.layout.simple_spinner_item);
		typesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		types.setAdapter(typesAdapter);
		// The spinner position is stored as-is and becomes rollStyle when the brush is recreated.
		types.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// kind of hacky
				BrushManager.rollerType = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		types.setSelection(rollStyle);

		final TextView seekTxt = (TextView) brushDialog
				.findViewById(R.id.seek1_text);
		final TextView seekVal = (TextView) brushDialog
				.findViewById(R.id.seek1_value);
		final SeekBar seek = (SeekBar) brushDialog.findViewById(R.id.seek1);

		seekTxt.setText("Interval");
		seekVal.setText("" + advance);
		seek.setMax(100);
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean arg2) {
				// kind of hacky
				BrushManager.rollerPhase = .1f+(arg1/25f);
				seekVal.setText(""+BrushManager.rollerPhase);
			}
		});
		// Inverse of the mapping above: advance 1.1 gives progress (1.1-0.1)*25 = 25.
		seek.setProgress((int) ((advance - .1f) * 25));

		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Spinner paths = (Spinner) brushDialog.findViewById(R.id.spinner1);
				// Defaults: elastic on, type position 1 (ROTATE), and progress 25, which is factor
				// 1.1.
				paths.setSelection(1);
				toggle.setChecked(true);
				types.setSelection(1);
				seek.setProgress(25);
			}
		});

		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel also resets the other touch modules' static settings from their prev
				// fields, then restores the roller values saved on open.
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.mode = FatFinger.prevMode;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;

				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;

				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				TangentGuide.active = TangentGuide.prevActive;

				BrushManager.rollerElastic = prevElastic;
				BrushManager.rollerType = prevStyle;
				BrushManager.rollerPhase = prevPhase;
				
				brushDialog.dismiss();
			}
		});

		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The type is set before create() and Symmetry.init(), so both run with code 12,
				// the same code the constructor and toString use.
				BrushManager.type = 12;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		// Same code that save() writes first.
		return "12";
	}

	@Override
	public void createFromString(String s) {
		// Only the output path is restored; the template and settings keep their current values.
		myPath = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes the type code, two "b" markers, then the stored path. No template or settings are
		// written.
		buf.write(Integer.toString(12));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		
		// After super.transform, rebuilds the template from origPath with the constructor's
		// formula, so a new style.size changes stamp size, width and spacing.
		rollPath.set(origPath);
		RectF rect = new RectF();
		rollPath.computeBounds(rect, true);
		float mul = style.size / rect.width();
		Matrix m = new Matrix();
		m.setScale(mul, mul);
		rollPath.transform(m);
		phase = rect.height() * mul * advance;
		if (rollStyle == MORPH)
			morpher = new Warp(rollPath, style);
		width = rect.height() * mul;
	}
}
