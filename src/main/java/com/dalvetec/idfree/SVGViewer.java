/*
 * Shows an SVG opened through the launching intent's data URI and offers a button that sends it to
 * the drawing screen. The file is read through the ContentResolver, parsed by SVGParser, and its
 * drawable is shown in the GestureImageView. Clicking the button stores the parsed SVG and the SVG
 * load type in static LayersManager fields, saves a new project name, and then starts Main.
 */
package com.dalvetec.idfree;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.drabelio.sketch.FileManager;
import com.drabelio.sketch.LayersManager;

import custom.utils.Debugger;
import custom.utils.GestureImageView;
import custom.utils.SVG;
import custom.utils.SVGParser;

import java.io.IOException;
import java.io.InputStream;

public class SVGViewer extends Activity {

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.svg_viewer);
		
		GestureImageView imageView = (GestureImageView) findViewById(R.id.svg_image);
		
		FileManager.init(getApplicationContext());
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
		String d = intent.getDataString();
		String type = intent.getDataString();
		
		// When the intent has no data string, nothing is loaded and the button gets no listener.
		if(d != null && d.length() > 0){
			try {
				Uri uri = Uri.parse(d);
				ContentResolver cr = getContentResolver();
				InputStream is = cr.openInputStream(uri);
				final SVG svg;
				try {
					svg = SVGParser.getSVGFromInputStream(is);
				} finally {
					is.close();
				}
				
				imageView.setImageBitmap(svg.createDrawable());
				
				Button btn = (Button)findViewById(R.id.button);
				btn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// The Intent below carries no extras, so the SVG reaches the next screen
						// only through these static fields. svg is final so that this handler can
						// capture it.
						LayersManager.svg = svg;
						LayersManager.loadType = LayersManager.SVG;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						prefs.edit().putString("PREF_PROJECT_NAME", ProjectManager.getNewProjectName()).commit();
						Intent i = new Intent(SVGViewer.this, Main.class);
						startActivity(i);
					}
				});
				
				Debugger.print("Success");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
