/*
 * Shows a full-screen dialog listing ten brushes, one StrokeView per slot, ordered by how often
 * each slot has been picked. onCreate inflates the layout and hands its stroke layout to
 * loadScroller. loadScroller reads per-slot counts from the default shared preferences, sorts them
 * and adds a view for each. When a stroke view reports a brush change, its callback saves that
 * slot's count plus one, sets BrushManager.type and then notifies the optional listener.
 */
package com.drabelio.sketch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.ComparableIndex;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.OnBrushChangedListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BrushPicker extends AlertDialog {
	/**
	 * Assigned in loadScroller and read by every stroke view callback, so those callbacks rely on
	 * loadScroller having run first.
	 */
	private SharedPreferences prefs;
	private Context context;
	private OnBrushChangedListener listener = null;
	
	public BrushPicker(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.brush_picker);
		LinearLayout brushes = (LinearLayout) findViewById(R.id.stroke_layout);
		loadScroller(brushes);
	}
	
	public void setOnBrushChangedListener(OnBrushChangedListener listener){
		this.listener = listener;
	}
	
	private void loadScroller(LinearLayout scroller){
		// Clearing first makes a repeated call replace the views instead of appending a second
		// set.
		scroller.removeAllViews();
		List<ComparableIndex> brushes = new LinkedList<ComparableIndex>();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Slots 0 through 9 inclusive give ten entries, and a slot never picked reads as count 0.
		for(int i = 0; i <= 9; i++){
			brushes.add(new ComparableIndex(i, prefs.getInt("PREF_BRUSH_COUNT_"+i, 0)));
		}
		// The order comes from ComparableIndex's compareTo, and views are added in that sorted
		// order.
		Collections.sort(brushes);
		for(int i = 0; i < brushes.size(); i++){
			addBrushView(brushes.get(i), scroller);
		}
	}
	
	private void addBrushView(final ComparableIndex index, LinearLayout scroller){
		// Maps the picker slot to its brush type
		int id = 0;
		switch(index.index){
			case 0: id = 1;break;
			case 1: id = 0;break;
			case 2: id = 2;break;
			case 3: id = 4;break;
			case 4: id = 14;break;
			case 5: id = 12;break;
			case 6: id = 15;break;
			case 7: id = 16;break;
			case 8: id = 17;break;
			case 9: id = 18;break;
		}
		// Copied to a final local so the anonymous callback can capture it.
		final int brushId = id;
		StrokeView strokeView = new StrokeView(context, ImageManager.getDrawableId(id));
		strokeView.setOnBrushChangedListener(new OnBrushChangedListener() {
			@Override
			public void brushChanged() {
				SharedPreferences.Editor edit = prefs.edit();
				// index.value is the count read at load time and is never updated, so picking the
				// same slot twice before a reload writes the same number both times, for example 3
				// twice when the stored count was 2.
				edit.putInt("PREF_BRUSH_COUNT_"+index.index, index.value + 1);
				edit.commit();
				BrushManager.type = brushId;
				// The listener is null until setOnBrushChangedListener is called.
				if(listener != null) listener.brushChanged();
			}
		});
		strokeView.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.alert_light_frame));
		scroller.addView(strokeView);
	}
}
