/*
 * Static helper that shows a dialog for the blur type and radius of one of two blur slots in
 * PaintManager. Index 0 picks the first slot and any other value picks the second. Each change
 * writes to PaintManager, rebuilds it and redraws a small preview through refresh, which reads the
 * static imageView. On dismiss the brush settings are saved and dependent state is rebuilt. The
 * dismiss handler then calls the caller's listener.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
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

/**
 * <h1>BlurDialog</h1>
 * <p>Dialog to control the blur settings for the brush</p>
 *
 */

public class BlurDialog {

	/**
	 * Static, so the last dialog shown owns them; refresh reads imageView until destroy clears it.
	 */
	private static Activity activity;
	private static ImageView imageView;
	/**
	 * Copies of the chosen slot's values taken when show runs.
	 */
	static int blurType;
	static float blurRadius;

	/**
	 * listener is called on dismiss without a check, so callers pass a non-null one.
	 */
	public static void show(final Activity context, final int index, final DialogInterface.OnDismissListener listener){
        // build an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final RelativeLayout items = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.blur, null);
		
		BlurDialog.activity = context;
		imageView = (ImageView) items.findViewById(R.id.paint_imageview);
		
		blurType = index == 0 ? PaintManager.blurType : PaintManager.blurType2;
		blurRadius = index == 0 ? PaintManager.blurRadius : PaintManager.blurRadius2;
		
		Spinner blurSpinner = (Spinner) items.findViewById(R.id.blur_spinner);
		ArrayAdapter<CharSequence> blurAdapter = ArrayAdapter.createFromResource(
				context, R.array.blur_array, android.R.layout.simple_spinner_item);
		blurAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		blurSpinner.setAdapter(blurAdapter);
		blurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(index == 0) PaintManager.blurType = position;
				else PaintManager.blurType2 = position;
				PaintManager.create();
				refresh(items);
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Set after the listener is attached, so the spinner's callback may write back the same
		// value.
		blurSpinner.setSelection(index == 0 ? PaintManager.blurType : PaintManager.blurType2);
		
		final TextView blurVal = (TextView) items.findViewById(R.id.blur_radius_value);
		blurVal.setText((index == 0 ? PaintManager.blurRadius : PaintManager.blurRadius2) + "");
		SeekBar blurSeek = (SeekBar) items.findViewById(R.id.seek_blur_radius);
		// With the +1 below, progress 0 to 99 maps to radius 1 to 100.
		blurSeek.setMax(99);	
		blurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(index == 0) PaintManager.blurRadius = progress + 1;
				else PaintManager.blurRadius2 = progress + 1;
				PaintManager.create();
				blurVal.setText(String.valueOf(progress + 1));
				refresh(items);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// Inverse of that mapping, e.g. radius 25 gives progress 24; the cast drops any fraction.
		blurSeek.setProgress((int) (index == 0 ? PaintManager.blurRadius : PaintManager.blurRadius2) - 1);
		PaintManager.create();
		// Before layout the image view has zero size, so this call may return without drawing.
		refresh(items);
		
		builder.setView(items);
        builder.setCancelable(true);
        
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        
        AlertDialog alert = builder.create();
        
        alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
        	public void onDismiss(DialogInterface dialog) {
        		PaintManager.create();
        		BrushManager.saveBrushSettings(BrushManager.type);
        		// Brush types 1 and 11 refresh strict lines, strokes and text; other types rebuild
        		// the brush and symmetry.
        		if (BrushManager.brush.type == 1 || BrushManager.brush.type == 11) {
        			//Reset strict lines
        			StrictManager.refresh();
        			StrokeManager.refresh();
        			TextManager.refresh();
        		} else {
        			//Reset brushes and symmetry
        			BrushManager.create();
        			Symmetry.init();
        		}
        		// Applies the new style to any selection and redraws the layers.
        		if(!Selection.isEmpty()){
            		Selection.changeStyle(StyleManager.style);
            		LayersManager.redrawAndShowDialog();
            	}
           		listener.onDismiss(dialog);
        	}
        });
        alert.show();
	}
	
	/**
	 * The preview is 300 px wide, with a height derived from the view's size. The origin is moved
	 * to (150, h/2) so the shape sits centred in the image.
	 */
	public static void refresh(View view){
		if(imageView != null) {
			int iw = imageView.getWidth();
			int ih = imageView.getHeight();
			// Skipped until layout has given the view a size.
			if(iw == 0 || ih == 0) return;
			int w = 300, h = UsefulMethods.getAdjustedValue(iw, w, ih);
			Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);
			canvas.drawColor(LayersManager.background);
			PathTracer temp = getPath(w, h);
			canvas.translate(150, h/2);
			StyleManager.style.drawPath(canvas, temp);
			imageView.setImageBitmap(image);
		}
	}
	
	/**
	 * Closed loop of four quadratic curves through (-0.4w, 0), (0, -0.1h), (0.4w, 0) and (0,
	 * 0.1h). With w 300 it spans x -120 to 120 around the translated origin.
	 */
	private static PathTracer getPath(int w, int h){
		PathTracer temp = new PathTracer();
		temp.moveTo(-w * .4f, 0);
		temp.quadTo(-w * .2f, -h * .4f, 0, -h * .1f);
		temp.quadTo(w * .2f, h * .2f, w * .4f, 0);
		temp.quadTo(w * .2f, h * .4f, 0, h * .1f);
		temp.quadTo(-w * .2f, -h * .2f, -w * .4f, 0);
		temp.close();
		return temp;
	}
	
	/**
	 * Clears the shared view, which makes later refresh calls do nothing.
	 */
	public void destroy(){
		imageView = null;
	}
}
