/*
 * Button that paints itself as a rounded rectangle filled with its public color field, outlined by
 * a 1 px stroke in the default paint colour. The fill is read on every draw, so a new color shows
 * at the next redraw.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * <h1>BackgroundColorButton</h1>
 * <p>Button that draws itself as a rounded rectangle filled with the given color</p>
 *
 */

public class BackgroundColorButton extends Button{

	private Paint paint, shadow;
	private SharedPreferences prefs;
	
	/**
	 * Fill colour, read on every draw; red until a caller sets it.
	 */
	public int color = Color.RED;
	
	public BackgroundColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow.setStrokeWidth(1);
		shadow.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	public void draw(Canvas canvas){
		int w = getWidth(), h = getHeight();
		RectF rect = new RectF(5, 5, w - 5, h - 5);
		Path path = new Path();
		path.addRoundRect(rect, 5, 5, Path.Direction.CW);
		paint.setColor(color);
		canvas.drawPath(path, paint);
		canvas.drawPath(path, shadow);
	}
	
}
