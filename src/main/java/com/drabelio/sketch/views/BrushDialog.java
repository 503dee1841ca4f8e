/*
 * Builds a brush settings dialog: onCreate swaps the caller's brush for a new brush of the same
 * kind, built from the shared settings in BrushManager, StyleManager and PathManager. It then
 * binds toggles, a spinner and seek bars directly to static fields of FatFinger, LazyFinger,
 * TouchFilter, TangentGuide and GuideLines. Each brush case calls refreshVisibility to hide the
 * generic option rows, then calls brush.setupDialog(this) so the brush can act on the dialog's
 * views. Each helper's detail rows are shown only while its toggle is on and the brush type is not
 * 22. Once the widgets are set up, the current helper values are copied into their prev* fields.
 */
package com.drabelio.sketch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.Layer;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.Pressure;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.brushes.Blender;
import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.FreePoly;
import com.drabelio.sketch.brushes.LazyFinger;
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
import com.drabelio.sketch.brushes.TangentGuide;
import com.drabelio.sketch.brushes.TaperedPoly;
import com.drabelio.sketch.brushes.TouchFilter;
import com.drabelio.sketch.brushes.Warp;

public class BrushDialog extends AlertDialog{
	
	/**
	 * Kept so the fat finger spinner adapter can be built from the app's resources.
	 */
	private Context context;
	/**
	 * Starts as the brush passed in; onCreate replaces it for every type except 22, and the toggle
	 * listeners read the type of whatever object is stored when they fire.
	 */
	private Brush brush;
	
	/**
	 * Only stores the arguments; views are looked up later in onCreate, after setContentView.
	 */
	public BrushDialog(Context context, Brush brush){
		super(context);
		this.context = context;
		this.brush = brush;
	}

	/**
	 * Order matters: the layout must be set before any findViewById call. The brush is rebuilt
	 * before the listeners are wired, so their type 22 checks see the rebuilt brush.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brush_dialog);
		
		// The title is fixed text, whatever the brush.
		TextView title = (TextView)findViewById(R.id.brush_title);
		title.setText("BRUSH MANAGER");
		
		// A type 22 brush is kept as given, with no rebuild and no setupDialog call; every helper
		// listener below also keeps its detail rows hidden for it.
		if(brush.type != 22){
			
			/* map the brush type to its brush manager index */
			int br = 0;
			// Types not listed here leave br at 0 and so open as a Simple brush. For example, type
			// 7 maps to br 10, which builds a Seam.
			switch(brush.type){
			case 0:
				br = 0;
				break;
			case 1:
				br = 3;
				break;
			case 2:
				br = 1;
				break;
			case 3:
				br = 4;
				break;
			case 4:
				br = 2;
				break;
			case 5:
				br = 5;
				break;
			case 6:
				br = 7;
				break;
			case 7:
				br = 10;
				break;
			case 8:
				br = 6;
				break;
			case 12:
				br = 12;
				break;
			case 13:
				br = 8;
				break;
			case 14:
				br = 9;
				break;
			case 15:
				br = 13;
				break;
			case 17:
				br = 14;
				break;
			case 18:
				br = 11;
				break;
			}
			
			// Only some cases set a preview image; the others keep what the layout gives this
			// view.
			ImageView strokeView = (ImageView)findViewById(R.id.stroke_view);
			// Each case follows the same order: preview image if any, paint style,
			// PaintManager.create(), a new brush from the shared settings, refreshVisibility, then
			// setupDialog. Example: brush.type 1 gives br 3, so the pen image is shown, style 2 is
			// set, and a StrictLine is built with BrushManager.strictSmooth.
			switch(br){
			case 3:
				strokeView.setImageResource(R.drawable.pen);
				// The style is assigned before PaintManager.create() runs; in cases that skip
				// these two lines, neither is touched.
				PaintManager.style = 2;
				PaintManager.create();
				brush = new StrictLine(StyleManager.style, BrushManager.strictSmooth);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 0:
				strokeView.setImageResource(R.drawable.simple);
				PaintManager.style = 2;
				PaintManager.create();
				brush = new Simple(StyleManager.style, BrushManager.freeSmooth);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 1:
				strokeView.setImageResource(R.drawable.freepoly);
				PaintManager.style = 0;
				PaintManager.create();
				brush = new FreePoly(StyleManager.style, BrushManager.freeSmooth, BrushManager.freeRound);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 2:
				strokeView.setImageResource(R.drawable.tapered);
				PaintManager.style = 0;
				PaintManager.create();
				// Only the tapered brush changes Pressure.type, and the value stays set after the
				// dialog closes.
				Pressure.type = 2;
				brush = new TaperedPoly(StyleManager.style, BrushManager.taperMag, BrushManager.taperPinch, BrushManager.taperInitial);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 4:
				PaintManager.style = 0;
				PaintManager.create();
				// Type 3 lands here; StrictPoly gets true as its last argument, and no preview
				// image is set.
				brush = new StrictPoly(StyleManager.style, BrushManager.strictSmooth, true);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 5:
				strokeView.setImageResource(R.drawable.sprayer);
				PaintManager.style = 2;
				PaintManager.create();
				brush = new Sprayer(StyleManager.style, BrushManager.spraySize, BrushManager.sprayDots, BrushManager.sprayAngle, BrushManager.sprayRandom, BrushManager.sprayHair);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 7:
				// The Stamper is built on a new Layer(0) rather than an existing layer, with the
				// stamp settings and anchor from BrushManager.
				brush = new Stamper(new Layer(0), BrushManager.stampType, BrushManager.stampSkew, BrushManager.stampFlip, BrushManager.stampAngle, BrushManager.stampScale, BrushManager.anchor);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 6:
				// Shape, Roller, Warp and ShapeSprayer all take the shared PathManager.path.
				brush = new Shape(PathManager.path, StyleManager.style);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 8:
				PaintManager.style = 2;
				PaintManager.create();
				brush = new Blender(StyleManager.style, BrushManager.spraySize, BrushManager.sprayDots, BrushManager.sprayAngle, BrushManager.sprayRandom, BrushManager.sprayHair);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 12:
				strokeView.setImageResource(R.drawable.roller);
				brush = new Roller(PathManager.path, StyleManager.style, BrushManager.rollerPhase, BrushManager.rollerType, BrushManager.rollerElastic);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 13:
				strokeView.setImageResource(R.drawable.warp);
				brush = new Warp(PathManager.path, StyleManager.style);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 10:
				// Seam wraps a second brush fetched from BrushManager by its seamBrush index, plus
				// the seam settings.
				brush = new Seam(BrushManager.getBrush(BrushManager.seamBrush), BrushManager.seamType, BrushManager.seamRCount, BrushManager.seamSweep);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 9:
				strokeView.setImageResource(R.drawable.constructor);
				PaintManager.style = 2;
				PaintManager.create();
				brush = new Shader(StyleManager.style, BrushManager.shadeLength, BrushManager.shadeInterval);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 11:
				strokeView.setImageResource(R.drawable.shape_sprayer);
				brush = new ShapeSprayer(StyleManager.style, PathManager.path, BrushManager.shapeSpraySpread, BrushManager.shapeSprayParticles, BrushManager.shapeSpraySize, BrushManager.shapeSprayJitter, BrushManager.shapeSprayRotate);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			case 14:
				strokeView.setImageResource(R.drawable.smart_pen);
				brush = new SmartPen(StyleManager.style);
				refreshVisibility();
				brush.setupDialog(this);
				break;
			}
			
		}
		
		// The six fat finger rows are shown and hidden together by the toggle listener below.
		final TableRow fatDesc = (TableRow)findViewById(R.id.fat_desc);
		final TableRow fatTextRow = (TableRow)findViewById(R.id.fat_text_row);
		final TableRow fatSpinnerRow = (TableRow)findViewById(R.id.fat_spinner_row);
		final TableRow fatTextRow2 = (TableRow)findViewById(R.id.fat_text_row2);
		final TableRow fatSeekRow = (TableRow)findViewById(R.id.fat_seek_row);
		final TableRow fatSeekRow2 = (TableRow)findViewById(R.id.fat_seek_row2);
		
		ToggleButton fatToggle = (ToggleButton)findViewById(R.id.fat_toggle);
		// The listener writes FatFinger.active before testing it, so the row visibility always
		// follows the new state.
		fatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				FatFinger.active = arg1;
				if(FatFinger.active && brush.type != 22){
					fatDesc.setVisibility(View.VISIBLE);
					fatTextRow.setVisibility(View.VISIBLE);
					fatTextRow2.setVisibility(View.VISIBLE);
					fatSpinnerRow.setVisibility(View.VISIBLE);
					fatSeekRow.setVisibility(View.VISIBLE);
					fatSeekRow2.setVisibility(View.VISIBLE);
				} else {
					fatDesc.setVisibility(View.GONE);
					fatTextRow.setVisibility(View.GONE);
					fatTextRow2.setVisibility(View.GONE);
					fatSpinnerRow.setVisibility(View.GONE);
					fatSeekRow.setVisibility(View.GONE);
					fatSeekRow2.setVisibility(View.GONE);
				}
			}
		});
		// The listener is attached first so this call can set the rows; CompoundButton calls it
		// only when the checked state actually changes.
		fatToggle.setChecked(FatFinger.active);
		
		Spinner fatSpinner = (Spinner)findViewById(R.id.fat_spinner);
		// Spinner positions are the indices of R.array.mode_array, and they are stored directly as
		// FatFinger.mode.
		ArrayAdapter<CharSequence> fatAdapter = ArrayAdapter.createFromResource(context, R.array.mode_array, android.R.layout.simple_spinner_item);
		fatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fatSpinner.setAdapter(fatAdapter);
		fatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				FatFinger.mode = arg2;
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Restores the stored mode; selecting it writes the same index back through the listener.
		fatSpinner.setSelection(FatFinger.mode);
		
		final TextView fatSeekVal = (TextView)findViewById(R.id.fatmag_value);
		fatSeekVal.setText(FatFinger.fatMag + "px");
		
		SeekBar fatSeek = (SeekBar)findViewById(R.id.fat_seek);
		// The bar runs 0 to 200 and is shifted by 50, so the size covers 50 to 250 px.
		fatSeek.setMax(200);
		fatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Example: progress 0 gives 50px and progress 120 gives 170px.
				FatFinger.fatMag = arg1 + 50;
				fatSeekVal.setText(FatFinger.fatMag + "px");
			}
			public void onStartTrackingTouch(SeekBar arg0) {}
			public void onStopTrackingTouch(SeekBar arg0) {}
		});
		// Reverses the +50 shift. SeekBar clamps the progress to 0..200, so a stored size outside
		// 50..250 is rewritten through the listener to the nearest end.
		fatSeek.setProgress(FatFinger.fatMag - 50);

		final TextView fatSeekVal2 = (TextView)findViewById(R.id.fatang_value);
		fatSeekVal2.setText(FatFinger.angleOffset + "");
		
		SeekBar fatSeek2 = (SeekBar)findViewById(R.id.fat_seek2);
		// The offset runs 0 to 359 with no shift, and its label carries no unit.
		fatSeek2.setMax(359);
		fatSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				FatFinger.angleOffset = arg1;
				fatSeekVal2.setText(FatFinger.angleOffset + "");
			}
			public void onStartTrackingTouch(SeekBar arg0) {}
			public void onStopTrackingTouch(SeekBar arg0) {}
		});
		fatSeek2.setProgress(FatFinger.angleOffset);
		
		final TableRow lazyDesc = (TableRow)findViewById(R.id.lazy_desc);
		final TableRow lazyTextRow = (TableRow)findViewById(R.id.lazy_text_row);
		final TableRow lazySeekRow = (TableRow)findViewById(R.id.lazy_seek_row);
		
		// Same pattern as fat finger: the three lazy rows are shown only while active and the type
		// is not 22.
		ToggleButton lazyToggle = (ToggleButton)findViewById(R.id.lazy_toggle);
		lazyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				LazyFinger.active = arg1;
				if(LazyFinger.active && brush.type != 22){
					lazyDesc.setVisibility(View.VISIBLE);
					lazyTextRow.setVisibility(View.VISIBLE);
					lazySeekRow.setVisibility(View.VISIBLE);
				} else {
					lazyDesc.setVisibility(View.GONE);
					lazyTextRow.setVisibility(View.GONE);
					lazySeekRow.setVisibility(View.GONE);
				}
			}
		});
		lazyToggle.setChecked(LazyFinger.active);
		
		final TextView lazySeekVal = (TextView)findViewById(R.id.lazy_value);
		lazySeekVal.setText(LazyFinger.radius + "px");
		
		SeekBar lazySeek = (SeekBar)findViewById(R.id.lazy_seek);
		// The radius maps one to one onto progress, 0 to 100 px.
		lazySeek.setMax(100);
		lazySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				LazyFinger.radius = arg1;
				lazySeekVal.setText(LazyFinger.radius + "px");
			}
			public void onStartTrackingTouch(SeekBar arg0) {}
			public void onStopTrackingTouch(SeekBar arg0) {}
		});
		lazySeek.setProgress(LazyFinger.radius);
		
		final TableRow touchDesc = (TableRow)findViewById(R.id.touch_desc);
		final TableRow touchTextRow = (TableRow)findViewById(R.id.touch_text_row);
		final TableRow touchSeekRow = (TableRow)findViewById(R.id.touch_seek_row);
		ToggleButton touchToggle = (ToggleButton)findViewById(R.id.touch_toggle);
		// Writes TouchFilter.active, then shows or hides the three touch filter rows on the same
		// rule as the other helpers.
		touchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				TouchFilter.active = arg1;
				if(TouchFilter.active && brush.type != 22){
					touchDesc.setVisibility(View.VISIBLE);
					touchTextRow.setVisibility(View.VISIBLE);
					touchSeekRow.setVisibility(View.VISIBLE);
				} else {
					touchDesc.setVisibility(View.GONE);
					touchTextRow.setVisibility(View.GONE);
					touchSeekRow.setVisibility(View.GONE);
				}
			}
		});
		touchToggle.setChecked(TouchFilter.active);
		

		final TextView touchSeekVal = (TextView)findViewById(R.id.touch_value);
		touchSeekVal.setText(TouchFilter.touchFilter + "px");
		
		SeekBar touchSeek = (SeekBar)findViewById(R.id.touch_seek);
		// The filter distance is 0 to 100 px, stored as the raw progress.
		touchSeek.setMax(100);
		touchSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				TouchFilter.touchFilter = arg1;
				touchSeekVal.setText(TouchFilter.touchFilter + "px");
			}
			public void onStartTrackingTouch(SeekBar arg0) {}
			public void onStopTrackingTouch(SeekBar arg0) {}
		});
		touchSeek.setProgress(TouchFilter.touchFilter);
		
		final TableRow tanDesc = (TableRow)findViewById(R.id.tangent_desc);
		ToggleButton tanToggle = (ToggleButton)findViewById(R.id.tan_toggle);
		// Tangent guides have only a description row to show or hide.
		tanToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				TangentGuide.active = arg1;
				if(TangentGuide.active && brush.type != 22){
					tanDesc.setVisibility(View.VISIBLE);
				} else {
					tanDesc.setVisibility(View.GONE);
				}
			}
		});
		tanToggle.setChecked(TangentGuide.active);
		
		final TableRow crossDesc = (TableRow)findViewById(R.id.cross_desc);
		ToggleButton crossToggle = (ToggleButton)findViewById(R.id.cross_toggle);
		// Crosshairs share TangentGuide with the tangent toggle but use their own flag and
		// description row.
		crossToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				TangentGuide.crosshairs = arg1;
				if(TangentGuide.crosshairs && brush.type != 22){
					crossDesc.setVisibility(View.VISIBLE);
				} else {
					crossDesc.setVisibility(View.GONE);
				}
			}
		});
		crossToggle.setChecked(TangentGuide.crosshairs);
		
		final TableRow snapDesc = (TableRow)findViewById(R.id.snap_desc);
		final TableRow snapEndDesc = (TableRow)findViewById(R.id.snap_ends_toggle_row);
		final TableRow snapPointDesc = (TableRow)findViewById(R.id.snap_points_toggle_row);
		final TableRow snapPathDesc = (TableRow)findViewById(R.id.snap_path_toggle_row);
		ToggleButton snapToggle = (ToggleButton)findViewById(R.id.snap_toggle);
		// The master snap toggle shows or hides the three snap target rows; it does not change the
		// target flags.
		snapToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				GuideLines.snap = arg1;
				if(GuideLines.snap && brush.type != 22){
					snapDesc.setVisibility(View.VISIBLE);
					snapEndDesc.setVisibility(View.VISIBLE);
					snapPointDesc.setVisibility(View.VISIBLE);
					snapPathDesc.setVisibility(View.VISIBLE);
				} else {
					snapDesc.setVisibility(View.GONE);
					snapEndDesc.setVisibility(View.GONE);
					snapPointDesc.setVisibility(View.GONE);
					snapPathDesc.setVisibility(View.GONE);
				}
			}
		});
		snapToggle.setChecked(GuideLines.snap);
		
		// Each target toggle writes its own GuideLines flag, whatever the state of the master snap
		// toggle.
		ToggleButton snapEndsToggle = (ToggleButton)findViewById(R.id.snap_ends_toggle);
		snapEndsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				GuideLines.snapToEnds = arg1;
			}
		});
		snapEndsToggle.setChecked(GuideLines.snapToEnds);
		
		ToggleButton snapPointToggle = (ToggleButton)findViewById(R.id.snap_points_toggle);
		snapPointToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				GuideLines.snapToPoints = arg1;
			}
		});
		snapPointToggle.setChecked(GuideLines.snapToPoints);
		

		ToggleButton snapPathToggle = (ToggleButton)findViewById(R.id.snap_path_toggle);
		snapPathToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				GuideLines.snapToPaths = arg1;
			}
		});
		snapPathToggle.setChecked(GuideLines.snapToPaths);
		
		// The snapshot is taken after all widgets are set up, so it holds the values as those
		// calls left them. It covers the fat finger fields, LazyFinger active and radius,
		// TouchFilter.touchFilter and TangentGuide.active.
		FatFinger.prevActive = FatFinger.active;
		FatFinger.prevFatMag = FatFinger.fatMag;
		FatFinger.prevAngleOffset = FatFinger.angleOffset;
		FatFinger.prevMode = FatFinger.mode;
		LazyFinger.prevActive = LazyFinger.active;
		LazyFinger.prevRadius = LazyFinger.radius;
		TouchFilter.prevTouchFilter = TouchFilter.touchFilter;
		TangentGuide.prevActive = TangentGuide.active;
		
	}
	
	/* hide all brush-specific option rows */
	private void refreshVisibility(){
		
		// Called in onCreate just before each brush.setupDialog(this), so all of these generic
		// rows are hidden when setupDialog runs.
		TableRow spinner1 = (TableRow)findViewById(R.id.spinner1_row);
		spinner1.setVisibility(View.GONE);
		TableRow spinner2 = (TableRow)findViewById(R.id.spinner2_row);
		spinner2.setVisibility(View.GONE);
		
		TableRow button = (TableRow)findViewById(R.id.button_row);
		button.setVisibility(View.GONE);
		
		TableRow toggle1 = (TableRow)findViewById(R.id.toggle1_row);
		toggle1.setVisibility(View.GONE);
		TableRow toggle2 = (TableRow)findViewById(R.id.toggle2_row);
		toggle2.setVisibility(View.GONE);
		TableRow toggle3 = (TableRow)findViewById(R.id.toggle3_row);
		toggle3.setVisibility(View.GONE);
		TableRow toggle4 = (TableRow)findViewById(R.id.toggle4_row);
		toggle4.setVisibility(View.GONE);
		
		TableRow seek1txt = (TableRow)findViewById(R.id.seek1_text_row);
		seek1txt.setVisibility(View.GONE);
		TableRow seek1 = (TableRow)findViewById(R.id.seek1_row);
		seek1.setVisibility(View.GONE);
		TableRow seek2txt = (TableRow)findViewById(R.id.seek2_text_row);
		seek2txt.setVisibility(View.GONE);
		TableRow seek2 = (TableRow)findViewById(R.id.seek2_row);
		seek2.setVisibility(View.GONE);
		TableRow seek3txt = (TableRow)findViewById(R.id.seek3_text_row);
		seek3txt.setVisibility(View.GONE);
		TableRow seek3 = (TableRow)findViewById(R.id.seek3_row);
		seek3.setVisibility(View.GONE);
		
	}

}
