/*
 * Implements a brush that builds and edits one open or closed path made of straight or quadratic
 * segments. On a touch-down, `onDown` decides what the touch means: start a new segment, grab a
 * control point, cut the path, press the delete or convert button around a selected point, or grab
 * the head to finish. `onMove` previews the change in `temp`, and `onUp` commits it to `path`.
 * `path` holds the committed shape and `temp` is the working copy that `draw` renders; `origPath`
 * keeps the shape from the touch-down so `addPathToUndo` can record before and after. The static
 * `showPointOps`, `focusPoint` and `convertable` fields carry the selected-point overlay across
 * calls and are shared by every instance.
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
import com.drabelio.sketch.PaintManager;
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

public class StrictLine extends Brush {

	/**
	 * Overlay state lives in static fields, so it persists between gestures and across brush
	 * copies; `draw` reads it to show the delete and convert buttons.
	 */
	public static boolean showPointOps = false;
	public static Point focusPoint = null;
	public static boolean convertable = false;

	/**
	 * Radius for snapping the moving end onto the first or last point, and for accepting a cut on
	 * the path outline.
	 */
	private static final int TOUCH_SIZE = 20;
	static final int ANGLE = 0;
	static final int CURVE = 1;

	/**
	 * Rebuilt from `path` on each move, so only one pending segment or edit is ever previewed on
	 * top of the committed path.
	 */
	private PathTracer temp = new PathTracer();
	private PathTracer origPath = new PathTracer();
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * `adjust` is the grabbed moveable point, mutated in place while dragging; `adjustIndex` is
	 * its position in `getMoveablePoints()`, with -1 meaning none.
	 */
	private Point adjust;
	private int adjustIndex;
	private int downX;
	private int downY;
	/**
	 * Set when a touch lands on a point, and cleared once the finger leaves a 40-unit dead zone,
	 * so `onUp` can tell a tap from a drag.
	 */
	private boolean inPoint;
	private boolean inHead;
	private boolean multi;
	/**
	 * True while the path has no moveable points, so the next segment has to begin with a `moveTo`
	 * at the touch-down position.
	 */
	private boolean starting;
	private boolean delPressed;
	private boolean convertPressed;
	private int convertState;
	private List<Point> lastPoints = new LinkedList<Point>();
	private int focusIndex = -1;

	/**
	 * Four corners of a 100x100 square. `addPathToUndo` snapshots them, and undo or redo map that
	 * snapshot onto the current corners with `setPolyToPoly`; while the corners are unchanged,
	 * that matrix is the identity.
	 */
	private LinkedList<Point> mappedPoints;
	boolean touched;

	public StrictLine(Style style, boolean smooth) {
		// Type 1 matches the value written by `toString`, `save` and the dialog's OK button.
		type = 1;
		this.style = style;
		this.smooth = smooth;

		circlePaint.setColor(Color.LTGRAY);
		circlePaint.setAlpha(100);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(1);

		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1.0f, 1.0f, 1.0f, Color.LTGRAY);

		mappedPoints = new LinkedList<Point>();
		mappedPoints.add(new Point(0, 0));
		mappedPoints.add(new Point(0, 100));
		mappedPoints.add(new Point(100, 100));
		mappedPoints.add(new Point(100, 0));

	}

	@Override
	public void onDown(int x, int y) {
		lastPoints.clear();
		for (Point p : points) {
			lastPoints.add(p);
		}

		inPoint = false;
		inHead = false;
		multi = false;
		touched = true;

		downX = x;
		downY = y;
		prevX = x;
		prevY = y;

		origPath.set(path);
		temp.set(path);
		adjust = null;

		List<Point> pts = path.getMoveablePoints();

		if (!pts.isEmpty()) {
			if (showPointOps && focusPoint != null) {
				Point del = getDeletePosition(focusPoint.x, focusPoint.y);
				Point convert = getConvertPosition(focusPoint.x, focusPoint.y);
				// The button tolerance is divided by the zoom so its size on screen stays fixed;
				// at zoom 2, a touch within 20 units counts.
				if (dist(del.x, del.y, x, y) < 40.0f / Camera.getGlobalZoom()) {
					delPressed = true;
					convertPressed = false;
					return;
				} else if (convertable && dist(convert.x, convert.y, x, y) < 40.0f / Camera.getGlobalZoom()) {
					temp.convertToAngle(focusPoint);
					convertState = ANGLE;
					convertPressed = true;
					delPressed = false;
					focusIndex = -1;
					showPointOps = false;
					return;
				} else {
					delPressed = false;
					convertPressed = false;
				}
			}

			// Picks the nearest moveable point within 40 units, and strict `<` keeps the earlier
			// point on a tie; if none qualifies, `adjust` stays null.
			float min = 40;
			Point pt;
			int i;
			adjustIndex = -1;
			for (i = 0; i < pts.size(); i++) {
				pt = pts.get(i);
				float d = dist(pt.x, pt.y, x, y);
				if (d < min) {
					min = d;
					adjust = pt;
					adjustIndex = i;
				}
			}

			if (adjust == null) {
				// no control point hit: try to cut the path where it was touched
				Point xy = new Point(x, y);
				Point p = path.getClosestPoint(xy, 2);
				if (p != null) {
					Debugger.print("dist = " + dist(p.x, p.y, xy.x, xy.y));
				}
				// After a cut, -1 acts as a no-limit sentinel, so the nearest point of the cut
				// path is always grabbed. `inPoint` and `inHead` stay false, so the drag starts
				// immediately without a dead zone.
				if (p != null && dist(p.x, p.y, xy.x, xy.y) < TOUCH_SIZE) {
					path.cut(p, true);
					temp.set(path);
					pts = path.getMoveablePoints();
					if (pts.isEmpty()) {
						starting = true;
						attributes.style.set(StyleManager.style);
						style.applyShadowLayer();
						return;
					}
					min = -1;
					adjustIndex = -1;
					for (i = 0; i < pts.size(); i++) {
						pt = pts.get(i);
						float d = dist(pt.x, pt.y, x, y);
						if (d < min || min == -1) {
							min = d;
							adjust = pt;
							adjustIndex = i;
						}
					}
				}
			} else {
				// Counts as the head if the touched point equals the end point, or if the path is
				// closed (start equals end) and the start was touched; `onUp` then finishes the
				// stroke.
				Point end = path.getEndPoint(true);
				Point start = path.getStartPoint();
				if ((end != null && adjust.x == end.x && adjust.y == end.y)
						|| (start != null && end != null && adjust.x == start.x && adjust.y == start.y && start.x == end.x && start.y == end.y)) {
					inHead = true;
				} else {
					inPoint = true;
				}
			}
		} else {
			// An empty path records an undo entry and starts a fresh path in the current global
			// style.
			addPathToUndo();
			starting = true;
			attributes.style.set(StyleManager.style);
			style.applyShadowLayer();
			return;
		}

	}

	/**
	 * `-PI/2` gives an offset of `(0, -60)`, so the convert button sits 60 units above the point
	 * on the 60-unit overlay circle that `draw` paints.
	 */
	public static Point getConvertPosition(float x, float y) {
		return new Point((float) (x + 60 * Math.cos(-Math.PI / 2)), (float) (y + 60 * Math.sin(-Math.PI / 2)));
	}

	/**
	 * `PI/2` gives an offset of `(0, +60)`, which puts the delete button 60 units below the point.
	 */
	public static Point getDeletePosition(float x, float y) {
		return new Point((float) (x + 60 * Math.cos(Math.PI / 2)), (float) (y + 60 * Math.sin(Math.PI / 2)));
	}

	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	@Override
	public void onMove(int x, int y) {
		List<Point> pts = path.getMoveablePoints();
		boolean adjusted = false;
		if (!delPressed && !convertPressed && !pts.isEmpty()) {
			if (adjust == null) {
				Point start = pts.get(0);
				if (dist(start.x, start.y, x, y) < TOUCH_SIZE) {
					x = (int) start.x;
					y = (int) start.y;
					adjusted = true;
				}
			} else if (adjust == pts.get(0)) {
				Point end = pts.get(pts.size() - 1);
				if (dist(end.x, end.y, x, y) < TOUCH_SIZE) {
					x = (int) end.x;
					y = (int) end.y;
					adjusted = true;
				}
			} else if (adjust == pts.get(pts.size() - 1)) {
				Point start = pts.get(0);
				if (dist(start.x, start.y, x, y) < TOUCH_SIZE) {
					x = (int) start.x;
					y = (int) start.y;
					adjusted = true;
				}
			}
		}
		if (focusPoint != null) {
			// While converting, staying within 40 units of `focusPoint` keeps it an angle, and
			// leaving that radius turns it into a curve whose index is kept in `focusIndex`.
			if (convertPressed) {
				if (convertState == CURVE && dist(x, y, focusPoint.x, focusPoint.y) < 40) {
					temp.convertToAngle(focusPoint);
					focusIndex = -1;
					convertState = ANGLE;
					return;
				} else if (convertState == ANGLE && dist(x, y, focusPoint.x, focusPoint.y) >= 40) {
					focusIndex = temp.convertToCurve(focusPoint);
					convertState = CURVE;
				}
				// The neighbour after `focusIndex` follows the finger. The one before is placed at
				// twice the handle length from it, along the angle of the line from that handle to
				// `focusPoint`, so the two handles move together.
				if (focusIndex != -1 && convertState == CURVE) {
					Point[] curveBar = new Point[] { temp.getMoveablePoint(focusIndex + 1), temp.getMoveablePoint(focusIndex - 1) };
					if (curveBar[0] != null) {
						curveBar[0].x = x;
						curveBar[0].y = y;
					}
					if (curveBar[1] != null) {
						if (curveBar[0] == null) {
							curveBar[1].x = x;
							curveBar[1].y = y;
						} else {
							Line focusLine = new Line(curveBar[0], focusPoint);
							float angle = focusLine.getAngle();
							float mag = focusLine.getLength();
							curveBar[1].x = (float) (curveBar[0].x + 2 * mag * Math.cos(angle));
							curveBar[1].y = (float) (curveBar[0].y + 2 * mag * Math.sin(angle));
						}
					}
					temp.reconstruct();
				}
				return;
			} else if (showPointOps) {
				Point del = getDeletePosition(focusPoint.x, focusPoint.y);
				if (dist(del.x, del.y, x, y) < 40.0f / Camera.getGlobalZoom()) {
					delPressed = true;
					convertPressed = false;
					return;
				} else {
					delPressed = false;
				}
			}
		}
		// Any other movement dismisses the overlay.
		showPointOps = false;

		prevX = x;
		prevY = y;

		if (adjust != null) {

			// A 40-unit dead zone keeps a tap from nudging the point. Once the finger passes it,
			// the flag is cleared for good, so `onUp` treats the gesture as a drag.
			if (inHead) {
				if (dist(adjust.x, adjust.y, x, y) <= 40) {
					return;
				} else {
					inHead = false;
				}
			} else if (inPoint) {
				if (dist(adjust.x, adjust.y, x, y) <= 40) {
					return;
				} else {
					inPoint = false;
				}
			}

			// Snapping to the neighbouring segments. Line ab runs through the two points before
			// the dragged one and cd through the two after. Within 10 units of their intersection
			// the point snaps there; otherwise it is projected onto each line it is within 10
			// units of, in turn.
			if (!adjusted) {

				Point a = path.getMoveablePoint(adjustIndex - 2);
				Point b = path.getMoveablePoint(adjustIndex - 1);
				Point c = path.getMoveablePoint(adjustIndex + 1);
				Point d = path.getMoveablePoint(adjustIndex + 2);

				Line ab = null;
				if (a != null && b != null) {
					ab = new Line(a, b);
				}
				Line cd = null;
				if (c != null && d != null) {
					cd = new Line(c, d);
				}

				Point xy = new Point(x, y);
				boolean snapped = false;
				if (ab != null && cd != null) {
					Point intersection = ab.intersectsAt(cd);
					if (intersection != null && dist(x, y, intersection.x, intersection.y) < 10) {
						xy.x = intersection.x;
						xy.y = intersection.y;
						snapped = true;
					}
				}
				if (!snapped) {
					if (ab != null && Line.distanceFromLine(ab, xy) < 10) {
						Line.snap(ab, xy);
					}
					if (cd != null && Line.distanceFromLine(cd, xy) < 10) {
						Line.snap(cd, xy);
					}
				}
				x = (int) xy.x;
				y = (int) xy.y;

			}

			// `adjust` is a point of `path` itself, so writing to it edits the path directly.
			// After `reconstruct`, it is looked up again by index so later moves act on the point
			// the rebuilt path returns.
			adjust.x = x;
			adjust.y = y;
			path.reconstruct();
			adjust = path.getMoveablePoint(adjustIndex);
			temp.set(path);
		} else if (!multi) {
			temp.set(path);
			float dx = downX;
			float dy = downY;
			// For a first segment in smooth mode, the control point is the midpoint of the
			// straight line, so the quad still draws straight. Later segments use the touch-down
			// position as the control point.
			if (starting) {
				temp.moveTo(downX, downY);
				if (smooth) {
					Line dp = new Line(downX, downY, x, y);
					Point center = dp.getCenter();
					temp.quadTo(center.x, center.y, x, y);
				} else {
					temp.lineTo(x, y);
				}
			} else {
				if (smooth) {
					temp.quadTo(dx, dy, x, y);
				} else {
					temp.lineTo(x, y);
				}
			}
		}
	}

	@Override
	public Stroke onUp() {
		PaintManager.create();
		touched = false;
		if (inHead) {
			// Finishing clears the path and removes every undo entry with id 1, the id this brush
			// gives its edits.
			style.clearShadowLayer();
			Stroke s = getStroke();
			path.reset();
			temp.reset();
			destroy();
			ActionManager.deleteActionsById(1);
			showPointOps = false;
			focusPoint = null;
			return s;
		} else if (inPoint) {
			// Tapping the selected point again hides the overlay; tapping any other point moves
			// the overlay to it.
			if (showPointOps && focusPoint == adjust) { // toggle off when the selected point is pressed again
				showPointOps = false;
				focusPoint = null;
			} else if (showPointOps) {
				showPointOps = true;
				focusPoint = adjust;
				convertable = path.isConvertable(focusPoint);
			} else {
				showPointOps = true;
				focusPoint = adjust;
				convertable = path.isConvertable(focusPoint);
			}
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			return null;
		} else if (convertPressed) {
			// The converted shape exists only in `temp` until this point.
			path.set(temp);
			convertPressed = false;
			addPathToUndo();
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			showPointOps = false;
			focusPoint = null;
			return null;
		} else if (showPointOps) {
			if (delPressed) {
				path.delete(focusPoint);
				temp.set(path);
				points.remove(focusPoint);
				delPressed = false;
				addPathToUndo();
				StrictManager.add(getNormalStroke());
				StrictManager.addPoints(getNormalPoints());
				showPointOps = false;
				focusPoint = null;
				return null;
			}
		} else if (adjust != null) { // the user has moved a point
			// The drag already changed `path` in `onMove`, so only the undo entry (from `origPath`
			// to `temp`) and the manager update remain.
			addPathToUndo();
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			showPointOps = false;
			focusPoint = null;
			return null;
		} else if (!multi) {
			// The undo entry takes `temp`, which already holds the previewed segment, before
			// `path` is extended. The segment is then rebuilt from the last move position stored
			// in `prevX` and `prevY`, mirroring the preview in `onMove`.
			addPathToUndo();
			path.getMoveablePoints().size();
			float dx = downX;
			float dy = downY;
			if (starting) {
				path.moveTo(downX, downY);
				Line dp = new Line(downX, downY, prevX, prevY);
				Point center = dp.getCenter();
				if (smooth) {
					path.quadTo(center.x, center.y, prevX, prevY);
				} else {
					path.lineTo(prevX, prevY);
				}
				// A new path starts with a fresh copy of the reference square.
				mappedPoints = new LinkedList<Point>();
				mappedPoints.add(new Point(0, 0));
				mappedPoints.add(new Point(0, 100));
				mappedPoints.add(new Point(100, 100));
				mappedPoints.add(new Point(100, 0));
			} else {
				if (smooth) {
					path.quadTo(dx, dy, prevX, prevY);
				} else {
					path.lineTo(prevX, prevY);
				}
			}
			starting = false;
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			showPointOps = false;
			focusPoint = null;
			return null;
		} else {
			StrictManager.add(getNormalStroke());
			StrictManager.addPoints(getNormalPoints());
			showPointOps = false;
			focusPoint = null;
			return null;
		}
		return null;
	}

	private void addPathToUndo() {
		// Deep copies freeze the paths, point lists and square corners as they are now, so later
		// edits to the live objects leave this entry intact.
		final PathTracer lastPath = new PathTracer();
		lastPath.set(origPath);
		final PathTracer newPath = new PathTracer();
		newPath.set(temp);
		final List<Point> lockedPoints = new LinkedList<Point>();
		for (Point p : mappedPoints) {
			lockedPoints.add(new Point(p.x, p.y));
		}
		List<Point> lockedPts = new LinkedList<Point>();
		for (Point p : points) {
			lockedPts.add(new Point(p.x, p.y));
		}
		final List<Point> locked = lockedPts;
		List<Point> lockedLastPts = new LinkedList<Point>();
		for (Point p : lastPoints) {
			lockedLastPts.add(new Point(p.x, p.y));
		}
		final List<Point> lockedLast = lockedLastPts;
		ActionManager.add(new Action(1) {
			@Override
			public void redo() {
				showPointOps = false;
				focusPoint = null;
				points = locked;
				PathTracer myPath = new PathTracer();
				myPath.set(newPath);
				// `setPolyToPoly` with count 4 reads the first four corners of each list. It maps
				// the corners recorded at snapshot time onto the current ones, so the restored
				// path follows any change to `mappedPoints` since then.
				if (!mappedPoints.isEmpty() && !lockedPoints.isEmpty()) {
					float[] ma = new float[] { lockedPoints.get(0).x, lockedPoints.get(0).y, lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y, lockedPoints.get(3).x, lockedPoints.get(3).y, };
					float[] mb = new float[] { mappedPoints.get(0).x, mappedPoints.get(0).y, mappedPoints.get(1).x, mappedPoints.get(1).y,
							mappedPoints.get(2).x, mappedPoints.get(2).y, mappedPoints.get(3).x, mappedPoints.get(3).y, };
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
				}
				temp.set(myPath);
				path.set(myPath);
				StrictManager.clear();
				StrictManager.add(getNormalStroke());
				MainView.redraw();
			}

			@Override
			public void undo() {
				showPointOps = false;
				focusPoint = null;
				// Restores the point list captured at the touch-down (`lastPoints`) instead of the
				// one after the edit.
				points = lockedLast;
				PathTracer myPath = new PathTracer();
				myPath.set(lastPath);
				if (!mappedPoints.isEmpty() && !lockedPoints.isEmpty()) {
					float[] ma = new float[] { lockedPoints.get(0).x, lockedPoints.get(0).y, lockedPoints.get(1).x, lockedPoints.get(1).y,
							lockedPoints.get(2).x, lockedPoints.get(2).y, lockedPoints.get(3).x, lockedPoints.get(3).y, };
					float[] mb = new float[] { mappedPoints.get(0).x, mappedPoints.get(0).y, mappedPoints.get(1).x, mappedPoints.get(1).y,
							mappedPoints.get(2).x, mappedPoints.get(2).y, mappedPoints.get(3).x, mappedPoints.get(3).y, };
					Matrix m = new Matrix();
					m.setPolyToPoly(ma, 0, mb, 0, 4);
					myPath.transform(m);
				}
				temp.set(myPath);
				path.set(myPath);
				StrictManager.clear();
				StrictManager.add(getNormalStroke());
				MainView.redraw();
			}
		});
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
		// A second finger cancels any point edit; `multi` makes later single-finger moves and the
		// release skip path changes, while `Hand` handles the pan or zoom.
		multi = true;
		inHead = false;
		inPoint = false;
		showPointOps = false;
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
		// After the gesture, the paint and the manager's stroke are refreshed for the new view.
		PaintManager.create();
		StrictManager.add(getNormalStroke());
		StrictManager.addPoints(getNormalPoints());
	}

	@Override
	public void draw(Canvas canvas) {
		// Renders the working copy, so previews appear before they are committed.
		StyleManager.style.drawPath(canvas, temp);
		temp.drawSkeleton(canvas);
		if (showPointOps && focusPoint != null) {
			canvas.drawCircle(focusPoint.x, focusPoint.y, 60, GuideLines.paint);
			Point del = getDeletePosition(focusPoint.x, focusPoint.y);
			Drawable control = Container.res.getDrawable(R.drawable.close_control);
			// Bounds of -20 to 20 centre a 40x40 button at the translated origin.
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(del.x, del.y);
			control.draw(canvas);
			canvas.restore();
			if (convertable) {
				Point convert = getConvertPosition(focusPoint.x, focusPoint.y);
				control = Container.res.getDrawable(R.drawable.convert_curve_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(convert.x, convert.y);
				control.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public Brush copy() {
		Style newStyle = new Style();
		newStyle.set(style);
		return new StrictLine(newStyle, smooth);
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
		List<Point> tPoints = new LinkedList<Point>();
		for (Point p : points) {
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if (start != null && end != null && start.x == end.x && start.y == end.y) {
			path.close();
		}
		attributes.path = Camera.applyReverseMatrix(path);
		attributes.style.set(StyleManager.style);
		attributes.style.transform(1.0f / BrushManager.sizeMul);
		return new Stroke(copy(), attributes);
	}

	private Stroke getNormalStroke() {
		// Same as `getStroke`, but it stays in view coordinates and does not scale the style; this
		// is the form handed to `StrictManager` while editing.
		this.attributes.points = points;
		Attributes attributes = this.attributes.copy();
		PathTracer path = new PathTracer();
		path.set(this.path);
		Point start = path.getStartPoint();
		Point end = path.getEndPoint(true);
		if (start != null && end != null && start.x == end.x && start.y == end.y) {
			path.close();
		}
		attributes.path = path;
		attributes.style.set(StyleManager.style);
		return new Stroke(copy(), attributes);
	}

	private List<Point> getNormalPoints() {
		return mappedPoints;
	}

	@Override
	public void drawCursor(Canvas canvas, int x, int y) {
		if (inHead && adjust != null) {
			canvas.drawCircle(adjust.x, adjust.y, 60, circlePaint);
		}
	}

	/**
	 * Returns 0, not `start`, when `pos` falls outside `0..len`. For example, with start 10, end
	 * 30, pos 5 and len 10, an interpolator returning `space * pos / len` gives `10 + 10 = 20`.
	 */
	public int scale(float start, float end, float pos, float len, Interpolator in) {
		float space = end - start;
		if (!(pos >= 0 && pos <= len)) {
			return 0;
		}
		return (int) (in.interpolate(space, pos, len) + start);
	}

	@Override
	public void setupDialog(final BrushDialog brushDialog) {
		// Cancel restores `prevSmooth`. The toggle writes `BrushManager.strictSmooth` rather than
		// `this.smooth`, and OK applies it by recreating the brush of type 1.
		prevSmooth = smooth;
		TableRow smoothTableRow = (TableRow) brushDialog.findViewById(R.id.toggle1_row);
		smoothTableRow.setVisibility(View.VISIBLE);
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.strict_line_desc));

		TextView smoothTV = (TextView) brushDialog.findViewById(R.id.toggle1_text);
		smoothTV.setText("Smooth");

		final ToggleButton toggle = (ToggleButton) brushDialog.findViewById(R.id.toggle1);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BrushManager.strictSmooth = isChecked;
			}

		});

		// Called after the listener is attached, so a change of state here also updates
		// `BrushManager.strictSmooth`.
		toggle.setChecked(smooth);

		Button restore_btn = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle.setChecked(false);
			}
		});

		Button cancel_btn = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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

		Button ok_btn = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrushManager.type = 1;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
	}

	@Override
	public String toString() {
		return "1";
	}

	@Override
	public void createFromString(String text) {
		// Replaces the committed path only; `temp` keeps its old contents until the next `set`.
		path = PathTracer.createPathFromString(text);
		Debugger.print(text);
	}

	@Override
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// The saved record is the type `1`, two `b` separators, then the path data.
		buf.write(Integer.toString(1));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

	@Override
	public void transform(Matrix matrix) {
		// Both copies get the same matrix so the preview and the committed path stay aligned.
		path.transform(matrix);
		temp.transform(matrix);
		PaintManager.create();
	}

}
