/*
 * Draws a button face as two joined rounded blocks, the previous color on the left 40% and the
 * current color on the rest. Each setter stores its color and calls invalidate so the next draw
 * shows it.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

public class ColorPickerButton extends Button {
	public int color = 0xFFFF0000;
	public int prevColor = 0xFF0000FF;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public ColorPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Previous color on the left part, current color on the right part
	public void draw(Canvas canvas){
		// super.draw is not called, so the Button's own background and text are not drawn.
		int width = getWidth();
		int height = getHeight();
		float part = 0.4f;
		// With a width of 200, split is 80, so the left block spans 0 to 80 and the right block 80
		// to 200.
		float split = width*part;
		
		Path p1 = new Path();
		float r1 = 5;
		RectF rect1 = new RectF(0, 0, split, height);
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
		// the outer left corners get a radius of 5.
		p1.addRoundRect(rect1, new float[]{r1, r1, 0, 0, 0, 0, r1, r1}, Path.Direction.CW);
		
		Path p2 = new Path();
		float r2 = 5;
		RectF rect2 = new RectF(split, 0, width, height);
		p2.addRoundRect(rect2, new float[]{0, 0, r2, r2, r2, r2, 0, 0}, Path.Direction.CW);
		
		paint.setColor(color);
		canvas.drawPath(p2, paint);

		paint.setColor(prevColor);
		canvas.drawPath(p1, paint);
	}
	
	public void setColor(int color){
		this.color = color;
		invalidate();
	}
	
	public void setPreviousColor(int color){
		this.prevColor = color;
		invalidate();
	}

}
