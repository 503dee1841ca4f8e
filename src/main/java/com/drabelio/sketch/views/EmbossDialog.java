/*
 * Shows a dialog of sliders that edit one of two emboss setting sets held in static fields of
 * PaintManager: index 0 selects the first set and any other index the second. Each slider writes
 * its value straight into PaintManager, rebuilds the paint with PaintManager.create() and calls
 * refresh() to redraw a preview shape into the dialog's image view. On dismissal the brush
 * settings are saved, the managers that depend on the brush type are refreshed, any selection is
 * restyled and the caller's listener is called last. The static imageView links show() to
 * refresh(), so the preview stays blank until show() has set that view and the view has a size.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Selection;
import com.drabelio.sketch.StrictManager;
import com.drabelio.sketch.StrokeManager;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.UsefulMethods;

public class EmbossDialog{

	
	/**
	 * Set at the start of show() from the chosen PaintManager set. The direction field then refers
	 * to the same array object as that set, not to a copy.
	 */
	static float[] embossDirection = new float[]{0,0,0};
	static float embossAmbient, embossSpecular, embossBlurRadius;
	
	Context context;
	
	/**
	 * Set by show(), read by refresh() and cleared by destroy(); refresh() draws nothing while it
	 * is null.
	 */
	private static ImageView imageView;

	public static void show(final Activity activity, final int index, final DialogInterface.OnDismissListener listener) {
		activity.getBaseContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        RelativeLayout items = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.emboss, null);
		
	        imageView = (ImageView) items.findViewById(R.id.paint_imageview);
	        
	        // A nonzero index of any value picks the second set, so callers have only two distinct
	        // choices.
	        embossDirection = index == 0 ? PaintManager.embossDirection : PaintManager.embossDirection2;
	        embossAmbient = index == 0 ? PaintManager.embossAmbient : PaintManager.embossAmbient2;
	        embossSpecular = index == 0 ? PaintManager.embossSpecular : PaintManager.embossSpecular2;
	        embossBlurRadius = index == 0 ? PaintManager.embossBlurRadius : PaintManager.embossBlurRadius2;
	        
	        final TextView emDirVal = (TextView) items.findViewById(R.id.emboss_direction_value);
	        // Shows the three direction components as text, for example {0.35, 0.5, 1.0}.
	        emDirVal.setText("{" + (index == 0 ? PaintManager.embossDirection[0] : PaintManager.embossDirection2[0]) + 
        			", " + (index == 0 ? PaintManager.embossDirection[1] : PaintManager.embossDirection2[1]) + 
        			", " + (index == 0 ? PaintManager.embossDirection[2] : PaintManager.embossDirection2[2]) + "}");
	        final SeekBar emXSeek = (SeekBar) items.findViewById(R.id.seek_emboss_x);
	        // Progress 0 to 100 maps to a component of 0.0 to 1.0 in steps of 0.01, for example
	        // progress 35 gives 0.35.
	        emXSeek.setMax(100);
	        emXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(index == 0) PaintManager.embossDirection[0] = progress / 100f;
				else PaintManager.embossDirection2[0] = progress / 100f;
				// Rebuilds the whole label from the array, so a change to one component still
				// shows the other two current values.
				String d = index == 0 ? PaintManager.embossDirection[0] + ", " + PaintManager.embossDirection[1] + ", " + PaintManager.embossDirection[2] : PaintManager.embossDirection2[0] + ", " + PaintManager.embossDirection2[1] + ", " + PaintManager.embossDirection2[2];
				emDirVal.setText("{" + d + "}");
				// The paint is rebuilt before refresh(), so the preview is drawn after the new
				// value is applied.
				PaintManager.create();
				refresh();
				}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	        });
	        // The listener is attached before this call, so if the progress changes the callback
	        // writes the value back in truncated form. For example 0.357 becomes progress 35 and
	        // then the stored value 0.35.
	        emXSeek.setProgress((int) ((index == 0 ? PaintManager.embossDirection[0] : PaintManager.embossDirection2[0]) * 100));
	        final SeekBar emYSeek = (SeekBar) items.findViewById(R.id.seek_emboss_y);
	        emYSeek.setMax(100);
	        emYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(index == 0) PaintManager.embossDirection[1] = progress / 100f;
				else PaintManager.embossDirection2[1] = progress / 100f;
				String d = index == 0 ? PaintManager.embossDirection[0] + ", " + PaintManager.embossDirection[1] + ", " + PaintManager.embossDirection[2] : PaintManager.embossDirection2[0] + ", " + PaintManager.embossDirection2[1] + ", " + PaintManager.embossDirection2[2];
				emDirVal.setText("{" + d + "}");
				PaintManager.create();
				refresh();
				}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	        });
	        emYSeek.setProgress((int) ((index == 0 ? PaintManager.embossDirection[1] : PaintManager.embossDirection2[1]) * 100));
	        final SeekBar emZSeek = (SeekBar) items.findViewById(R.id.seek_emboss_z);
	        emZSeek.setMax(100);
	        emZSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(index == 0) PaintManager.embossDirection[2] = progress / 100f;
				else PaintManager.embossDirection2[2] = progress / 100f;
				String d = index == 0 ? PaintManager.embossDirection[0] + ", " + PaintManager.embossDirection[1] + ", " + PaintManager.embossDirection[2] : PaintManager.embossDirection2[0] + ", " + PaintManager.embossDirection2[1] + ", " + PaintManager.embossDirection2[2];
				emDirVal.setText("{" + d + "}");
				PaintManager.create();
				refresh();
				}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	        });
	        emZSeek.setProgress((int) ((index == 0 ? PaintManager.embossDirection[2] : PaintManager.embossDirection2[2]) * 100));
	        final TextView emAmbVal = (TextView) items.findViewById(R.id.emboss_ambient_value);
	        emAmbVal.setText("" + (index == 0 ? PaintManager.embossAmbient : PaintManager.embossAmbient2));
	        final SeekBar emAmbSeek = (SeekBar) items.findViewById(R.id.seek_emboss_ambient);
	        emAmbSeek.setMax(100);
	        emAmbSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Ambient uses the same 0 to 100 to 0.0 to 1.0 mapping as the direction sliders.
				if(index == 0) PaintManager.embossAmbient = progress / 100f;
				else PaintManager.embossAmbient2 = progress / 100f;
				emAmbVal.setText("" + progress / 100f);
				PaintManager.create();
				refresh();
				}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	        });
	        emAmbSeek.setProgress((int) ((index == 0 ? PaintManager.embossAmbient : PaintManager.embossAmbient2) * 100));
	        final TextView emSpecVal = (TextView) items.findViewById(R.id.emboss_specular_value);
	        emSpecVal.setText("" + (index == 0 ? PaintManager.embossSpecular : PaintManager.embossSpecular2));
	        final SeekBar emSpecSeek = (SeekBar) items.findViewById(R.id.seek_emboss_specular);
	        emSpecSeek.setMax(100);
	        emSpecSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Specular is divided by 10, not 100, giving 0.0 to 10.0 in steps of 0.1, for
				// example progress 37 gives 3.7.
				if(index == 0) PaintManager.embossSpecular = progress / 10f;
				else PaintManager.embossSpecular2 = progress / 10f;
				emSpecVal.setText("" + progress / 10f);
				PaintManager.create();
				refresh();
				}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	        });
	        // Multiplies by 10 to match the divide by 10 in the listener, so 3.7 sets progress 37.
	        emSpecSeek.setProgress((int) ((index == 0 ? PaintManager.embossSpecular : PaintManager.embossSpecular2) * 10));
	        final TextView emBlurVal = (TextView) items.findViewById(R.id.emboss_blur_value);
	        emBlurVal.setText("" + (index == 0 ? PaintManager.embossBlurRadius : PaintManager.embossBlurRadius2));
	        final SeekBar emBlurSeek = (SeekBar) items.findViewById(R.id.seek_emboss_blur);
	        // Maximum 99 plus the offset of 1 in the listener keeps the blur radius between 1 and
	        // 100, so it never reaches zero.
	        emBlurSeek.setMax(99);
	        emBlurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(index == 0) PaintManager.embossBlurRadius = progress + 1;
				else PaintManager.embossBlurRadius2 = progress + 1;
				emBlurVal.setText("" + (progress + 1));
				PaintManager.create();
				refresh();
				}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
	        });
	        // The cast applies to the chosen radius before subtracting 1, so a radius of 8 sets
	        // progress 7.
	        emBlurSeek.setProgress((int) (index == 0 ? PaintManager.embossBlurRadius : PaintManager.embossBlurRadius2) - 1);
		// Builds the paint once for the chosen set. refresh() returns without drawing if the view
		// has no size yet.
		PaintManager.create();
		refresh();
		
		builder.setView(items);
                // Close only dismisses the dialog. The settings are applied in the dismiss
                // listener below.
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss();
        		}
      		});
                // Cancelling with back also dismisses the dialog, so the dismiss listener runs on
                // both paths.
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				PaintManager.create();
				BrushManager.saveBrushSettings(BrushManager.type);
				// Brush types 1 and 11 refresh the strict, stroke and text managers. Every other
				// type rebuilds the brush and reinitialises symmetry.
				if(BrushManager.brush.type == 1 || BrushManager.brush.type == 11){
					StrictManager.refresh();
					StrokeManager.refresh();
					TextManager.refresh();
				} else {
					BrushManager.create();
					Symmetry.init();
				}
				// A non-empty selection takes the current style, and the layers are redrawn.
				if(!Selection.isEmpty()){
					Selection.changeStyle(StyleManager.style);
					LayersManager.redrawAndShowDialog();
				}
				
				// Called last so the caller sees the settings already applied. The listener passed
				// to show() must not be null.
				listener.onDismiss(dialog);
			}
    	        	
                });
                alert.show();
	}
	
	/**
	 * Renders into a 300 pixel wide bitmap whose height comes from UsefulMethods.getAdjustedValue
	 * using the view's width and height. It fills the bitmap with the layers' background colour
	 * and strokes the preview path with the current style.
	 */
	public static void refresh(){
		if(imageView != null){
			int iw = imageView.getWidth();
			int ih = imageView.getHeight();
			if(iw == 0 || ih == 0) return;//not yet drawn.
			int w = 300;
			int h = UsefulMethods.getAdjustedValue(iw, w, ih);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(LayersManager.background);
			
			PathTracer temp = getPath(w, h);
			// getPath() builds the shape around the origin, so it is moved to the bitmap's centre:
			// x = 150, half of 300, and y = h / 2.
			canvas.translate(150, h / 2);
			StyleManager.style.drawPath(canvas, temp);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/*
	 * @param w: width of the preview bitmap
	 * @param h: height of the preview bitmap
	 */
	private static PathTracer getPath(int w, int h){
		// Builds a closed loop of four quadratic curves through (-0.4w, 0), (0, -0.1h), (0.4w, 0)
		// and (0, 0.1h). With w = 300 it spans x from -120 to 120, which leaves a 30 pixel margin
		// on each side after the translation.
		PathTracer temp = new PathTracer();
		temp.moveTo(-.4f * w, 0);
		temp.quadTo(-.2f * w, -.4f * h, 0, -.1f * h);
		temp.quadTo(.2f * w, .2f * h, .4f * w, 0);
		temp.quadTo(.2f * w, .4f * h, 0, .1f * h);
		temp.quadTo(-.2f * w, -.2f * h, -.4f * w, 0);
		temp.close();
		return temp;
	}

	/**
	 * Drops the static view reference so that later refresh() calls draw nothing.
	 */
	public void destroy() {
		imageView = null;
	}

	
}
