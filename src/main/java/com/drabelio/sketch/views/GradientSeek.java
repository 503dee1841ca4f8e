/*
 * A SeekBar that draws its own track as a rounded bar filled with a horizontal colour gradient,
 * with a ring-shaped thumb, and turns progress back into a blended colour. update() builds the
 * gradient paint across the current width. onWindowFocusChanged() reads the size again and calls
 * update(), and draw() paints nothing until a paint exists.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class GradientSeek extends SeekBar {
	
	public int[] colors = new int[]{Color.WHITE, Color.BLACK};
	private int w, h;
	
	private Paint paint;
	private SharedPreferences prefs;
	
	private Paint mStrokePaint;


    public GradientSeek(Context context, AttributeSet attrs){

        super(context, attrs);

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setColor(Color.LTGRAY);
        mStrokePaint.setDither(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeWidth(3);
        mStrokePaint.setShadowLayer(2,1,1, Color.DKGRAY);

    }

    /**
     * Does not call super, so the default track and thumb never appear. The thumb centre is 17 +
     * (w - 34) * progress / max; for example w = 234 at progress 50 of 100 gives x = 117.
     */
    @Override

    public void draw(Canvas canvas){

    	w = getWidth();
    	h = getHeight();
    	
    	if(paint != null) {
    		canvas.drawRoundRect(new RectF(10,h/4,w-10,h*3/4), 5, 5, paint);
    		canvas.drawCircle(14 + 3 + (w - 14 - 20) * ((float)getProgress() / getMax()), h/2, 10, mStrokePaint);
    	}

    }

    
    
    public void update(int[] colors){
    	this.colors = colors;
    	float[] pos = getPositions(colors.length);
    	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setStyle(Paint.Style.FILL);
		// The gradient runs from 0 to the stored width. If update() is called before the view is
		// measured, the gradient has zero width until a focus change calls update() again.
		paint.setShader(new LinearGradient(0, 0, w, 0, colors, pos, Shader.TileMode.CLAMP));
		this.invalidate();
    }
    
    private float[] getPositions(int length){
    	// Spreads the stops evenly. The last stop is set to exactly 1 so that rounding in i * step
    	// cannot leave it short; for three colours the stops are 0, 0.5 and 1.
    	float step = 1f / (length - 1);
    	float[] pos = new float[length];
    	for(int i = 0; i < length; i++){
    		if(i == length - 1){
    			pos[i] = 1f;
    		} else pos[i] = i * step;
    	}
    	return pos;
    }
    
    public void onWindowFocusChanged(boolean hasFocus){
    	super.onWindowFocusChanged(hasFocus);
    	w = getWidth();
    	h = getHeight();
    	update(colors);
    	this.invalidate();
    }
    
    public int getColor(){
    	// Dividing by 100 assumes the maximum is 100. The loop picks the first segment whose end
    	// is at or past p.
    	float p = getProgress() / 100f;
    	float[] pos = getPositions(colors.length);
    	int index = 0;
    	for(int i = 0; i < colors.length; i++){
    		if(i + 1 < colors.length && pos[i + 1] >= p){
    			index = i;
    			break;
    		}
    	}
    	float start = pos[index];
    	float end = pos[index + 1];
    	float d = end - start;
    	float sp = p - start;
    	// For example, three colours at progress 75: p = 0.75 picks segment 1 (0.5 to 1), so pp =
    	// 0.5 and the result lies halfway between colors[1] and colors[2].
    	float pp = sp / d;
    	int startColor = colors[index];
    	int endColor = colors[index + 1];
    	int sr = Color.red(startColor);
    	int sg = Color.green(startColor);
    	int sb = Color.blue(startColor);
    	int er = Color.red(endColor);
    	int eg = Color.green(endColor);
    	int eb = Color.blue(endColor);
    	int nr = (int) (sr + (er - sr) * pp);
    	int ng = (int) (sg + (eg - sg) * pp);
    	int nb = (int) (sb + (eb - sb) * pp);
    	// Colour.rgb returns an opaque colour, so any alpha in the gradient colours is dropped.
    	return Color.rgb(nr, ng, nb);
    }

    
}
