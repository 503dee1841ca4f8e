/*
 * Draws a color button, a style swatch and a mirrored size button in the bottom corners of a
 * canvas, and turns touches on them into color, opacity, brush-width and brush-type changes. A
 * gesture runs onDown, then onMove, then onUp. onDown hit-tests the controls and sets touched.
 * onMove drags a quarter-circle wheel for shade, fade or size, or samples pixels from
 * LayersManager.image once the finger leaves the wheel. onUp commits the pending value to
 * PaintManager, the brush, any selection and SharedPreferences. draw reads the same flags and the
 * shared Line to render the drag in progress, so flag state links all four methods.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.AccelInterpolator;
import com.drabelio.custom.anim.interpolators.DecelInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.Knife;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.views.BrushPicker;
import com.drabelio.sketch.views.MainView;

import custom.utils.Line;
import custom.utils.Point;
import custom.utils.UsefulMethods;

public class ColorButton{
	
	/**************************************************************************************************************
	 *------------------------------PREFERENCES-------------------------------------------------------------------
	 **************************************************************************************************************/
	
	public static final String PREF_LAYER_COLOR = "PREF_LAYER_COLOR",
							PREF_LAYER_HUE = "PREF_LAYER_HUE",
							PREF_LAYER_BRIGHT = "PREF_LAYER_BRIGHT",
							PREF_LAYER_SATURATION = "PREF_LAYER_SATURATION",
							PREF_WHEEL_MODE= "PREF_WHEEL_MODE",
							
							PREF_SHADOW_COLOR = "PREF_SHADOW_COLOR",
							PREF_SHADOW_BRIGHT = "PREF_SHADOW_BRIGHT";
	
	/**
	 * Values for wheelMode. SHADE sweeps white, then the stored hue, then black. FADE sweeps the
	 * current color from opaque to fully transparent over a checkerboard.
	 */
	public static final int SHADE = 0,
							FADE = 0x1;
	
	/**
	 * alpha is the committed opacity in 0..255. It is static, so every instance and the
	 * constructor's update call share one value.
	 */
	public static int 	size = 0,
						alpha;
	/**
	 * color holds the committed color or, during a drag, the candidate color. h is the screen
	 * height, used as the bottom edge for all layout.
	 */
	int color, h;
	/**
	 * Static, so each construction overwrites it for every instance. After the constructor's
	 * clamps it ends at min(screen width, screen height, 460).
	 */
	static int w;
	
	/**
	 * paint (with alpha) and fullPaint (opaque) show the committed color on the button. newPaint
	 * and newFullPaint show the candidate color while dragging. stroke outlines every wheel,
	 * handle and ring.
	 */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), 
						fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						newPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						newFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	public static int wheelMode=FADE;
	public static boolean hideColorButton = false;
	public static  boolean hideSizeButton = false;
	
	public Paint	sizeBack = new Paint(Paint.ANTI_ALIAS_FLAG),
					sizeFront = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Paint 	alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
					shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG),
					fadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * colors holds the three shade-wheel stops that update fills. fColors holds the two fade
	 * stops. trueColors is a hue ring whose first and last stops are both red, so interpColor
	 * gives red at unit 0 and at unit 1.
	 */
	private int[] 	colors = new int[3],
					fColors = new int[2],
					trueColors = {
						Color.argb(255, 255, 0, 0),
						Color.argb(255, 255, 255, 0),
						Color.argb(255, 0, 255, 0),
						Color.argb(255, 0, 255, 255),
						Color.argb(255, 0, 0, 255),
						Color.argb(255, 255, 0, 255),
						Color.argb(255, 255, 0, 0),
				};
	private Interpolator linear = new LinearInterpolator();
	
	 private Shader alphaShader=new Shader();
	    private Paint mAlphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG );
	
	 /**
	  * Sweep positions for the three shade stops. 0 to 0.25 is a quarter turn, which matches the
	  * 90-degree arcs draw paints.
	  */
	 private float[] periods = {
	        0.0f, 0.125f, 0.25f
	    };
	    
	 /**
	  * oval bounds the wheel around (center, h - center). bounds is the color button circle,
	  * styleBounds the swatch, and sizeBounds the touch area of the size button on the right edge.
	  */
	 private RectF oval = new RectF(),
	    innerOval = new RectF(),
	    bounds = new RectF(),
	    styleBounds = new RectF(),
	    sizeBounds = new RectF();
	
	/**
	 * touched is set only by a successful onDown and gates onMove and onUp. eyeDropper stays true
	 * from the first drag past the wheel rim until onUp, or until the finger returns to the color
	 * button.
	 */
	boolean touched, eyeDropper;
	
	float bright, sat;
	int hue;
	
	/**
	 * Set through changeMode. In mode 2 nothing is drawn and onDown ignores touches. Color picking
	 * runs only in modes 0, 5, 6 and 7. The size button also works in mode -1.
	 */
	int mode=0;
	
	Interpolator accel = new AccelInterpolator(1.0f);
	Interpolator decel = new DecelInterpolator(1.0f);
	
	private boolean stylePressed;
	
	private Drawable button, button2;
	
	int center;
	
	private SharedPreferences prefs;
	Context context;
	
	/**
	 * prefs must be assigned before update runs, because update reads PREF_HUE and
	 * PREF_SATURATION. update runs while center and h are still 0, so the wheel shaders are built
	 * again at the end once the layout is known.
	 */
	public ColorButton(Context context, Resources res) {
		this.context = context;
		
		button = res.getDrawable(R.drawable.colorbutton);
		button2 = res.getDrawable(R.drawable.colorbutton2);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		color = prefs.getInt("PREF_COLOR", 0xffff0000);
		// PREF_ALPHA is stored as a fraction, so 0.5 gives (int)127.5 = 127.
		alpha = (int) (255*prefs.getFloat("PREF_ALPHA", 1));
		wheelMode = prefs.getInt(PREF_WHEEL_MODE, SHADE);
		
		update(color, alpha);
		
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setStyle(Paint.Style.FILL);
		fullPaint.setColor(color);
		fullPaint.setStyle(Paint.Style.FILL);
		fullPaint.setAlpha(255);
		
		sizeBack.setColor(Color.WHITE);
		sizeBack.setStyle(Paint.Style.FILL);
		sizeFront.setColor(Color.DKGRAY);
		sizeFront.setStyle(Paint.Style.FILL);
		
		newPaint.setColor(color);
		newPaint.setStyle(Paint.Style.FILL);
		newFullPaint.setColor(color);
		newFullPaint.setAlpha(255);
		newFullPaint.setStyle(Paint.Style.FILL);
		
		// A repeating checkerboard tile, painted under translucent colors so that their
		// transparency can be seen.
		alphaPaint.setShader(new BitmapShader(
				BitmapFactory.decodeResource(res, R.drawable.transparent),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		
		stroke.setColor(0xffcccccc);
		stroke.setDither(true);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeJoin(Paint.Join.ROUND);
		stroke.setStrokeCap(Paint.Cap.ROUND);
		stroke.setStrokeWidth(3);
		stroke.setShadowLayer(2, 1, 1, Color.DKGRAY);
		
		shadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadeWheel.setStyle(Paint.Style.FILL);
        
        fadeWheel = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadeWheel.setStyle(Paint.Style.FILL);
	                
        w = Camera.screen_w;
		h = Camera.screen_h;
        
        // These clamps reduce w to the smallest of screen width, screen height and 460. For
        // example, a 1080x1920 screen gives 460, and a 320x480 screen gives 320.
        if(w>854)w=854;
        if(w>480)w=480;
        if(w>Camera.screen_h)w=Camera.screen_h;
        if(w>460)w=460;
		
		//button sizes are scaled from artwork that is 211 tall
		center = w/10;
		// The wheel radius is four fifths of w. With w = 460, center is 46 and the radius is 368,
		// so the oval extends far past the left and bottom edges and only its upper-right quarter
		// is visible.
		int size = w - w/5;
		oval.set(center-size, h-center-size, center+size, h-center+size);
		
		innerOval = new RectF(oval.left+32, oval.top+32, oval.right-32, oval.bottom-32);
		
		// Positions are mapped from artwork pixel coordinates. The circle center sits 96 px in on
		// a 234-wide image, and its radius is 93 on a 211-tall image. Both are scaled to the
		// button's drawn height bh = w/4.
		int bh = w/4;
		int bw = UsefulMethods.getAdjustedValue(211, w/4, 234);
		int cx = (int) (96/234f*bw);
		int radius = (int) (93*(bh/211f));
		int cy = (int) (h-94/211f*bh);
		sizeBounds.set(Camera.screen_w-cx-radius, cy-radius, Camera.screen_w-cx+radius, cy+radius);
		button.setBounds(0, h-bh, bw, h);
		
		bounds.set(cx-radius, cy-radius, cx+radius, cy+radius);
		UsefulMethods.getAdjustedValue(211, w/4, 234);
		sizeBounds.set(Camera.screen_w-cx-radius, cy-radius, Camera.screen_w-cx+radius, cy+radius);
		
		//circle button
		bh = w/4;
		bw = UsefulMethods.getAdjustedValue(211, w/4, 352);
		cx = (int) (96/352f*bw);
		radius = (int) (93*(bh/211f));
		cy = (int) (h-94/211f*bh);
		
		//swatch button
		int cx2 = (int) (258/352f*bw);
		// The swatch circle center is 258 px across the 352-wide two-circle artwork and 69 px up
		// from its bottom. Its radius is 65 of 211.
		int cy2 = (int) (h-69/211f*bh);
		int radius2 = (int) (65*(bh/211f));
		button2.setBounds(0, h-bh, bw, h);
		styleBounds.set(cx2-radius2, cy2-radius2, cx2+radius2, cy2+radius2);
		
		//size button
		int bth = bw*2/5;
		UsefulMethods.getAdjustedValue(100, bth, 200);
		// This is the value of sizeBounds that is kept. It uses the cx and radius just computed
		// from the 352-wide artwork, placed cx from the right screen edge.
		sizeBounds.set(Camera.screen_w-cx-radius, cy-radius, Camera.screen_w-cx+radius, cy+radius);
		
		UsefulMethods.getAdjustedValue(500, 3*w/4, 100);
		
		 // Both sweeps are centered on the wheel center, so they line up with the arcs that draw
		 // paints around (w/10, h - w/10).
		 Shader shader  = new SweepGradient(center, h-center, colors, periods);
		    shadeWheel.setShader(shader);
		    
		    Shader fShader  = new SweepGradient(center, h-center, fColors, new float[]{0, .25f});
		    fadeWheel.setShader(fShader);
		    
		    getBright();
	}
	
	/**
	 * Reads index 2 of the array filled by HSLColor.fromRGB for the committed color. draw uses it
	 * to place the previous-value marker on the shade wheel.
	 */
	private void getBright(){
		int color = this.color;
		float[] hsv = new float[3];
		HSLColor.fromRGB(color, hsv);
        bright = hsv[2];
	}
	
	/**
	 * Paints the active overlay first (shade wheel, size wheel or eyedropper ring) and then the
	 * buttons over it. In mode 2 nothing is drawn.
	 */
	public void draw(Canvas canvas){
        float unit;
        int x1, x2, y1, y2;
        float r = oval.width()/2, oldSize;
        float angle = 0;
        float oldX1, oldX2, oldY1, oldY2;
		
		if(mode != 2){
		
			if(pickShade){
				canvas.save();
				
				// Rotating 270 degrees about the wheel center turns the 0-to-90-degree arc into
				// the quarter that runs from straight up to straight right of the bottom-left
				// corner.
				canvas.rotate(270, w/10, h-w/10);
				
				if(mode==0 || mode==5 || mode==7 || mode==6){
					if(wheelMode==SHADE)canvas.drawArc(oval, 0, 90, true, shadeWheel);
					else{
						canvas.drawArc(oval, 0, 90, true, alphaPaint);
						canvas.drawArc(oval, 0, 90, true, fadeWheel);
					}
					// The previous value becomes an angle in the rotated frame. For example,
					// bright = 1 gives unit 0, pointing up at the white stop, and bright = 0 gives
					// pi/2, pointing right at black. In FADE mode, alpha 255 points up, where the
					// color is opaque.
					if(wheelMode==SHADE)oldSize = bright-1;
					else oldSize = (float)alpha/255f-1;
					unit = (float) ((float)-oldSize*Math.PI/2.);
					
					// line's start is the wheel center set in onMove, which is also the rotation
					// pivot. The marker therefore turns with the canvas.
					oldX1 = (int) line.x1;
					oldY1 = (int) line.y1;
					oldX2 = (int) (oldX1 + r*Math.cos(unit));
					oldY2 = (int) (oldY1 + r*Math.sin(unit));
					
					canvas.drawLine(oldX1, oldY1, oldX2, oldY2, stroke);
				}
				
				canvas.translate(-1,-1);
				if(mode != -1)canvas.drawArc(oval, 0, 90, true, stroke);
				
				canvas.restore();
				
				angle = line.getAngle();
				
				// The live handle is drawn unrotated. Drags at angles in [0, pi/2] snap to 0
				// (right), and drags in [pi, 3pi/2] snap to 3pi/2 (up).
				if(angle>=0 && angle<=Math.PI/2)angle=0;
				else if(angle>=Math.PI && angle<=3*Math.PI/2)angle=(float) (3*Math.PI/2);
				
				x1 = (int) line.x1;
				y1 = (int) line.y1;
				
				x2 = (int) (x1 + r*Math.cos(angle));
				y2 = (int) (y1 + r*Math.sin(angle));
				
				if(mode != -1)canvas.drawLine(x1, y1, x2, y2, stroke);

				// The handle is drawn as a checkerboard, then the translucent candidate color,
				// then an opaque core of half the radius, then an outline.
				if(mode==0 || mode==5 || mode==7 || mode==6){
					canvas.drawCircle(x2, y2, w/10, alphaPaint);
					canvas.drawCircle(x2, y2, w/10, newPaint);
					canvas.drawCircle(x2, y2, w/20, newFullPaint);
					canvas.drawCircle(x2, y2, w/10, stroke);
				}
				
			}
			else if (pickSize){
				canvas.save();
				
				// Flipping horizontally about the screen center moves the same rotated arc to the
				// bottom-right corner, which matches the center onMove uses for size drags.
				canvas.scale(-1, 1, Camera.screen_w / 2, 0);
				canvas.rotate(270, w/10, h-w/10);
				canvas.translate(-1,-1);
				canvas.drawArc(oval, 0, 90, true, stroke);
				
				canvas.restore();
				
				// The previous-width marker starts at pi (pointing left) and turns by a quarter
				// turn scaled by decel's interpolation of PaintManager.width against 100.
				unit = (float) (Math.PI + decel.interpolate(100, PaintManager.width, 100)/100*Math.PI/2);
				
				oldX1 = (int) line.x1;
				oldY1 = (int) line.y1;
				oldX2 = (int) (oldX1 + r*Math.cos(unit));
				oldY2 = (int) (oldY1 + r*Math.sin(unit));
				
				canvas.drawLine(oldX1, oldY1, oldX2, oldY2, stroke);
				
				angle = line.getAngle();
				
				// On the mirrored wheel, angles in [3pi/2, 2pi] snap to up and angles in [0, pi]
				// snap to left. This keeps the handle in the upper-left quarter.
				if(angle<=2*Math.PI && angle>=3*Math.PI/2)angle=(float) (3*Math.PI/2);
				else if(angle<=Math.PI && angle>=0)angle=(float) (Math.PI);
				
				x1 = (int) line.x1;
				y1 = (int) line.y1;
				
				x2 = (int) (x1 + r*Math.cos(angle));
				y2 = (int) (y1 + r*Math.sin(angle));
				
				canvas.drawLine(x1, y1, x2, y2, stroke);
				
				
				 canvas.drawCircle(x2, y2, w/10, sizeBack);
				 // The inner dot grows with newSize up to 100. For example, newSize 50 draws a dot
				 // of radius w/20, and any value above 100 fills the whole handle.
				 canvas.drawCircle(x2+1, y2+1, newSize>100?w/10:newSize/100*w/10, sizeFront);
				 canvas.drawCircle(x2, y2, w/10, stroke);
			}
			else if(eyeDropper || forceEyedropper){
				int x = prevX, y = prevY;
				
				Path circ = new Path();
				circ.addCircle(x, y, w/4, Path.Direction.CW);
				circ.addCircle(x, y, w/8, Path.Direction.CCW);
				
				canvas.save();
				canvas.drawPath(circ, alphaPaint);
				canvas.drawPath(circ, newFullPaint);
				canvas.drawPath(circ, stroke);
				canvas.restore();
				
				canvas.drawPath(circ, stroke);
			}
			
			// The color button and swatch are hidden while a size drag is shown. The checkerboard
			// is drawn only when the committed paint is translucent.
			if(!pickSize){
				if(!hideColorButton){
					if(paint.getAlpha()<255){
						canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/2, alphaPaint);
					}
					canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/2, paint);
					canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/4, fullPaint);
					
					Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
					back.setColor(LayersManager.background);
					// The swatch shows the canvas background color with the demo style traced
					// along a circle one third of the swatch width.
					Style style = StyleManager.getDemoStyle();
					
					canvas.drawCircle(styleBounds.centerX(), styleBounds.centerY(), styleBounds.width()/2, back);
					PathTracer circ = new PathTracer();
					circ.addCircle(styleBounds.centerX(), styleBounds.centerY(), styleBounds.width()/3, Path.Direction.CCW);
					style.drawPath(canvas, circ);
				
					if(mode != 2)button2.draw(canvas);
										
				}
			}
			
			
			// The size button is drawn on the mirrored canvas, so its circle lands at screen_w
			// minus bounds' x. It is hidden during eyedropping and shade picking.
			if((mode == 0 || mode == -1 || mode==5 || mode==7 || mode==6)
					&& !eyeDropper && !pickShade && !hideSizeButton){
				
				canvas.save();
				canvas.scale(-1, 1, Camera.screen_w / 2, 0);
				
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width()/2, sizeBack);
				canvas.drawCircle(bounds.centerX(), bounds.centerY(),
						PaintManager.width>100?bounds.width()/2:PaintManager.width/100*bounds.width()/2, sizeFront);
				button.draw(canvas);
				
				canvas.restore();
			}
		}
	}
	
	/**
	 * Sets the committed color and alpha, then rebuilds both wheel shaders. The shade wheel takes
	 * its hue and saturation from preferences, not from the color argument, so callers write
	 * preferences first. The fade wheel uses the argument's RGB.
	 */
	public void update(int color, int alpha){
		this.alpha = alpha;
		this.color = color;
		paint.setColor(color);
		paint.setAlpha(alpha);
		fullPaint.setColor(color);
		fullPaint.setAlpha(255);
		
		float[] hsv = new float[]{0,0,0};
		Color.colorToHSV(color, hsv);
        
        // PREF_HUE picks a point on the hue ring. For example, 0.5 gives p = 3 and lands exactly
        // on cyan.
        hue = interpColor(trueColors, prefs.getFloat("PREF_HUE", 0));
        sat = prefs.getFloat("PREF_SATURATION", 1);
        int r = Color.red(hue), g = Color.green(hue), b = Color.blue(hue);
        // Each channel is pulled toward 127 by saturation. For example, red at sat 0.5 gives (191,
        // 63, 63), and at sat 0 it gives gray (127, 127, 127).
        r = (int) ((r-127)*sat + 127);
        g = (int) ((g-127)*sat + 127);
        b = (int) ((b-127)*sat + 127);
        getBright();
        colors[0] = Color.argb(255, 255, 255, 255);
        colors[1] = Color.argb(255, r, g, b);//hue
        colors[2] = Color.argb(255, 0, 0, 0);
        
        Shader shader  = new SweepGradient(center, h-center, colors, periods);
	    shadeWheel.setShader(shader);
	    
	    // The fade stops run from the color fully opaque at 0 to alpha 0 at a quarter turn. This
	    // matches the FADE alpha formula in onMove.
	    fColors[0] = Color.argb(255,
	    		Color.red(color), Color.green(color), Color.blue(color));
    	fColors[1] = Color.argb(0,
    			Color.red(color), Color.green(color), Color.blue(color));
	    
	    Shader fShader  = new SweepGradient(center, h-center, fColors, new float[]{0, .25f});
	    fadeWheel.setShader(fShader);
	}
	
	/**
	 * The last touch position. draw centers the eyedropper ring here.
	 */
	public int prevX, prevY;
	private boolean changeBrush;
	/**
	 * Computed on each size drag in onMove and applied to PaintManager only in onUp.
	 */
	private float newSize;
	private boolean pickShade, pickSize;
	/**
	 * Set from outside this class. While it is true, every onMove samples the image, even without
	 * touched. onUp commits the result and clears it.
	 */
	public boolean forceEyedropper;
	
	/**
	 * Hit-tests the color and size circles before the swatch and returns true only when a gesture
	 * starts. changeBrush is not cleared here, only at the end of a touched onUp.
	 */
	public boolean onDown(int x, int y) {	
		this.touched = false;
		if(mode != 2){
			if(bounds.contains(x, y) || sizeBounds.contains(x, y)){
				if((mode == 0 || mode == -1 || mode==5 || mode==7 || mode==6) &&
						sizeBounds.contains(x, y) && !hideSizeButton){
					changeBrush=true;
				}
								
				if(changeBrush || (bounds.contains(x, y) && !hideColorButton)){
					stylePressed=false;
					this.touched = true;
					prevX = x;
					prevY = y;
					return true;
				}
			}
			else if(styleBounds.contains(x, y) && !hideColorButton){
				stylePressed=true;
				this.touched = true;
				prevX = x;
				prevY = y;
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared between onMove, which sets its start at a wheel center and its end at the finger, and
	 * draw, which reads the start and angle.
	 */
	Line line = new Line(0, 0, 0, 0);
	public boolean onMove(int x, int y) {
		if(forceEyedropper){
			Container.handler.sendEmptyMessage(25);
			
			pickShade=false;
			stylePressed=false;
			
			Bitmap image;
			
			image = LayersManager.image;
			
			// Inside this branch, w and h are the image size and shadow the fields of the same
			// names.
			int nx, ny, w, h, temp;
			
			Point np = new Point(x, y);
			
			nx = (int) np.x;
			ny = (int) np.y;
			
			w = image.getWidth();
			h = image.getHeight();
			
			// Touches outside the image give black. Pixels with alpha 0 take the background color.
			// In every case the current alpha is kept and only RGB changes.
			if(nx<0 || nx>=w || ny<0 || ny>=h){
				color = Color.argb(alpha, 0, 0, 0);
			}
			else{
				temp = getEyedropperColor(nx, ny);
				
				if(Color.alpha(temp)==0){
					temp = LayersManager.background;
				}
				color = Color.argb(alpha,
						Color.red(temp), Color.green(temp), Color.blue(temp));
			}
			

			newPaint.setColor(color);
			newFullPaint.setColor(color);
			newFullPaint.setAlpha(255);
			
			prevX=x;
			prevY=y;
			return true;
		}
		
		// Dragging back onto the color button cancels shade and eyedropper picking. Moving onto
		// the swatch marks the style press. Otherwise the drag is treated as a size or color drag.
		if(touched){
			if(bounds.contains(x, y) && !hideColorButton){
				Container.handler.sendEmptyMessage(24);
				
				pickShade=false;
				eyeDropper=false;
				stylePressed=false;
			}
			else if(styleBounds.contains(x, y) && !hideColorButton){
				pickShade=false;
				eyeDropper=false;
				stylePressed=true;
			}
			else if(changeBrush){
				if(!sizeBounds.contains(x, y)){
					Container.handler.sendEmptyMessage(25);
					line.init(Camera.screen_w-w/10, h-w/10, x, y);
					float angle = line.getAngle();
					line.getLength();
					
					// For example, a drag at angle 5pi/4 gives unit -0.5, so 50 is passed to
					// accel. Straight up passes 100 and straight left passes 0.
					float unit = (float) ((angle - 3*Math.PI/2)/(Math.PI/2));
					
					if(angle<=2*Math.PI && angle>=3*Math.PI/2)unit=0;
					else if(angle<=Math.PI && angle>=0)unit=1;
					
					newSize = accel.interpolate( 100, 100*(1-Math.abs(unit)/1), (float) 100);
							
					pickSize = true;
					eyeDropper=false;
				}
				else{
					// Returning into the size button cancels the pending size, so onUp skips the
					// width change.
					Container.handler.sendEmptyMessage(24);
					pickSize = false;
				}
			}
			else if(!bounds.contains(x, y) && !hideColorButton){
				Container.handler.sendEmptyMessage(25);
				line.init(w/10, h-w/10, x, y);
				float angle = line.getAngle();
				float mag = line.getLength();
				float unit;
				
				// For example, angle 7pi/4 gives unit 0.5, which interpColor maps to the middle
				// stop (the hue). Up gives 0 (white) and right gives 1 (black).
				unit = (float) ((angle - 3*Math.PI/2)/(Math.PI/2));
				
				if(angle>=0 && angle<=Math.PI/2)unit = 1;
				else if(angle>=Math.PI && angle<=3*Math.PI/2)unit=0;
				
				// Once the finger passes the wheel rim, eyedropper mode starts and stays on even
				// if the finger comes back inside.
				if(mag>oval.height()/2 || eyeDropper){
					Container.handler.sendEmptyMessage(25);
					pickShade=false;
					stylePressed=false;
					
					Bitmap image;
					
					image = LayersManager.image;
					
					int nx, ny, w, h, temp;
					
					Point np = new Point(x, y);
					
					nx = (int) np.x;
					ny = (int) np.y;
					
					w = image.getWidth();
					h = image.getHeight();
					
					if(nx<0 || nx>=w || ny<0 || ny>=h){
						color = Color.argb(alpha, 0, 0, 0);
					}
					else{
						temp = getEyedropperColor(nx, ny);
						
						if(Color.alpha(temp)==0){
							temp = LayersManager.background;
						}
						color = Color.argb(alpha,
								Color.red(temp), Color.green(temp), Color.blue(temp));
					}
					

					newPaint.setColor(color);
					newFullPaint.setColor(color);
					newFullPaint.setAlpha(255);
					
					eyeDropper = true;
				}
				else{
					if(mode==0 || mode==5 || mode==7 || mode==6){
						int temp = interpColor(colors,
								unit);
						
						if(wheelMode==SHADE){
							color = Color.argb(alpha,
									Color.red(temp), Color.green(temp), Color.blue(temp));
							
							newPaint.setColor(color);
							newFullPaint.setColor(color);
							newFullPaint.setAlpha(255);
						}
						else{
							// In FADE mode the RGB stays the same and the angle sets the opacity.
							// Unit 0 is opaque, and unit 0.5 gives alpha 127.
							color = Color.argb((int)((1-unit)*255),
									Color.red(color), Color.green(color), Color.blue(color));
							
							newPaint.setColor(color);
							newFullPaint.setColor(color);
							newFullPaint.setAlpha(255);
						}
					}
					pickShade=true;
					stylePressed=false;
				}
			}
			
			prevX=x;
			prevY=y;
			return true;
		}
		return false;
	}
	
	public boolean onUp() {
		// Commits an external eyedropper pick whether or not touched was set.
		if(forceEyedropper){
			paint.setColor(color);
			paint.setAlpha(alpha);
			fullPaint.setColor(color);
			fullPaint.setAlpha(255);
			
			PaintManager.color=color;
			PaintManager.alpha = alpha;
			PaintManager.paint.setColor(color);
			PaintManager.paint.setAlpha(alpha);
			
			
			BrushManager.saveBrushSettings(BrushManager.type);
			// Brush types 1 and 11 keep their brush and refresh the managers. All other types
			// build a new brush and reinitialize Symmetry.
			if(BrushManager.brush.type==1 || BrushManager.brush.type==11){
				StrictManager.refresh();
				StrokeManager.refresh();
				TextManager.refresh();
			}
			else{
				BrushManager.create();
				Symmetry.init();
			}

			// Preferences are committed before update, because update rebuilds the shade wheel
			// from PREF_HUE and PREF_SATURATION.
			float[] hsv = new float[3];
			HSLColor.fromRGB(color, hsv);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putFloat("PREF_HUE", hsv[0]);
			edit.putFloat("PREF_SATURATION", hsv[1]);
			getBright();
			edit.putFloat("PREF_BRIGHT", bright);
			edit.commit();
			
			update(color, alpha);
			
			if(!Selection.isEmpty()){
				Selection.changeColor(PaintManager.color, PaintManager.alpha);
				LayersManager.redrawAndShowDialog();
			}
			
			eyeDropper=false;
			forceEyedropper = false;
		}
		
		Container.handler.sendEmptyMessage(24);
		
		// Only one outcome runs, in this priority: shade pick, size pick, eyedropper, tap on the
		// size button, swatch press, and finally a plain tap on the color button.
		if(touched){
			if(pickShade){
				if(mode==0
						|| mode==5
						|| mode==7
						|| mode==6){
					// Alpha is taken from the candidate color because FADE mode stores the choice
					// in the alpha channel.
					alpha = Color.alpha(color);
					
					paint.setColor(color);
					paint.setAlpha(Color.alpha(color));
					fullPaint.setColor(color);
					fullPaint.setAlpha(255);
					
					PaintManager.color=color;
					PaintManager.alpha = Color.alpha(color);
					PaintManager.paint.setColor(color);
					PaintManager.paint.setAlpha(Color.alpha(color));
					PaintManager.create();
					
					BrushManager.saveBrushSettings(BrushManager.type);
					if(BrushManager.brush.type==1 || BrushManager.brush.type==11){
						StrictManager.refresh();
						StrokeManager.refresh();
						TextManager.refresh();
					}
					else{
						BrushManager.create();
						Symmetry.init();
					}
					
					getBright();
					SharedPreferences.Editor edit = prefs.edit();
					// On this path PREF_BRIGHT is written as 1 - bright.
					edit.putFloat("PREF_BRIGHT", 1-bright);
					edit.putFloat("PREF_ALPHA", (float)alpha/255);
					edit.putInt("PREF_COLOR", color);
					edit.commit();
					
					if(!Selection.isEmpty()){
						Selection.changeColor(PaintManager.color, PaintManager.alpha);
						LayersManager.redrawAndShowDialog();
					}
				}
				pickShade=false;
			}
			else if(pickSize){
				PaintManager.width = newSize;
				PaintManager.paint.setStrokeWidth(newSize);
				PaintManager.create();
				
				BrushManager.saveBrushSettings(BrushManager.type);
				if(BrushManager.brush.type==1 || BrushManager.brush.type==11){
					StrictManager.refresh();
					StrokeManager.refresh();
					TextManager.refresh();
				}
				else{
					// For types -1 and -3, the newly created brush is wrapped in Knife or Eraser,
					// so the new width applies and the same tool stays selected.
					if(BrushManager.brush.type==-1){
						BrushManager.create();
						BrushManager.brush = new Knife(BrushManager.brush.copy());
					}
					else if(BrushManager.brush.type==-3){
						BrushManager.create();
						BrushManager.brush = new Eraser(BrushManager.brush.copy(), true);
					}
					else{
						BrushManager.create();
					}
					Symmetry.init();
				}
				
				if(!Selection.isEmpty()){
					Selection.changeSize(PaintManager.width);
					LayersManager.redrawAndShowDialog();
				}
				pickSize=false;
			}
			else if(eyeDropper){
				paint.setColor(color);
				paint.setAlpha(alpha);
				fullPaint.setColor(color);
				fullPaint.setAlpha(255);
				
				PaintManager.color=color;
				PaintManager.alpha = alpha;
				PaintManager.paint.setColor(color);
				PaintManager.paint.setAlpha(alpha);
				
				
				BrushManager.saveBrushSettings(BrushManager.type);
				if(BrushManager.brush.type==1 || BrushManager.brush.type==11){
					StrictManager.refresh();
					StrokeManager.refresh();
					TextManager.refresh();
				}
				else{
					BrushManager.create();
					Symmetry.init();
				}

				float[] hsv = new float[3];
				HSLColor.fromRGB(color, hsv);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putFloat("PREF_HUE", hsv[0]);
				edit.putFloat("PREF_SATURATION", hsv[1]);
				getBright();
				edit.putFloat("PREF_BRIGHT", bright);
				edit.commit();
				
				update(color, alpha);
				
				if(!Selection.isEmpty()){
					Selection.changeColor(PaintManager.color, PaintManager.alpha);
					LayersManager.redrawAndShowDialog();
				}
				
				eyeDropper=false;
			}
			else if(changeBrush){
				// A tap on the size button without a drag opens BrushPicker. Its listener turns
				// type 16 into type 1 with strictSmooth off, sets MainView.mode to 0, rebuilds the
				// paint, brush and symmetry, and then dismisses the picker.
				Container.handler.sendEmptyMessage(3);
				
				final BrushPicker brushPicker = new BrushPicker(context);
				brushPicker.show();
				
				brushPicker.setOnBrushChangedListener(new OnBrushChangedListener() {
					
					@Override
					public void brushChanged() {
						if(BrushManager.type==15 || BrushManager.type==12 || BrushManager.type==18){
							Container.handler.sendEmptyMessage(88);
						}
						if(BrushManager.type==1){
							BrushManager.strictSmooth = true;
						}
						if(BrushManager.type==16){
							BrushManager.strictSmooth = false;
							BrushManager.type = 1;
						}
						
						if(MainView.mode != 0){
							MainView.mode = 0;
						}

						PaintManager.create();
						BrushManager.create();
						Symmetry.init();
						
						brushPicker.dismiss();
					}
				});
			}
			else if(stylePressed){
				Container.handler.sendEmptyMessage(23);
			}
			
			else if(mode != -1 && (mode==0
					|| mode==5
					|| mode==7
					|| mode==6)
					&& !hideColorButton){
				Container.handler.sendEmptyMessage(98);
				
			}
			
			// stylePressed is left as it is here. The next successful onDown sets it again.
			touched = false;
			changeBrush=false;
			forceEyedropper = false;
			
			return true;
		}
		return false;
	}
	
	/**********************************************************************************************
	 * 						region. color combine stuff
	 **********************************************************************************************/
	
	private int ave(int s, int d, float p) {
	    // Rounded linear blend of one channel. For example, s = 255, d = 0 and p = 0.5 gives
	    // round(-127.5) + 255 = 128.
	    return Math.round((d - s) * p) + s;
	}
	
	private int interpColor(int colors[], float unit) {
	    // Units at or below 0, or at or above 1, return the end stops. Other units are spread over
	    // evenly spaced stops. For example, on trueColors, 0.25 gives p = 1.5, which is halfway
	    // from yellow to green, or (128, 255, 0).
	    if (unit <= 0) {	return colors[0];}
	    if (unit >= 1) {	return colors[colors.length - 1];}
	    
	    float p = unit * (colors.length - 1);
	    
	    int i = (int)p;
	    p -= i;
	    
	    int c0 = colors[i];
	    int c1 = colors[i+1];
	    
	    int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	    
	    int r = ave(Color.red(c0), Color.red(c1), p);
	    int g = ave(Color.green(c0), Color.green(c1), p);
	    int b = ave(Color.blue(c0), Color.blue(c1), p);
	    
	    return Color.argb(a, r, g, b);
	}
	
	
	public void changeMode(int mode){
		this.mode = mode;
	}
	
	/**
	 * draw dereferences button whenever the size button is shown, so call this only after the last
	 * draw.
	 */
	public void destroy(){
		button = null;
	}
	
	/**********************************************************************************************
	 * 						region. color picker stuff
	 **********************************************************************************************/

	public static int getEyedropperColor(float x, float y){
		// Draws LayersManager.image shifted by (-x, -y) into a fresh 1x1 ARGB_8888 bitmap and
		// reads back its single pixel. Callers check bounds first, and map fully transparent
		// results to the background color.
		int result=0;
		
		// draw the image shifted so the wanted pixel lands on a 1x1 bitmap
		BitmapDrawable bd = new BitmapDrawable(Bitmap.createBitmap(
				 1, 1, Bitmap.Config.ARGB_8888));
		bd.setBounds(0, 0, 1, 1);
		Canvas cd = new Canvas(bd.getBitmap());
		cd.drawBitmap(LayersManager.image, -x, -y, null);
		Bitmap bm = bd.getBitmap();
		result = bm.getPixel(0, 0);
		
		return result;
	}
	
	/**
	 * Returns the box spanning both points, grown by 400 px on each side and clamped to the
	 * screen. For example, px = 100, x = 300 and py = y = 500 give left 0, right 700 and top 100.
	 */
	public Rect getDirtyRect(float px, float py, int x, int y){
		int x1 = (int) Math.min(px, x), x2 = (int) Math.max(px, x);
		int y1 = (int) Math.min(py, y), y2 = (int) Math.max(py, y);

		float w = 400;
		
		Rect r = new Rect((int)(x1-w), (int)(y1-w), (int)(x2+w), (int)(y2+w));
		
		if(r.left<0)r.left=0;
		if(r.top<0)r.top=0;
		if(r.right>Camera.screen_w)r.right=Camera.screen_w;
		if(r.bottom>Camera.screen_h)r.bottom=Camera.screen_h;
		
		return r;
	}

}
