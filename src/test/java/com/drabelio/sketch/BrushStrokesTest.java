package com.drabelio.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.dalvetec.idfree.Main;
import com.dalvetec.idfree.R;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.brushes.Transformer;
import com.drabelio.sketch.views.MainView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Each brush kind drawn by touch on the drawing screen: MainView.onTouchEvent → Desk → Symmetry →
 * BrushManager.brush, into the selected layer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushStrokesTest {

	private static final String PROJECT = "brushes";

	/**
	 * The kind picked (16 the unsmoothed pen line; -3 the eraser and -1 the knife, each over a
	 * Simple stroke), the stroke types the layer then holds, and those its text form reads back:
	 * the type each brush writes ("" when it writes nothing). The text form is not checked for the
	 * Stamper, whose stamp layer is split at its 'S' marks.
	 */
	private static final Object[][] KINDS = {
			{ 0, "0", "0" }, { 1, "1", "1" }, { 16, "1", "1" }, { 2, "2", "2" }, { 3, "3", "3" },
			{ 4, "4", "4" }, { 5, "5", "5" }, { 6, "6", null }, { 7, "4", "4" }, { 8, "8", "8" },
			{ 12, "12", "12" }, { 13, "13", "13" }, { 14, "14", "14" }, { 15, "15", "" },
			{ 17, "17", "1" }, { 18, "18", "" }, { -3, "-4 0 -3", "-4 0 -3" }, { -1, "-2 0 -1", "-4 0 -3" } };

	private ActivityController<Main> main;
	private MainView view;
	/** The picture under an eraser or knife stroke. */
	private Bitmap base;

	@Rule
	public ErrorCollector errors = new ErrorCollector();

	/**
	 * A blank project opened on the drawing screen, up to its first frame, as ProjectManager's
	 * New → BLANK starts it.
	 */
	@Before
	public void open() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PREF_PROJECT_NAME", PROJECT).commit();
		LayersManager.loadType = LayersManager.BLANK;
		// as in a fresh process: no layers, and the bitmaps made at this screen's size
		LayersManager.layers.clear();
		LayersManager.image = null;
		main = Robolectric.buildActivity(Main.class, new Intent()).setup();
		view = (MainView) main.get().findViewById(R.id.main_view);
		view.onDraw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
		// A template for the shape roller, warper and sprayer, as CustomShapeDialog would set.
		PathManager.constructAndSetPath(PathManager.CIRCLE);
	}

	@After
	public void close() {
		main.pause().stop().destroy();
	}

	/** Every kind changes the selected layer's pixels and leaves its strokes there. */
	@Test
	public void eachKindPaintsTheSelectedLayer() {
		each(kind -> {
			int code = (Integer) kind[0];
			int before = draw(code);
			int after = ink(LayersManager.image);
			// but the Blender, which paints nothing: its draw and redraw are empty
			assertTrue(before + " -> " + after, code < 0 ? after < before - 500 : code == 13 || after > 500);
			assertEquals(kind[1], types());
		});
	}

	/** Undo takes the stroke's pixels away and redo brings them back. */
	@Test
	public void undoAndRedoEachKind() {
		each(kind -> {
			int code = (Integer) kind[0];
			draw(code);
			Bitmap drawn = copy();
			Container.handler.sendEmptyMessage(51);
			settle();
			assertEquals("undone", code < 0 ? "0" : "", types());
			assertTrue("undone", code < 0 ? same(base, LayersManager.image) : ink(LayersManager.image) == 0);
			Container.handler.sendEmptyMessage(56);
			settle();
			assertEquals("redone", kind[1], types());
			assertTrue("redone", same(drawn, LayersManager.image));
		});
	}

	/** A saved project opened again holds the same strokes and pixels. */
	@Test
	public void eachKindSurvivesTheProjectFile() {
		each(kind -> {
			draw((Integer) kind[0]);
			Bitmap drawn = copy();
			LayersManager.saveProject(PROJECT, true);
			Main.projectName = PROJECT;
			Main.fileName = FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + PROJECT, false)[0];
			LayersManager.loadType = LayersManager.DESIGN;
			LayersManager.load();
			settle();
			assertEquals(kind[1], types());
			assertTrue(same(drawn, LayersManager.image));
		});
	}

	/**
	 * The legacy text project (.proj) read back: the types its brushes write, and the pixels, but
	 * for the knife, which comes back as an eraser.
	 */
	@Test
	public void eachKindSurvivesTheTextForm() {
		each(kind -> {
			if (kind[2] == null) {
				return;
			}
			draw((Integer) kind[0]);
			Bitmap drawn = copy();
			LayersManager.save(main.get(), PROJECT);
			Main.projectName = PROJECT;
			LayersManager.loadType = LayersManager.PROJ;
			LayersManager.load();
			settle();
			assertEquals(kind[2], types());
			assertTrue("".equals(kind[2]) || (Integer) kind[0] == -1 || same(drawn, LayersManager.image));
		});
	}

	/** Two fingers closing from 200 px apart to 100 px in one move halve the layer. */
	@Test
	public void aPinchToHalfTheSpacingHalvesTheLayer() throws Exception {
		draw(0);
		Layer layer = LayersManager.getSelected();
		RectF before = new RectF(), after = new RectF();
		layer.computeBounds(before, false);
		try {
			Transformer.onDown(100, 150);
			Transformer.onMultiDown(100, 150, 300, 150);
			Transformer.onMultiMove(layer, 150, 150, 250, 150);
			layer.computeBounds(after, false);
			assertEquals(before.width() / 2, after.width(), 2);
		} finally {
			// the gesture's scale is static and outlives a test
			ReflectionHelpers.setStaticField(Transformer.class, "zoom", 1f);
		}
	}

	/**
	 * A tap on the symmetry axis leaves the axis alone: the stroke after it is drawn and mirrored,
	 * beside the tap's dot and its mirror.
	 */
	@Test
	public void aStrokeAfterATapOnTheAxisDraws() throws Exception {
		int py = Symmetry.py;
		try {
			pick(0);
			Symmetry.type = Symmetry.X;
			Symmetry.py = 200;
			touch(100, 200);
			// past the axis's long-press time
			Thread.sleep(800);
			idle();
			touch(60, 100, 260, 260);
			settle();
			assertEquals("0 0 0 0", types());
		} finally {
			Symmetry.type = Symmetry.NONE;
			Symmetry.py = py;
		}
	}

	interface Check {
		void run(Object[] kind) throws Exception;
	}

	/** Runs the check for every kind, reporting each failing kind. */
	private void each(Check check) {
		for (final Object[] kind : KINDS) {
			errors.checkSucceeds(() -> {
				try {
					check.run(kind);
				} catch (Throwable e) {
					throw new AssertionError("kind " + kind[0] + ": " + e, e);
				}
				return null;
			});
		}
	}


	/**
	 * Clears the canvas, picks the kind and draws its stroke. Returns the ink before the kind's own
	 * stroke (the Simple stroke under an eraser or knife).
	 */
	private int draw(int code) throws InterruptedException {
		view.reset();
		ActionManager.destroy();
		settle();
		if (code < 0) {
			draw(0);
			base = copy();
			Container.handler.sendEmptyMessage(code == -3 ? 52 : 54);
			idle();
			int before = ink(LayersManager.image);
			if (code == -3) {
				touch(60, 100, 160, 180);
			} else {
				touch(120, 130, 200, 130, 200, 230, 120, 230, 120, 135);
			}
			settle();
			return before;
		}
		if (code == 8) {
			Container.handler.sendEmptyMessage(63);
			Container.handler.sendEmptyMessage(76);
			idle();
		} else {
			if (code == 6) {
				// the first stamp of the stamper's brush options
				StampManager.constructAndSetStamp(StampManager.CIRCLE);
			}
			pick(code);
		}
		touch(60, 100, 260, 260);
		if (code == 1 || code == 16) {
			// tapping the pen's head finishes the path
			touch(260, 260);
		} else if (code == 3) {
			// a third corner, then a long press on a corner closes the polygon
			touch(60, 300);
			hold(60, 100);
		}
		settle();
		return 0;
	}

	/** What the brush picker and its listener in ColorButton do with the picked type. */
	private static void pick(int type) {
		BrushManager.type = type;
		if (type == 1) {
			BrushManager.strictSmooth = true;
		}
		if (type == 16) {
			BrushManager.strictSmooth = false;
			BrushManager.type = 1;
		}
		MainView.mode = MainView.MODE_DRAW;
		PaintManager.create();
		BrushManager.create();
		Symmetry.init();
	}

	/** One finger along the given points (a tap for one point). */
	private void touch(int... xy) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			for (int j = 1; j <= 8; j++) {
				float x = xy[i - 2] + (xy[i] - xy[i - 2]) * j / 8f, y = xy[i - 1] + (xy[i + 1] - xy[i - 1]) * j / 8f;
				view.onTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, x, y, 0));
			}
		}
		view.onTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		idle();
	}

	/** A press held past the long-press time. */
	private void hold(int x, int y) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(1300);
		view.onTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Waits for a redraw thread (undo, redo), then runs the messages it sent. */
	private static void settle() throws InterruptedException {
		idle();
		while (LayersManager.redrawing) {
			Thread.sleep(5);
		}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The selected layer's stroke types, list by list. */
	private static String types() {
		StringBuilder s = new StringBuilder();
		for (StrokeList list : LayersManager.getSelected().getPaths()) {
			for (Stroke stroke : list.strokes) {
				s.append(s.length() == 0 ? "" : " ").append(stroke == null ? "null" : "" + stroke.brush.type);
			}
		}
		return s.toString();
	}

	private static Bitmap copy() {
		return LayersManager.image.copy(Bitmap.Config.ARGB_8888, false);
	}

	private static int ink(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				n += (b.getPixel(x, y) >>> 24) > 0 ? 1 : 0;
			}
		}
		return n;
	}

	/** The same picture, give or take a few edge pixels. */
	private static boolean same(Bitmap a, Bitmap b) {
		int diff = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				diff += Math.abs((a.getPixel(x, y) >>> 24) - (b.getPixel(x, y) >>> 24)) > 64 ? 1 : 0;
			}
		}
		return diff <= ink(a) / 20;
	}
}
