/*
 * A button that flips the shared Shape.skewable flag on each click and shows a lock image matching
 * that flag. After the flip it sends empty message 3 to Container.handler, then calls
 * BrushManager.create and Symmetry.init, so both run after the flag has its new value.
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

public class SkewableButton extends Button {

	private Resources res = getResources();
	
	public SkewableButton(Context context) {
		super(context);
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Container.handler.sendEmptyMessage(3);
				SkewableButton.click();
				updateBackground();
				BrushManager.create();
				Symmetry.init();
			}
		});
		updateBackground();
	}
	
	/**
	 * Static so the flag can be flipped without a button instance; any button on screen keeps its
	 * old image until its update is called.
	 */
	public static void click() {
		Shape.skewable = !Shape.skewable;
	}
	
	public void update() { updateBackground(); }
	
	private void updateBackground() {
		if(Shape.skewable) { setBackgroundResource(R.drawable.lock); }
		else { setBackgroundResource(R.drawable.lock_on); }
	}

}
