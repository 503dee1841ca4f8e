package com.drabelio.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.drabelio.sketch.brushes.Blender;
import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.FreePoly;
import com.drabelio.sketch.brushes.Knife;
import com.drabelio.sketch.brushes.Roller;
import com.drabelio.sketch.brushes.Seam;
import com.drabelio.sketch.brushes.Shader;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.ShapeSprayer;
import com.drabelio.sketch.brushes.Simple;
import com.drabelio.sketch.brushes.SmartPen;
import com.drabelio.sketch.brushes.Sprayer;
import com.drabelio.sketch.brushes.Stamper;
import com.drabelio.sketch.brushes.StrictLine;
import com.drabelio.sketch.brushes.StrictPoly;
import com.drabelio.sketch.brushes.TaperedPoly;
import com.drabelio.sketch.brushes.Warp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrushManagerTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PaintManager.init(context);
		BrushManager.init(context);
		PathManager.constructAndSetPath(PathManager.CIRCLE);
	}

	/** Every type BrushPicker and BrushDialog offer builds its own brush class. */
	@Test
	public void createBuildsTheBrushOfEachType() {
		Object[][] table = {
				{ 0, Simple.class }, { 1, StrictLine.class }, { 2, FreePoly.class }, { 3, StrictPoly.class },
				{ 4, TaperedPoly.class }, { 5, Sprayer.class }, { 6, Stamper.class }, { 7, Seam.class },
				{ 8, Shape.class }, { 12, Roller.class }, { 13, Blender.class }, { 14, Shader.class },
				{ 15, Warp.class }, { 17, SmartPen.class }, { 18, ShapeSprayer.class } };
		for (Object[] row : table) {
			BrushManager.type = (Integer) row[0];
			BrushManager.create();
			assertSame("type " + row[0], row[1], BrushManager.brush.getClass());
			assertEquals((int) (Integer) row[0], BrushManager.brush.type);
		}
	}

	/** The type and settings saved by saveBrushSettings come back with init. */
	@Test
	public void initRestoresSavedSettings() {
		BrushManager.type = 4;
		BrushManager.taperMag = 30;
		// Stands for a name read back from the preferences file, which is a new String object.
		BrushManager.shapePath = new String("RECTANGLE");
		BrushManager.saveBrushSettings(BrushManager.type);
		BrushManager.type = 0;
		BrushManager.taperMag = 1;
		BrushManager.shapePath = "LINE";

		BrushManager.init(context);

		assertTrue(BrushManager.brush instanceof TaperedPoly);
		assertEquals(30f, BrushManager.taperMag, 0f);
		// ArcMenu.getShape compares with ==, so the loaded name must be the literal itself.
		assertTrue(BrushManager.shapePath == "RECTANGLE");
	}

	/** A stroke saved in the text format is read back as its brush type with its path. */
	@Test
	public void createFromStringReadsSavedStroke() throws Exception {
		Stroke stroke = new Stroke(new FreePoly(StyleManager.style, true, true), new Attributes());
		stroke.attributes.path.moveTo(10, 20);
		stroke.attributes.path.lineTo(110, 70);

		Stroke read = Stroke.createFromString(write(stroke).substring(1));

		assertTrue(read.brush instanceof FreePoly);
		RectF r = new RectF();
		read.attributes.path.computeBounds(r, true);
		assertEquals(new RectF(10, 20, 110, 70), r);
		assertFalse(read.attributes.style.paints.isEmpty());
	}

	/**
	 * A knife stroke is written as "-3" followed by its inner brush, so a stroke list reads it back
	 * as an Eraser holding the inner brush and the softness.
	 */
	@Test
	public void knifeStrokeComesBackAsEraserWithInnerBrush() throws Exception {
		Attributes attrs = new Attributes();
		attrs.softness = 2;
		attrs.path.moveTo(0, 0);
		attrs.path.lineTo(50, 50);
		attrs.brush = new Simple(StyleManager.getEraseStyle(), true);
		StrokeList list = new StrokeList(Arrays.asList(new Stroke(new Knife(null), attrs)));
		list.id = 3;
		StringWriter out = new StringWriter();
		BufferedWriter buf = new BufferedWriter(out);
		list.save(buf);
		buf.flush();

		StrokeList read = StrokeList.createFromString(out.toString().substring(1));

		assertEquals(3, read.id);
		assertEquals(1, read.strokes.size());
		Stroke s = read.strokes.get(0);
		assertTrue(s.brush instanceof Eraser);
		assertTrue(s.attributes.brush instanceof Simple);
		assertEquals(2, s.attributes.softness);
		assertFalse(s.attributes.path.isEmpty());
	}

	private static String write(Stroke stroke) throws Exception {
		StringWriter out = new StringWriter();
		BufferedWriter buf = new BufferedWriter(out);
		stroke.save(buf);
		buf.flush();
		return out.toString();
	}
}
