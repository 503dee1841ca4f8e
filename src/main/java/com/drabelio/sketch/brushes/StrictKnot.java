/*
 * Runs a tap-to-place strict line brush: each tap in onDown and onUp adds a knot to the inherited
 * point list, and knotSmooth turns the knots into the path that is drawn. Presses near an existing
 * knot either drag it (onMove snaps it to the start or end point, or to lines through its
 * neighbours) or focus it so a delete button appears beneath it. Tapping the end knot, or the
 * start knot once the path is closed, finishes the shape in onUp: it is returned as a world-space
 * Stroke and the brush's own undo steps are removed. Each edit records an undo Action that
 * restores the knots from before the press (undo) or after it (redo). Focus and button visibility
 * live in the static StrictLine fields shared with the other strict brush.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.views.BrushDialog;
import com.drabelio.sketch.views.MainView;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class StrictKnot extends Brush {

	/**
	 * Working path redrawn every frame by draw; it also supplies the redo path to addPathToUndo.
	 */
	private PathTracer temp = new PathTracer();
	/**
	 * Copy of the path taken at each press, used as the undo path.
	 */
	private PathTracer origPath = new PathTracer();
	
	/**
	 * Reference into points, not a copy, so writing its x and y in onMove moves the knot itself;
	 * null when the press did not land on a knot.
	 */
	private Point adjust;
	private int adjustIndex;
	boolean touched;

	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Set when the press landed on an inner knot; it stays set until the finger moves more than 40
	 * px away, so a short tap focuses the knot instead of moving it.
	 */
	private boolean inPoint;

	/**
	 * Set when the press landed on the end knot, or on the start knot of a closed path; a release
	 * while still set finishes the shape.
	 */
	private boolean inHead;

	private boolean delPressed;

	private boolean multi;

	/**
	 * Four corners of a 100-unit square; undo and redo map the recorded corners onto these with a
	 * polyToPoly matrix.
	 */
	private LinkedList<Point> mappedPoints;

	private static final int TOUCH_SIZE = 20;

	/**
	 * Knot positions copied at the press; undo restores them.
	 */
	private List<Point> lastPoints = new LinkedList<Point>();

	private int focusIndex = -1;

	private int downX, downY;

	public StrictKnot(Style style, boolean smooth) {
		// Type id 1 matches the value written by toString and save.
		type = 1;
		this.style = style;
		this.smooth = smooth;

		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1f);

		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1f);
		cursor.setShadowLayer(1f, 1f, 1f, Color.LTGRAY);

		mappedPoints = new LinkedList<Point>();
		mappedPoints.add(new Point(0f, 0f));
		mappedPoints.add(new Point(0f, 100f));
		mappedPoints.add(new Point(100f, 100f));
		mappedPoints.add(new Point(100f, 0));
	}

	@Override
	public void onDown(int x, int y) {
		// Copies the knots before anything changes so addPathToUndo can offer them as the undo
		// state.
		lastPoints.clear();
		for (Point p : points)
			lastPoints.add(new Point(p.x, p.y));

		inPoint = false;
		inHead = false;
		multi = false;
		touched = true;
		downX = x;
		downY = y;
		prevX = x;
		prevY = y;

		StrictManager.clear();

		origPath.set(path);
		temp.set(path);

		adjust = null;
		List<Point> pts = points;
		// The first press starts a new shape: it records an undo step, places the first knot,
		// applies the style and resets the corner square.
		if (pts.isEmpty()) {
			addPathToUndo();
			points.add(new Point(x, y));

			attributes.style.set(style);
			style.applyShadowLayer();

			mappedPoints = new LinkedList<Point>();
			mappedPoints.add(new Point(0f, 0f));
			mappedPoints.add(new Point(0f, 100f));
			mappedPoints.add(new Point(100f, 100f));
			mappedPoints.add(new Point(100f, 0));
		} else {
			if (StrictLine.showPointOps && StrictLine.focusPoint != null) {
				Point del = getDeletePosition(StrictLine.focusPoint.x,
						StrictLine.focusPoint.y);
				// A press within 40 px of the delete button only arms the delete; onUp removes the
				// focused knot.
				if (dist(del.x, del.y, x, y) < ((40))) {
					delPressed = true;
					return;
				} else {
					delPressed = false;
				}
			}
			// A press on the focused point while its buttons show hides them in onUp.
			if (!StrictLine.showPointOps) StrictLine.focusPoint = null;
			StrictLine.showPointOps = false;
			// Finds the nearest knot closer than 40 px; a later knot wins only when it is strictly
			// closer.
			float min = 40;
			adjustIndex = -1;
			for (int i = 0; i < pts.size(); i++) {
				Point p = pts.get(i);
				float d = dist(p.x, p.y, x, y);
				if (d < min) {
					min = d;
					adjust = p;
					adjustIndex = i;
				}
			}
			if (adjust != null) {
				Point end = points.get(points.size() - 1);
				Point start = points.get(0);
				// Head test: the knot equals the last knot, or it equals the first knot while
				// first and last coincide (a closed path).
				if (end != null && adjust.x == end.x && adjust.y == end.y
						|| start != null && end != null && adjust.x == start.x
						&& adjust.y == start.y && start.x == end.x
						&& start.y == end.y) { // adjust head
					inHead = true;
					return;
				}
				inPoint = true;
			}
		}

	}

	public static Point getDeletePosition(float x, float y) {
		// cos(PI/2) is about 0 and sin(PI/2) is 1, so the button sits about 60 px below the point,
		// e.g. focus (100,200) gives about (100,260).
		return new Point((float) (x + Math.cos(Math.PI / 2) * 60), (float) (y + Math.sin(Math.PI / 2) * 60));
	}

	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	@Override
	public void onMove(int x, int y) {
		boolean adjusted = false;
		// Pulls the finger onto the opposite end when it comes within TOUCH_SIZE (20 px), so a new
		// preview point or a dragged end can close the path exactly.
		if (!points.isEmpty()) {
			if (adjust == null) {
				// test start
				Point start = points.get(0);
				if (dist(start.x, start.y, x, y) < TOUCH_SIZE) {
					x = (int) start.x;
					y = (int) start.y;
					adjusted = true;
				}
			} else if (adjust == points.get(0)) {
				Point end = points.get(points.size() - 1);
				if (dist(end.x, end.y, x, y) < TOUCH_SIZE) {
					x = (int) end.x;
					y = (int) end.y;
					adjusted = true;
				}
			} else if (adjust == points.get(points.size() - 1)) {
				Point start = points.get(0);
				if (dist(start.x, start.y, x, y) < TOUCH_SIZE) {
					x = (int) start.x;
					y = (int) start.y;
					adjusted = true;
				}
			}
		}

		// check if user now wants to delete point
		if (StrictLine.focusPoint != null && StrictLine.showPointOps) {

			Point del = getDeletePosition(StrictLine.focusPoint.x,
					StrictLine.focusPoint.y);
			if (dist(del.x, del.y, x, y) < ((40))) {
				delPressed = true;
				return;
			} else {
				delPressed = false;
			}
		}
		StrictLine.showPointOps = false;

		prevX = x;
		prevY = y;

		if (adjust != null) {

			if (inHead) {
				// Dead zone: until the finger is more than 40 px from the knot nothing moves; once
				// it leaves, the flag clears and the knot follows the finger.
				if (dist(adjust.x, adjust.y, x, y) > (40))
					inHead = false;
				else
					return;
			} else if (inPoint) {
				if (dist(adjust.x, adjust.y, x, y) > (40))
					inPoint = false;
				else
					return;
			}

			// Skipped when the end snap already fixed the position, so a closing snap is not moved
			// again.
			if (!adjusted) {
				Point a, b, c, d;

				// Neighbours two steps and one step away on each side define the lines l1 and l2;
				// a line is left out when either of its points is null.
				a = path.getMoveablePoint(adjustIndex - 2);
				b = path.getMoveablePoint(adjustIndex - 1);
				c = path.getMoveablePoint(adjustIndex + 1);
				d = path.getMoveablePoint(adjustIndex + 2);

				// SNAP ON LINE
				Line l1 = null, l2 = null;
				if (a != null && b != null)
					l1 = new Line(a, b);
				if (c != null && d != null)
					l2 = new Line(c, d);

				Point xy = new Point(x, y);

				boolean snapped = false;
				// Meeting point of both lines within 10 px wins; otherwise the point is projected
				// onto each line that is within 10 px, l2 after l1.
				if (l1 != null && l2 != null) {
					Point intersect = l1.intersectsAt(l2);
					if (intersect != null
							&& dist(x, y, intersect.x, intersect.y) < 10) {
						xy.x = intersect.x;
						xy.y = intersect.y;
						snapped = true;
					}
				}
				if (!snapped) {
					if (l1 != null
							&& Line.distanceFromLine(l1, xy) < 10)
						Line.snap(l1, xy);
					if (l2 != null
							&& Line.distanceFromLine(l2, xy) < 10)
						Line.snap(l2, xy);
				}

				x = (int) xy.x;
				y = (int) xy.y;
			}
			adjust.x = x;
			adjust.y = y;
		}
	}

	@Override
	public Stroke onUp() {
		Stroke stroke = null;
		touched = false;
		// Finishes the shape: the stroke is built before the path and knots are cleared, and
		// ActionManager drops actions with id 1, the id used by addPathToUndo.
		if (inHead) {
			style.clearShadowLayer();
			stroke = getStroke();

			path.reset();
			temp.reset();
			points.clear();
			destroy();

			ActionManager.deleteActionsById(1);
			StrictLine.showPointOps = false;
			StrictLine.focusPoint = null;

		} else {
			if (inPoint) {
				// Tapping the already focused knot hides its buttons; tapping any other knot
				// focuses it and shows them.
				if (StrictLine.focusPoint == adjust) {
					StrictLine.showPointOps = false;
					StrictLine.focusPoint = null;
				} else if (!StrictLine.showPointOps) {
					StrictLine.showPointOps = true;
					StrictLine.focusPoint = adjust;
				} else {
					StrictLine.showPointOps = true;
					StrictLine.focusPoint = adjust;
				}
				StrictManager.add(getNormalStroke()); // draw current
														// strict-drawing

				// draw strict points to buffer
				StrictManager.addPoints(getNormalPoints());

			} else if (StrictLine.showPointOps) {
				// A release with buttons showing but no armed delete changes nothing.
				if (delPressed) {
					// The knot list changes first, then the path is rebuilt and copied into temp
					// so the recorded redo path has the knot removed.
					points.remove(StrictLine.focusPoint);
					delPressed = false;
					knotSmooth(points, path);
					temp.set(path);
					addPathToUndo();
					StrictManager.add(getNormalStroke()); // draw
															// current
															// strict-drawing
					// draw strict points to buffer
					StrictManager.addPoints(getNormalPoints());
					StrictLine.showPointOps = false;
					StrictLine.focusPoint = null;
				}
			} else if (adjust != null) {

				// add undo action
				addPathToUndo();
				knotSmooth(points, path);

				StrictManager.add(getNormalStroke()); // draw current
														// strict-drawing
				// draw strict points to buffer
				StrictManager.addPoints(getNormalPoints());
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;

			} else if (!multi) {
				// if not in point, add a point
				points.add(new Point(prevX, prevY));
				addPathToUndo();
				knotSmooth(points, path);

				StrictManager.add(getNormalStroke()); // draw current
														// strict-drawing
				// draw strict points to buffer
				StrictManager.addPoints(getNormalPoints());
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
			} else {
				StrictManager.add(getNormalStroke()); // draw current
														// strict-drawing
				// draw strict points to buffer
				StrictManager.addPoints(getNormalPoints());
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
			}

		}
		return stroke;
	}


	/**
	 * Takes copies of both paths and all three point lists, so later edits cannot change what undo
	 * and redo restore.
	 */
	private void addPathToUndo() {
		// add UNDO action
		final PathTracer lastPath = new PathTracer(); // for undo
		lastPath.set(origPath);
		final PathTracer newPath = new PathTracer(); // for redo
		newPath.set(temp);

		final List<Point> lockedPoints = new LinkedList<Point>();
		for (Point p : mappedPoints)
			lockedPoints.add(new Point(p.x, p.y));

		final List<Point> lockedPts = new LinkedList<Point>();
		for (Point p : points)
			lockedPts.add(new Point(p.x, p.y));

		final List<Point> lockedLastPts = new LinkedList<Point>();
		for (Point p : lastPoints)
			lockedLastPts.add(new Point(p.x, p.y));

		ActionManager.add(new Action(1) {

			@Override
			public void redo() {
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				points = new LinkedList<Point>();
				for (Point p : lockedPts)
					points.add(new Point(p.x, p.y));
				PathTracer myPath = new PathTracer();
				myPath.set(newPath);

				// Maps the recorded corner square onto the current one and moves the path by the
				// same matrix; with both squares at (0,0),(0,100),(100,100),(100,0) the matrix is
				// identity. Both lists need four points, which is what this class creates.
				if(!mappedPoints.isEmpty() && !lockedPoints.isEmpty()){
					float[] ma = new float[]{  //original pts
							lockedPoints.get(0).x,lockedPoints.get(0).y,
							lockedPoints.get(1).x,lockedPoints.get(1).y,
							lockedPoints.get(2).x,lockedPoints.get(2).y,
							lockedPoints.get(3).x,lockedPoints.get(3).y	};

					float[] mb = new float[]{  //current mapped positions
							mappedPoints.get(0).x,mappedPoints.get(0).y,
							mappedPoints.get(1).x,mappedPoints.get(1).y,
							mappedPoints.get(2).x,mappedPoints.get(2).y,
							mappedPoints.get(3).x,mappedPoints.get(3).y	};

					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
				}

				temp.set(myPath);
				path.set(myPath);
				StrictManager.clear();
				// getStroke builds camera-reversed world coordinates, unlike the screen-space
				// strokes pushed elsewhere.
				StrictManager.add(getStroke());
				MainView.redraw();
			}

			@Override
			public void undo() {
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				points = new LinkedList<Point>();
				// Undo restores the knots copied at the press, redo the knots at recording time.
				for (Point p : lockedLastPts)
					points.add(new Point(p.x, p.y));
				PathTracer myPath = new PathTracer();
				myPath.set(lastPath);

				// if map was performed
				if(!mappedPoints.isEmpty() && !lockedPoints.isEmpty()){
					float[] ma = new float[]{  //original pts
							lockedPoints.get(0).x,lockedPoints.get(0).y,
							lockedPoints.get(1).x,lockedPoints.get(1).y,
							lockedPoints.get(2).x,lockedPoints.get(2).y,
							lockedPoints.get(3).x,lockedPoints.get(3).y	};

					float[] mb = new float[]{  //current mapped positions
							mappedPoints.get(0).x,mappedPoints.get(0).y,
							mappedPoints.get(1).x,mappedPoints.get(1).y,
							mappedPoints.get(2).x,mappedPoints.get(2).y,
							mappedPoints.get(3).x,mappedPoints.get(3).y	};

					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
				}

				temp.set(myPath);
				path.set(myPath);
				StrictManager.clear();
				StrictManager.add(getStroke());
				MainView.redraw();
			}

		});
	}

	@Override
	public void onMultiDown(int touch0X, int touch0Y, int touch1X, int touch1Y) {

		// Pushes the current drawing before handing the gesture to Hand, and multi stops onUp from
		// adding a knot.
		StrictManager.add(getNormalStroke()); // draw current strict-drawing

		// draw strict points to buffer
		StrictManager.addPoints(getNormalPoints());

		multi = true;
		inHead = false;
		inPoint = false;
		StrictLine.showPointOps = false;
		destroy();
		Hand.onMultiDown(touch0X, touch0Y, touch1X, touch1Y);
	}

	@Override
	public void onMultiMove(int touch0X, int touch0Y, int touch1X, int touch1Y) {
		Hand.onMultiMove(touch0X, touch0Y, touch1X, touch1Y);
	}

	@Override
	public void onMultiUp() {
		Hand.onMultiUp();
	}

	@Override
	public void draw(Canvas c) {
		List<Point> pts = new LinkedList<Point>();
		for (Point p : points)
			pts.add(p);
		// While nothing is dragged, the finger position is drawn as a preview knot that is not yet
		// in points.
		if (adjust == null)
			pts.add(new Point(prevX, prevY));
		knotSmooth(pts, temp);
		style.drawPath(c, temp);

		// draw control points
		Drawable control = Container.res.getDrawable(R.drawable.control);
		// Each knot icon is 20 px square and centred on its knot by translating the canvas.
		control.setBounds(-10, -10, 10, 10);
		for (Point p : pts) {
			c.save();
			c.translate(p.x, p.y);
			control.draw(c);
			c.restore();
		}

		if (StrictLine.showPointOps && StrictLine.focusPoint != null) {
			// A 60 px ring around the focused knot, with the 40 px close icon at the delete
			// position from getDeletePosition.
			c.drawCircle(StrictLine.focusPoint.x, StrictLine.focusPoint.y, 60,
					GuideLines.paint);
			Point del = getDeletePosition(StrictLine.focusPoint.x,
					StrictLine.focusPoint.y);
			control = Container.res.getDrawable(R.drawable.close_control);
			control.setBounds(-20, -20, 20, 20);
			c.save();
			c.translate(del.x, del.y);
			control.draw(c);
			c.restore();
		}
	}

	@Override
	public Brush copy() {
		// Gives the copy its own Style so later changes to one brush do not reach the other.
		Style s = new Style();
		s.set(style);
		return new StrictKnot(s, smooth);
	}

	@Override
	public void destroy() {
		adjust = null;

		attributes.reset();
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
		attributes.style.drawPath(canvas, attributes.path);
	}

	@Override
	public Stroke getStroke() {
		// Knots are copied and moved through Camera.getReverseMatrix so the stored stroke is in
		// world coordinates rather than screen coordinates.
		List<Point> tPoints = new LinkedList<Point>();
		for (Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();

		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		// A path whose start and end points are equal is closed so it draws as a shape.
		if (start != null && end != null && start.x == end.x
				&& start.y == end.y)
			path.close();
		attributes.path = Camera.applyReverseMatrix(path);

		attributes.style.set(StyleManager.style);
		// Divides the style size by BrushManager.sizeMul; e.g. with sizeMul 2 a 10 px width
		// becomes 5.
		attributes.style.transform((1f / BrushManager.sizeMul));
		return new Stroke(copy(), attributes);
	}

	private Stroke getNormalStroke() {
		// Same as getStroke but in screen coordinates and with the live knot list rather than
		// copies; used for the on-screen buffer.
		attributes.points = points;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if (start != null && end != null && start.x == end.x
				&& start.y == end.y)
			path.close();
		attributes.path = path;
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes);
	}

	private List<Point> getNormalPoints() {
		return mappedPoints;
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		// Rings the head knot while the press that may finish the shape is still held.
		if (inHead && adjust != null)
			canvas.drawCircle(adjust.x, adjust.y, 60, circlePaint);
	}

	public int scale(float start, float end, float time, float total,
			Interpolator interpolator) {
		float c = end - start;
		// Adds start to the interpolator's share of the range end minus start; a time outside 0 to
		// total yields 0, not start.
		int val = (time >= 0 && time <= total) ? (int) (interpolator
				.interpolate(c, time, total) + start) : 0;
		return val;
	}

	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		// record previous setting
		prevSmooth = smooth;

		// show toggle 1
		((TableRow) brushDialog.findViewById(R.id.toggle1_row))
				.setVisibility(View.VISIBLE);
		// set up description
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.strict_line_desc));

		// Toggle1
		((TextView) brushDialog.findViewById(R.id.toggle1_text))
				.setText("Smooth");
		final ToggleButton toggle = (ToggleButton) brushDialog
				.findViewById(R.id.toggle1);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The toggle writes the global setting at once; only Cancel puts it back.
				BrushManager.strictSmooth = isChecked;
			}
		});
		toggle.setChecked(smooth);

		// RESTORE DEFAULTS
		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle.setChecked(false);
			}
		});

		// CANCEL
		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// restore previous finger, filter, smoothing and guide settings
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				BrushManager.strictSmooth = prevSmooth;
				FatFinger.mode = FatFinger.prevMode;
				TangentGuide.active = TangentGuide.prevActive;

				brushDialog.dismiss();
			}
		});

		// OK
		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK recreates the brush with type 1, so the toggled smoothing takes effect.
				BrushManager.type = 1;
				BrushManager.create();
				Symmetry.init();

				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		return Integer.toString(1);
	}

	@Override
	public void createFromString(String s) {
		// Only the path is read back; knots and style are not rebuilt from the string.
		this.path = PathTracer.createPathFromString(s);
		Debugger.print(s);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes the type id and two "b" separators, then the path.
		buf.write(Integer.toString(1));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

	@Override
	public void transform(Matrix matrix) {
		this.path.transform(matrix);
		this.temp.transform(matrix);
		// Path and temp get the matrix, while the style is scaled by the camera zoom.
		style.transform(Camera.zoom);
	}

}
