/*
 * Shows a dialog that flips and rotates a given path, applying the change to that path when the
 * dialog is dismissed. The flip toggles and angle slider update static fields and redraw a 200 by
 * 200 preview built from a transformed copy. The passed path is changed once, on dismiss, after
 * which the brush and symmetry are rebuilt. The flip and angle values are static and never reset,
 * so a later dialog starts from the last choices and applies them again to its own path.
 */
package com.drabelio.sketch.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.brushes.Symmetry;

public class ShapeEditDialog
{
	/**
	 * Edit settings read by both refresh and apply; they persist from one dialog to the next.
	 */
	protected static boolean flipH;
	protected static boolean flipV;
	protected static int angle;
	private static ImageView shapeView;
	/**
	 * The path being edited; only apply, called on dismiss, modifies it.
	 */
	private static PathTracer path;
	
	public static void show(Activity activity, PathTracer path)
	{
		ShapeEditDialog.path = path;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        RelativeLayout items = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.shape_edit_dialog, null);
        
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
        
        shapeView = (ImageView)items.findViewById(R.id.shape_view);
        
        ToggleButton fliphToggle = (ToggleButton)items.findViewById(R.id.fliph_toggle);
        fliphToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				flipH = isChecked;
				refresh();
			}
		});
        // shapeView is already set, so the listener can refresh. Setting the state after attaching
        // the listener fires it only when flipH is true.
        fliphToggle.setChecked(flipH);
        
        ToggleButton flipvToggle = (ToggleButton)items.findViewById(R.id.flipv_toggle);
        flipvToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				flipV = isChecked;
				refresh();
			}
		});		
        flipvToggle.setChecked(flipV);

        final TextView angleVal = (TextView)items.findViewById(R.id.angle_value);
        angleVal.setText(angle + "");
        final SeekBar angleSeek = (SeekBar)items.findViewById(R.id.angle_seek);
        // Angle in whole degrees, 0 to 359.
        angleSeek.setMax(359);
        angleSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar) {}
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            	ShapeEditDialog.angle = progress;
                angleVal.setText(ShapeEditDialog.angle + "");
            	refresh();
            }
        });
        angleSeek.setProgress(angle);
        
        refresh();
        final AlertDialog alert = builder.create();
        
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
		    @Override
		    public void onDismiss(DialogInterface dialog)
		    {
		    	apply(ShapeEditDialog.path);
		    	// The brush was built from the path before the edit, so it is built again.
		    	BrushManager.create();
		    	Symmetry.init();
		    }
		});
        
        alert.show();
	}
	
	private static void refresh()
	{
		// Works on a copy so the real path stays untouched until dismiss.
		PathTracer temp = new PathTracer();
		temp.set(path);
		apply(temp);
    	RectF rect = new RectF();
    	temp.computeBounds(rect, false);
    	float size = Math.max(rect.width(), rect.height());
    	// For example, bounds of 40 x 20 give a scale of 180 / 40 = 4.5, and an empty path keeps
    	// scale 1. The shift by 100 puts a path centered on the origin in the middle of the
    	// bitmap.
    	float scale = size > 0 ? 180/size : 1;
	    Matrix m = new Matrix();
	    m.setScale(scale, scale);
	    m.postTranslate(100,100);
	    temp.transform(m);

		Bitmap bitmap = Bitmap.createBitmap(200,200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
	    // A default paint fills in opaque black.
	    canvas.drawPath(temp, new Paint(Paint.ANTI_ALIAS_FLAG));
	    shapeView.setImageBitmap(bitmap);
	}
	
	private static void apply(PathTracer temp)
	{
    	Matrix matrix = new Matrix();
	    // Flips first, then rotates about the origin, in one matrix. With flipH and angle 90,
	    // point (1, 0) goes to (-1, 0) and then to (0, -1).
	    matrix.setScale(flipH ? -1 : 1, flipV ? -1 : 1);
	    matrix.postRotate(angle);
	    temp.transform(matrix);
	}
}
