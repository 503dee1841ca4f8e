/*
 * Shows one drawable resource, given by id, centred at 90 percent of the view width, and reports a
 * finished touch to an OnBrushChangedListener. Down and move only set pressed and redraw; release
 * calls brushChanged.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.drabelio.sketch.OnBrushChangedListener;

import custom.utils.UsefulMethods;

public class StrokeView extends View {

	private int back = Color.WHITE;
	
	int w, h;
	final int WIDTH = 1000, HEIGHT = 250;
	
	private boolean pressed;
	private OnBrushChangedListener listener;
	
	private int drawableId = 0;
	
	public StrokeView(Context context, int id) {
		super(context);
		
		setFocusable(true);
		
		drawableId = id;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is capped at 1000. A narrower width derives the height with
		// UsefulMethods.getAdjustedValue against the 1000 by 250 reference; otherwise the view
		// takes exactly 1000 by 250.
		int sw = View.getDefaultSize(WIDTH, widthMeasureSpec);
		int sh = View.getDefaultSize(HEIGHT, heightMeasureSpec);
		if(sw > WIDTH) sw = WIDTH;
		if(sw < WIDTH){
			w = sw;
			h = UsefulMethods.getAdjustedValue(WIDTH, w, HEIGHT);
		}
		else {
			w = WIDTH;
			h = HEIGHT;
		}
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Drawing from the centre lets the drawable's bounds be symmetric around zero.
		canvas.translate(getWidth()/2, getHeight()/2);
		// At w = 1000, dw is 900, and dh comes from getAdjustedValue against a 500 by 100
		// reference.
		int dw = w*9/10;
		int dh = UsefulMethods.getAdjustedValue(500, dw, 100);
		// The drawable is looked up from drawableId on each draw.
		Drawable d = getResources().getDrawable(drawableId);
		d.setBounds(-dw/2, -dh/2, dw/2, dh/2);
		d.draw(canvas);
		canvas.restore();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:  
	        	requestFocus();
	        	pressed = true;
	        	invalidate();
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	pressed = true;
	        	invalidate();
	            break;
	        // brushChanged fires only on release, and only when a listener is set.
	        case MotionEvent.ACTION_UP:
	            clearFocus();
	            if(listener != null) listener.brushChanged();
	            pressed = false;
	            invalidate();
	            break;
        }
        return true;
    }
	
	public void setOnBrushChangedListener(OnBrushChangedListener listener) {
		this.listener = listener;
	}

}
