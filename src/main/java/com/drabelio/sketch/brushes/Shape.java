/*
 * Builds vector shapes from a finger drag and turns them into strokes. A template path given to
 * the constructor is rescaled, moved and rotated around the touch-down point. Rounded rectangles
 * and lines are instead built point by point from the anchor and the finger. onDown fixes the
 * anchor (tX, tY), optionally snapping it to nearby aligned shapes; onMove rebuilds the preview
 * path; onUp takes the stroke through getStroke and then clears the state with destroy. Two-finger
 * gestures are passed to Hand and produce no stroke, and setupDialog wires dialog widgets to the
 * static settings.
 */
package com.drabelio.sketch.brushes;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Shape extends Brush {

	/**
	 * Static settings shared by every Shape instance; prevSkew keeps the value skewable had when
	 * the dialog opened, so Cancel can restore it.
	 */
	public static boolean skewable = false, prevSkew;

	public static int sides = 3;
	public static int shapeType = Shape.RECT;
	/**
	 * shapeType picks the branch in onMove; only RECT, CIRCLE, POLYGON and CUSTOM use the template
	 * stored in myPath.
	 */
	public static final int RECT = 0, ROUNDED_RECT = 1, CIRCLE = 2, POLYGON = 3, LINE = 4, CUSTOM = 5;
	public static final int CENTER = 0, TOP_LEFT = 1;
	public static int anchor = TOP_LEFT;
	public static boolean align = true;
	public static int snapDist = 10;
	public static boolean snapRotate = false;
	float startAngle;
	Matrix matrix = new Matrix();
	/**
	 * Holds the most recently built path; getStroke copies from here, and the ROUNDED_RECT and
	 * LINE branches replace it with a fresh tracer on each move.
	 */
	PathTracer temp = new PathTracer();
	/**
	 * Template width and height; onMove divides by them, so a drag of one template width gives
	 * scale 1, and a zero-width template gives an infinite or NaN scale.
	 */
	float pW, pH;
	private float prevAngle;
	Line line = new Line(0, 0, 0, 0);
	/**
	 * tX, tY is the anchor from onDown; sX, sY is the scale from the last onMove, which drawCursor
	 * reuses.
	 */
	float tX, tY, sX, sY;

	/**
	 * Bounding rectangle of the template, moved with it, drawn dashed as the cursor.
	 */
	Path bounds = new Path();

	PathTracer myPath = new PathTracer();
	Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	float pAngle, pTX, pTY;

	int prevPath;

	private boolean multi = false;

	float prevTX, prevTY;

	public Shape(PathTracer p, Style style) {
		super();

		this.style.set(style);

		type = 8;

		// Only template-based types store a template and bounds; for the others pW and pH stay 0.
		switch (shapeType) {
		case RECT:
		case CIRCLE:
		case POLYGON:
		case CUSTOM:
			myPath.set(p);
			startAngle = angle;
			RectF rect = new RectF();
			myPath.computeBounds(rect, false);
			bounds.addRect(rect, Path.Direction.CCW);
			switch (anchor) {
			case CENTER:
				// Keep path where it is
				break;
			// For a template centred on the origin with bounds -50..50, translating by (50, 50)
			// moves it to 0..100, so its top-left corner lands at the origin and onMove's later
			// translate puts that corner at the anchor.
			case TOP_LEFT:
				// Translate to top left corner
				Matrix m = new Matrix();
				m.setTranslate(rect.right, rect.bottom);
				myPath.transform(m);
				bounds.transform(m);
				break;
			}

			pW = rect.width();
			pH = rect.height();
			break;
		}

		// Grey, dashed, 2 px outline paint used only by drawCursor.
		cPaint.setColor(0xFFCCCCCC);
		cPaint.setDither(true);
		DashPathEffect dash = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		cPaint.setPathEffect(dash);
		cPaint.setStyle(Paint.Style.STROKE);
		cPaint.setStrokeJoin(Paint.Join.ROUND);
		cPaint.setStrokeCap(Paint.Cap.ROUND);
		cPaint.setStrokeWidth(2);

	}

	@Override
	public void onDown(int x, int y) {
		// Clears any leftover path, rotation and multi-touch flag from the previous gesture before
		// a new shape starts.
		destroy();

		if (Shape.align) {
			List<RectF> aligns = LayersManager.getAlignShapes();

			// With a CENTER anchor the touch jumps to the nearest aligned shape's centre if it is
			// under 20 px away, e.g. a touch at (110, 100) snaps to a centre at (100, 100).
			if (Shape.anchor == Shape.CENTER) {
				List<Point> points = new LinkedList<Point>();
				for (RectF r : aligns) {
					points.add(new Point(r.centerX(), r.centerY()));
				}
				Point closest = null;
				float dist = 0;
				for (Point p : points) {
					final float d = UsefulMethods.dist(x, y, p.x, p.y);
					if (closest == null || d < dist) {
						dist = d;
						closest = p;
					}
				}
				if (closest != null) {
					if (dist < 20) {
						x = (int) closest.x;
						y = (int) closest.y;
					}
				}
			} else {
				List<Point> points = new LinkedList<Point>();
				for (RectF r : aligns) {
					points.add(new Point(r.left, r.top));
					points.add(new Point(r.right, r.top));
					points.add(new Point(r.right, r.bottom));
					points.add(new Point(r.left, r.bottom));
				}
				// Corners are ranked by the smaller of their two axis distances; each axis is then
				// snapped on its own when under 10 px, e.g. touch (105, 300) near corner (100, 50)
				// gives x = 100 with y unchanged.
				Point closest = null;
				float dist = 0;
				for (Point p : points) {
					final float dx = Math.abs(x - p.x);
					final float dy = Math.abs(y - p.y);
					if (closest == null || dx < dist || dy < dist) {
						dist = Math.min(dx, dy);
						closest = p;
					}
				}
				if (closest != null) {
					if (dist < 20) {
						final float dx = Math.abs(x - closest.x);
						final float dy = Math.abs(y - closest.y);
						if (dx < 10)
							x = (int) closest.x;
						if (dy < 10)
							y = (int) closest.y;
					}
				}
			}
		}

		tX = x;
		tY = y;

		matrix.setRotate((float) Math.toDegrees(angle), tX, tY);

		prevX = (int) x;
		prevY = (int) y;

		Line line = new Line(tX, tY, x, y);
		pAngle = line.getAngle();
		prevAngle = angle;

		// The gesture's attributes take the brush style now, so getStroke copies the current
		// style.
		attributes.style.set(style);

	}

	@Override
	public void onMove(int x, int y) {

		// Repeats onDown's corner snapping for the moving finger; CENTER anchors get no snapping
		// here.
		if (Shape.align) {
			List<RectF> aligns = LayersManager.getAlignShapes();

			if (Shape.anchor != Shape.CENTER) {
				List<Point> points = new LinkedList<Point>();
				for (RectF r : aligns) {
					points.add(new Point(r.left, r.top));
					points.add(new Point(r.right, r.top));
					points.add(new Point(r.right, r.bottom));
					points.add(new Point(r.left, r.bottom));
				}
				Point closest = null;
				float dist = 0.0f;
				for (Point p : points) {
					final float dx = Math.abs(x - p.x);
					final float dy = Math.abs(y - p.y);
					if (closest == null || dx < dist || dy < dist) {
						dist = Math.min(dx, dy);
						closest = p;
					}
				}
				if (closest != null) {
					if (dist < 20) {
						final float dx = Math.abs(x - closest.x);
						final float dy = Math.abs(y - closest.y);
						if (dx < 10)
							x = (int) closest.x;
						if (dy < 10)
							y = (int) closest.y;
					}
				}
			}
		}

		switch (shapeType) {
		case RECT:
		case CIRCLE:
		case POLYGON:
		case CUSTOM:
			// Starts again from the untouched template on every move, so scale and rotation never
			// accumulate.
			temp.set(myPath);
			matrix.reset();
			// Skewed scaling is independent per axis, e.g. pW = pH = 100 and a drag of (+150, +50)
			// gives sX = 1.5, sY = 0.5; angle keeps the 0 set by destroy.
			if (Shape.skewable) {
				sX = (x - prevX) / pW;
				sY = (y - prevY) / pH;
			} else {
				// Otherwise the scale is uniform, drag length over template width (200 px over pW
				// = 100 gives 2), and the shape turns to face the drag direction.
				Line line2 = new Line(tX, tY, x, y);
				float mag3 = line2.getLength();

				// Determine angle
				angle = line2.getAngle();

				// Snap the angle to multiples of 45 degrees
				if (Shape.snapRotate) {
					int ang = (int) Math.toDegrees(angle);
					if (ang > 356 || ang < 4) {
						ang = 0;
					} else if (Math.abs(ang - 45) <= 8) {
						ang = 45;
					} else if (Math.abs(ang - 90) <= 8) {
						ang = 90;
					} else if (Math.abs(ang - 135) <= 8) {
						ang = 135;
					} else if (Math.abs(ang - 180) <= 8) {
						ang = 180;
					} else if (Math.abs(ang - 225) <= 8) {
						ang = 225;
					} else if (Math.abs(ang - 270) <= 8) {
						ang = 270;
					} else if (Math.abs(ang - 315) <= 8) {
						ang = 315;
					}
					angle = (float) Math.toRadians(ang);
				}
				sX = sY = mag3 / pW;
			}
			// Scale first so it acts about the origin, then move to the anchor, then rotate about
			// the anchor so it stays under the touch-down point.
			matrix.reset();
			matrix.setScale(sX, sY);
			temp.transform(matrix);
			matrix.setTranslate(tX, tY);
			temp.transform(matrix);
			matrix.setRotate((float) Math.toDegrees(angle), tX, tY);
			temp.transform(matrix);

			path.set(temp);
			break;
		case ROUNDED_RECT:

			// Four corners in order; CENTER mirrors the finger offset around the anchor, TOP_LEFT
			// uses the anchor as one corner and the finger as the opposite one.
			List<Point> corners = new LinkedList<Point>();

			float mx = x - this.tX;
			float my = y - this.tY;

			switch (anchor) {
			case CENTER:
				corners.add(new Point(this.tX - mx, this.tY - my));
				corners.add(new Point(this.tX + mx, this.tY - my));
				corners.add(new Point(this.tX + mx, this.tY + my));
				corners.add(new Point(this.tX - mx, this.tY + my));
				break;
			case TOP_LEFT:
				corners.add(new Point(this.tX, this.tY));
				corners.add(new Point(this.tX + mx, this.tY));
				corners.add(new Point(this.tX + mx, this.tY + my));
				corners.add(new Point(this.tX, this.tY + my));
				break;
			}

			temp = new PathTracer();

			// Fixed corner radius in pixels.
			float r = 10;

			// For each corner, a line runs from the middle of the incoming side to r short of the
			// corner; a quadratic curve with the corner as control point runs to r along the
			// outgoing side; a line then finishes at that side's middle.
			for (int i = 0; i < corners.size(); i++) {
				Point point = corners.get(i);
				Point last;
				if (i == 0)
					last = corners.get(corners.size() - 1);
				else
					last = corners.get(i - 1);

				Point next;
				if (i == corners.size() - 1)
					next = corners.get(0);
				else
					next = corners.get(i + 1);

				Line l1 = new Line(last, point);
				Point start = l1.getCenter();

				if (i == 0)
					temp.moveTo(start.x, start.y);

				// Step length from the side's midpoint, e.g. a 100 px side gives 40; sides shorter
				// than 2r clamp to 0, so the curve spans from midpoint to midpoint.
				float mg = l1.getLength() / 2.0f - r;
				if (mg < 0)
					mg = 0;
				float a1 = l1.getAngle();
				float ax = (float) (start.x + mg * Math.cos(a1));
				float ay = (float) (start.y + mg * Math.sin(a1));
				temp.lineTo(ax, ay);

				float bx = point.x, by = point.y;

				Line l2 = new Line(next, point);
				Point end = l2.getCenter();

				mg = l2.getLength() / 2.0f - r;
				if (mg < 0)
					mg = 0;
				a1 = l2.getAngle();
				float cx = (float) (end.x + mg * Math.cos(a1));
				float cy = (float) (end.y + mg * Math.sin(a1));

				temp.quadTo(bx, by, cx, cy);
				temp.lineTo(end.x, end.y);
			}
			temp.close();

			path.set(temp);
			break;
		case LINE:

			temp = new PathTracer();
			// The LINE branch makes either a plain segment or, for filled styles, a four-point
			// band of width sizeMul times PaintManager.width.
			Line line = new Line(tX, tY, x, y);
			float ax = x;
			float ay = y;
			float bx, by;
			// This local shadows the angle field, so LINE leaves the field at 0 and the cursor
			// outline is not rotated.
			float angle = line.getAngle();
			float r2 = line.getLength();

			switch (anchor) {
			// With CENTER the band reaches 2·r2 back from the finger, twice the anchor distance;
			// the unfilled segment ends at a point r2 from the anchor along angle.
			case CENTER:
				if (style.hasFill()) {

					float cx = (float) (ax + (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.cos(angle + Math.PI / 2));
					float cy = (float) (ay + (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.sin(angle + Math.PI / 2));

					float dx = (float) (ax - (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.cos(angle + Math.PI / 2));
					float dy = (float) (ay - (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.sin(angle + Math.PI / 2));

					float ex = (float) (cx - 2 * r2 * Math.cos(angle));
					float ey = (float) (cy - 2 * r2 * Math.sin(angle));

					float fx = (float) (dx - 2 * r2 * Math.cos(angle));
					float fy = (float) (dy - 2 * r2 * Math.sin(angle));

					temp.moveTo(cx, cy);
					temp.lineTo(ex, ey);
					temp.lineTo(fx, fy);
					temp.lineTo(dx, dy);
					temp.close();
				} else {
					bx = (float) (tX - r2 * Math.cos(angle));
					by = (float) (tY - r2 * Math.sin(angle));
					temp.moveTo(ax, ay);
					temp.lineTo(bx, by);
				}
				break;
			// With TOP_LEFT the band and the segment span just the finger-to-anchor distance.
			case TOP_LEFT:
				if (style.hasFill()) {

					float cx = (float) (ax + (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.cos(angle + Math.PI / 2));
					float cy = (float) (ay + (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.sin(angle + Math.PI / 2));

					float dx = (float) (ax - (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.cos(angle + Math.PI / 2));
					float dy = (float) (ay - (BrushManager.sizeMul / 2f) * PaintManager.width
							* Math.sin(angle + Math.PI / 2));

					float ex = (float) (cx - 1 * r2 * Math.cos(angle));
					float ey = (float) (cy - 1 * r2 * Math.sin(angle));

					float fx = (float) (dx - 1 * r2 * Math.cos(angle));
					float fy = (float) (dy - 1 * r2 * Math.sin(angle));

					temp.moveTo(cx, cy);
					temp.lineTo(ex, ey);
					temp.lineTo(fx, fy);
					temp.lineTo(dx, dy);
					temp.close();
				} else {
					bx = tX;
					by = tY;
					temp.moveTo(ax, ay);
					temp.lineTo(bx, by);
				}
				break;
			}
			path.set(temp);
			break;
		}
	}

	@Override
	public Stroke onUp() {

		// The stroke must be taken before destroy, which rewinds temp; a gesture that became
		// two-finger returns null.
		Stroke stroke = getStroke();
		if (multi) {
			stroke = null;
		}
		destroy();
		return stroke;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		destroy();
		multi = true;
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
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);

	}

	@Override
	public Brush copy() {
		Style s = new Style();
		s.set(style);
		PathTracer pt = new PathTracer();
		pt.set(this.myPath);
		Shape shape = new Shape(pt, s);
		return shape;
	}

	@Override
	public void destroy() {
		path.rewind();
		temp.rewind();
		matrix.reset();
		attributes.reset();
		angle = 0;

		multi = false;

	}

	@Override
	public Stroke getStroke() {
		// Works on copies so the stroke shares neither attributes nor path with the live brush.
		Attributes attributes = this.attributes.copy();

		PathTracer path = new PathTracer();
		path.set(temp);
		attributes.style.set(style);
		// Screen-scale values are converted back, e.g. style scaled by 0.5 when sizeMul is 2, and
		// the path goes through Camera's reverse matrix.
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		Stroke s = new Stroke(copy(), attributes);
		return s;
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		PathTracer temp = new PathTracer();
		temp.set(bounds);
		matrix.reset();

		matrix.setScale(sX, sY);
		temp.transform(matrix);
		matrix.setTranslate(tX, tY);
		temp.transform(matrix);
		matrix.setRotate((float) Math.toDegrees(angle), tX, tY);
		temp.transform(matrix);
		canvas.drawPath(Camera.applyMatrix(temp), cPaint);

	}

	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		// Saved before any widget changes skewable, so Cancel can undo the toggle.
		prevSkew = skewable;
		((TableRow) brushDialog.findViewById(R.id.spinner1_row)).setVisibility(View.VISIBLE);
		((TableRow) brushDialog.findViewById(R.id.spinner2_row)).setVisibility(View.VISIBLE);
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.shape_desc));
		loadFileNames(brushDialog);

		Spinner anchors = (Spinner) brushDialog.findViewById(R.id.spinner2);
		ArrayAdapter<CharSequence> anchorsAdapter = ArrayAdapter.createFromResource(brushDialog.getContext(),
				R.array.anchors_array, android.R.layout.simple_spinner_item);
		anchorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		anchors.setAdapter(anchorsAdapter);
		anchors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The anchor spinner writes BrushManager.anchor.
				BrushManager.anchor = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		anchors.setSelection(0);

		((TableRow) brushDialog.findViewById(R.id.toggle2_row)).setVisibility(View.VISIBLE);
		((TextView) brushDialog.findViewById(R.id.toggle2_text)).setText("Skewable");
		final ToggleButton toggle2 = (ToggleButton) brushDialog.findViewById(R.id.toggle2);
		toggle2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				skewable = isChecked;
			}
		});
		toggle2.setChecked(skewable);

		((Button) brushDialog.findViewById(R.id.button1)).setText("Delete Shape");
		((Button) brushDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only entries loaded from the Paths folder carry the .path suffix, so the
				// built-in entries cannot be deleted; the list is reloaded afterwards.
				if (BrushManager.shapePath.endsWith(".path")) {
					File f = new File(Environment.getExternalStorageDirectory() + File.separator + "Infinite Design"
							+ File.separator + "Paths" + File.separator + BrushManager.shapePath);
					f.delete();
					loadFileNames(brushDialog);
				}
			}
		});

		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggle2.setChecked(false);
				// Restore defaults
				((Spinner) brushDialog.findViewById(R.id.spinner1)).setSelection(1);
			}
		});

		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel restores the saved settings of the other tools and of skewable before
				// closing.
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.mode = FatFinger.prevMode;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				TangentGuide.active = TangentGuide.prevActive;
				skewable = prevSkew;
				brushDialog.dismiss();
			}
		});

		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK rebuilds the active brush as type 8 and reinitialises Symmetry.
				BrushManager.type = 8;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	private void loadFileNames(final BrushDialog brushDialog) {
		Spinner paths = (Spinner) brushDialog.findViewById(R.id.spinner1);
		File pathDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Infinite Design"
				+ File.separator + "Paths");
		// Creates the Paths folder on first use; a null listing, e.g. unreadable storage, is
		// treated as empty.
		if (!pathDir.isDirectory()) {
			pathDir.mkdirs();
		}
		String[] pathFiles = pathDir.list();
		if (pathFiles == null)
			pathFiles = new String[0];
		// Three fixed entries precede the files, so file i appears at position i + 3.
		final CharSequence[] fileList1 = new CharSequence[pathFiles.length + 3];
		fileList1[0] = "LAUNCH SHAPE CREATOR";
		fileList1[1] = "CIRCLE";
		fileList1[2] = "RECTANGLE";
		for (int i = 3; i < pathFiles.length + 3; i++) {
			// Display names are cut at the first dot, e.g. "star.path" shows as "star".
			String[] strArray = pathFiles[i - 3].split("[.]");
			CharSequence c = strArray[0];
			fileList1[i] = c;
		}
		final CharSequence[] fileList = fileList1;
		final TableRow buttonRow = (TableRow) brushDialog.findViewById(R.id.button_row);
		ArrayAdapter<CharSequence> pathsAdapter = new ArrayAdapter<CharSequence>(brushDialog.getContext(),
				android.R.layout.simple_spinner_item, fileList);
		pathsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paths.setAdapter(pathsAdapter);
		paths.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// File entries get ".path" appended again and load on a background thread behind a
				// non-cancellable progress dialog, which is dismissed even if loading throws.
				if (position > 2) {
					buttonRow.setVisibility(View.VISIBLE);
					final String s = fileList[position].toString().trim();
					BrushManager.shapePath = s + ".path";

					final ProgressDialog pd = ProgressDialog.show(brushDialog.getContext(), "Loading...",
							"Loading Path Data", true, false);
					Runnable runner = new Runnable() {
						public void run() {
							try {
								PathTracer.load(brushDialog.getContext(), PathManager.path, s);
							} catch (IOException e) {
								e.printStackTrace();
							}
							pd.dismiss();
						}
					};
					Thread thread = new Thread(runner);
					thread.start();
				} else {
					// The fixed entries go to constructAndSetPath by position; entry 0 leaves
					// shapePath unchanged.
					if (position != 0) {
						BrushManager.shapePath = (String) fileList[position];
					}
					PathManager.constructAndSetPath(position);
					buttonRow.setVisibility(View.GONE);
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Selecting CIRCLE fires the listener, so opening the dialog loads that path.
		paths.setSelection(1);

	}

	@Override
	public String toString() {
		// Matches the type id 8 set in the constructor and written by save.
		return "8";
	}

	@Override
	public void createFromString(String s) {
		temp = PathTracer.createPathFromString(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Record layout is the type id, two "b" markers, then the saved path.
		int type = 8;
		buf.write(Integer.toString(type));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}
}
