package com.drabelio.sketch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * <h1>RoundedColorButton</h1>
 * <p>Button that draws itself as a rectangle filled with its color, with the corners chosen by
 * setDirection rounded, so a row or column of them reads as one rounded bar.</p>
 */
public class RoundedColorButton extends Button {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = Color.RED;
	/**
	 * 0 none (middle of a row), 1 all, 2 top, 3 left, 4 bottom, 5 right.
	 */
	private int direction;

	public RoundedColorButton(Context context) {
		super(context);
	}

	public RoundedColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDirection(int direction) {
		this.direction = direction;
		invalidate();
	}

	/**
	 * Sets the fill color; the button's own background drawable is never drawn.
	 */
	@Override
	public void setBackgroundColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		float r = 8;
		float tl = 0, tr = 0, br = 0, bl = 0;
		switch (direction) {
		case 1: tl = tr = br = bl = r; break;
		case 2: tl = tr = r; break;
		case 3: tl = bl = r; break;
		case 4: br = bl = r; break;
		case 5: tr = br = r; break;
		}
		Path path = new Path();
		// Radii run top-left, top-right, bottom-right, bottom-left.
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
				new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}

}
