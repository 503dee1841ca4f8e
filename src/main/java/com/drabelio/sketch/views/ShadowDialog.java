/*
 * Shows a dialog for editing one of two shadow settings held in PaintManager, chosen by index: 0
 * edits the first set and any other value the second. Three seek bars write blur radius and x/y
 * offset straight into PaintManager and rebuild its paint on every change. A button opens a color
 * picker through ShadowDialogClickListener. refresh renders a sample stroke in the current style
 * into the dialog's image view. On dismiss the brush, or the strict, stroke and text managers, are
 * refreshed, and any selection is restyled before the caller's listener runs. Button and image
 * view are static, so opening a second dialog replaces the first one's references.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Button;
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

public class ShadowDialog
{
	 /**
	  * Color button of the open dialog. ShadowDialogColorsListener repaints it when a color is
	  * picked.
	  */
	 static Button shButton;
	 static int shadowType;
	private static ImageView imageView;
	static Context context;
	static float shadowDX;
	static float shadowDY;
	static float shadowRadius;

	public static void show(Activity activity, final int index, final DialogInterface.OnDismissListener listener)
	{
		context = activity.getBaseContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        RelativeLayout items = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.shadow, null);
        
        builder.setView(items);
        builder.setCancelable(true);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        
        imageView = (ImageView)items.findViewById(R.id.paint_imageview);

        // These copies are read only for the initial labels, which show float text such as "5.0"
        // until a slider moves and writes "5".
        shadowRadius = index == 0 ? PaintManager.shadowRadius : PaintManager.shadowRadius2;
        shadowDX = index == 0 ? PaintManager.shadowDX : PaintManager.shadowDX2;
        shadowDY = index == 0 ? PaintManager.shadowDY : PaintManager.shadowDY2;
        shadowType = index == 0 ? PaintManager.shadowType : PaintManager.shadowType2;

        shButton = (Button)items.findViewById(R.id.shadow_color_button);
		shButton.setOnClickListener(new ShadowDialogClickListener(activity, index));

        final TextView shBlurVal = (TextView)items.findViewById(R.id.shadow_radius_value);
        shBlurVal.setText(shadowRadius + "");
        final SeekBar shBlurSeek = (SeekBar)items.findViewById(R.id.seek_shadow_radius);
        // Progress 0..99 maps to radius 1..100, so the radius never drops to 0.
        shBlurSeek.setMax(99);
        shBlurSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(index == 0)
                    PaintManager.shadowRadius = progress+1;
                else
                    PaintManager.shadowRadius2 = progress+1;
                shBlurVal.setText((progress+1)+"");
                PaintManager.create();

        		refresh();
            }
        });
        // Setting progress after the listener is attached fires it when the value differs from 0,
        // which writes the same radius back and refreshes. For example, radius 5 gives progress 4.
        shBlurSeek.setProgress((int)(index == 0 ? PaintManager.shadowRadius : PaintManager.shadowRadius2)-1);
        
        final TextView shDXVal = (TextView)items.findViewById(R.id.shadow_dx_value);
        shDXVal.setText(shadowDX + "");
        final SeekBar shDXSeek = (SeekBar)items.findViewById(R.id.seek_shadow_dx);
        // Progress 0..100 maps to offsets -50..50; progress 50 means no offset.
        shDXSeek.setMax(100);
        shDXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(index == 0)
                    PaintManager.shadowDX = progress-50;
                else
                    PaintManager.shadowDX2 = progress-50;
                shDXVal.setText((progress-50)+"");
                PaintManager.create();

        		refresh();
            }
        });
        // An offset of 10 gives progress 60; the cast truncates a fractional offset toward zero
        // before adding 50.
        shDXSeek.setProgress((int)(index == 0 ? PaintManager.shadowDX : PaintManager.shadowDX2)+50);
        
        final TextView shDYVal = (TextView)items.findViewById(R.id.shadow_dy_value);
        shDYVal.setText(shadowDY + "");
        final SeekBar shDYSeek = (SeekBar)items.findViewById(R.id.seek_shadow_dy);
        shDYSeek.setMax(100);
        shDYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(index == 0)
                    PaintManager.shadowDY = progress-50;
                else
                    PaintManager.shadowDY2 = progress-50;
                shDYVal.setText((progress-50)+"");
                PaintManager.create();

        		refresh();
            }
        });
        shDYSeek.setProgress((int)(index == 0 ? PaintManager.shadowDY : PaintManager.shadowDY2)+50);

        // refresh draws nothing while the image view still has zero size.
        update(index);
        PaintManager.create();
        refresh();
        final AlertDialog alert = builder.create();
        
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Rebuilds the paint and saves settings for the current brush type, then rebuilds
                // whatever uses them. Brush types 1 and 11 refresh the strict, stroke and text
                // managers instead of recreating the brush.
                PaintManager.create();
                BrushManager.saveBrushSettings(BrushManager.type);
                if(BrushManager.brush.type != 1 && BrushManager.brush.type != 11)
                {
                    BrushManager.create();
                    Symmetry.init();
                }
                else
                {
                    StrictManager.refresh();
                    StrokeManager.refresh();
                    TextManager.refresh();
                }
                // A non-empty selection takes the new style, and the layers are redrawn.
                if(!Selection.isEmpty())
                {
                    Selection.changeStyle(StyleManager.style);
                    LayersManager.redrawAndShowDialog();
                }
                // The caller's listener runs last, after all shared state is updated.
                listener.onDismiss(dialog);
            }
        });
        
        alert.show();
	}
	
	public static void update(int index)
	{
		// Needs show to have assigned shButton first.
		shButton.setBackgroundColor(index == 0 ? PaintManager.shadowColor : PaintManager.shadowColor2);
	}

    public static void refresh()
    {    	
        // Skipped when the image view has been dropped or not yet measured.
        if(imageView != null)
        {

            int iw = imageView.getWidth();
            int ih = imageView.getHeight();
            if(iw != 0 && ih != 0)
            {
                int w = 300;
                // The bitmap is always 300 wide, with its height derived from the image view's
                // width and height, so the preview follows the view's shape.
                int h = UsefulMethods.getAdjustedValue(iw, w, ih);
                Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(image);
                canvas.drawColor(LayersManager.background);

                PathTracer temp = getPath(w, h);

                // Moves the sample, whose x runs from -0.4w to 0.4w, so it centers at x 150, which
                // is w / 2.
                canvas.translate(150, h/2);
                StyleManager.style.drawPath(canvas, temp);

                imageView.setImageBitmap(image);
            }
        }
    }

	private static PathTracer getPath(int w, int h)
	{
		// A closed loop of four quadratic curves through (-0.4w, 0), (0, -0.1h), (0.4w, 0) and (0,
		// 0.1h), around the origin. At w 300 it spans x from -120 to 120.
		PathTracer temp = new PathTracer();
		temp.moveTo(-0.4f*w, 0);
		temp.quadTo(-0.2f*w, -0.4f*h, 0, -0.1f*h);
		temp.quadTo(0.2f*w, 0.2f*h, 0.4f*w, 0);
		temp.quadTo(0.2f*w, 0.4f*h, 0, 0.1f*h);
		temp.quadTo(-0.2f*w, -0.2f*h, -0.4f*w, 0);
		temp.close();
		return temp;
	}

	public void destroy()
	{
		// Later refresh calls do nothing until show assigns a new view.
		imageView = null;
	}
}
