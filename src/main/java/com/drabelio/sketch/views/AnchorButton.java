/*
 * Button that flips Shape.anchor between 0 and 1 and shows the matching icon. A tap sends message
 * 3 to Container.handler, flips the value, updates the icon, then rebuilds the brush and symmetry.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.Symmetry;

public class AnchorButton extends Button{
	
	private Resources res = getResources();
	
	public AnchorButton(Context context) {
		super(context);
		setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Container.handler.sendEmptyMessage(3);
				click();
				updateBackground();
				BrushManager.create();
				Symmetry.init();
			}
		});
		
		updateBackground();
		
	}
	
	public static void click() {
		// Any value other than 1 becomes 1.
		Shape.anchor = Shape.anchor == 1 ? 0 : 1;
	}
	
	public void update(){
		updateBackground();
	}
	
	private void updateBackground(){
		// Only 0 and 1 have icons; any other value leaves the background unchanged.
		switch(Shape.anchor){
			case 0: setBackgroundResource(R.drawable.anchor_center); break;
			case 1: setBackgroundResource(R.drawable.anchor_top_left); break;
		}
	}
}
