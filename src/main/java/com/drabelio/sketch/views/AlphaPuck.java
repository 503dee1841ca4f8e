/*
 * Custom view that previews the paint opacity. It draws a white disc with an embossed gray ring,
 * an inner black disc as wide as PaintManager.width at the stored alpha, and that alpha as a
 * number. alpha is read from PaintManager in the constructor and changes only through setProgress.
 * draw rebuilds every paint through init on each call.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drabelio.sketch.PaintManager;

import custom.utils.Line;

import java.text.DecimalFormat;

public class AlphaPuck extends View{
	
	private Context context;
	
	private Paint alphaPaint;
	private Paint backPaint;
	private Paint textPaint;
	private Paint mStrokePaint;
	private DecimalFormat format;
	private int alpha;
	int w, h;
	
	final int WIDTH = 1000;
	final int HEIGHT = 1000;
	
	private Line line = new Line(0, 0, 0, 0);
	
	private float prevMag;

	public AlphaPuck(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		alpha = PaintManager.alpha;
	}
	
	/**
	 * Called from draw on every frame, so the Paint fields stay null until the first draw.
	 */
	private void init(){
		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setColor(Color.GRAY);
		mStrokePaint.setDither(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setStrokeWidth(4);

		mStrokePaint.setMaskFilter(new EmbossMaskFilter(
				new float[]{.6f,.6f,.2f}, .2f, 6, 1f));

		alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		alphaPaint.setColor(Color.BLACK);
		alphaPaint.setAlpha(100);
		
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(Color.WHITE);
		backPaint.setAlpha(240);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
		
		// Whole numbers only, e.g. 128 prints as "128".
		format = new DecimalFormat("###");
	}
	
	@Override
	public void draw(Canvas canvas){
		init();
		w = getWidth();
		h = getHeight();
		
		// E.g. a height of 280 gives 20 px text.
		textPaint.setTextSize(h / 14);
		alphaPaint.setAlpha(alpha);
		
		// Radius w/2 - 5 leaves a 5 px margin and is based on width alone.
		canvas.drawCircle(w/2, h/2, w/2 - 5, backPaint);
		canvas.drawCircle(w/2, h/2, w/2 - 5, mStrokePaint);
		
		canvas.drawCircle(w/2, h/2, PaintManager.width/2f, alphaPaint);
		canvas.drawCircle(w/2, h/2, PaintManager.width/2f, mStrokePaint);
		
		// Baseline y = (h/2 - 50) / 2, e.g. 50 for a height of 300.
		canvas.drawText(format.format(alpha), w/2, (h/2 - 50) / 2, textPaint);
	}
	
	/**
	 * Only stores the value; nothing here triggers a redraw.
	 */
	public void setProgress(int value){
		alpha = value;
	}
}
