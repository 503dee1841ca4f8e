/*
 * Writes an SVG through FileManager, opens it in SVGViewer with a VIEW intent, and checks a
 * rendered pixel. It then clicks the button and checks that Main is asked for, that
 * LayersManager's static state is set to SVG, and that a project folder exists under the name kept
 * in preferences.
 */
package com.dalvetec.idfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.LayersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SVG viewer opened by a VIEW intent on an .svg file: it shows the drawing and opens it as a
 * new project.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGViewerTest {

	@Test
	public void showAndOpenAsProject() {
		// The file is written first so the intent's file URI points at real bytes.
		String path = FileManager.save("SVG", "shape.svg", ProjectManagerTest.SVG_TEXT.getBytes());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new java.io.File(path)));
		// setup() runs create, start and resume, so the image is already shown before the checks.
		SVGViewer viewer = Robolectric.buildActivity(SVGViewer.class, view).setup().get();

		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.svg_image)).getDrawable()).getBitmap();
		// A pixel check proves the SVG was rendered, not just that a drawable was set.
		assertEquals(Color.RED, shown.getPixel(80, 60));

		viewer.findViewById(R.id.button).performClick();
		// Main is not really launched; the shadow only records the intent.
		assertEquals(Main.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// These static fields are what the button leaves for Main to load.
		assertEquals(LayersManager.SVG, LayersManager.loadType);
		assertNotNull(LayersManager.svg);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(viewer);
		// The name is read from preferences, so the check finds whatever folder the button made.
		assertTrue(FileManager.getFileObject(FileManager.DESIGN_PROJECTS, prefs.getString("PREF_PROJECT_NAME", null)).isDirectory());
	}
}
