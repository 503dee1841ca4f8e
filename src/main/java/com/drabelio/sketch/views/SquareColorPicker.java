/*
 * Draws a hue ring, a thinner inner ring showing each hue at the current saturation and value, and
 * a square inside them for saturation and lightness. A touch down picks the ring or the square.
 * Each move then edits the hue or the saturation and lightness and sends colorChanging, and
 * release sends colorChanged. The fields hue (degrees), sat and bright place the markers, while
 * color holds the resulting ARGB value that update, the setters and the getters read and write.
 * onDraw recomputes the geometry into rect, which updatePaints and onTouchEvent then read.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drabelio.sketch.HSLColor;
import com.drabelio.sketch.PaintManager;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.UsefulMethods;

public class SquareColorPicker extends View {

	/**
	 * colorChanging fires on each down and move of a drag; colorChanged fires on release and on
	 * every update call, which includes all the setters.
	 */
	public interface OnColorChangeListener {
		public void colorChanged(int color);
		public void colorChanging(int color);
	}
	
	/**
	 * hue is in degrees around the ring; sat and bright run from 0 to 1 and place the dot in the
	 * square, left to right and bottom to top.
	 */
	private float hue, sat, bright;
	private Paint mHuePaint;
	private Paint mTruePaint;
	private Paint mColorPaint;
	private Paint mBrightPaint;
	private Paint mPaint;
	private Paint mStrokePaint;
	private Paint mMarkerPaint;
	/**
	 * Seven stops that start and end at red, so the sweep gradient closes without a seam at 0
	 * degrees.
	 */
	private final int[] mHueColors = {
		Color.argb(255,255,0,0),
		Color.argb(255,255,255,0),
		Color.argb(255,0,255,0),
		Color.argb(255,0,255,255),
		Color.argb(255,0,0,255),
		Color.argb(255,255,0,255),
		Color.argb(255,255,0,0)
	};
	
	/**
	 * Bounds of the saturation and lightness square, set in onDraw and read by updatePaints and
	 * onTouchEvent.
	 */
	Rect rect = new Rect();
	
	private static final int CENTER = 0;
	private static final int HUE = 1;
	private static final int NONE = -1;
	private OnColorChangeListener listener;
	private boolean inCenter;
	/**
	 * Fractions of the view width: at w = 1000 the hue ring is about 83 px thick and the inner
	 * ring about 42 px.
	 */
	float RING_W = 1f/12f;
	float INNER_RING_W = RING_W/2f;
	/**
	 * Set on touch down and kept through moves, so a drag that starts on the ring keeps editing
	 * hue even after it crosses into the square.
	 */
	private int zone = NONE;
	private int color;
	
	int w, h;
	final int WIDTH = 1000, HEIGHT = 1000;
	
	public SquareColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		color = PaintManager.color;
		
		mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHuePaint.setStyle(Paint.Style.STROKE);
		
		mTruePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTruePaint.setStyle(Paint.Style.STROKE);
		
		mBrightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBrightPaint.setStyle(Paint.Style.FILL);
		
		mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorPaint.setStyle(Paint.Style.FILL);

		mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkerPaint.setStyle(Paint.Style.FILL);
		mMarkerPaint.setColor(Color.BLACK);
		mMarkerPaint.setAlpha(100);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		
		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setColor(Color.LTGRAY);
		mStrokePaint.setDither(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setStrokeWidth(3);
		mStrokePaint.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		setFocusable(true);
		
		update(color);
	}
	
	/**
	 * Flags for the harmony markers drawn around the ring; only the complementary marker starts
	 * enabled.
	 */
	private boolean drawTriadic, drawComplimentary = true, drawSquare, drawSplitComplimentary, drawSplitAnalogous;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each side is capped at 1000. The smaller side is kept, and the other side is derived
		// from it with UsefulMethods.getAdjustedValue against the 1000 by 1000 reference.
		int sw = View.getDefaultSize(WIDTH, widthMeasureSpec);
		int sh = View.getDefaultSize(HEIGHT, heightMeasureSpec);
		if(sh > HEIGHT) sh = HEIGHT;
		if(sw > WIDTH) sw = WIDTH;
		
		if(sw < sh) {
			w = sw;
			h = UsefulMethods.getAdjustedValue(WIDTH, w, HEIGHT);
		}
		else {
			h = sh;
			w = UsefulMethods.getAdjustedValue(WIDTH, h, HEIGHT);
		}
		
		setMeasuredDimension(w, h);
	}
	
	 @Override
	 protected void onDraw(Canvas canvas) {
		w = getWidth();
		h = getHeight();
		
		// At w = 1000: outer = (int)(500 - 41.67) = 458, inner = (int)(458 - 83.33) = 374, and
		// side = (int)(374 / √2) = 264, so the square's half-diagonal of about 373 fits just
		// inside the inner circle.
		int outer = (int)(w/2 - w * INNER_RING_W);
		int inner = (int)(outer - w * RING_W);
		
		int cx = w/2;
		int cy = h/2;
		int side = (int)Math.sqrt((Math.pow(inner, 2)/2d));
		
		// The inner ring is centred at 374 + 20.8 = 394.8, so its 41.7 px stroke spans 374 to 416.
		// It meets the hue ring, whose 83.3 px stroke around 458 spans 416.7 to 500.
		float r = inner + w * INNER_RING_W/2f;
		
		rect.set(cx-side, cy-side, cx+side, cy+side);
		
		mHuePaint.setStrokeWidth(w * RING_W);
		mTruePaint.setStrokeWidth(w * INNER_RING_W);
		
		// Called after rect.set because every gradient is anchored to the rect's coordinates.
		updatePaints();
		
		canvas.drawCircle(w/2, h/2, outer, mHuePaint);
		
		canvas.drawCircle(w/2, h/2, r, mTruePaint);
		
		// The hue-to-gray fill is drawn first and the white, clear, black overlay on top, so the
		// square lightens toward its top edge and darkens toward its bottom.
		canvas.drawRect(rect, mColorPaint);
		canvas.drawRect(rect, mBrightPaint);
		
		float x = (float)(w/2+outer*Math.cos(Math.toRadians(hue)));
		float y = (float)(w/2+outer*Math.sin(Math.toRadians(hue)));
		
		// Example: sat 0.5 and bright 0.75 put the dot at the horizontal middle, a quarter of the
		// height below the top.
		float sx = rect.left + rect.width() * sat;
		float sy = rect.bottom - rect.height() * bright;
		
		// At w = 1000 this is 15 px, the half-size of each marker shape.
		int markerSize = (int)(w/64f);
		
		// Half discs at hue minus and plus 30 degrees. The inner restore returns to the centred
		// frame so the second rotation starts from there, and the 180 degree turn makes the second
		// arc face the other way.
		if(drawSplitAnalogous) {
			Path p = new Path();
			p.addArc(new RectF(-markerSize, -markerSize, markerSize, markerSize), 0, -180);
			canvas.save();
			canvas.translate(w/2, h/2);
			canvas.save();
			canvas.rotate(hue - 30);
			canvas.translate(outer, 0);
			canvas.drawPath(p, mMarkerPaint);
			canvas.restore();
			canvas.rotate(hue + 30);
			canvas.translate(outer, 0);
			canvas.save();
			canvas.rotate(180);
			canvas.drawPath(p, mMarkerPaint);
			canvas.restore();
			canvas.restore();
		}
		if(drawComplimentary) {
			Path p = new Path();
			p.moveTo(markerSize, 0);
			p.lineTo(0, markerSize * 0.8f);
			p.lineTo(-markerSize, 0);
			p.lineTo(0, -markerSize * 0.8f);
			p.close();
			canvas.save();
			canvas.translate(w/2, h/2);
			canvas.rotate(hue + 180);
			canvas.translate(outer, 0);
			canvas.drawPath(p, mMarkerPaint);
			canvas.restore();
		}
		// Triangles at hue + 150 and hue + 210, laid out like the split-analogous pair, with the
		// second one flipped.
		if(drawSplitComplimentary) {
			Path p = new Path();
			p.moveTo(markerSize, 0);
			p.lineTo(0, -markerSize * 0.8f);
			p.lineTo(-markerSize, 0);
			p.close();
			canvas.save();
			canvas.translate(w/2, h/2);
			canvas.save();
			canvas.rotate(hue + 180 - 30);
			canvas.translate(outer, 0);
			canvas.drawPath(p, mMarkerPaint);
			canvas.restore();
			canvas.rotate(hue + 180 + 30);
			canvas.translate(outer, 0);
			canvas.save();
			canvas.rotate(180);
			canvas.drawPath(p, mMarkerPaint);
			canvas.restore();
			canvas.restore();
		}
		// i = 1 and 2 place markers at hue + 120 and hue + 240; the current hue itself is marked
		// by the small circle instead.
		if(drawTriadic) {
			Path p = new Path();
			p.moveTo(markerSize, 0);
			p.lineTo(-markerSize, -markerSize);
			p.lineTo(-markerSize, markerSize);
			p.close();
			int mult = 120;
			for(int i = 1; i < 3; i++) {
				canvas.save();
				canvas.translate(w/2, h/2);
				canvas.rotate(hue + i * mult);
				canvas.translate(outer, 0);
				canvas.drawPath(p, mMarkerPaint);
				canvas.restore();
			}
		}
		// Three squares at hue + 90, + 180 and + 270.
		if(drawSquare) {
			Path p = new Path();
			p.addRect(-markerSize, -markerSize, markerSize, markerSize, Path.Direction.CW);
			int mult = 90;
			for(int i = 1; i < 4; i++) {
				canvas.save();
				canvas.translate(w/2, h/2);
				canvas.rotate(hue + i * mult);
				canvas.translate(outer, 0);
				canvas.drawPath(p, mMarkerPaint);
				canvas.restore();
			}
		}
		
		// The small stroked circle marks the current hue on the outer ring; the larger filled
		// circle shows the current color at the sat and bright point.
		canvas.drawCircle(x, y, 5, mStrokePaint);
		
		canvas.drawCircle(sx, sy, 20, mPaint);
		canvas.drawCircle(sx, sy, 20, mStrokePaint);
	 }
	 
	 private void updatePaints() {
		 // When updatePaints runs from the constructor, rect is still empty, so these gradients
		 // sit at the origin until onDraw rebuilds them.
		 float cx = rect.exactCenterX();
		 float cy = rect.exactCenterY();
		 Shader s = new SweepGradient(cx, cy, mHueColors, null);
		 mHuePaint.setShader(s);
		 
		 float[] hsvSat1 = new float[3];
		 Color.colorToHSV(color, hsvSat1);
		 float step = 360f/6f;
		 int[] colorsMin = new int[7];
			// Seven stops at hue 0, 60, …, 360 that keep the current color's HSV saturation and
			// value, so the inner ring previews every hue at the present settings.
			for(int i = 0; i < colorsMin.length; i++) {
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				float sat = hsv[1];
				float val = hsv[2];
				hsv[0] = i * step;
				colorsMin[i] = Color.HSVToColor(hsv);
			}
		 
			cx = rect.exactCenterX();
			cy = rect.exactCenterY();
		 s = new SweepGradient(cx, cy, colorsMin, null);
		 mTruePaint.setShader(s);
		 
		 
		 float[] hsv = new float[3];
		 hsv[0] = hue;
		 hsv[1] = 1;
		 hsv[2] = 1;
		 int c = Color.HSVToColor(hsv);
		 // Vertical overlay: opaque white at the top, clear in the middle, black at the bottom.
		 Shader sh = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, new int[] { Color.WHITE, Color.TRANSPARENT, Color.BLACK }, new float[] { 0f, 0.5f, 1.0f }, Shader.TileMode.CLAMP);
		 mBrightPaint.setShader(sh);
		 
		 // Horizontal fill from the pure hue at the right edge to gray at the left, matching sat
		 // rising from left to right in onTouchEvent.
		 sh = new LinearGradient(rect.right, rect.top, rect.left, rect.top, c, Color.GRAY, Shader.TileMode.CLAMP);
		 mColorPaint.setShader(sh);
		 
		 // Fill for the selection dot.
		 mPaint.setColor(color);
	 }
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Distance and angle of the touch from the view centre; the angle in degrees becomes the
        // hue while the ring zone is active.
        Line eventLine = new Line(w/2, h/2, x, y);
        float length = eventLine.getLength();
        float cal = (float)Math.toDegrees(eventLine.getAngle());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // At w = 1000 the threshold is 500 - 83.3 - 41.7 = 375, about the inner circle
                // radius of 374. Touches on either ring or outside them select HUE, and only
                // touches within that circle select CENTER.
                if(length >= (w/2 - w * RING_W - w * INNER_RING_W)) {
                    zone = HUE;
                } else {
                    zone = CENTER;
                }
                // No break here: ACTION_DOWN falls into ACTION_MOVE, so the first touch already
                // applies a value.
                requestFocus();
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (zone == HUE) {
                    hue = cal;

                		  // Keeps the color's HSV saturation and value and replaces only its hue.
                		  float[] hsv = new float[3];
                      	  Color.colorToHSV(color, hsv);
                      	  
                      	  hsv[0] = hue;
                    	  int newColor = Color.HSVToColor(hsv);
                    	  
                    	  color = newColor;
                    	  invalidate();
                } else if (zone == CENTER) {
                	
                	// Example: x a quarter of the width right of rect.left gives sat 0.25, and y
                	// at rect.top gives bright 1. Touches outside the square are clamped to its
                	// edges.
                	sat = ((x - rect.left) / ((float)rect.width()));
                	if(sat < 0) sat = 0;
                	if(sat > 1) sat = 1;
                	bright = 1f - (((y-rect.top) / (float)rect.height()));
                	if(bright < 0) bright = 0;
                	if(bright > 1) bright = 1;
                	
                	Debugger.print("hue = " + hue);
                	Debugger.print("sat = " + sat);
                	Debugger.print("bright = " + bright);
                	
                	// HSLColor takes hue as a 0 to 1 fraction here, hence hue/360, with sat and
                	// bright as saturation and lightness.
                	int newColor = HSLColor.toRGB(hue/360f, sat, bright);
                	color = newColor;
              	  	invalidate();
                }
                if(listener != null) listener.colorChanging(color);
                break;
            case MotionEvent.ACTION_UP:
                // Resetting zone means later moves without a new down change nothing.
                clearFocus();
                inCenter = false;
                zone = NONE;
                if(listener != null) listener.colorChanged(color);
                break;
        }
        return true;
    }
	 
	 public void setOnColorChangeListener(OnColorChangeListener listener) {
	    this.listener = listener;
	 }
	 
	 public int getColor() { return color; }
	 
	 /**
	  * Hue comes from HSV, while sat and bright come from HSL, the same model the square uses when
	  * it rebuilds a color. Each call notifies colorChanged, so every setter below notifies as
	  * well.
	  */
	 public void update(int color) {
		 this.color = color;
		 float[] hsv = new float[3];
      	 Color.colorToHSV(color, hsv);
      	 float[] hsl = new float[3];
      	 HSLColor.fromRGB(color, hsl);
      	 hue = hsv[0];
      	 sat = hsl[1];
      	 bright = hsl[2];
		 updatePaints();
		 if(listener != null) listener.colorChanged(color);
		 invalidate();
	 }
	 
	 /**
	  * setRed, setGreen and setBlue each replace one 0 to 255 channel of the current color and
	  * pass the result through update.
	  */
	 public void setRed(int r) {
		 int bright = Color.rgb(r, Color.green(color), Color.blue(color));
		 update(bright);
	 }
	 
	 public void setGreen(int g) {
		 int bright = Color.rgb(Color.red(color), g, Color.blue(color));
		 update(bright);
	 }
	 
	 public void setBlue(int b) {
		 int bright = Color.rgb(Color.red(color), Color.green(color), b);
		 update(bright);
	 }
	 
	 /**
	  * setHue, setSaturation and setBrightness each replace one HSLColor component, in the scale
	  * HSLColor.fromRGB returns, then pass the result through update.
	  */
	 public void setHue(float h) {
		 float[] hsl = new float[3];
    	 HSLColor.fromRGB(color, hsl);
    	 hsl[0] = h;
    	 int bright = HSLColor.toRGB(hsl);
		 update(bright);
	 }
	 
	 public void setSaturation(float s) {
		 float[] hsl = new float[3];
    	 HSLColor.fromRGB(color, hsl);
    	 hsl[1] = s;
    	 int bright = HSLColor.toRGB(hsl);
		 update(bright);
	 }
	 
	 public void setBrightness(float l) {
		 float[] hsl = new float[3];
    	 HSLColor.fromRGB(color, hsl);
    	 hsl[2] = l;
    	 int bright = HSLColor.toRGB(hsl);
		 update(bright);
	 }
	 
	 public int getRed() { return Color.red(color); }
	 public int getGreen() { return Color.green(color); }
	 public int getBlue() { return Color.blue(color); }
	 
	 /**
	  * These getters read from HSLColor, so the hue they return is on HSLColor's scale, not in the
	  * degrees held by the hue field.
	  */
	 public float getHue() {
    	 float[] hsl = new float[3];
    	 HSLColor.fromRGB(color, hsl);
    	 return hsl[0];
	 }
	 
	 public float getSaturation() {
    	 float[] hsl = new float[3];
    	 HSLColor.fromRGB(color, hsl);
		 return hsl[1];
	 }
	 
	 public float getBrightness() {
    	 float[] hsl = new float[3];
    	 HSLColor.fromRGB(color, hsl);
    	 return hsl[2];
	 }
	 
	 /**
	  * The current color with one channel forced to 0 (Start) or 255 (End), giving both ends of a
	  * gradient along that channel.
	  */
	 public int getStartRed() {
		 int bright = color;
		 bright = Color.rgb(0, Color.green(bright), Color.blue(bright));
		 return bright;
	 }
	 
	 public int getStartGreen() {
		 int bright = color;
		 bright = Color.rgb(Color.red(bright), 0, Color.blue(bright));
		 return bright;
	 }
	 
	 public int getStartBlue() {
		 int bright = color;
		 bright = Color.rgb(Color.red(bright), Color.green(bright), 0);
		 return bright;
	 }
	 
	 public int getEndRed() {
		 int bright = color;
		 bright = Color.rgb(255, Color.green(bright), Color.blue(bright));
		 return bright;
	 }
	 
	 public int getEndGreen() {
		 int bright = color;
		 bright = Color.rgb(Color.red(bright), 255, Color.blue(bright));
		 return bright;
	 }
	 
	 public int getEndBlue() {
		 int bright = color;
		 bright = Color.rgb(Color.red(bright), Color.green(bright), 255);
		 return bright;
	 }
	 
	 /**
	  * Seven colors at HSLColor hue 0, 1/6, …, 1, keeping the current saturation and lightness.
	  */
	 public int[] getHueColors() {
		 int bright = color;
		 float[] hsl = new float[3];
    	 HSLColor.fromRGB(bright, hsl);
		 
		 int[] colors = new int[7];
			for(int i = 0; i < colors.length; i++) {
				hsl[0] = i * 360f / 6f / 360f;
				colors[i] = HSLColor.toRGB(hsl);
			}
		 return colors;
	 }
	 
	 /**
	  * Two colors at saturation 0 and 1, keeping hue and lightness.
	  */
	 public int[] getSaturationColors() {
		 int bright = color;
		 float[] hsl = new float[3];
    	 HSLColor.fromRGB(bright, hsl);
		 
		 int[] colors = new int[2];
			for(int i = 0; i < colors.length; i++) {
				hsl[1] = i * 1f;
				colors[i] = HSLColor.toRGB(hsl);
			}
		 return colors;
	 }
	 
	 /**
	  * Three colors at lightness 0, 0.5 and 1, keeping hue and saturation.
	  */
	 public int[] getBrightnessColors() {
		 int bright = color;
		 float[] hsl = new float[3];
    	 HSLColor.fromRGB(bright, hsl);
		 
		 int[] colors = new int[3];
			for(int i = 0; i < colors.length; i++) {
				hsl[2] = i * 0.5f;
				colors[i] = HSLColor.toRGB(hsl);
			}
		 return colors;
	 }
}
