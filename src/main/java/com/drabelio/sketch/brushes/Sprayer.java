/*
 * Implements a spray-can brush. Each touch event scatters `dots` short dashes, or hairs drawn back
 * to the touch point, within `size` of the finger into the inherited path, and records the touch
 * point in `points`. onDown clears state and copies the style, onMove adds more scatter, and onUp
 * turns the path and points into a Stroke through getStroke before clearing them. Two-finger
 * gestures go to Hand instead. setupDialog binds the settings panel to static BrushManager fields:
 * OK rebuilds the brush from them, and Cancel rolls them back to values saved when the dialog
 * opened.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Sprayer extends Brush {
	
	
	
	/**
	 * When true, every dash gets its own random direction and `angle` is ignored.
	 */
	boolean random;
	/**
	 * The prev* fields hold the settings captured when setupDialog opens, so Cancel can write them
	 * back to BrushManager.
	 */
	boolean prevRandom;
	/**
	 * When true, each scattered point is joined back to the touch point instead of getting a
	 * 2-pixel dash.
	 */
	boolean hair;
	boolean prevHair;
	
	float prevSize;
	int prevDots;
	float prevAngle;
	

	public Sprayer(Style style, float size, int dots, float angle, boolean random, boolean hair) {
		// Type id 5 is shared with toString, save and the dialog's OK handler.
		type = 5;
		this.style = style;
		this.size = size;
		this.dots = dots;
		this.angle =  angle;
		this.random = random;
		this.hair = hair;
		
		// The cursor paint is used only by drawCursor.
		cursor.setColor(Color.DKGRAY);
		cursor.setDither(true);
		cursor.setStrokeJoin(Paint.Join.ROUND);
		cursor.setStrokeCap(Paint.Cap.ROUND);
		cursor.setStrokeWidth(1);
		cursor.setShadowLayer(1, 1, 1, 0xffcccccc);
	}

	/**
	 * Number of dashes added per touch event, so a longer drag gives a denser spray.
	 */
	int dots;
	
	public void onDown(int x, int y) {
		// Clears any leftover path, points and attributes before a new spray starts.
		destroy();
		
			// scatter short dashes (or hairs back to the touch point) within the spray radius
			for(int i = 0; i < dots; i++){
				// Each coordinate is offset by at most `size`, and the int cast truncates, e.g.
				// x=100 and size=40 give xx between 60 and 140.
				int xx = (int) (x + Math.random() * size * Math.cos(Math.PI * 2 * Math.random()));
				int yy = (int) (y + Math.random() * size * Math.sin(Math.PI * 2 * Math.random()));
				path.moveTo(xx, yy);
				double dashAngle = random ? Math.random() * Math.PI * 2 : angle;
				// A dash runs 2 pixels from the scattered point along dashAngle, e.g. angle 0
				// gives (xx+2, yy). In hair mode it runs to the touch point instead.
				xx = (int) (!hair? (xx +  2 * Math.cos(dashAngle)) : x);
				yy = (int) (!hair?(yy + 2 * Math.sin(dashAngle)): y);
				path.lineTo(xx, yy);
			}
		
		// Copies the brush style into the stroke attributes at the start so that later changes to
		// `style` do not alter this stroke.
		attributes.style.set(style);
		points.add(new Point(x, y));
		// The shadow is only for live drawing; onUp clears it before the stroke is captured.
		style.applyShadowLayer();
	}
	
	public void onMove(int x, int y) {
		
			for(int i = 0; i < dots; i++){
				int xx = (int) (x + Math.random() * size * Math.cos(Math.PI * 2 * Math.random()));
				int yy = (int) (y + Math.random() * size * Math.sin(Math.PI * 2 * Math.random()));
				path.moveTo(xx, yy);
				double dashAngle = random ? Math.random() * Math.PI * 2 : angle;
				xx = (int) (!hair? (xx +  2 * Math.cos(dashAngle)) : x);
				yy = (int) (!hair?(yy + 2 * Math.sin(dashAngle)): y);
				path.lineTo(xx, yy);
			}
		// The touch point is recorded on every move, and getStroke maps these points to canvas
		// coordinates.
		points.add(new Point(x, y));
		
		prevX = x;
		prevY = y;
	}
	
	/**
	 * Returns null when nothing was sprayed. getStroke must run before destroy, because it reads
	 * `points` and `path`, which destroy clears.
	 */
	public Stroke onUp() {
		Stroke stroke = null;
		if(!path.isEmpty()){
			style.clearShadowLayer();
			stroke = getStroke();
		}
		destroy();
		return stroke;
	}

	public void onMultiDown(int x1, int y1, int x2, int y2) {
		// Drops the partial spray so a pinch or pan does not leave dashes behind.
		destroy();
		Hand.onMultiDown(x1, y1, x2, y2);
	}

	public void onMultiMove(int x1, int y1, int x2, int y2) {
		Hand.onMultiMove(x1, y1, x2, y2);
	}

	public void onMultiUp() {
		Hand.onMultiUp();
	}
	
	public void draw(Canvas canvas){
		style.drawPath(canvas, path);
	}
	
	public Brush copy(){
		// Gives the copy its own Style, so editing this brush's style later does not change
		// strokes already made.
		Style s = new Style();
		s.set(style);
		return new Sprayer(s, size, dots, angle, random, hair);
	}
	
	public void destroy(){
		points.clear();
		path.rewind();
		attributes.reset();
	}
	
	/**
	 * Draws a stored stroke from its own attributes rather than from this brush's live path.
	 */
	public void redraw(Canvas canvas, Attributes attributes){
		attributes.style.drawPath(canvas, attributes.path);
	}

	public Stroke getStroke() {
		// Builds new Point objects so that the Camera reverse transform leaves the live `points`
		// list unchanged.
		List<Point> tPoints = new LinkedList<Point>();
		for(Point p : points){
			Point pt = new Point(p.x, p.y);
			pt.transform(Camera.getReverseMatrix());
			tPoints.add(pt);
		}
		// Points are assigned before copy() so that the copied attributes carry the transformed
		// list.
		this.attributes.points = tPoints;
		Attributes attributes = this.attributes.copy();
		
		PathTracer path = new PathTracer();
		path.set(this.path);
		// Scales the style down by BrushManager.sizeMul so the saved stroke keeps its size
		// independent of that multiplier.
		attributes.style.transform(1f / BrushManager.sizeMul);
		attributes.path = Camera.applyReverseMatrix(path);
		
		return new Stroke(copy(), attributes);
	}
	
	public void drawCursor(Canvas canvas, int x, int y){
		// Draws a 10-pixel crosshair centred on the touch point.
		canvas.drawLine(x - 5, y, x + 5, y, cursor);
		canvas.drawLine(x, y - 5, x, y + 5, cursor);
	}
	
	public void setupDialog(final BrushDialog brushDialog) {
		// Snapshot taken before any listener can change BrushManager, so Cancel has the values
		// from when the dialog opened.
		prevAngle = this.angle;
		prevSize = this.size;
		prevDots = this.dots;
		prevRandom = this.random;
		prevHair = this.hair;
		((TableRow) brushDialog.findViewById(R.id.seek1_row)).setVisibility(View.VISIBLE);
		final TableRow seek2Table = (TableRow) brushDialog.findViewById(R.id.seek2_row);
		seek2Table.setVisibility(View.VISIBLE);
		final TableRow seek3Table = ((TableRow) brushDialog.findViewById(R.id.seek3_row));
		seek3Table.setVisibility(View.VISIBLE);
		((TableRow) brushDialog.findViewById(R.id.seek1_text_row)).setVisibility(View.VISIBLE);
		final TableRow seek2TxtTable = ((TableRow) brushDialog.findViewById(R.id.seek2_text_row));
		seek2TxtTable.setVisibility(View.VISIBLE);
		final TableRow seek3TxtTable = ((TableRow) brushDialog.findViewById(R.id.seek3_text_row));
		seek3TxtTable.setVisibility(View.VISIBLE);
		TextView desc = (TextView) brushDialog.findViewById(R.id.description);
		desc.setText(Container.res.getText(R.string.sprayer_desc));
		TableRow toggle = (TableRow) brushDialog.findViewById(R.id.toggle1_row);
		toggle.setVisibility(View.VISIBLE);
		TextView toggleTxt = (TextView) brushDialog.findViewById(R.id.toggle1_text);
		toggleTxt.setText("Hairy");
		final ToggleButton toggle1 = (ToggleButton) brushDialog.findViewById(R.id.toggle1);
		toggle1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Toggles write only to BrushManager statics; this brush's fields stay unchanged
				// until OK builds a new brush.
				BrushManager.sprayHair = isChecked;
			}
		});
		toggle1.setChecked(hair);
		TableRow toggle2row = (TableRow) brushDialog.findViewById(R.id.toggle2_row);
		toggle2row.setVisibility(View.VISIBLE);
		TextView toggle2Txt = (TextView) brushDialog.findViewById(R.id.toggle2_text);
		toggle2Txt.setText("Random Angles");
		final ToggleButton toggle2 = (ToggleButton) brushDialog.findViewById(R.id.toggle2);
		toggle2.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
				BrushManager.sprayRandom = isChecked;
				// The Angle row is hidden while random angles are on, since the fixed angle is
				// then ignored.
				if(BrushManager.sprayRandom){
					seek3Table.setVisibility(View.GONE);
					seek3TxtTable.setVisibility(View.GONE);
				}else{
					seek3Table.setVisibility(View.VISIBLE);
					seek3TxtTable.setVisibility(View.VISIBLE);
				}
			}
		});
		toggle2.setChecked(random);
		
		final TextView seek1Txt = (TextView) brushDialog.findViewById(R.id.seek1_text);
		final TextView seek1Val = (TextView) brushDialog.findViewById(R.id.seek1_value);
		final SeekBar seek1 = (SeekBar) brushDialog.findViewById(R.id.seek1);
		final TextView seek2Txt = (TextView) brushDialog.findViewById(R.id.seek2_text);
		final TextView seek2Val = (TextView) brushDialog.findViewById(R.id.seek2_value);
		final SeekBar seek2 = (SeekBar) brushDialog.findViewById(R.id.seek2);
		final TextView seek3Txt = (TextView) brushDialog.findViewById(R.id.seek3_text);
		final TextView seek3Val = (TextView) brushDialog.findViewById(R.id.seek3_value);
		final SeekBar seek3 = (SeekBar) brushDialog.findViewById(R.id.seek3);
		
		seek1Txt.setText("Size");
		seek1Val.setText("" + size);
		seek1.setMax(100);
		seek1.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0..100 maps to size 1..101; the +1 keeps the radius above zero.
				BrushManager.spraySize = progress + 1;
				seek1Val.setText("" + BrushManager.spraySize);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Reverses the +1 mapping, e.g. size 41 sets progress 40.
		seek1.setProgress((int) size - 1);
		
		seek2Txt.setText("Intensity");
		seek2Val.setText("" + dots);
		seek2.setMax(50);
		seek2.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0..50 maps to 1..51 dots, so at least one dash is always drawn.
				BrushManager.sprayDots = progress + 1;
				seek2Val.setText("" + BrushManager.sprayDots);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Seeded from BrushManager.sprayDots rather than this brush's `dots` field.
		seek2.setProgress(BrushManager.sprayDots - 1);
		
		seek3Txt.setText("Angle");
		seek3Val.setText("" + (int)Math.toDegrees(angle));
		seek3.setMax(180);
		seek3.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The bar works in whole degrees 0..180 and stores radians, e.g. 90 gives about
				// 1.571.
				BrushManager.sprayAngle = (float) Math.toRadians(progress);
				seek3Val.setText("" + (int)Math.toDegrees(BrushManager.sprayAngle));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		seek3.setProgress((int) Math.toDegrees(BrushManager.sprayAngle));
		
		Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
		restore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				toggle1.setChecked(false);
				toggle2.setChecked(true);
				// Defaults: progress 40 gives size 41, progress 10 gives 11 dots, angle 0, no hair
				// and random angles on.
				seek1.setProgress(40);
				seek2.setProgress(10);
				seek3.setProgress(0);
			}
		});
		
		Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Puts back the spray settings captured in setupDialog and also resets the
				// FatFinger, LazyFinger, TouchFilter and TangentGuide statics to their prev*
				// fields.
				BrushManager.spraySize = prevSize;
				BrushManager.sprayDots = prevDots;
				BrushManager.sprayAngle = prevAngle;
				BrushManager.sprayHair = prevHair;
				BrushManager.sprayRandom = prevRandom;
				FatFinger.active = FatFinger.prevActive;
				FatFinger.fatMag = FatFinger.prevFatMag;
				FatFinger.angleOffset = FatFinger.prevAngleOffset;
				LazyFinger.active = LazyFinger.prevActive;
				LazyFinger.radius = LazyFinger.prevRadius;
				TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
				FatFinger.mode = FatFinger.prevMode;
				TangentGuide.active = TangentGuide.prevActive;
				brushDialog.dismiss();
			}
		});
		
		Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
		ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// Selects type 5 before BrushManager.create, then reinitialises Symmetry and
				// closes the dialog.
				BrushManager.type = 5;
				BrushManager.create();
				Symmetry.init();
				brushDialog.dismiss();
			}
		});
		
	}

	@Override
	public String toString() {
		return "5";
	}

	@Override
	public void createFromString(String s) {
		// Replaces the live path with the one parsed from the string; points and attributes stay
		// as they were.
		path = PathTracer.createPathFromString(s);
	}
	
	public void save(BufferedWriter buf, Attributes attrs) throws IOException {
		// Writes the type id, then two "b" markers, then the stroke's path, which is taken from
		// attrs and not from this brush.
		buf.write(Integer.toString(5));
		buf.write("b");
		buf.write("b");
		attrs.path.save(buf);
	}

}
