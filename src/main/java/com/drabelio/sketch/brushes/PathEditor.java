/*
 * Edits the control points of the paths of a given list of strokes, directly on each stroke's own
 * path. Touches are first mapped through the camera's reverse matrix into path coordinates. onDown
 * grabs the nearest movable point, or cuts a nearby path to make one, and onMove drags it with
 * endpoint and line snapping. The focused point gets delete and convert buttons, and their state
 * is shared with StrictLine through showPointOps, focusPoint and convertable. onDown clears
 * StrictManager and onUp fills it again with camera-mapped copies of the strokes, so every gesture
 * needs both calls in that order.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Stroke;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PathEditor extends Brush {

	/**
	 * One entry per stroke, in the same order as strokes. Each entry is the stroke's own attribute
	 * path, so edits change the strokes directly.
	 */
	private List<PathTracer> paths = new LinkedList<>();
	private PathTracer adjustPath;
	private int adjustIndex;
	private int downX, downY;
	private boolean convertPressed;
	private boolean delPressed;
	private boolean inPoint;
	/**
	 * adjust is the point being dragged. focus is the point whose buttons are showing. Both are
	 * kept in path coordinates.
	 */
	private Point adjust, focus;
	
	/**
	 * convertState is 0 while the focus is a corner and 1 after a drag has made it a curve.
	 * focusIndex is the index that convertToCurve returned, or -1 when there is none.
	 */
	private int convertState;
	private int focusIndex;

	private List<Stroke> strokes = new LinkedList<>();
	
	public PathEditor(List<Stroke> strokes) {
		type = 42;
		
		paths.clear();
		this.strokes = strokes;
		for(Stroke stroke : strokes){
			paths.add(stroke.attributes.path);
			// Camera-mapped copies are registered with StrictManager. onDown clears them and onUp
			// registers fresh ones.
			Stroke copy = Camera.applyMatrixToStroke(stroke);
			StrictManager.add(copy);
		}
	}
	
	@Override
	public void onDown(int x, int y) {
		Point pxy = new Point(x, y);
		// Converting the touch to path coordinates here lets every hit test and edit below compare
		// directly with stored points.
		pxy.transform(Camera.getReverseMatrix());
		x = (int)pxy.x;
		y = (int)pxy.y;
		
		inPoint = false;

		StrictManager.clear();

		prevX = x;
		prevY = y;
		downX = x;
		downY = y;
		
		if (StrictLine.showPointOps && focus != null) {
			// The buttons have a hit radius of 40/zoom, so at zoom 2 a press within 20 units of a
			// button counts.
			Point del = getDeletePosition(focus.x, focus.y);
			Point convert = getConvertPosition(focus.x, focus.y);

			Debugger.print("delDist = " + dist(del.x, del.y, x, y));
			if (dist(del.x, del.y, x, y) < 40 / Camera.getGlobalZoom()) {
				Debugger.print("DELETE PRESSED");
				delPressed = true;
				convertPressed = false;
				return;
			} else if (StrictLine.convertable
					&& dist(convert.x, convert.y, x, y) < 40 / Camera.getGlobalZoom()) {
				Debugger.print("CONVERT PRESSED");
				path.convertToAngle(focus);
				convertState = 0;
				convertPressed = true;
				delPressed = false;
				focusIndex = -1;
				StrictLine.showPointOps = false;
				return;
			} else {
				delPressed = false;
				convertPressed = false;
			}
		}
		
		// A press on the focused point while its buttons show hides them in onUp.
		if (!StrictLine.showPointOps) focus = null;
		StrictLine.showPointOps = false;
		
		adjust = null;
		adjustPath = null;

		// The nearest movable point across all paths wins, using a strict < against 40/zoom. At
		// zoom 1 a point has to be under 40 units away.
		float min = 40 / Camera.getGlobalZoom();
		adjustIndex = -1;
		
		for (PathTracer path : paths) {
			List<Point> pts = path.getMoveablePoints();
			Point p;
			for (int i = 0; i < pts.size(); i++) {
				p = pts.get(i);
				float d = dist(p.x, p.y, x, y);
				if (d < min) {
					min = d;
					adjust = p;
					adjustIndex = i;
					adjustPath = path;
				}
			}
		}
		
		// When no point is hit, a press within 20/zoom of a path cuts the path there. The nearest
		// movable point of the cut path within 40/zoom then becomes the drag target.
		if (adjust == null) {
			min = 20 / Camera.getGlobalZoom();
			PathTracer cutPath = null;
			Point temp, cutPoint = null;
			Point xy = new Point(x, y);
			for (PathTracer path : paths) {
				temp = path.getClosestPoint(xy, 5);
				if (temp != null) {
					float d = dist(temp.x, temp.y, x, y);
					if (d < min) {
						min = d;
						cutPath = path;
						cutPoint = temp;
					}
				}
			}
			if (cutPath != null) {
				cutPath.cut(cutPoint, true);

				List<Point> pts = cutPath.getMoveablePoints();
				Point p;
				min = 40 / Camera.getGlobalZoom();
				adjustIndex = -1;
				for (int i = 0; i < pts.size(); i++) {
					p = pts.get(i);
					float d = dist(p.x, p.y, x, y);
					if (d < min) {
						min = d;
						adjust = p;
						adjustIndex = i;
						adjustPath = cutPath;
					}
				}
			}
		} else {
			// inPoint records that an existing point was pressed, which lets onUp treat the
			// gesture as a tap that toggles its buttons.
			inPoint = true;
		}
	}

	private Point getConvertPosition(float x, float y) {
		// cos(-π/2) is about 0 and sin(-π/2) is -1, so the convert button sits 60/zoom above the
		// point. At zoom 1, a focus at (100,100) gives about (100,40).
		Point pos = new Point((float) (x + (1 / Camera.getGlobalZoom()) * 60
				* Math.cos(-Math.PI / 2)), (float) (y + (1 / Camera.getGlobalZoom()) * 60
				* Math.sin(-Math.PI / 2)));
		return pos;
	}

	private Point getDeletePosition(float x, float y) {
		// The mirror of the convert position: 60/zoom below the point, so (100,100) at zoom 1
		// gives about (100,160).
		Point pos = new Point((float) (x + (1 / Camera.getGlobalZoom()) * 60
				* Math.cos(Math.PI / 2)), (float) (y + (1 / Camera.getGlobalZoom()) * 60
				* Math.sin(Math.PI / 2)));
		return pos;
	}

	private static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	@Override
	public void onMove(int x, int y) {
		Point pxy = new Point(x, y);
		pxy.transform(Camera.getReverseMatrix());
		x = (int)pxy.x;
		y = (int)pxy.y;
		
		if (adjust != null && adjustPath != null) {
			PathTracer path = adjustPath;

			boolean adjusted = false;
			// Endpoint snapping: dragging the first point within 20 units of the last, or the last
			// within 20 of the first, puts it exactly on the other end. These 20 units are not
			// scaled by zoom, and adjusted then skips line snapping.
			if (!delPressed && !convertPressed) {
				List<Point> pts = path.getMoveablePoints();
				if (!pts.isEmpty()) {
					if (adjust == null) {
						Point start = pts.get(0);
						if (dist(start.x, start.y, x, y) < 20) {
							x = (int) start.x;
							y = (int) start.y;
							adjusted = true;
						}
					} else if (adjust == pts.get(0)) {
						Point end = pts.get(pts.size() - 1);
						if (dist(end.x, end.y, x, y) < 20) {
							x = (int) end.x;
							y = (int) end.y;
							adjusted = true;
						}
					} else if (adjust == pts.get(pts.size() - 1)) {
						Point start = pts.get(0);
						if (dist(start.x, start.y, x, y) < 20) {
							x = (int) start.x;
							y = (int) start.y;
							adjusted = true;
						}
					}
				}
			}

			if (focus != null) {
				if (convertPressed) {
					// During a convert drag, leaving the 40/zoom circle around focus turns the
					// point into a curve (state 1), and coming back inside turns it back into a
					// corner (state 0).
					if (convertState == 1
							&& dist(x, y, focus.x, focus.y) < 40 / Camera.getGlobalZoom()) {
						path.convertToAngle(focus);
						focusIndex = -1;
						convertState = 0;
						return;
					} else if (convertState == 0
							&& dist(x, y, focus.x, focus.y) >= 40 / Camera.getGlobalZoom()) {
						focusIndex = path.convertToCurve(focus);
						convertState = 1;
					}

					if (focusIndex != -1 && convertState == 1) {
						// The handles are the neighbours at focusIndex+1 and focusIndex-1. The
						// first follows the touch, and the second is placed twice the
						// handle-to-focus length from it, along that line's angle.
						Point[] curveBar = new Point[] {
								path.getMoveablePoint(focusIndex + 1),
								path.getMoveablePoint(focusIndex - 1) };

						// move one handle to the touch and mirror the other
						// handle through the focus point
						if (curveBar[0] != null) {
							curveBar[0].x = x;
							curveBar[0].y = y;
						}
						if (curveBar[1] != null) {
							if (curveBar[0] == null) {
								curveBar[1].x = x;
								curveBar[1].y = y;
							} else {
								Line af = new Line(curveBar[0], focus);
								float angle = af.getAngle();
								float mag = af.getLength();
								curveBar[1].x = (float) (curveBar[0].x + 2
										* mag * Math.cos(angle));
								curveBar[1].y = (float) (curveBar[0].y + 2
										* mag * Math.sin(angle));
							}
						}
						path.reconstruct();
					}
					return;
				} else if (StrictLine.showPointOps) {
					Point del = StrictLine.getDeletePosition(focus.x, focus.y);

					if (dist(del.x, del.y, x, y) < 40 / Camera.getGlobalZoom()) {
						delPressed = true;
						convertPressed = false;
						return;
					} else {
						delPressed = false;
						return;
					}
				}
			}

			if (adjust != null) {
				// A pressed point stays where it is until the drag leaves 40/zoom of it, so a tap
				// does not nudge it.
				if (inPoint && !(dist(adjust.x, adjust.y, x, y) > 40 / Camera.getGlobalZoom()))
					return;
				else if (inPoint)
					inPoint = false;

				if (!adjusted) {
					// Lines run through the two points before and the two points after the dragged
					// one. Snapping to their intersection within 10 units wins; otherwise the
					// point snaps onto either line within 10, with cd applied after ab.
					Point before2 = path.getMoveablePoint(adjustIndex - 2);
					Point before1 = path.getMoveablePoint(adjustIndex - 1);
					Point after1 = path.getMoveablePoint(adjustIndex + 1);
					Point after2 = path.getMoveablePoint(adjustIndex + 2);

					Line ab = null;
					if (before2 != null && before1 != null) {
						ab = new Line(before2, before1);
					}
					Line cd = null;
					if (after1 != null && after2 != null) {
						cd = new Line(after1, after2);
					}

					Point xy = new Point(x, y);

					boolean snapped = false;

					if (ab != null && cd != null) {
						Point intersection = ab.intersectsAt(cd);
						if (intersection != null) {
							if (dist(x, y, intersection.x, intersection.y) < 10) {
								xy.x = intersection.x;
								xy.y = intersection.y;
								snapped = true;
							}
						}
					}

					if (!snapped) {
						if (ab != null) {
							if (Line.distanceFromLine(ab, xy) < 10) {
								Line.snap(ab, xy);
							}
						}
						if (cd != null) {
							if (Line.distanceFromLine(cd, xy) < 10) {
								Line.snap(cd, xy);
							}
						}
					}

					x = (int) xy.x;
					y = (int) xy.y;
				}

				adjust.x = x;
				adjust.y = y;
				path.reconstruct();

				// Fetched again by index, so later moves act on the point the path now holds at
				// that index.
				adjust = path.getMoveablePoint(adjustIndex);

				Point start = path.getStartPoint();
				Point end = path.getEndPoint(false);
				// The path closes when its start and end coincide exactly and opens again when
				// they separate.
				if (start.x == end.x && start.y == end.y) {
					if (!path.isClosed()) {
						path.close();
						Debugger.print("Close");
					}
				} else {
					if (path.isClosed()) {
						path.unClose();
						Debugger.print("UnClose");
					}
				}
			}
		}
	}

	@Override
	public Stroke onUp() {
		// A tap on the focused point hides its buttons, and a tap on any other point shows them
		// for that point.
		if(inPoint){
			if(focus == adjust){
				StrictLine.showPointOps = false;
				StrictLine.focusPoint = null;
				focus = null;
			}
			else if(StrictLine.showPointOps){
				StrictLine.showPointOps = true;
				StrictLine.focusPoint = focus = adjust;
				// focus stays in path coordinates, while StrictLine.focusPoint gets a copy mapped
				// to the screen by globalMatrix.
				Point f = new Point(adjust.x, adjust.y);
				f.transform(Camera.globalMatrix);
				StrictLine.focusPoint = f;
				StrictLine.convertable = adjustPath.isConvertable(focus);
			}else{
				StrictLine.showPointOps = true;
				StrictLine.focusPoint = focus = adjust;
				Point f = new Point(adjust.x, adjust.y);
				f.transform(Camera.globalMatrix);
				StrictLine.focusPoint = f;
				StrictLine.convertable = adjustPath.isConvertable(focus);
			}
		}else if(convertPressed){
			convertPressed = false;
			StrictLine.showPointOps = false;
			StrictLine.focusPoint = null;
			focus = null;
		}else{
			if(StrictLine.showPointOps){
				Debugger.print("delpressed");
				// The delete takes effect only on release, and only if delPressed is still set
				// from onDown or from the last onMove.
				if(delPressed){
					adjustPath.delete(focus);
					delPressed = false;
					StrictLine.showPointOps = false;
					StrictLine.focusPoint = null;
					focus = null;
				}
			}
		}
		
		// Every release rebuilds the selection paths, re-registers the camera-mapped copies that
		// onDown cleared, and redraws the layers. Returning null means no new stroke is made.
		Selection.createAllPaths();
		
		for(Stroke stroke : strokes){
			Stroke copy = Camera.applyMatrixToStroke(stroke);
			StrictManager.add(copy);
		}
		
		LayersManager.redraw();
		return null;
	}

	@Override
	public void onMultiDown(int x1, int y1, int x2, int y2) {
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
		for(PathTracer p : paths){
			// Each path is drawn from a screen-mapped copy, so the stored path stays in path
			// coordinates.
			PathTracer pt = new PathTracer();
			pt.set(p);
			pt.transform(Camera.globalMatrix);
			pt.drawSkeleton(canvas);
		}
		if (StrictLine.showPointOps && focus != null) {
			Point f = new Point(focus.x, focus.y);
			f.transform(Camera.globalMatrix);
			// Draws a circle of radius 60 screen pixels around the focus. The buttons are 40-pixel
			// drawables centred on StrictLine's delete and convert positions for the screen-mapped
			// point.
			canvas.drawCircle(f.x, f.y, 60, GuideLines.paint);

			Point del = StrictLine.getDeletePosition(f.x, f.y);
			Drawable control = Container.res
					.getDrawable(R.drawable.close_control);
			control.setBounds(-20, -20, 20, 20);
			canvas.save();
			canvas.translate(del.x, del.y);
			control.draw(canvas);
			canvas.restore();

			if (StrictLine.convertable) {
				Point convert = StrictLine.getConvertPosition(f.x, f.y);
				control = Container.res
						.getDrawable(R.drawable.convert_curve_control);
				control.setBounds(-20, -20, 20, 20);
				canvas.save();
				canvas.translate(convert.x, convert.y);
				control.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public void redraw(Canvas canvas, Attributes attributes) {
	}

	@Override
	public Brush copy() {
		// The copy edits the same strokes list as this editor.
		return new PathEditor(strokes);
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
