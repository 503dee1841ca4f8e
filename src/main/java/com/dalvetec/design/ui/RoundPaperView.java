/*
 * Draws a circle centered in the view, filled with a solid color, optionally overlaid with a tiled
 * bitmap from a drawable resource, and ringed by a thin outline. Three Paints share the work: fill
 * for the color, paint for the bitmap shader set by setImageResource, and stroke for the ring,
 * whose color follows the pressed state kept by onTouchEvent.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.idfree.R;

public 
class RoundPaperView 
extends View {
	
	private Paint fill;
	private Paint paint;
	private Paint stroke;
	private int highlight;
	private boolean down;
	private int resourceId;
	
	public RoundPaperView(Context context) {
		super(context);
		fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		resourceId = 0;
		init();
	}

	public RoundPaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		resourceId = 0;
		init();
	}
	
	private void init(){
		fill.setColor(Color.WHITE);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setAlpha(100);
		highlight = getResources().getColor(R.color.highlight);
	}
	
	@Override
	public void draw(Canvas canvas){
		
		int width = getWidth();
		int height = getHeight();
		
		// Before layout the size is zero, so drawing is retried 50 ms later instead of producing
		// an empty oval.
		if(width == 0 || height == 0){
			postInvalidateDelayed(50);
			return;
		}
		

		// Both axes use the width, so a 200 by 200 view gets a 100-pixel circle, while a view
		// taller than wide gets an oval.
		float inset = width / 4.0f;
		
    	RectF rect = new RectF(0, 0, width, height);
		
    	rect.inset(inset, inset);

    	float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    	stroke.setStrokeWidth(px);
    	// Pulls the bounds in by half the stroke width so the ring's outer edge lands on the first
    	// inset bounds.
    	rect.inset(px/2.0f, px/2.0f);
    	canvas.drawOval(rect, fill);
    	if(resourceId != 0){
    		canvas.drawOval(rect, paint);
    	}
    	if(down){
    		stroke.setColor(highlight);
    	}else{
    		stroke.setColor(Color.BLACK);
    		// setColor replaces the alpha with the color's own, so the 100 alpha is set again
    		// after each switch back to black.
    		stroke.setAlpha(100);
    	}
    	canvas.drawOval(rect, stroke);
	}
	
	public void setImageResource(int id){
		// Repeating the current id does nothing, avoiding a new decode.
		if(resourceId != id){
			resourceId = id;
			
			if(resourceId == 0){
		    	paint.setShader(null);	
		    }else{
		    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		    	// The shader is not translated, so tiles start at the view's top-left corner
		    	// rather than the circle's edge.
		    	BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		    	paint.setShader(shader);
		    }
	    	
	    	postInvalidate();
		}
	}
	
	@Override
	public void setBackgroundColor(int c){
		// Changes only the circle fill; the view's own background is left untouched.
		fill.setColor(c);
		postInvalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			down = true;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			down = false;
			invalidate();
			if(event.getAction() == MotionEvent.ACTION_UP){
				performClick();
			}
		}
		// Always consumes touches, so the up and cancel events arrive; both clear the pressed
		// state, and only up calls performClick.
		return true;
	}
	
}
