/*
 * Shows a dialog of sliders that shape a star-like closed path and passes the result to a listener
 * when Create is pressed. Every shape setting is a static field, so a dialog opens with the values
 * left by the previous one. Each slider listener writes its field, updates its label and calls
 * refresh. refresh rebuilds the path from all fields, draws a 200 by 200 preview into the image
 * view and copies the path into the static path. Moving the points slider also recomputes aster
 * through updateAster and pushes the new value onto the aster slider.
 */
package com.drabelio.sketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.DecelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;

import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class PathCreator {
	
	static Interpolator accel = new AccelInterpolator(1f);
	static Interpolator decel = new DecelInterpolator(1f);
	
	private static Context context;
	
	public static interface OnPathCreatedListener {
		public void pathCreated(PathTracer path);
	}
	
	/**
	 * Preview target written by refresh; it must be assigned before any slider listener can fire.
	 */
	private static ImageView imageView;
	
	/**
	 * Result holder, refilled by every refresh and handed as this same object to the listener on
	 * Create.
	 */
	private static PathTracer path = new PathTracer();
	
	/**
	 * Number of outer tips; the shape has twice this many vertices, alternating inner and outer.
	 */
	private static int points = 4;
	/**
	 * Fraction of the outer radius removed for the inner vertices: 0 puts them on the outer
	 * circle, 1 puts them at the center.
	 */
	private static float aster = 0f;
	/**
	 * Angle in radians added only to the inner vertices, twisting them between the fixed outer
	 * tips.
	 */
	private static float spin = 0f;
	/**
	 * stretch and squash run 0..1 from their sliders; refresh scales y by stretch and x by squash
	 * after lifting the larger to 1.
	 */
	private static float stretch = 1f;
	private static float squash = 1f;
	private static float skewX = 0F;
	private static float skewY = 0F;
	/**
	 * One full turn in radians, split evenly among the tips.
	 */
	private static float sweepAngle = (float)(Math.PI * 2D);
	/**
	 * Degrees, passed directly to Matrix.setRotate.
	 */
	private static int rotate = 0;
	/**
	 * Rounding lengths in path units; if either is nonzero, refresh takes the curved branch.
	 */
	private static int outerSmooth = 0;
	private static int innerSmooth = 0;
	static boolean invert = true;
	
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	

	/**
	 * Builds the dialog from R.layout.path_creator and wires each slider to its field. It then
	 * sets each slider from its field, so the preview and labels start from the current values.
	 */
	public static void show(final Activity activity, final OnPathCreatedListener listener) {
		context = activity.getBaseContext();
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		RelativeLayout items = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.path_creator, null);
		alert.setView(items);
		alert.setCancelable(true);
		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.setCancelable(true);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		
		// Assigned before any setProgress call below, because those calls can fire listeners that
		// call refresh.
		imageView = (ImageView) items.findViewById(R.id.path_imageview);
		
		final TextView asterVal = (TextView)items.findViewById(R.id.aster_value);
		asterVal.setText(aster + "");
		final SeekBar asterSeek = (SeekBar)items.findViewById(R.id.aster_seek);
		asterSeek.setMax(100);
		asterSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider's 0..100 maps to an aster of 0.00..1.00.
				aster = (float)progress / 100f;
				asterVal.setText(aster + "");
				refresh();
			}
		});
		// Recomputes aster for the current points and spin before positioning its slider, so the
		// dialog opens with straight edges and replaces any aster left by an earlier dialog.
		updateAster();
		// setProgress fires the listener when the position changes, which truncates aster to
		// hundredths: 0.2929 becomes progress 29 and aster 0.29.
		asterSeek.setProgress((int)(aster * 100f));
		
		final TextView pointsVal = (TextView)items.findViewById(R.id.points_value);
		pointsVal.setText(points + "");
		final SeekBar pointsSeek = (SeekBar)items.findViewById(R.id.points_seek);
		pointsSeek.setMax(72);
		pointsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0..72 is passed through the accel interpolator and offset by 3 to give
				// the tip count.
				points = (int) accel.interpolate(72f, progress, 72f) + 3;
				pointsVal.setText(points + "");
				// A new tip count changes which aster keeps the edges straight, so aster is
				// recomputed and pushed to its slider, whose listener refreshes again.
				updateAster();
				asterSeek.setProgress((int)(aster * 100f));
				refresh();
			}
		});
		// Maps the stored tip count back through the decel interpolator to a slider position.
		pointsSeek.setProgress((int)(decel.interpolate(72f, points, 72f)) - 3);
		
		final TextView spinVal = (TextView)items.findViewById(R.id.spin_value);
		spinVal.setText(spin + "");
		final SeekBar spinSeek = (SeekBar)items.findViewById(R.id.spin_seek);
		spinSeek.setMax(360);
		spinSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider works in whole degrees, 0..360; the field holds radians.
				spin = (float)Math.toRadians(progress);
				spinVal.setText((float)Math.toDegrees(spin) + "");
				refresh();
			}
		});
		spinSeek.setProgress((int)Math.toDegrees(spin));
		
		final TextView outerSmoothVal = (TextView)items.findViewById(R.id.outer_smooth_value);
		outerSmoothVal.setText(outerSmooth + "");
		final SeekBar outerSmoothSeek = (SeekBar)items.findViewById(R.id.outer_smooth_seek);
		outerSmoothSeek.setMax(100);
		outerSmoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				outerSmooth = progress;
				outerSmoothVal.setText(outerSmooth + "");
				refresh();
			}
		});
		outerSmoothSeek.setProgress(outerSmooth);
		
		final TextView innerSmoothVal = (TextView)items.findViewById(R.id.inner_smooth_value);
		innerSmoothVal.setText(innerSmooth + "");
		final SeekBar innerSmoothSeek = (SeekBar)items.findViewById(R.id.inner_smooth_seek);
		innerSmoothSeek.setMax(100);
		innerSmoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				innerSmooth = progress;
				innerSmoothVal.setText(innerSmooth + "");
				refresh();
			}
		});
		innerSmoothSeek.setProgress(innerSmooth);
		
		final TextView stretchVal = (TextView)items.findViewById(R.id.stretch_value);
		stretchVal.setText(stretch + "");
		final SeekBar stretchSeek = (SeekBar)items.findViewById(R.id.stretch_seek);
		stretchSeek.setMax(100);
		stretchSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider's 0..100 gives a factor of 0.00..1.00; the default of 1 starts it at
				// 100.
				stretch = (float)progress / 100f;
				stretchVal.setText(stretch + "");
				refresh();
			}
		});
		stretchSeek.setProgress((int)(stretch * 100f));
		
		final TextView squashVal = (TextView)items.findViewById(R.id.squash_value);
		squashVal.setText(squash + "");
		final SeekBar squashSeek = (SeekBar)items.findViewById(R.id.squash_seek);
		squashSeek.setMax(100);
		squashSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				squash = (float)progress / 100f;
				squashVal.setText(squash + "");
				refresh();
			}
		});
		squashSeek.setProgress((int)(squash * 100f));
		
		
		final TextView skewXVal = (TextView)items.findViewById(R.id.skew_x_value);
		skewXVal.setText(skewX + "");
		final SeekBar skewXSeek = (SeekBar)items.findViewById(R.id.skew_x_seek);
		skewXSeek.setMax(100);
		skewXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Skew factors run 0..1 and also shrink both scale factors in refresh.
				skewX = (float)progress / 100f;
				skewXVal.setText(skewX + "");
				refresh();
			}
		});
		skewXSeek.setProgress((int)(skewX * 100f));
		
		final TextView skewYVal = (TextView)items.findViewById(R.id.skew_y_value);
		skewYVal.setText(skewY + "");
		final SeekBar skewYSeek = (SeekBar)items.findViewById(R.id.skew_y_seek);
		skewYSeek.setMax(100);
		skewYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				skewY = (float)progress / 100f;
				skewYVal.setText(skewY + "");
				refresh();
			}
		});
		skewYSeek.setProgress((int)(skewY * 100f));
		
		final TextView rotateVal = (TextView)items.findViewById(R.id.rotate_value);
		rotateVal.setText(rotate + "");
		final SeekBar rotateSeek = (SeekBar)items.findViewById(R.id.rotate_seek);
		rotateSeek.setMax(360);
		rotateSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rotate = progress;
				rotateVal.setText(rotate + "");
				refresh();
			}
		});
		rotateSeek.setProgress(rotate);
		
		
		alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Passes the shared static path, not a copy, so a later refresh rewrites what the
				// listener received.
				listener.pathCreated(path);
				dialog.dismiss();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Builds the shape around the origin with an outer radius of 100 and applies rotation, skew
	 * and scale. It then draws the shape centered in a new 200 by 200 bitmap and stores it in
	 * path.
	 */
	private static void refresh() {
		int w = 200;
		int h = 200;
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		
		// For example, 4 tips give sweep = pi/2, so the outer tips sit at 0, 90, 180 and 270
		// degrees.
		float sweep = sweepAngle / (float)points;
		
		float outerR = 100f;
		// An aster of 0.3 gives an inner radius of 70.
		float innerR = outerR * (1f - aster);
		// Inner vertices sit halfway between tips, for example at 45 degrees for 4 tips, plus
		// spin.
		float innerStartAngle = sweep / 2f + spin;
		
		PathTracer temp = new PathTracer();
		
		
		// The first outer tip is always (100, 0); the straight branch starts there, and the last
		// outer vertex, at angle 2pi, closes back onto it.
		int x = (int)(outerR * Math.cos(0d));
        int y = (int)(outerR * Math.sin(0d));
        
        if (outerSmooth == 0 && innerSmooth == 0) {
	        temp.moveTo(x, y);
	        
	        // odd indices are inner vertices, even indices are outer vertices
	        for (int i = 1; i < points * 2 + 1; i++) {
	        	if (i % 2 != 0) {
	        		// i / 2 is integer division, so i = 1 and i = 2 both use index 1 and 3 gives
	        		// 1; with 4 tips, i = 1 is the inner vertex at 45 degrees and i = 2 is the tip
	        		// at 90 degrees.
	        		x = (int)(innerR * Math.cos((i / 2) * sweep + innerStartAngle));
	                y = (int)(innerR * Math.sin((i / 2) * sweep + innerStartAngle));
	        		temp.lineTo(x, y);
	        	} else {
	        		x = (int)(outerR * Math.cos((i / 2) * sweep));
	                y = (int)(outerR * Math.sin((i / 2) * sweep));
	        		temp.lineTo(x, y);
	        	}
	        }
	        
	        temp.close();
        } else {
        
        
	        // The list starts with the first inner vertex, so in the rounding loop even indices
	        // are inner vertices and odd indices are outer.
	        List<Point> pts = new LinkedList<Point>();
	        for (int i = 1; i < points * 2 + 1; i++) {
	        	if (i % 2 != 0) {
	        		x = (int)(innerR * Math.cos((i / 2) * sweep + innerStartAngle));
	                y = (int)(innerR * Math.sin((i / 2) * sweep + innerStartAngle));
	                
	                pts.add(new Point(x, y));
	        	} else {
	        		x = (int)(outerR * Math.cos((i / 2) * sweep));
	                y = (int)(outerR * Math.sin((i / 2) * sweep));
	        		
	        		pts.add(new Point(x, y));
	        	}
	        }
	        
	        // round each corner with a quadratic curve, keeping r units of straight edge from the corner
	        for (int i = 0; i < pts.size(); i++) {
	        	// Even indices are inner vertices because of the list's ordering, so they take
	        	// innerSmooth.
	        	float r = i % 2 == 0 ? innerSmooth : outerSmooth;
	        	
	        	Point point = pts.get(i);
	        	Point last;
	        	// Indices wrap at both ends, so the first and last corners use their true
	        	// neighbours on the closed shape.
	        	if (i == 0) last = pts.get(pts.size() - 1);
	        	else last = pts.get(i - 1);
	        	
	        	Point next;
	        	if (i == pts.size() - 1) next = pts.get(0);
	        	else next = pts.get(i + 1);
	        	
	        	Line l1 = new Line(last, point);
	        	// Each corner's segment starts at the midpoint of its incoming edge, which is also
	        	// where the previous corner's segment ended.
	        	Point start = l1.getCenter();
	        	if (i == 0) temp.moveTo(start.x, start.y);
	        	
	        	// If r exceeds half the edge, the straight part is clamped to 0 and the curve
	        	// starts at the midpoint: an edge of 60 with r = 40 gives 30 - 40, clamped to 0.
	        	float mg = (l1.getLength() / 2f) - r;
				if (mg < 0) mg = 0;
				float a1 = l1.getAngle();
	        	float ax = (float)(start.x + mg * Math.cos(a1));
	        	float ay = (float)(start.y + mg * Math.sin(a1));
	        	
	        	temp.lineTo(ax, ay);
	        	
	        	float bx = point.x;
	        	float by = point.y;
	        	
	        	// The outgoing edge is measured from the next vertex toward this one, so the curve
	        	// ends the same distance short of the corner as it began.
	        	Line l2 = new Line(next, point);
	        	Point end = l2.getCenter();
	        	float mag2 = (l2.getLength() / 2f) - r;
				if (mag2 < 0) mag2 = 0;
				float a2 = l2.getAngle();
	        	float cx = (float)(end.x + mag2 * Math.cos(a2));
	        	float cy = (float)(end.y + mag2 * Math.sin(a2));
				
	        	
	        	// The corner itself is the control point, so the curve bends toward the vertex
	        	// without passing through it.
	        	temp.quadTo(bx, by, cx, cy);
	        	
	        	// Ends at the outgoing edge's midpoint; on the last corner this is the midpoint
	        	// where the first moveTo started.
	        	temp.lineTo(end.x, end.y);
	        	
	        }
	        
	        temp.close();
        }
		
		
		Matrix matrix = new Matrix();
		// Rotation is applied first, then skew, then scale.
		matrix.setRotate(rotate);
		
		float skewMax;
		if (skewX > skewY) skewMax = skewX;
		else skewMax = skewY;
		
		float sdMax;
		if (squash > stretch) sdMax = squash;
		else sdMax = stretch;
		
		// Lifts the larger of squash and stretch to 1 and keeps their gap: squash 0.6 and stretch
		// 0.3 give sd = 0.4, so sx = 1.0 and sy = 0.7 before the skew term.
		float sd = 1f - sdMax;
		
		// Subtracting a quarter of the larger skew shrinks the shape as it skews; a skew of 1
		// takes 0.25 off each factor.
		float sx = squash + sd - skewMax / 4f;
		float sy = stretch + sd - skewMax / 4f;
		
		matrix.postSkew(skewX, skewY);
		matrix.postScale(sx, sy);
		
		temp.transform(matrix);
		
		// Only the drawing is shifted to the bitmap center; the stored path stays centered on the
		// origin.
		canvas.translate(100, 100);
		canvas.drawPath(temp, paint);
		
		path.set(temp);
		
		imageView.setImageBitmap(image);
	}
	
	/**
	 * Finds the aster at which each inner vertex lies on the straight line between its two
	 * neighbouring tips, using the current points and spin, and writes it to aster.
	 */
	private static void updateAster() {
		float sweep = sweepAngle / (float)points;
		float outerR = 100f;
		// The inner vertex is placed at full radius only to fix the ray's direction; its distance
		// is taken from the intersection.
		float inner = outerR;
		float innerStartAngle = sweep / 2f + spin;
		
		int xi1 = (int)(100 + inner * Math.cos(innerStartAngle) + 0 * sweep);
    	int yi1 = (int)(100 + inner * Math.sin(innerStartAngle) + 0 * sweep);
    	
    	Line line1 = new Line(100, 100, xi1, yi1);
    	
    	int xo1 = (int)(100 + outerR * Math.cos(0 * sweep));
    	int yo1 = (int)(100 + outerR * Math.sin(0 * sweep));
    	
    	int xo2 = (int)(100 + outerR * Math.cos(sweep));
    	int yo2 = (int)(100 + outerR * Math.sin(sweep));
    	
    	// The edge between the first two outer tips, in the same coordinates shifted by (100,
    	// 100).
    	Line line2 = new Line(xo1, yo1, xo2, yo2);
    	
    	// where the inner ray meets the outer edge gives the aster that keeps the edges straight
    	Point in = line1.intersectsAt(line2);
    	Line line3 = new Line(100, 100, in.x, in.y);
    	// With 4 tips and spin 0, the ray to (170, 170) meets the edge from (200, 100) to (100,
    	// 200) at (150, 150), 70.71 from the center, so aster is about 0.293.
    	aster = 1f - line3.getLength() / outerR;
	}
	
}
