/*
 * Shows an SVG passed as the launching intent's data URI and can turn it into a new editable
 * design project. onCreate parses the SVG once and stores it in the svg field. The edit button's
 * click handler reads that field. It converts each SVG layer into a design layer, saves the layers
 * under a fresh project name and restarts the main activity on that project. If no data was given
 * or parsing failed, svg stays null and tapping edit does nothing.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalvetec.design.CanvasView;
import com.dalvetec.design.DesignProjectGallery;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.SaveManager;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.image.svg.SVG;
import com.dalvetec.infinitestudio.image.svg.SVGParser;
import com.dalvetec.infinitestudio.image.svg.Stroke;
import com.dalvetec.infinitestudio.sketchbook.GestureImageView;
import com.dalvetec.infinitestudio.sketchbook.Layer;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ActivitySVGViewer extends Activity{

	private SVG svg;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		ThemeManager.init(this);

		setContentView(R.layout.activity_svg_viewer);

		final GestureImageView svgImageView = (GestureImageView) findViewById(R.id.svg_image);

		FileManager.init(this, "Design");

		UIManager.ui = new SimpleUI();
		
		final View editView = findViewById(R.id.edit_text);
		UIManager.setPressAction(editView);
		editView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {

				// Nothing was loaded, so there is nothing to edit
				if (svg == null) {
					return;
				}

				// The shared layer list is emptied first so the new project holds only the
				// converted SVG layers, not layers left from an earlier drawing.
				LayersManager.layers.clear();

				for(Layer layer : svg.layers){
					List<Stroke> strokes = layer.getStrokes();
					// Each SVG layer becomes one design layer with a fresh id, and each of its
					// strokes becomes one DesignObject in the same order.
					com.dalvetec.design.Layer designLayer = new com.dalvetec.design.Layer(LayersManager.getNextLayerId());

					for(Stroke s : strokes){
						designLayer.objects.add(DesignObject.fromStroke(s));
					}

					LayersManager.layers.add(designLayer);
				}

				CanvasView.bounds = null;

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivitySVGViewer.this);
				final String projectName = DesignProjectGallery.getNewProjectName(false);
				// commit() writes synchronously, so the new project name is stored before the main
				// activity is started.
				prefs.edit().putString("PREF_PROJECT_NAME", projectName).commit();
				ActivityMain.projectName = projectName;

				SaveManager.saveLayers(LayersManager.getLayersCopy());
				ProjectZip.save("temp", projectName);

				Intent loadIntent = new Intent(ActivitySVGViewer.this, ActivityMain.class);
				// CLEAR_TOP removes anything above an existing main activity in the task, so the
				// user lands on the editor rather than coming back to this viewer.
				loadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(loadIntent);
			}

		});

		Intent startIntent = getIntent();
		Bundle bundle = startIntent.getExtras();
		String action = startIntent.getAction();
		String imageName = startIntent.getDataString();
		String path = startIntent.getDataString();
		// Only a non-empty data string is parsed; without one the image view stays empty and svg
		// stays null.
		if(path != null && path.length() > 0){
			try {
				Uri uri = Uri.parse(path);
				InputStream stream = getContentResolver().openInputStream(uri);
				// The inner finally closes the stream even when parsing throws. IOExceptions are
				// only logged, so the viewer still opens with nothing loaded.
				try {
					svg = SVGParser.getSVGFromInputStream(stream, true);
					svgImageView.setImageBitmap(svg.getBitmap());
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Fullscreen handling is re-applied each time the window regains focus.
		if (hasFocus) {
			ThemeManager.handleFullscreen(this);
		}
	}
}
