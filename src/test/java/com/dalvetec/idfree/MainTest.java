package com.dalvetec.idfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.ColorButton;
import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StrokeList;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.SwatchManager;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.brushes.Hand;
import com.drabelio.sketch.brushes.LineGuide;
import com.drabelio.sketch.brushes.PerceptionTransformer;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.Stamper;
import com.drabelio.sketch.brushes.StrictLine;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.MainView;
import com.drabelio.sketch.views.SquareColorPicker;
import com.drabelio.sketch.views.SymmetryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The drawing screen's jobs, each reached the way a user reaches it: through the project list,
 * touches on MainView and the codes the menus send. Every test starts in a new blank project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	private ActivityController<ProjectManager> projects;
	private ActivityController<Main> main;

	@Before
	public void setUp() {
		// the drawing state is static and outlives a test; a fresh process has no symmetry
		// and no snapping to ends or paths
		Symmetry.type = Symmetry.NONE;
		GuideLines.snapToEnds = GuideLines.snapToPaths = false;
		projects = Robolectric.buildActivity(ProjectManager.class).setup();
		main = Start.openBlank(projects);
	}

	/** The stroke of every test, from (60, 100) to (260, 200); (160, 150) lies on it. */
	private void stroke() {
		Start.stroke(main.get(), 60, 100, 260, 200);
	}

	/** A fresh frame of the drawing screen. */
	private Bitmap frame() {
		MainView view = Start.view(main.get());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Start.frame(view, new Canvas(bitmap));
		return bitmap;
	}

	/** A pixel of a fresh frame of the drawing screen. */
	private int pixel(int x, int y) {
		return frame().getPixel(x, y);
	}

	/** Layers (58), then the item of the top layer's menu. */
	private void layerOption(int item) {
		Start.send(58);
		((LinearLayout) main.get().findViewById(R.id.layer_list)).getChildAt(0).performClick();
		choose(item);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The shown dialog holding the view id (a progress dialog may have opened after it). */
	private static Dialog dialog(int id) {
		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			if(dialog.isShowing() && dialog.findViewById(id) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static boolean red(int color) {
		return Color.red(color) > 200 && Color.green(color) < 100 && Color.blue(color) < 100;
	}

	private static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		Start.idle();
	}

	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle();
	}

	/** Runs an Options (69) item that exports, and returns the file its thread announces. */
	private static File export(int item) throws InterruptedException {
		ShadowToast.reset();
		Start.send(69);
		choose(item);
		return saved();
	}

	/** Waits (at most 30 s) for the "Saved to" toast an export shows when its thread is done. */
	private static File saved() throws InterruptedException {
		for(int i = 0; i < 3000 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			Start.idle();
		}
		return new File(ShadowToast.getTextOfLatestToast().substring("Saved to ".length()));
	}

	@Test
	public void blankProjectStrokeLandsInLayerAndSavedFile() throws Exception {
		assertEquals(1, LayersManager.layers.size());
		assertTrue(LayersManager.getSelected().isEmpty());
		assertTrue(LayersManager.bounds != null);

		stroke();
		assertEquals(1, LayersManager.getSelected().size());
		assertEquals(Color.RED, pixel(160, 150));

		Start.leave(projects, main);
		String[] files = FileManager.getFiles2(FileManager.DESIGN_PROJECTS + File.separator + Main.projectName, false);
		assertEquals(1, files.length);
		LayersManager.loadProject(Main.projectName, files[0]);
		assertEquals(1, LayersManager.getSelected().size());
	}

	/** Back to the project list, then Open on the first project, as in a new process. */
	private void reopen() {
		Start.leave(projects, main);
		LayersManager.layers.clear();

		((GridView) projects.get().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		choose(0);
		main = Start.start(projects);
	}

	@Test
	public void openedProjectShowsWhatWasSaved() {
		stroke();
		reopen();
		assertEquals(1, LayersManager.getSelected().size());
		assertEquals(Color.RED, pixel(160, 150));
	}

	@Test
	public void lastImageAppearsAfterLeaving() {
		assertEquals(View.GONE, projects.get().findViewById(R.id.last_image).getVisibility());
		stroke();
		Start.leave(projects, main);
		assertEquals(View.VISIBLE, projects.get().findViewById(R.id.last_image).getVisibility());
	}

	@Test
	public void undoAndRedo() {
		stroke();
		Start.send(51);
		assertTrue(LayersManager.getSelected().isEmpty());
		assertEquals(Color.WHITE, pixel(160, 150));
		Start.send(56);
		assertEquals(1, LayersManager.getSelected().size());
		assertEquals(Color.RED, pixel(160, 150));
	}

	@Test
	public void anOpenedBlankProjectStartsWithoutTheLastOnesHistory() {
		stroke();
		stroke();
		Start.leave(projects, main);
		main = Start.openBlank(projects);
		stroke();
		for(int what : new int[] {51, 51, 51, 56, 56, 56}) {
			Start.send(what);
		}
		assertEquals(1, LayersManager.getSelected().size());
	}

	@Test
	public void aSizeThatDoesNotParseKeepsTheShownSize() {
		Start.leave(projects, main);
		// a fresh process has no stored size
		LayersManager.imageW = LayersManager.imageH = 0;
		projects.get().findViewById(R.id.new_image).performClick();
		choose(0);
		main = Start.start(projects);
		EditText height = (EditText) shadowOf(dialog()).getView().findViewById(R.id.size_height);
		int shown = Integer.parseInt(height.getText().toString());
		height.setText("18O");
		ok();
		assertTrue(shown > 0);
		assertEquals(shown, LayersManager.imageH);
		assertEquals(shown, LayersManager.bounds.height(), 1);
	}

	/** A lasso around the stroke of every test. */
	private void lasso() {
		Start.stroke(main.get(), 40, 80, 280, 80, 280, 220, 40, 220, 40, 80);
	}

	/** A sweep out of the colour button, up and to the right. */
	private void colourSweep() {
		RectF button = ReflectionHelpers.getField(ReflectionHelpers.getField(Start.view(main.get()), "colorBtn"), "bounds");
		Start.stroke(main.get(), (int) button.centerX(), (int) button.centerY(), (int) button.centerX() + 120, (int) button.centerY() - 120);
	}

	@Test
	public void selectModeKeepsSelectingAfterAColourSweepAndPaintsAgainOn66() {
		stroke();
		Start.send(62);
		lasso();
		assertFalse(Selection.isEmpty());
		colourSweep();
		lasso();
		assertEquals(1, LayersManager.getSelected().getPaths().size());
		assertFalse(Selection.isEmpty());
		Start.send(66);
		stroke();
		assertEquals(2, LayersManager.getSelected().getPaths().size());
	}

	@Test
	public void leftInSelectModeTheReopenedProjectPaints() {
		stroke();
		Start.send(62);
		lasso();
		// the same process: the layers are still loaded when the project opens
		Start.leave(projects, main);
		((GridView) projects.get().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		choose(0);
		main = Start.start(projects);
		Start.stroke(main.get(), 60, 300, 260, 400);
		assertEquals(2, LayersManager.getSelected().getPaths().size());
	}

	@Test
	public void aColourSweepInSelectModeDoesNotCarryTheSelectorToANewProject() {
		Start.send(62);
		colourSweep();
		Start.leave(projects, main);
		main = Start.openBlank(projects);
		stroke();
		assertEquals(1, LayersManager.getSelected().getPaths().size());
	}

	@Test
	public void eraserAndKnifeRemoveTheStroke() {
		stroke();
		Start.send(52);
		stroke();
		assertEquals(MainView.MODE_ERASE, MainView.mode);
		assertEquals(Color.WHITE, pixel(160, 150));

		Start.send(51);
		assertEquals(Color.RED, pixel(160, 150));
		Start.send(54);
		// a knife outline around the middle of the stroke
		Start.stroke(main.get(), 120, 110, 200, 110, 200, 190, 120, 190, 120, 110);
		assertEquals(Color.WHITE, pixel(160, 150));
		assertTrue(red(pixel(70, 105)));
	}

	@Test
	public void erasingAfterTheLayersKeepsTheDrawingColour() {
		Start.send(58);
		Start.send(52);
		Start.send(66);
		assertEquals(Color.RED, ColorButton.paint.getColor());
	}

	@Test
	public void lineGuideToggles() {
		Start.send(64);
		assertTrue(LineGuide.active);
		Start.send(64);
		assertFalse(LineGuide.active);
	}

	@Test
	public void snapOffLeavesAStrokeWhereItWasDrawnNearALineGuide() {
		Start.send(64);
		Start.send(57);
		((ToggleButton) dialog(R.id.snap_toggle).findViewById(R.id.snap_toggle)).setChecked(false);
		stroke();
		assertTrue(red(pixel(160, 150)));
	}

	@Test
	public void tapInShapeModeThenAStrokeSnappingToEndsAndPaths() {
		// the tap stores a stroke with an empty path
		Start.send(63);
		Start.stroke(main.get(), 100, 300);
		Start.send(66);
		Start.send(57);
		Dialog brush = dialog(R.id.snap_toggle);
		((ToggleButton) brush.findViewById(R.id.snap_ends_toggle)).setChecked(true);
		((ToggleButton) brush.findViewById(R.id.snap_path_toggle)).setChecked(true);
		stroke();
		assertTrue(red(pixel(160, 150)));
	}

	@Test
	public void colourDialogSetsTheNextStrokesColour() {
		Start.send(98);
		Dialog colors = dialog(R.id.color_picker);
		((SquareColorPicker) colors.findViewById(R.id.color_picker)).update(Color.BLUE);
		colors.dismiss();
		Start.idle();
		stroke();
		assertEquals(Color.BLUE, pixel(160, 150));
	}

	@Test
	public void swatchReplaceAllTakesThePickedColour() {
		stroke();
		Start.send(98);
		Dialog colors = dialog(R.id.color_picker);
		colors.findViewById(R.id.swatch_add).performClick();
		((SquareColorPicker) colors.findViewById(R.id.color_picker)).update(Color.BLUE);
		// a long press on the red swatch → Replace All Colors in Project
		((ViewGroup) ((ViewGroup) colors.findViewById(R.id.swatch_container)).getChildAt(0)).getChildAt(0).performLongClick();
		choose(1);
		assertTrue(SwatchManager.getCurrentSwatch().has(Color.BLUE));
		assertEquals(Color.BLUE, pixel(160, 150));
	}

	/** Style (23) → FILL EFFECT → an effect; the effect's dialog, if one opens, is closed. */
	private static void fillEffect(int effect) {
		Start.send(23);
		choose(3);
		choose(effect);
		if(effect != PaintManager.SPECIAL_NONE) {
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Start.idle();
		}
	}

	/** The effect on the paint of the newest stroke. */
	private static int lastEffect() {
		java.util.List<StrokeList> paths = LayersManager.getSelected().getPaths();
		return paths.get(paths.size() - 1).strokes.get(0).attributes.style.paints.get(0).special;
	}

	@Test
	public void styleWithAnEffectChangesTheNextStroke() {
		stroke();
		// (155, 162) lies 3 px beside the edge of the 20 px stroke
		assertEquals(Color.WHITE, pixel(155, 162));
		Start.send(51);
		fillEffect(PaintManager.SPECIAL_BLUR);
		stroke();
		assertEquals(PaintManager.SPECIAL_BLUR, lastEffect());
		assertNotEquals(Color.WHITE, pixel(155, 162));
	}

	@Test
	public void shadowColourStaysWhenItsEditorOpensAgain() {
		Start.send(23);
		choose(3);
		choose(PaintManager.SPECIAL_SHADOW);
		Dialog shadow = dialog(R.id.shadow_color_button);
		shadow.findViewById(R.id.shadow_color_button).performClick();
		Start.idle();
		Dialog colors = dialog(R.id.color_picker);
		((SquareColorPicker) colors.findViewById(R.id.color_picker)).update(Color.GREEN);
		colors.dismiss();
		shadow.dismiss();
		Start.idle();
		fillEffect(PaintManager.SPECIAL_SHADOW);
		assertEquals(Color.GREEN, PaintManager.shadowColor);
	}

	/** Picks the first entry of the shown browser's grid. */
	private static void pickFirst() {
		((GridView) dialog(R.id.grid).findViewById(R.id.grid)).performItemClick(null, 0, 0);
		Start.idle();
	}

	@Test
	public void savedStyleLoadsBack() {
		fillEffect(PaintManager.SPECIAL_BLUR);
		Start.send(23);
		choose(7);
		((EditText) shadowOf(dialog()).getView()).setText("soft");
		ok();
		fillEffect(PaintManager.SPECIAL_NONE);
		assertEquals(PaintManager.SPECIAL_NONE, StyleManager.style.paints.get(0).special);
		Start.send(23);
		choose(6);
		pickFirst();
		stroke();
		assertEquals(PaintManager.SPECIAL_BLUR, lastEffect());
	}

	@Test
	public void strokeColourFollowsTheFillAndAStrokeThenFillStrokeIsOpaque() {
		int order = StyleManager.order;
		try {
			// FILL THEN STROKE: the relative stroke colour is the same on a second setColor
			Start.send(23);
			choose(0);
			choose(2);
			Style style = new Style();
			style.set(StyleManager.style);
			style.setColor(Color.BLUE);
			int first = style.paints.get(1).getColor();
			style.setColor(Color.BLUE);
			assertEquals(first, style.paints.get(1).getColor());
			// STROKE THEN FILL: the stroke, paint 0, stays opaque
			Start.send(23);
			choose(0);
			choose(3);
			assertEquals(255, Color.alpha(StyleManager.style.paints.get(0).getColor()));
		} finally {
			StyleManager.order = order;
			PaintManager.create();
		}
	}

	@Test
	public void strokeSizeAndEffectsSurviveARoundTripThroughTheStyle() {
		float sizeMul = BrushManager.sizeMul, strokeSize = StyleManager.strokeSize;
		int order = StyleManager.order, special = PaintManager.special;
		try {
			// zoomed in twice: the size goes through create, explode and create unchanged
			BrushManager.sizeMul = 2;
			StyleManager.strokeSize = 3;
			StyleManager.create();
			StyleManager.explode();
			StyleManager.create();
			assertEquals(6, StyleManager.style.strokeSize, 0.001f);
			BrushManager.sizeMul = sizeMul;
			StyleManager.strokeSize = strokeSize;
			// a STROKE THEN FILL style with a blurred fill, saved and loaded back
			Start.send(23);
			choose(0);
			choose(3);
			fillEffect(PaintManager.SPECIAL_BLUR);
			Start.send(23);
			choose(7);
			((EditText) shadowOf(dialog()).getView()).setText("stf");
			ok();
			fillEffect(PaintManager.SPECIAL_NONE);
			Start.send(23);
			choose(0);
			choose(0);
			Start.send(23);
			choose(6);
			pickFirst();
			assertEquals(PaintManager.SPECIAL_BLUR, PaintManager.special);
			assertEquals(PaintManager.SPECIAL_NONE, PaintManager.special2);
		} finally {
			BrushManager.sizeMul = sizeMul;
			StyleManager.strokeSize = strokeSize;
			StyleManager.order = order;
			PaintManager.special = special;
			PaintManager.create();
		}
	}

	@Test
	public void exportsWriteTheirFiles() throws Exception {
		stroke();
		// JPEG, SVG, export to the painting app, painter project
		for(int item : new int[] {1, 4, 5, 6}) {
			File file = export(item);
			assertTrue(file + " written", file.length() > 0);
		}
		// the full-version PNG and HD exports, called from behind the lock
		for(int type : new int[] {Main.PNG, Main.HD}) {
			ShadowToast.reset();
			main.get().export(type);
			assertTrue(saved().length() > 0);
		}
	}

	@Test
	public void aJpegExportThatCannotBeWrittenSaysSo() throws Exception {
		stroke();
		// a plain file where the Paintings folder should be
		File paintings = FileManager.getFileObject("Paintings", "");
		FileManager.delete("Paintings", "");
		try {
			new FileOutputStream(paintings).close();
			ShadowToast.reset();
			Start.send(69);
			choose(1);
			for(int i = 0; i < 3000 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Thread.sleep(10);
				Start.idle();
			}
			assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
		} finally {
			paintings.delete();
		}
	}

	@Test
	public void lockedItemsShowTheUpgradeDialog() {
		// PNG, HD, share, upload, online gallery
		for(int item : new int[] {2, 3, 7, 8, 9}) {
			Start.send(69);
			choose(item);
			assertEquals("Get Full Version", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			dialog().dismiss();
		}
	}

	@Test
	public void savedStampAndShapeLoadBackAndDraw() {
		stroke();
		RectF drawn = new RectF();
		LayersManager.getSelected().computeBounds(drawn, false);
		Start.send(69);
		choose(10);
		((EditText) shadowOf(dialog()).getView()).setText("star");
		ok();
		assertTrue(FileManager.fileExists("Stamps", "star.stamp2"));
		Start.send(69);
		choose(11);
		((EditText) shadowOf(dialog()).getView()).setText("star");
		ok();
		assertTrue(FileManager.fileExists("Paths", "star.shape"));
		Start.send(51);
		assertEquals(Color.WHITE, pixel(160, 150));

		// Images → STAMPS → star; a drag from the stamp's centre sizes it, here to about half
		Start.send(60);
		choose(3);
		pickFirst();
		assertEquals("star.stamp2", BrushManager.stampPath);
		assertTrue(BrushManager.brush instanceof Stamper);
		Start.stroke(main.get(), 160, 150, 260, 150);
		// on the half-size slanted line, off the drag
		assertTrue(red(pixel(130, 135)));
		Start.send(51);

		// Shapes → custom → star, flipped horizontally in the edit dialog it opens
		Start.send(63);
		Start.send(78);
		pickFirst();
		AlertDialog edit = (AlertDialog) dialog(R.id.shape_view);
		((ToggleButton) edit.findViewById(R.id.fliph_toggle)).setChecked(true);
		edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Start.idle();
		assertEquals(8, BrushManager.type);
		assertEquals(Shape.CUSTOM, Shape.shapeType);
		RectF loaded = new RectF();
		PathManager.path.computeBounds(loaded, false);
		assertEquals(drawn.width(), loaded.width(), 1);
		assertEquals(drawn.height(), loaded.height(), 1);
		// the shape fills the dragged box (skewable by default): the flipped line runs the other way
		stroke();
		assertTrue(red(pixel(240, 110)));
		assertEquals(Color.WHITE, pixel(80, 110));
	}

	@Test
	public void duplicateAndMergeChangeTheLayerList() {
		stroke();
		Start.send(58);
		LinearLayout list = (LinearLayout) main.get().findViewById(R.id.layer_list);
		assertEquals(1, list.getChildCount());
		list.getChildAt(0).performClick();
		choose(2);
		assertEquals(2, LayersManager.layers.size());
		assertEquals(2, list.getChildCount());
		// the copy is on top and selected
		list.getChildAt(0).performClick();
		choose(3);
		assertEquals(1, LayersManager.layers.size());
		assertEquals(2, LayersManager.getSelected().size());
	}

	@Test
	public void flipMirrorsThePixels() {
		stroke();
		assertTrue(red(pixel(100, 120)));
		assertEquals(Color.WHITE, pixel(100, 175));
		layerOption(6);
		assertEquals(Color.WHITE, pixel(100, 120));
		assertTrue(red(pixel(100, 175)));
	}

	/** A lasso (86) round the stroke and its erasure; it selects on a thread of its own. */
	private void lassoAll() throws InterruptedException {
		Start.send(62);
		Start.send(86);
		lasso();
		for(int i = 0; i < 300 && Selection.strokes.get(0).size() < 3; i++) {
			Thread.sleep(10);
		}
		Start.idle();
	}

	/**
	 * An erased end goes with its stroke: flipped with a lasso, then, in the reopened project
	 * (where the eraser and its clip are apart), flipped back with the layer and moved with a
	 * lasso.
	 */
	@Test
	public void anErasureGoesWithItsStroke() throws Exception {
		stroke();
		Start.send(52);
		// over the stroke's left end
		Start.stroke(main.get(), 60, 100, 110, 125);
		Start.send(66);
		lassoAll();
		// Flip Horizontal
		Start.send(85);
		choose(2);
		Start.send(66);
		assertEquals(Color.WHITE, pixel(235, 112));
		assertTrue(red(pixel(85, 187)));

		reopen();
		// the layer's Flip, mirrored left to right
		layerOption(6);
		assertEquals(Color.WHITE, pixel(85, 112));
		assertTrue(red(pixel(235, 187)));

		lassoAll();
		try {
			// Transform, then a drag 100 px down
			Start.send(85);
			choose(0);
			Start.stroke(main.get(), 160, 150, 160, 250);
		} finally {
			Start.send(66);
		}
		assertEquals(Color.WHITE, pixel(85, 212));
		assertTrue(red(pixel(235, 287)));
	}

	@Test
	public void splittingAtTheBottomBandLeavesNoEmptyLayer() {
		for(int i = 0; i < 8; i++) {
			Start.stroke(main.get(), 60, 60 + 30 * i, 260, 70 + 30 * i);
		}
		layerOption(4);
		Start.stroke(main.get(), 100, Camera.screen_h - 2);
		assertEquals(2, LayersManager.layers.size());
		assertEquals(1, LayersManager.layers.get(1).size());
	}

	@Test
	public void splittingAfterADeleteMovesTheEmptiedList() {
		stroke();
		Start.stroke(main.get(), 60, 250, 260, 300);
		select(160, 275);
		Start.send(85);
		// Delete, after Edit Path
		choose(9);
		Start.send(66);
		layerOption(4);
		Start.stroke(main.get(), 100, 300);
		assertEquals(2, LayersManager.layers.size());
		assertTrue(red(pixel(160, 150)));
	}

	/** Edit mode (62) picking by taps (87) the strokes at the points given. */
	private void select(int... xy) {
		Start.send(62);
		Start.send(87);
		for(int p = 0; p < xy.length; p += 2) {
			Start.stroke(main.get(), xy[p], xy[p + 1], xy[p], xy[p + 1]);
		}
	}

	@Test
	public void movingTwoSelectedStrokesKeepsThePaths() {
		stroke();
		Start.stroke(main.get(), 60, 250, 260, 300);
		Start.stroke(main.get(), 60, 330, 260, 380);
		select(160, 150, 160, 275);
		// Edit → Move Up, Move Down, Move To Top, Move To Bottom
		for(int item = 4; item <= 7; item++) {
			Start.send(85);
			choose(item);
			assertEquals(3, LayersManager.getSelected().getPaths().size());
		}
		Start.send(66);
	}

	/** Three strokes drawn, then made one group as a saved drawing can hold them; returns them. */
	private List<Stroke> group() {
		stroke();
		Start.stroke(main.get(), 60, 250, 260, 300);
		Start.stroke(main.get(), 60, 330, 260, 380);
		List<StrokeList> paths = LayersManager.getSelected().getPaths();
		List<Stroke> strokes = new LinkedList<Stroke>();
		for(StrokeList list : paths) {
			strokes.addAll(list.strokes);
		}
		paths.clear();
		paths.add(new StrokeList(new LinkedList<Stroke>(strokes)));
		return strokes;
	}

	private static int strokeCount() {
		int count = 0;
		for(StrokeList list : LayersManager.getSelected().getPaths()) {
			count += list.strokes.size();
		}
		return count;
	}

	@Test
	public void movingTwoStrokesOfAGroupKeepsEachStrokeOnce() {
		group();
		try {
			// the third stroke, then the first
			select(160, 355, 160, 150);
			Start.send(85);
			// Move Up
			choose(4);
			assertEquals(3, strokeCount());
		} finally {
			Start.send(66);
		}
	}

	@Test
	public void deletingTwoStrokesOfAGroupIsUndone() {
		List<Stroke> strokes = group();
		try {
			select(160, 355, 160, 150);
			Start.send(85);
			// Delete
			choose(8);
			assertEquals(1, strokeCount());
			Start.send(51);
			assertEquals(strokes, LayersManager.getSelected().getPaths().get(0).strokes);
		} finally {
			Start.send(66);
		}
	}

	@Test
	public void deletingAStrokeUnderAStampKeepsTheStamp() {
		stroke();
		Start.send(69);
		choose(10);
		((EditText) shadowOf(dialog()).getView()).setText("star");
		ok();
		// Images → STAMPS → star, stamped below the stroke
		Start.send(60);
		choose(3);
		pickFirst();
		Start.stroke(main.get(), 160, 400, 200, 400);
		try {
			select(160, 150);
			Start.send(85);
			// Delete, after Edit Path
			choose(9);
			assertEquals(1, strokeCount());
			assertEquals(6, LayersManager.getSelected().getPaths().get(1).strokes.get(0).brush.type);
		} finally {
			Start.send(66);
		}
	}

	@Test
	public void tappingTheFocusedPointAgainHidesItsButtons() {
		stroke();
		select(160, 150);
		Start.send(85);
		// Edit Path
		choose(0);
		try {
			Start.stroke(main.get(), 60, 100);
			assertTrue(StrictLine.showPointOps);
			Start.stroke(main.get(), 60, 100);
			assertFalse(StrictLine.showPointOps);
		} finally {
			StrictLine.showPointOps = false;
			Start.send(66);
		}
	}

	@Test
	public void sizeSweepWidensSelectedStrokes() {
		stroke();
		select(160, 150);
		// a sweep straight up out of the size button: the largest size
		RectF size = ReflectionHelpers.getField(ReflectionHelpers.getField(Start.view(main.get()), "colorBtn"), "sizeBounds");
		Start.stroke(main.get(), (int) size.centerX(), (int) size.centerY(), (int) size.centerX(), (int) size.centerY() - 120);
		Start.send(66);
		// 3 px beside the edge of the 20 px stroke
		assertTrue(red(pixel(155, 162)));
	}

	/** Types the words in the text entry, places them and goes back to painting. */
	private void enter(String words) {
		Start.send(67);
		Dialog text = dialog(R.id.text_input);
		((EditText) text.findViewById(R.id.text_input)).setText(words);
		((AlertDialog) text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle();
		Start.send(66);
	}

	@Test
	public void enteredTextLandsAsTextStroke() {
		enter("Hello");
		StrokeList last = LayersManager.getSelected().getPaths().get(0);
		assertEquals(11, last.strokes.get(0).brush.type);
		assertEquals("Hello", last.strokes.get(0).attributes.image);
	}

	@Test
	public void textWithQuotesSurvivesTheTextForm() throws Exception {
		String words = "Say \"yes\" or \"";
		enter(words);
		LayersManager.save(main.get(), Main.projectName);
		LayersManager.loadType = LayersManager.PROJ;
		LayersManager.load();
		Start.idle();
		assertEquals(words, LayersManager.getSelected().getPaths().get(0).strokes.get(0).attributes.image);
		// drawn at the current text size
		assertTrue(ink().width() > 30);
	}

	@Test
	public void aLassoBandSelectsTextItCrossesButNotTextAboveIt() {
		enter("Hello");
		// the box of the glyphs on screen
		Stroke shown = Camera.applyMatrixToStroke(LayersManager.getSelected().getPaths().get(0).strokes.get(0));
		Paint paint = new Paint();
		paint.setTextSize(shown.attributes.textSize);
		paint.setTextAlign(shown.attributes.getAlign());
		Path glyphs = new Path();
		paint.getTextPath("Hello", 0, 5, shown.attributes.data[0], shown.attributes.data[1], glyphs);
		RectF box = new RectF();
		glyphs.computeBounds(box, false);
		assertEquals(0, LayersManager.getStrokes(band(box.left - 20, box.bottom + 80, box.right + 20, box.bottom + 100)).size());
		assertFalse(LayersManager.getStrokes(band(box.left - 20, box.centerY() - 3, box.right + 20, box.centerY() + 3)).isEmpty());
		// a lasso over the box's lower right quarter only
		assertFalse(LayersManager.getStrokes(band(box.centerX(), box.centerY(), box.right + 20, box.bottom + 20)).isEmpty());
	}

	@Test
	public void aPerspectiveWarpMovesTheText() {
		// the stroke gives the layer its corners
		stroke();
		enter("Hello");
		float[] anchors = LayersManager.getSelected().getPaths().get(1).strokes.get(0).attributes.data.clone();
		// Perspective, its top left corner dragged up and left, then back to painting
		layerOption(8);
		float[] corners = ReflectionHelpers.getStaticField(PerceptionTransformer.class, "dst");
		Start.stroke(main.get(), (int) corners[0], (int) corners[1], (int) corners[0] - 60, (int) corners[1] - 60);
		Start.send(66);
		assertFalse(Arrays.equals(anchors, LayersManager.getSelected().getPaths().get(1).strokes.get(0).attributes.data));
	}

	@Test
	public void aTapBesideTextPicksTheStrokeUnderIt() {
		Start.stroke(main.get(), 60, 190, 260, 240);
		enter("Hello");
		try {
			select(100, 200);
			assertEquals(0, Selection.strokes.get(0).get(0).brush.type);
		} finally {
			Start.send(66);
		}
	}

	/** The box of the red pixels of a fresh frame, above the colour button. */
	private Rect ink() {
		Bitmap bitmap = frame();
		Rect box = null;
		for(int y = 0; y < 395; y++) {
			for(int x = 0; x < bitmap.getWidth(); x++) {
				if(red(bitmap.getPixel(x, y))) {
					if(box == null) {
						box = new Rect(x, y, x + 1, y + 1);
					} else {
						box.union(x, y);
					}
				}
			}
		}
		return box;
	}

	/**
	 * Two fingers 100 px apart about the screen's middle, spread to the spacing given: 200 zooms
	 * by 1.5, and 75 by 2/3, back again.
	 */
	private static void pinch(int spacing) {
		int cx = Camera.screen_w / 2, cy = Camera.screen_h / 2;
		Hand.onMultiDown(cx - 50, cy, cx + 50, cy);
		Hand.onMultiMove(cx - spacing / 2, cy, cx + spacing / 2, cy);
		Hand.onMultiUp();
		Start.idle();
	}

	@Test
	public void placedTextZoomsWithTheDrawing() {
		enter("Hello");
		Rect before = ink();
		pinch(200);
		Rect zoomed = ink();
		pinch(75);
		assertEquals(before.width() * 1.5f, zoomed.width(), 3);
	}

	@Test
	public void aPinchAfterACancelledTextKeepsTheBrushSize() {
		Start.send(67);
		((AlertDialog) dialog(R.id.text_input)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Start.idle();
		pinch(200);
		Start.send(66);
		pinch(75);
		stroke();
		int across = 0;
		for(int y = 0; y < 300; y++) {
			across += red(pixel(160, y)) ? 1 : 0;
		}
		// the 20 px stroke crosses a column in about 22 px
		assertEquals(22, across, 3);
	}

	@Test
	public void textPannedWithOneFingerLandsWhereItShows() {
		Start.send(67);
		Dialog text = dialog(R.id.text_input);
		((EditText) text.findViewById(R.id.text_input)).setText("Hello");
		((AlertDialog) text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle();
		Start.stroke(main.get(), 50, 50, 150, 90);
		Rect shown = ink();
		Start.send(66);
		assertEquals(shown.left, ink().left, 2);
	}

	private static PathTracer band(float left, float top, float right, float bottom) {
		PathTracer band = new PathTracer();
		band.addRect(left, top, right, bottom, Path.Direction.CW);
		return band;
	}

	/** Enters "Hello" with the font at that place of fonts_array and the slant, commits it, gives a frame. */
	private Bitmap enterText(int font, String slant) {
		Start.send(67);
		Dialog text = dialog(R.id.text_input);
		((EditText) text.findViewById(R.id.text_input)).setText("Hello");
		((Spinner) text.findViewById(R.id.text_font)).setSelection(font);
		((EditText) text.findViewById(R.id.text_skew_x)).setText(slant);
		((AlertDialog) text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle();
		Start.send(66);
		return frame();
	}

	@Test
	public void enteredFontAndSlantReachTheTextStroke() {
		Bitmap upright = enterText(2, "0");
		Start.send(51);
		Bitmap slanted = enterText(2, "-0.5");
		StrokeList last = LayersManager.getSelected().getPaths().get(0);
		assertEquals("serif", last.strokes.get(0).attributes.font);
		assertEquals(-0.5f, last.strokes.get(0).attributes.skewX, 0);
		assertFalse(upright.sameAs(slanted));
		// the text settings are static and outlive a test
		TextManager.font = null;
		TextManager.skewX = 0;
	}

	@Test
	public void roundedButtonDrawsARoundedRectAndIsBroughtBack() {
		Start.send(63);
		main.get().findViewById(R.id.rounded_button).performClick();
		Start.idle();
		assertEquals(PathManager.ROUND_RECT_NAME, PreferenceManager.getDefaultSharedPreferences(main.get()).getString("PREF_LAST_SHAPE", null));
		// the arc menu's shapes item after another shape
		Start.send(73);
		Start.send(74);
		assertEquals(Shape.ROUNDED_RECT, Shape.shapeType);
		stroke();
		assertEquals(8, LayersManager.getSelected().getPaths().get(0).strokes.get(0).brush.type);
		// the top side is drawn, its corner is rounded off
		assertTrue(red(pixel(160, 100)));
		assertEquals(Color.WHITE, pixel(54, 94));
	}

	@Test
	public void importedImageLandsAsImageStroke() throws Exception {
		Start.send(60);
		choose(0);
		Intent gallery = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		String path = FileManager.getExtraPath();
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(path);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(main.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		Start.idle();
		assertEquals(MainView.MODE_IMAGE, MainView.mode);
		Start.send(66);
		StrokeList last = LayersManager.getSelected().getPaths().get(0);
		assertEquals(10, last.strokes.get(0).brush.type);
		assertEquals(path, last.strokes.get(0).attributes.image);
	}

	@Test
	public void symmetryPickerMakesAStrokeDrawTwice() {
		Start.send(59);
		SymmetryView view = (SymmetryView) shadowOf(dialog()).getView();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// the second slot of the type ring (X), then a tap on the centre
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, r = view.getWidth() * 0.45f;
		double a = Math.toRadians(245);
		touch(view, MotionEvent.ACTION_DOWN, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a));
		touch(view, MotionEvent.ACTION_UP, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a));
		touch(view, MotionEvent.ACTION_DOWN, cx, cy);
		touch(view, MotionEvent.ACTION_UP, cx, cy);
		Start.idle();
		assertEquals(Symmetry.X, Symmetry.type);
		assertFalse(dialog().isShowing());

		stroke();
		assertEquals(2, LayersManager.getSelected().getPaths().get(0).strokes.size());
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void shapeBrowserWithNothingSavedSaysSo() {
		Start.send(63);
		Start.send(78);
		assertEquals(View.VISIBLE, shadowOf(dialog()).getView().findViewById(R.id.none_text).getVisibility());
		assertNotEquals(View.GONE, main.get().findViewById(R.id.shape_bar).getVisibility());
	}
}
