/*
 * Routes a brush's touch input through a mirror guide so each finished stroke is copied once per
 * symmetry matrix. The guide can be a horizontal or vertical line, an angled line, a radial fan or
 * a kaleidoscope. All state is static and shared by the touch handlers, draw, drawCursor and
 * getSymmetries: the pivot px/py, symLine, angle, sweep and the adjust flag. Each handler converts
 * px/py to screen space with the camera zoom and translation, works, then restores them. Holding a
 * touch near the guide for 500 ms sets adjust, so later moves reposition the guide instead of
 * drawing. onUp then records an undoable action for either the new strokes or the guide move.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import com.drabelio.sketch.Action;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.ClipManager;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.Pointer;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeList;
import com.drabelio.sketch.StrokeManager;

import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only static members; the touch handlers expect the order down, move, up (or multi down, move,
 * up) and share the fields below between calls.
 */
public class Symmetry {
	/**
	 * One of NONE, X, Y, ANGULAR, RADIAL or KALEIDOSCOPIC; transform can switch a line guide
	 * between X, Y and ANGULAR.
	 */
	public static int type = Symmetry.NONE;
	/**
	 * Set only in onMultiDown while adjusting a RADIAL guide and cleared in onMultiUp; while set,
	 * draw paints the spoke fan.
	 */
	private static boolean drawFan = false;
	public static int x;
	public static int y;
	/**
	 * Pivot of the guide: py is the mirror line for X, px for Y, both are the centre for RADIAL
	 * and KALEIDOSCOPIC, and for ANGULAR py holds the line's b value.
	 */
	public static int px;
	public static int py;
	/**
	 * Copies of px/py taken before the screen-space conversion, so the handlers can put the stored
	 * values back when they finish.
	 */
	public static int ppx;
	public static int ppy;
	
	/**
	 * Guide position captured when the long-press timer fires; onUp uses it as the undo value of a
	 * guide move.
	 */
	private static int oldPY;
	private static int oldPX;
	
	/**
	 * Kaleidoscope rotation in radians; pAngle and prevAngle hold the second finger's start angle
	 * and the rotation at gesture start, so onMultiMove can rotate by the difference.
	 */
	public static float angle;
	public static float pAngle;
	public static float prevAngle;
	/**
	 * Total angular spread of the radial copies in radians; each step between copies is sweep /
	 * rCount.
	 */
	public static float sweep;

	/**
	 * True while the guide is being moved rather than drawn with; set by the timer thread and read
	 * under the class lock in onMove.
	 */
	private static boolean adjust = false;
	/**
	 * Last touch point; in ANGULAR adjust mode the difference to the new touch shifts the line,
	 * and in drawAngle mode it anchors the new line.
	 */
	public static int prevX;
	public static int prevY;
	private static int prevX2;
	private static int prevY2;
	public static int downX;
	public static int downY;

	/**
	 * A cancelled java.util.Timer cannot schedule again, so every cancel below is followed by a
	 * fresh Timer.
	 */
	private static Timer longTimer = new Timer();

	public static final int NONE = 0;
	public static final int X = 1;
	public static final int Y = 2;
	public static final int ANGULAR = 3;
	public static final int RADIAL = 4;
	public static final int KALEIDOSCOPIC = 5;
	public static final int TOUCH_SIZE = 20;

	/**
	 * drawBrushes enables the per-matrix brush preview in draw; draw enables cursor painting in
	 * drawCursor.
	 */
	public static boolean drawBrushes = false;
	public static boolean draw = false;

	/**
	 * When true, onMove defines symLine from the first touch to the current one instead of
	 * painting.
	 */
	public static boolean drawAngle = false;
	public static Line symLine = new Line(0, 0, 0, 0);

	public static int rCount;
	public static Brush brush;
	public static int planes;

	public static Line kLine = new Line(0, 0, 0, 0);

	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static Paint cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Must run before any touch handler, because the handlers call through brush, which is taken
	 * from BrushManager here.
	 */
	public static void init() {
		StrictManager.clear();
		brush = BrushManager.brush;

		paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		// Dashes of 5 px on and 5 px off with a phase of 1, giving the guide its dotted look.
		DashPathEffect effect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		paint.setPathEffect(effect);
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);

		cPaint.setColor(Color.DKGRAY);
		cPaint.setDither(true);
		cPaint.setStyle(Style.STROKE);
		cPaint.setStrokeJoin(Join.ROUND);
		cPaint.setStrokeCap(Paint.Cap.ROUND);
		cPaint.setStrokeWidth(1);
		cPaint.setShadowLayer(1, 1, 1, Color.LTGRAY);
	}

	public static void onDown(int x, int y) {
		StrictManager.clear();
		Symmetry.drawBrushes = true;
		Symmetry.prevX = x;
		Symmetry.prevY = y;
		Symmetry.downX = x;
		Symmetry.downY = y;

		Symmetry.ppy = py;
		Symmetry.ppx = px;
		px = (int) (px * Camera.zoom + Camera.tx * Camera.zoom);
		py = (int) (py * Camera.zoom + Camera.ty * Camera.zoom);

		if (Symmetry.type != Symmetry.ANGULAR)
			Symmetry.drawAngle = false;

		if (!Symmetry.drawAngle) {
			if (Symmetry.type == Symmetry.X) {
				// The guide counts as hit within 20 / zoom pixels of the line, e.g. ±10 px at zoom
				// 2.
				if (y < py + 20 / Camera.zoom && y > py - 20 / Camera.zoom) {
					// If the touch stays put for 500 ms the task enters adjust mode; it runs on
					// the timer thread and locks Symmetry.class, the same lock as the synchronized
					// static onMove.
					longTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							synchronized (Symmetry.class) {
								Symmetry.adjust = true;
								Symmetry.oldPY = Symmetry.py;
								Container.handler.sendEmptyMessage(3);
							}
						}
					}, 500);
				}
			} else if (Symmetry.type == Symmetry.Y) {
				if (x < px + 20 / Camera.zoom && x > px - 20 / Camera.zoom) {
					longTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							synchronized (Symmetry.class) {
								Symmetry.adjust = true;
								Symmetry.oldPX = Symmetry.px;
								Container.handler.sendEmptyMessage(3);
							}
						}
					}, 500);
				}
			} else if (Symmetry.type == Symmetry.ANGULAR) {
				// Perpendicular distance from the touch to the infinite line through symLine,
				// computed as sqrt(|AC|² − (AB·AC)²/|AB|²).
				float x1 = symLine.x1;
				float y1 = symLine.y1;
				float x2 = symLine.x2;
				float y2 = symLine.y2;
				float cx = x;
				float cy = y;

				float ab = x2 - x1;
				float bc = y2 - y1;
				float ac = cx - x1;
				float bl = cy - y1;

				// Distance from the touch point to the symmetry line
				float dot = ab * ac + bc * bl;
				float temp = (float) (Math.pow(ac, 2) + Math.pow(bl, 2));
				float mag = (float) (Math.pow(ab, 2) + Math.pow(bc, 2));
				// Example: line (0,0)–(10,0) and touch (3,4) give dot=30, temp=25, mag=100, so
				// dist = sqrt(25 − 9) = 4. A zero-length line makes dist NaN, the comparison fails
				// and no timer starts.
				float dist = (float) Math.sqrt(temp - Math.pow(dot, 2) / mag);

				if (dist < 20 / Camera.zoom) {
					longTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							synchronized (Symmetry.class) {
								Symmetry.adjust = true;
								Symmetry.oldPY = Symmetry.py;
								Container.handler.sendEmptyMessage(3);
							}
						}
					}, 500);
				}
			} else if (Symmetry.type == Symmetry.RADIAL) {
				// RADIAL and KALEIDOSCOPIC use a square of ±20 / zoom around the pivot as the hit
				// area.
				if (y < py + 20 / Camera.zoom && y > py - 20 / Camera.zoom)
					if (x < px + 20 / Camera.zoom && x > px - 20 / Camera.zoom) {
						longTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								synchronized (Symmetry.class) {
									Symmetry.adjust = true;
									Symmetry.oldPX = Symmetry.px;
									Symmetry.oldPY = Symmetry.py;
									Container.handler.sendEmptyMessage(3);
								}
							}
						}, 500);
					}
			} else if (Symmetry.type == Symmetry.KALEIDOSCOPIC) {
				if (y < py + 20 / Camera.zoom && y > py - 20 / Camera.zoom)
					if (x < px + 20 / Camera.zoom && x > px - 20 / Camera.zoom) {
						longTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								synchronized (Symmetry.class) {
									Symmetry.adjust = true;
									Symmetry.oldPX = Symmetry.px;
									Symmetry.oldPY = Symmetry.py;
									Container.handler.sendEmptyMessage(3);
								}
							}
						}, 500);
					}
			} else {
				Symmetry.adjust = false;
			}

			// The brush starts a stroke even when a timer was scheduled; if adjust is later set,
			// onMove discards that stroke with destroy.
			brush.onDown(x, y);
		}
		Symmetry.draw = true;

		py = ppy;
		px = ppx;
	}

	/**
	 * Synchronized so the timer task cannot flip adjust partway through a move.
	 */
	public static synchronized void onMove(int x, int y) {
		// In adjust mode the conversion and the restore at the end are skipped, so the positions
		// written below stay in px/py.
		if (!adjust) {
			ppy = py;
			ppx = px;
			px = (int) (px * Camera.zoom + Camera.tx * Camera.zoom);
			py = (int) (py * Camera.zoom + Camera.ty * Camera.zoom);
		}

		// prevX/prevY are not updated on this path, so the line stays anchored at the first touch
		// while its other end follows the finger.
		if (drawAngle) {
			symLine.init(prevX, prevY, x, y);

			// Extends the line to the screen's top (y=0) and bottom (y=screen_h) so the guide
			// spans the whole height; py keeps its b value.
			int x1 = (int) (symLine.getXfromY(0));
			int y1 = (int) symLine.getYfromX(x1);
			int x2 = (int) (symLine.getXfromY(Camera.screen_h));
			int y2 = (int) (symLine.getYfromX(x2));

			symLine.init(x1, y1, x2, y2);
			py = (int) symLine.b;
		}

		else {
			if (Symmetry.adjust) {
				// Drops the stroke that onDown started, so moving the guide leaves no paint
				// behind.
				brush.destroy();

				if (Symmetry.type == Symmetry.X) {
					py = y;
				} else if (Symmetry.type == Symmetry.Y) {
					px = x;
				} else if (Symmetry.type == Symmetry.ANGULAR) {
					// Shifts the whole line by the finger's movement since the previous move, then
					// re-extends it to full screen height.
					int xi = x - prevX;
					int yi = y - prevY;

					Line line = new Line(symLine.x1 + xi, symLine.y1 + yi, symLine.x2 + xi, symLine.y2 + yi);
					symLine = line;

					int x1 = (int) (symLine.getXfromY(0));
					int y1 = (int) symLine.getYfromX(x1);
					int x2 = (int) (symLine.getXfromY(Camera.screen_h));
					int y2 = (int) (symLine.getYfromX(x2));

					symLine.init(x1, y1, x2, y2);
					py = (int) symLine.b;
				} else if (Symmetry.type == Symmetry.RADIAL) {
					py = y;
					px = x;
				} else if (Symmetry.type == Symmetry.KALEIDOSCOPIC) {
					py = y;
					px = x;
				}
			} else {
				new Pointer(0);
				// Moving more than 20 px from the down point cancels the pending long press; e.g.
				// down (100,100) and move (115,115) gives about 21.2.
				float dist = (float) Math.sqrt(Math.pow(x - Symmetry.downX, 2) + Math.pow(y - Symmetry.downY, 2));
				if (dist > 20) {
					longTimer.cancel();
					longTimer.purge();
					longTimer = new Timer();
				}

				brush.onMove(x, y);
			}
			prevX = x;
			prevY = y;
		}
		if (!adjust) {
			py = ppy;
			px = ppx;
		}
	}

	public static void onUp() {
		StrictManager.clear();
		longTimer.cancel();
		longTimer.purge();
		longTimer = new Timer();
		StrokeManager.refresh();
		Symmetry.draw = false;
		Symmetry.drawBrushes = false;
		if (Symmetry.drawAngle) {
			Symmetry.drawAngle = false;
		} else {
			if (!adjust) {
				final List<Stroke> strokes = new LinkedList<Stroke>();

				// brush.onUp returns the finished stroke or null; with null no copies are made and
				// nothing is recorded.
				Stroke stroke = Symmetry.brush.onUp();

				if (stroke != null) {
					// One transformed copy per matrix; every type's first matrix is the identity
					// or a zero rotation, so the list also holds the stroke itself.
					final List<Matrix> symmetries = getSymmetries(true);

					for (Matrix symmetry : symmetries) {
						Stroke next = Stroke.getTransformedCopy(stroke, symmetry, false);
						strokes.add(next);
					}
				}

				if (Symmetry.type != Symmetry.NONE) {
					// With symmetry on, brush types 41 and 1 have their queued actions merged by
					// id before the new action is added.
					if (Symmetry.brush.type == 41 || Symmetry.brush.type == 1) {
						ActionManager.compressActionsById(Symmetry.brush.type == 41 ? 41 : 1);
					}
				}

				if (!strokes.isEmpty()) {
					if (Symmetry.brush.type == 1) {
						StrictManager.destroyUndos();
					}

					final StrokeList strokeList = new StrokeList(strokes);
					final Brush brush = Symmetry.brush;
					// The layer id is captured so undo and redo change the layer that was selected
					// at drawing time, even if the selection changes later.
					final int layerId = LayersManager.getSelected().id;

					// redo re-adds the stroke list to the matching layer; for brush types -3 and
					// -1 it also adds a Clip or Cut list tagged with the current clipNum and
					// increments clipNum.
					ActionManager.add(new Action() {
						@Override
						public synchronized void redo() {
							synchronized (LayersManager.layers) {
								for (Layer layer : LayersManager.layers) {
									if (layer.id == layerId) {
										layer.addPath(strokeList);
										if (brush.type == -3) {
											List<Stroke> clips = new LinkedList<Stroke>();
											for (Stroke s : strokeList.strokes) {
												Stroke stroke = new Stroke(new Clip(ClipManager.clipNum), s.attributes);
												clips.add(stroke);
											}
											StrokeList strokes = new StrokeList(clips);
											strokes.id = ClipManager.clipNum;
											ClipManager.clipNum++;
											layer.addPath(Eraser.softness, strokes);

											LayersManager.redraw();
											break;
										} else if (brush.type == -1) {
											List<Stroke> cuts = new LinkedList<Stroke>();
											for (Stroke s : strokeList.strokes) {
												Stroke stroke = new Stroke(new Cut(ClipManager.clipNum), s.attributes);
												cuts.add(stroke);
											}
											StrokeList strokes = new StrokeList(cuts);
											strokes.id = ClipManager.clipNum;
											ClipManager.clipNum++;
											layer.addPath(Eraser.softness, strokes);

											LayersManager.redraw();
											break;
										} else {
											break;
										}
									}
								}

								// Runs after the loop on every path, because each break only
								// leaves the loop.
								LayersManager.redrawAndShowDialog();
							}
						}

						@Override
						public void undo() {
							synchronized (LayersManager.layers) {
								for (Layer layer : LayersManager.layers) {
									if (layer.id == layerId) {
										if (!layer.isEmpty()) {
											layer.getPaths().remove((layer.getPaths().size() - 1));
											if (brush.type == -3 || brush.type == -1) {
												ClipManager.clipNum--;
												List<StrokeList> strokes = layer.getPaths();
												for (int i = 0; i < strokes.size(); i++) {
													if (strokes.get(i).id == ClipManager.clipNum) {
														strokes.remove(i);
														break;
													}
												}
											}
										}
									}
								}
								LayersManager.redrawAndShowDialog();
							}
						}
					});
					// The first application happens here and repeats redo's logic, adding the
					// stroke list to the selected layer and, for -3 and -1, the tagged Clip or Cut
					// list.
					LayersManager.getSelected().add(strokeList);
					if (brush.type == -3) {
						List<Stroke> clips = new LinkedList<Stroke>();
						for (Stroke s : strokeList.strokes) {
							Stroke stroke2 = new Stroke(new Clip(ClipManager.clipNum), s.attributes);
							clips.add(stroke2);
						}
						StrokeList strs = new StrokeList(clips);
						strs.id = ClipManager.clipNum;
						ClipManager.clipNum++;
						LayersManager.getSelected().addPath(Eraser.softness, strs);

						LayersManager.redraw();
					} else if (brush.type == -1) {
						List<Stroke> clips = new LinkedList<Stroke>();
						for (Stroke s : strokeList.strokes) {
							Stroke stroke2 = new Stroke(new Cut(ClipManager.clipNum), s.attributes);
							clips.add(stroke2);
						}
						StrokeList strs = new StrokeList(clips);
						strs.id = ClipManager.clipNum;
						ClipManager.clipNum++;
						LayersManager.getSelected().addPath(Eraser.softness, strs);

						LayersManager.redraw();
					}
				}
			} else {
				// A guide move records an action whose redo applies the new position and whose
				// undo restores the value captured when the timer fired; ANGULAR and NONE record
				// nothing.
				if (type == X) {
					final int temp1 = py;
					final int temp2 = oldPY;
					ActionManager.add(new Action() {
						@Override
						public void redo() {
							py = temp1;
						}

						@Override
						public void undo() {
							py = temp2;
						}
					});
				} else if (type == Y) {
					final int temp1 = px;
					final int temp2 = oldPX;
					ActionManager.add(new Action() {
						@Override
						public void redo() {
							px = temp1;
						}

						@Override
						public void undo() {
							px = temp2;
						}
					});
				} else if (type == RADIAL) {
					final int temp1 = py;
					final int temp2 = oldPY;
					final int temp3 = px;
					final int temp4 = oldPX;
					ActionManager.add(new Action() {
						@Override
						public void redo() {
							py = temp1;
							px = temp3;
						}

						@Override
						public void undo() {
							py = temp2;
							px = temp4;
						}
					});
				} else if (type == KALEIDOSCOPIC) {
					final int temp1 = py;
					final int temp2 = oldPY;
					final int temp3 = px;
					final int temp4 = oldPX;
					ActionManager.add(new Action() {
						@Override
						public void redo() {
							py = temp1;
							px = temp3;
						}

						@Override
						public void undo() {
							py = temp2;
							px = temp4;
						}
					});
				}
			}
		}
		// Cleared on every path, so the next gesture draws unless a new long press fires.
		Symmetry.adjust = false;
	}

	public static void onMultiDown(int x1, int y1, int x2, int y2) {
		StrictManager.clear();
		ppy = py;
		ppx = px;
		px = (int) (px * Camera.zoom + Camera.tx * Camera.zoom);
		py = (int) (py * Camera.zoom + Camera.ty * Camera.zoom);

		// Only the adjust case returns early here; the type checks do not change the outcome.
		if (Symmetry.type == Symmetry.ANGULAR || Symmetry.type == Symmetry.RADIAL || Symmetry.type == Symmetry.KALEIDOSCOPIC || adjust) {
			if (adjust) {
				if (type == ANGULAR) {
					brush.destroy();
				} else if (type == RADIAL) {
					brush.destroy();
					// Shows the spoke fan so the user sees the sweep change as the fingers spread.
					drawFan = true;
				} else if (type == KALEIDOSCOPIC) {
					brush.destroy();

					// Records the second finger's angle around the pivot, which here is in screen
					// space, and the current rotation as the reference for onMultiMove.
					Line pLine = new Line(px, py, x2, y2);
					pAngle = pLine.getAngle();
					prevAngle = angle;
				}
				// Restored before returning, because the return skips the restore at the end of
				// the method.
				py = ppy;
				px = ppx;

				prevX2 = x2;
				prevY2 = y2;
				return;
			}
		}

		Symmetry.drawBrushes = true;
		Symmetry.prevX = x1;
		Symmetry.prevY = y1;

		Symmetry.prevX2 = x2;
		Symmetry.prevY2 = y2;

		if (Symmetry.type != Symmetry.ANGULAR)
			drawAngle = false;

		if (!Symmetry.drawAngle) {
			// A two-finger gesture outside adjust mode always paints, passing both points to the
			// brush.
			adjust = false;
			brush.onMultiDown(x1, y1, x2, y2);
		}
		Symmetry.draw = true;

		py = ppy;
		px = ppx;
	}

	public static void onMultiMove(int x1, int y1, int x2, int y2) {
		ppy = py;
		ppx = px;
		px = (int) (px * Camera.zoom + Camera.tx * Camera.zoom);
		py = (int) (py * Camera.zoom + Camera.ty * Camera.zoom);

		if (adjust && Symmetry.type == Symmetry.ANGULAR) {
			// The two fingers define the new mirror line, which is then extended to full screen
			// height.
			symLine.init(x1, y1, x2, y2);

			int finalX1 = (int) (symLine.getXfromY(0));
			int finalY1 = (int) symLine.getYfromX(finalX1);
			int finalX2 = (int) (symLine.getXfromY(Camera.screen_h));
			int finalY2 = (int) (symLine.getYfromX(finalX2));

			symLine.init(finalX1, finalY1, finalX2, finalY2);

		} else if (adjust && Symmetry.type == Symmetry.RADIAL) {
			// Spreading the fingers shrinks the sweep: distance d is clamped to at least 200,
			// raised to d·(d/200)^(d/200), and sweep = π·400/d.
			Line line = new Line(x1, y1, x2, y2);
			float distance = line.getLength();

			if (distance < 200) distance = 200;

			double mag = Math.pow(distance / 200, (distance / 200));
			distance *= mag;
			// Example: d=200 gives sweep 2π, a full circle; d=400 gives 400·2² = 1600 and sweep
			// π/4.
			float radius = distance;
			sweep = (float) (Math.PI * (400f / radius));
		} else if (adjust && Symmetry.type == Symmetry.KALEIDOSCOPIC) {
			Line pLine = new Line(px, py, x2, y2);
			// Rotates the kaleidoscope by the change in the second finger's angle since
			// onMultiDown.
			float da = pLine.getAngle() - pAngle;
			angle = prevAngle + da;
		} else {
			adjust = false;
			brush.onMultiMove(x1, y1, x2, y2);
		}

		py = ppy;
		px = ppx;

		Symmetry.prevX = x1;
		Symmetry.prevY = y1;

		Symmetry.prevX2 = x2;
		Symmetry.prevY2 = y2;
	}

	/**
	 * Ends the fan preview and adjust mode before letting the brush finish its two-finger gesture.
	 */
	public static void onMultiUp() {
		StrictManager.clear();
		drawFan = false;
		adjust = false;
		brush.onMultiUp();
	}

	public static synchronized void draw(Canvas canvas) {
		if (drawFan) {
			canvas.drawLine(px, py, prevX, prevY, paint);

			new Line(prevX, prevY, px, py);
			// Spokes 200 px long start at 3π/2, straight up in screen coordinates, and are spaced
			// sweep / rCount apart.
			float a = sweep / rCount;
			float angle = (float) (Math.PI * (3f / 2));

			float mag = 200;

			for (int i = 0; i < rCount; i++) {
				int x = (int) (px + (mag * Math.cos((angle + (i * a)))));
				int y = (int) (py + (mag * Math.sin((angle + (i * a)))));
				canvas.drawLine(px, py, x, y, paint);
			}
		}

		if (type == X) {
			canvas.drawLine(0, py, Camera.canvas_w, py, paint);
		} else if (type == Y) {
			canvas.drawLine(px, 0, px, Camera.canvas_h, paint);
		} else if (type == ANGULAR) {
			canvas.drawLine(symLine.x1, symLine.y1, symLine.x2, symLine.y2, paint);
		} else if (type == RADIAL) {
			canvas.drawLine(px - 10, py, px + 10, py, paint);
			canvas.drawLine(px, py - 10, px, py + 10, paint);

			canvas.drawCircle(px, py, 20, paint);
		} else if (type == KALEIDOSCOPIC) {
			// Draws 2·planes rays of length 2·screen_h, at i·a + angle and halfway between; e.g.
			// planes=6 gives a=60° and a ray every 30°.
			float a = (float) ((Math.PI * 2) / planes);

			for (int i = 0; i < planes; i++) {
				int x = (int) (px + (2 * Camera.screen_h * Math.cos(((i * a) + angle))));
				int y = (int) (py + (2 * Camera.screen_h * Math.sin(((i * a) + angle))));
				canvas.drawLine(px, py, x, y, paint);

				x = (int) (px + (2 * Camera.screen_h * Math.cos(((i * a) + a / 2 + angle))));
				y = (int) (py + (2 * Camera.screen_h * Math.sin(((i * a) + a / 2 + angle))));
				canvas.drawLine(px, py, x, y, paint);
			}
		}

		if (Symmetry.drawBrushes) {
			int index = 0;
			// The brush previews each symmetric copy with its matrix and its index in the list.
			for (Matrix symmetry : getSymmetries(false)) {
				Symmetry.brush.drawSymmetry(canvas, symmetry, index);
				index++;
			}
		}
	}

	public static synchronized void drawCursor(Canvas canvas, int x, int y) {
		if (Symmetry.draw) {
			if (Symmetry.type == Symmetry.X) {
				Symmetry.brush.drawCursor(canvas, x, y);
				// Mirrors y about py as 2·py − y; e.g. py=300 and y=250 put the second cursor at
				// 350.
				Symmetry.brush.drawCursor(canvas, x, (py * 2) - y);
			} else if (Symmetry.type == Symmetry.Y) {
				Symmetry.brush.drawCursor(canvas, x, y);
				Symmetry.brush.drawCursor(canvas, (px * 2) - x, y);
			} else if (Symmetry.type == Symmetry.ANGULAR) {
				Symmetry.brush.drawCursor(canvas, x, y);

				// Drops a perpendicular from the touch onto symLine; the mirror point is the touch
				// plus twice the offset to that foot point.
				float angle = symLine.getAngle();
				int xt = (int) (x + 1000 * Math.cos(angle + Math.PI / 2));
				int yt = (int) (y + 1000 * Math.sin(angle + Math.PI / 2));
				Line line = new Line(x, y, xt, yt);

				Point pt = line.intersectsAt(symLine);
				int xi = (int) pt.x;
				int yi = (int) pt.y;

				int dx = xi - x;
				int dy = yi - y;

				int xs = x + (2 * dx);
				int ys = y + (2 * dy);

				Symmetry.brush.drawCursor(canvas, xs, ys);
			} else if (Symmetry.type == Symmetry.RADIAL) {
				float angle = sweep / rCount;
				int r = (int) Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2));

				Line mLine = new Line(px, py, x, y);
				float mAngle = mLine.getAngle();
				int size = rCount;

				// Copies go forward at +i·step for i=0..size/2 and backward for i=1..maxi−1,
				// giving rCount cursors in total; e.g. rCount=5 gives 3 forward and 2 back.
				for (int i = 0; i < size / 2 + 1; i++) {
					int rPX = (int) (r * Math.cos((i * angle) + mAngle));
					int rPY = (int) (r * Math.sin((i * angle) + mAngle));
					Symmetry.brush.drawCursor(canvas, px + rPX, py + rPY);
				}

				int maxi = size / 2;
				if (size % 2 != 0) maxi++;
				for (int i = 1; i < maxi; i++) {
					int rPX = (int) (r * Math.cos(mAngle - (i * angle)));
					int rPY = (int) (r * Math.sin(mAngle - (i * angle)));
					Symmetry.brush.drawCursor(canvas, px + rPX, py + rPY);
				}

			} else if (Symmetry.type == Symmetry.KALEIDOSCOPIC) {
				Symmetry.brush.drawCursor(canvas, x, y);

				float a = (float) ((Math.PI * 2) / planes);

				int rPX;
				int rPY;

				int pR = (int) Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2));
				Line mLine = new Line(px, py, x, y);
				float pAngle = mLine.getAngle();

				// Rotated copies at each multiple of 2π/planes; i=0 lands on the touch point
				// itself.
				for (int i = 0; i < planes; i++) {
					rPX = (int) (pR * Math.cos((i * a) + pAngle));
					rPY = (int) (pR * Math.sin((i * a) + pAngle));
					Symmetry.brush.drawCursor(canvas, px + rPX, py + rPY);
				}

				// A local line that hides the static symLine; if pAngle falls in no sector in the
				// loop's range it stays null and only rotated copies are drawn.
				Line symLine = null;

				for (int i = 0; i < planes + 1; i++) {
					if (pAngle >= (i * a) - a / 2 && pAngle < (i * a) + a / 2) {
						int x2 = (int) (px + 1000 * Math.cos(angle + a));
						int y2 = (int) (py + 1000 * Math.sin(angle + a));
						symLine = new Line(px, py, x2, y2);
						break;
					}
				}

				if (symLine != null) {
					// Reflects the touch angle across the line at angle + a, then draws that
					// mirrored point rotated into each sector.
					pAngle = symLine.getAngle() - pAngle + angle;

					for (int i = planes; i < planes * 2; i++) {
						rPX = (int) (pR * Math.cos((i * a) + pAngle));
						rPY = (int) (pR * Math.sin((i * a) + pAngle));
						Symmetry.brush.drawCursor(canvas, px + rPX, py + rPY);
					}
				}
			} else {
				Symmetry.brush.drawCursor(canvas, x, y);
			}
		}
	}

	/**
	 * Keeps the passed Line object itself, extends it across the screen height and stores its b
	 * value in py, as onMove does.
	 */
	public static void setAngleSymmetry(Line sym) {
		symLine = sym;

		int x1 = (int) (symLine.getXfromY(0));
		int y1 = (int) symLine.getYfromX(x1);
		int x2 = (int) (symLine.getXfromY(Camera.screen_h));
		int y2 = (int) (symLine.getYfromX(x2));

		symLine.init(x1, y1, x2, y2);
		py = (int) symLine.b;
	}

	/**
	 * Moves the brush and the guide with a canvas gesture; the pivot types map px/py through the
	 * matrix, and the kaleidoscope also adds Camera.deg to its rotation.
	 */
	public static synchronized void transform(Matrix matrix) {
		StrictManager.clear();
		brush.transform(matrix);
		BrushManager.transform(Camera.zoom);
		if (type == Symmetry.NONE) {
		} else if (type == Symmetry.RADIAL) {
			float mPoint[] = new float[] { px, py };
			matrix.mapPoints(mPoint);
			px = (int) mPoint[0];
			py = (int) mPoint[1];
		} else if (type == Symmetry.KALEIDOSCOPIC) {
			float mPoint[] = new float[] { px, py };
			matrix.mapPoints(mPoint);
			px = (int) mPoint[0];
			py = (int) mPoint[1];
			angle += Math.toRadians(Camera.deg);
		} else {
			// Line guides are rebuilt as endpoints, mapped through the matrix and reclassified by
			// angle. The test is exact, so only exactly 0/180 or 90/270 degrees gives X or Y;
			// anything else becomes ANGULAR.
			if (type == Symmetry.X) {
				symLine = new Line(0, py, Camera.screen_w, py);
			} else if (type == Symmetry.Y) {
				symLine = new Line(px, 0, px, Camera.screen_h);
			}
			float mPoint[] = new float[] { symLine.x1, symLine.y1, symLine.x2, symLine.y2 };
			matrix.mapPoints(mPoint);
			Line line = new Line(mPoint[0], mPoint[1], mPoint[2], mPoint[3]);
			float ang = (float) Math.toDegrees(line.getAngle());

			if (ang == 0 || ang == 180) {
				type = Symmetry.X;
				py = (int) (line.y1);
			} else if (ang == 90 || ang == 270) {
				type = Symmetry.Y;
				px = (int) (line.x1);
			} else {
				type = Symmetry.ANGULAR;
				setAngleSymmetry(line);
			}
		}
	}

	/**
	 * Inverse of the screen conversion, putting the pivot at the screen centre; e.g. tx=-100,
	 * zoom=2, screen_w=800 give px=300, and (300−100)·2 = 400.
	 */
	public static void center() {
		px = (int) (-Camera.tx + (Camera.screen_w / 2) * 1 / Camera.zoom);
		py = (int) (-Camera.ty + (Camera.screen_h / 2) * 1 / Camera.zoom);
	}

	public static List<Matrix> getSymmetries(boolean transform) {
		List<Matrix> matrices = new LinkedList<Matrix>();
		// With transform set, the pivot and line endpoints are mapped through
		// Camera.getReverseMatrix first, as onUp needs for final strokes; draw passes false and
		// uses the values as stored.
		float[] vals = new float[] { px, py, symLine.x1, symLine.y1, symLine.x2, symLine.y2 };

		if (transform) {
			Matrix matrix = Camera.getReverseMatrix();
			matrix.mapPoints(vals);
		}

		float tpx = vals[0];
		float tpy = vals[1];

		Line tSymline = new Line(vals[2], vals[3], vals[4], vals[5]);
		if (type == Symmetry.X) {
			matrices.add(new Matrix());
			Matrix sym = new Matrix();
			// X gives identity plus a flip of y about the pivot; Y flips x instead.
			sym.setScale(1, -1, tpx, tpy);
			matrices.add(sym);
		} else if (type == Symmetry.Y) {
			matrices.add(new Matrix());
			Matrix sym = new Matrix();
			sym.setScale(-1, 1, tpx, tpy);
			matrices.add(sym);
		} else if (type == Symmetry.ANGULAR) {
			matrices.add(new Matrix());
			float angle = tSymline.getAngle();

			Matrix sym = new Matrix();
			Point a = new Point(tSymline.x1, tSymline.y1);
			Point b = new Point(tSymline.x2, tSymline.y2);
			Point c1 = new Point((float) (tSymline.x2 + (1000 * Math.cos(angle + Math.PI / 2))), (float) (tSymline.y2 + (1000 * Math.sin(angle + Math.PI / 2))));
			Point c2 = new Point((float) (tSymline.x2 + (1000 * Math.cos(angle - Math.PI / 2))), (float) (tSymline.y2 + (1000 * Math.sin(angle - Math.PI / 2))));
			Point d1 = new Point((float) (tSymline.x1 + (1000 * Math.cos(angle + Math.PI / 2))), (float) (tSymline.y1 + (1000 * Math.sin(angle + Math.PI / 2))));
			Point d2 = new Point((float) (tSymline.x1 + (1000 * Math.cos(angle - Math.PI / 2))), (float) (tSymline.y1 + (1000 * Math.sin(angle - Math.PI / 2))));

			// A and B on the line stay fixed while points 1000 px to one side map to the matching
			// points on the other side, so setPolyToPoly yields the reflection across the line.
			float[] src = new float[] { a.x, a.y, b.x, b.y, c1.x, c1.y, d1.x, d1.y };
			float[] dst = new float[] { a.x, a.y, b.x, b.y, c2.x, c2.y, d2.x, d2.y };

			sym.setPolyToPoly(src, 0, dst, 0, 4);
			matrices.add(sym);
		} else if (type == Symmetry.RADIAL) {
			float angle = sweep / rCount;
			int i = (int) Math.sqrt(Math.pow(prevX - tpx, 2) + Math.pow(prevY - tpy, 2));

			float mAngle = 0;
			int size = rCount;

			// Same forward and backward order as the radial cursors, so draw's preview index i
			// matches cursor i; the first matrix is a zero rotation.
			for (int i1 = 0; i1 < size / 2 + 1; i1++) {
				float ang = (mAngle + (i1 * angle));

				Matrix sym = new Matrix();
				sym.setRotate((float) Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}

			int maxi = size / 2;
			if (size % 2 != 0) maxi++;
			for (int i1 = 1; i1 < maxi; i1++) {
				float ang = (mAngle - (i1 * angle));

				Matrix sym = new Matrix();
				sym.setRotate((float) Math.toDegrees(ang), tpx, tpy);
				matrices.add(sym);
			}

		} else if (type == Symmetry.KALEIDOSCOPIC) {
			float a = (float) ((Math.PI * 2) / planes);
			float pAngle = 0;
			// planes rotations about the pivot at multiples of 2π/planes, without the
			// kaleidoscope's own rotation.
			for (int i = 0; i < planes; i++) {
				float ang = (pAngle + (i * a));
				Matrix sym = new Matrix();
				sym.setRotate((float) Math.toDegrees(ang), tpx, tpy);

				matrices.add(sym);
			}

			Line mLine = null;

			// pAngle is 0 here, so the first iteration matches whenever planes is positive,
			// building the reference line at angle + a.
			for (int i = 0; i < planes + 1; i++) {
				if (pAngle >= (i * a) - a / 2 && pAngle < (i * a) + a / 2) {
					int x2 = (int) (tpx + 1000 * Math.cos(angle + a));
					int y2 = (int) (tpy + 1000 * Math.sin(angle + a));
					mLine = new Line(tpx, tpy, x2, y2);
					break;
				}
			}

			float o = a / 2;

			if (mLine != null) {
				pAngle = mLine.getAngle() - pAngle + angle;

				// Mirrored copies flip x about the pivot, then rotate by i·a + pAngle + a/2,
				// adding planes more matrices for 2·planes in total.
				for (int i = planes; i < planes * 2; i++) {
					float ang = ((i * a) + pAngle + o);
					Matrix sym = new Matrix();

					sym.setScale(-1, 1, tpx, tpy);
					sym.postRotate((float) Math.toDegrees(ang), tpx, tpy);

					matrices.add(sym);
				}
			}
		} else {
			// NONE leaves only the identity, so onUp keeps the single original stroke.
			matrices.add(new Matrix());
		}

		return matrices;
	}
}
