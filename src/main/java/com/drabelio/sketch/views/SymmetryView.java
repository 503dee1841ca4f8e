/*
 * Shows a circular picker for the brush symmetry mode and applies the choice to the static
 * Symmetry settings. The constructor copies type, rCount, planes and sweep from Symmetry into
 * fields. Touches then edit only those copies: the upper fan picks the type, the lower fan sets
 * the count, and a vertical track sets the sweep. onDraw renders the current copies around the
 * view's center, and drawCenterImage previews the mode inside the middle disk. Symmetry is written
 * only when a press that starts inside the center disk is also released there; the canvas is then
 * redrawn and the optional handler is notified.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.Line;
import custom.utils.UsefulMethods;

public class SymmetryView extends View {

	/**
	 * Hit-region codes kept in hitRegion from ACTION_DOWN until the gesture ends; NONE means the
	 * press landed on no control.
	 */
	private static final int TYPES = 2;
	private static final int NONE = -1;
	private static final int CENTER = 0;
	private static final int OPTION = 3;
	private static final int OPTION2 = 4;
	/**
	 * Reference size: onMeasure caps the measured size at these values and derives the other side
	 * from them.
	 */
	final int WIDTH = 1000;
	final int HEIGHT = 1600;
	/**
	 * Touch radius of the center disk, reset in onMeasure and then overwritten with viewWidth/8 on
	 * every onDraw; being static, it is shared by all instances.
	 */
	private static int CENTER_RADIUS = 120;

	private Paint paint;
	private Paint mStrokePaint;
	private Paint mColorPaint;
	private Paint blackTextPaint;
	private Paint whiteTextPaint;
	private Paint mSelectedPaint;
	private Paint mShadePaint;
	/**
	 * CLEAR mode erases the pixels under anything drawn with it to transparent, which punches the
	 * inner hole out of the fans.
	 */
	private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean inCenter;
	/**
	 * Reused for each touch event to get the distance and angle from the view center.
	 */
	private Line line = new Line(0, 0, 0, 0);
	/**
	 * True while a gesture that began in the center disk is in progress; such a gesture skips the
	 * slider and type logic.
	 */
	private boolean mTrackingCenter;
	private boolean mHighlightCenter;
	private int hitRegion = NONE;
	private float radius;
	int viewWidth;
	int viewHeight;
	private int type;
	private int rCount;
	private int planes;
	private float sweep;
	private Resources res = getResources();
	private Handler handler;
	/**
	 * Slider position from 0 to 1 for the count of the radial and kaleidoscopic modes; a count is
	 * 2 + options * 34, so it runs from 2 to 36.
	 */
	private float options;
	/**
	 * Sweep as a fraction of a full turn, so sweep = 2π * options2; only the radial mode uses it.
	 */
	private float options2;
	private RectF sweepButton = new RectF();
	
	public SymmetryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		type = Symmetry.type;
		rCount = Symmetry.rCount;
		planes = Symmetry.planes;
		sweep = Symmetry.sweep;
		
		// Slider positions are derived from counts only for the two modes that show sliders; for
		// other types they keep their 0 default until a type change reloads them.
		switch(type) {
			case 4:
				options = (rCount - 2) / 34f;
				options2 = (float)((sweep) / (2 * Math.PI));
				break;
			case 5:
				options = (planes - 2) / 34f;
				break;
		}
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.LTGRAY);
		paint.setDither(true);
		// Gives the thin guide lines of the center previews dashes of 5 on and 5 off.
		DashPathEffect dash = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		paint.setPathEffect(dash);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2);

		mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorPaint.setStyle(Paint.Style.FILL);
		mColorPaint.setColor(Color.WHITE);

		mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectedPaint.setStyle(Paint.Style.FILL);
		mSelectedPaint.setColor(Color.rgb(255, 168, 0));

		mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mShadePaint.setStyle(Paint.Style.FILL);

		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setColor(Color.LTGRAY);
		mStrokePaint.setDither(true);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mStrokePaint.setStrokeWidth(3);
		mStrokePaint.setShadowLayer(2, 1, 1, Color.DKGRAY);	

		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each side is taken from the spec with the reference size as the default, then capped at
		// that size; the shorter side is kept and the longer one is derived with getAdjustedValue.
		int myWidth = getDefaultSize(WIDTH, widthMeasureSpec);
		int myHeight = getDefaultSize(HEIGHT, heightMeasureSpec);

		if (myHeight > HEIGHT)
			myHeight = HEIGHT;
		if (myWidth > WIDTH)
			myWidth = WIDTH;

		if (myWidth < myHeight) {
			viewWidth = myWidth;
			viewHeight = UsefulMethods.getAdjustedValue(WIDTH, myWidth, HEIGHT);
			CENTER_RADIUS = UsefulMethods.getAdjustedValue(WIDTH, myWidth, CENTER_RADIUS);
		} else {
			viewHeight = myHeight;
			viewWidth = UsefulMethods.getAdjustedValue(HEIGHT, myHeight, WIDTH);
			CENTER_RADIUS = UsefulMethods.getAdjustedValue(HEIGHT, myHeight, CENTER_RADIUS);
		}

		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	@Override
	  protected void onDraw(Canvas canvas) {
		  // Everything below is sized from viewWidth, which onMeasure sets.
		  CENTER_RADIUS = viewWidth/8;
		// viewWidth / 2 * 5 / 8 uses integer math; for viewWidth 1000 it is 500 * 5 / 8 = 312,
		// less half of mColorPaint's stroke width.
		radius = viewWidth / 2 * 5 / 8 - mColorPaint.getStrokeWidth()
				* .5f;
		blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackTextPaint.setTextSize(radius / 6f);
		blackTextPaint.setTextAlign(Paint.Align.CENTER);
		blackTextPaint.setAlpha(140);
		blackTextPaint.setColor(Color.BLACK);
		
		int xAlign;
		canvas.save();
		xAlign = getWidth();
		// Moves the origin to the middle of the view, so every shape below is placed relative to
		// the center; the matching restore is the final call of this method.
		canvas.translate(xAlign / 2, getHeight() / 2);
		// Small wedge on the positive y axis, just outside the inner ring, that later marks the
		// slider position.
		Path marker = new Path();
		marker.moveTo(2, radius + viewWidth/16);
		marker.lineTo(4, radius + viewWidth*3/16 + 5);
		marker.lineTo(-4, radius + viewWidth*3/16 + 5);
		marker.lineTo(-2, radius + viewWidth/16);
		marker.close();
		
		// path is the disk erased with clearPaint; path3 is the circle inside the center disk that
		// carries the mode label.
		Path path = new Path();
		path.addCircle(0, 0, radius + viewWidth/16, Path.Direction.CW);
		Path path2 = new Path();
		path2.addCircle(0, 0, radius + viewWidth/16 + radius / 6f + radius / 12f, Path.Direction.CCW);
		Path path3 = new Path();
		path3.addCircle(0, 0, radius - viewWidth/16, Path.Direction.CW);
		Path p = new Path();
		// Five spokes at 23.333-degree steps split a 140-degree fan into six sectors, one for each
		// type 0 to 5.
		for(int i = 1; i < 6; i++) {
			p.moveTo(0, 0);
			p.lineTo((float) ((radius + viewWidth*3/16) * Math.cos(Math.toRadians(0 + i * 23.333))), (float) ((radius + viewWidth*3/16) * Math.sin(Math.toRadians(0 + i * 23.333))));
		}
		canvas.save();
		// Turning the canvas 200 degrees places the type fan between 200 and 340 degrees; the
		// selected sector sits type * 23.333 degrees further along.
		canvas.rotate(200);
		canvas.drawArc(new RectF(-radius - viewWidth*3/16, -radius - viewWidth*3/16, radius + viewWidth*3/16, radius + viewWidth*3/16), 0, 140, true, mColorPaint);
		canvas.save();
		canvas.rotate(type * 23.333f);
		canvas.drawArc(new RectF(-radius - viewWidth*3/16, -radius - viewWidth*3/16, radius + viewWidth*3/16, radius + viewWidth*3/16), 0, 23.333f, true, mSelectedPaint);	
		canvas.restore();
		canvas.drawPath(p, mStrokePaint);
		canvas.drawArc(new RectF(-radius - viewWidth*3/16, -radius - viewWidth*3/16, radius + viewWidth*3/16, radius + viewWidth*3/16), 0, 140, true, mStrokePaint);
		canvas.restore();
		
		//draw sym type icons
		Drawable d = res.getDrawable(R.drawable.sym_none);
		d.setBounds(-viewWidth/16, -viewWidth/16, viewWidth/16, viewWidth/16);
		canvas.save();
		// Each icon sits at the middle of its sector, 200 + 11.7 + k * 23.333 degrees, for types 0
		// to 5 in order; rotating, moving outward and rotating back keeps the icon upright.
		canvas.rotate(211.7f); //center to first pos
		canvas.translate(radius + viewWidth/8, 0);
		canvas.rotate(-211.7f);
		d.draw(canvas);
		canvas.restore();
		d = res.getDrawable(R.drawable.sym_x);
		d.setBounds(-viewWidth/16, -viewWidth/16, viewWidth/16, viewWidth/16);
		canvas.save();
		canvas.rotate(235.03299f);
		canvas.translate(radius + viewWidth/8, 0);
		canvas.rotate(-235.03299f);
		d.draw(canvas);
		canvas.restore();
		d = res.getDrawable(R.drawable.sym_y);
		d.setBounds(-viewWidth/16, -viewWidth/16, viewWidth/16, viewWidth/16);
		canvas.save();
		canvas.rotate(258.366f);
		canvas.translate(radius + viewWidth/8, 0);
		canvas.rotate(-258.366f);
		d.draw(canvas);
		canvas.restore();
		d = res.getDrawable(R.drawable.sym_angle);
		d.setBounds(-viewWidth/16, -viewWidth/16, viewWidth/16, viewWidth/16);
		canvas.save();
		canvas.rotate(281.699f);
		canvas.translate(radius + viewWidth/8, 0);
		canvas.rotate(-281.699f);
		d.draw(canvas);
		canvas.restore();
		d = res.getDrawable(R.drawable.sym_r);
		d.setBounds(-viewWidth/16, -viewWidth/16, viewWidth/16, viewWidth/16);
		canvas.save();
		canvas.rotate(305.03198f);
		canvas.translate(radius + viewWidth/8, 0);
		canvas.rotate(-305.03198f);
		d.draw(canvas);
		canvas.restore();
		d = res.getDrawable(R.drawable.sym_k);
		d.setBounds(-viewWidth/16, -viewWidth/16, viewWidth/16, viewWidth/16);
		canvas.save();
		canvas.rotate(328.365f);
		canvas.translate(radius + viewWidth/8, 0);
		canvas.rotate(-328.365f);
		d.draw(canvas);
		canvas.restore();

		// The radial and kaleidoscopic modes get a second fan between 20 and 160 degrees, and the
		// radial mode also gets the sweep track.
		if (type == 4 || type == 5) {
			// draw extra slider
			mShadePaint.setShader(new RadialGradient(0, 0, radius
					+ (viewWidth / 6), Color.WHITE, Color.DKGRAY,
					Shader.TileMode.CLAMP));
				// Twin lines just left and right of the downward axis form the sweep track; their
				// length grows by (viewHeight - viewWidth) / 6 as options2 goes from 0 to 1.
				if (type == 4) {
					canvas.drawLine(viewWidth/64, 0,
							viewWidth/64, radius
									+ viewWidth/8
									+ ((viewHeight - viewWidth) / 6)
									* options2, mStrokePaint);
					canvas.drawLine(-viewWidth/64, 0, -viewWidth/64,
							radius + viewWidth/8
									+ ((viewHeight - viewWidth) / 6)
									* options2, mStrokePaint);
				}
				// 35 tick lines at about 140/36-degree steps, shorter than the fan radius, mark
				// the 36 count positions.
				Path p2 = new Path();
				for(int i = 1; i < 36; i++) {
					p2.moveTo(0, 0);
					p2.lineTo((float) ((radius + viewWidth*3/32) * Math.cos(Math.toRadians(0 + i * 3.88888))), (float) ((radius + viewWidth*3/32) * Math.sin(Math.toRadians(0 + i * 3.88888))));
				}
				canvas.save();
				canvas.rotate(20);
				canvas.drawArc(new RectF(-radius - viewWidth*3/16, -radius - viewWidth*3/16, radius + viewWidth*3/16, radius + viewWidth*3/16), 0, 140, true, mShadePaint);
				canvas.drawPath(p2, mStrokePaint);
				canvas.drawArc(new RectF(-radius - viewWidth*3/16, -radius - viewWidth*3/16, radius + viewWidth*3/16, radius + viewWidth*3/16), 0, 140, true, mStrokePaint);
				canvas.restore();
				canvas.save();
				// The marker points at 90 degrees, so options 1 turns it to 20 degrees and options
				// 0 to 160 degrees, which matches the angle mapping in onTouchEvent.
				canvas.rotate(-70 + (1 - options) * 140);
				canvas.drawPath(marker, mStrokePaint);
				canvas.restore();
				if(type == 4) {
					// Builds a ring segment 48 degrees wide between 3/8 and 4/5 of the radius,
					// with both arcs bowed slightly outward by cubic curves.
					float innerR = 3f * radius / 8f;
					float outerR = 4f * radius / 5f;
					Path button = new Path();
					float angle = (float)Math.toRadians(24);
					button.moveTo((float)(innerR * Math.cos(angle)), (float)(innerR * Math.sin(angle)));
					button.lineTo((float)(outerR * Math.cos(angle)), (float)(outerR * Math.sin(angle)));
					button.cubicTo( (float)((outerR / 64f + outerR) * Math.cos(angle / 2f)), 
									(float)((outerR / 64f + outerR) * Math.sin(angle / 2f)),
									(float)((outerR / 64f + outerR) * Math.cos(-angle / 2f)), 
									(float)((outerR / 64f + outerR) * Math.sin(-angle / 2f)),
									(float)(outerR * Math.cos(-angle)), (float)(outerR * Math.sin(-angle)) );
					button.lineTo((float)(innerR * Math.cos(-angle)), (float)(innerR * Math.sin(-angle)));
					button.cubicTo( (float)((innerR / 64f + innerR) * Math.cos(-angle / 2f)), 
									(float)((innerR / 64f + innerR) * Math.sin(-angle / 2f)),
									(float)((innerR / 64f + innerR) * Math.cos(angle / 2f)), 
									(float)((innerR / 64f + innerR) * Math.sin(angle / 2f)),
									(float)(innerR * Math.cos(angle)), (float)(innerR * Math.sin(angle)) );
					button.close();
					canvas.save();
					canvas.rotate(90);
					// The handle slides down the track, offset by options2 times (viewHeight -
					// viewWidth) / 6.
					canvas.translate(radius + ((viewHeight - viewWidth) / 6)
							* options2, 0);
					canvas.drawPath(button, mColorPaint);
					canvas.drawPath(button, mStrokePaint);
					canvas.restore();	
					
					// The sweep icon is 4/5 as wide as the handle's ring and sits on the handle.
					int io = (int)(4f * (outerR - innerR)/5f);
					d = res.getDrawable(R.drawable.sym_sweep);
					d.setBounds(-io/2,-io/2,io/2,io/2);
					canvas.save();
					canvas.translate(0,radius
							+ viewWidth*2/11
							+ ((viewHeight - viewWidth) / 6) * options2);
					d.draw(canvas);
					canvas.restore();
					// The bounds are in the icon's local coordinates, before its translation, and
					// inset(-viewWidth/64) grows them on all sides.
					sweepButton.set(d.getBounds());
					sweepButton.inset(-viewWidth/64,-viewWidth/64);
				}
			}
		
		int iconRadius = viewWidth/16;
		// Erasing after the fans leaves only their outer ring; the center disk and its two
		// outlines are then drawn on top.
		canvas.drawPath(path, clearPaint); //knockout circle
		canvas.drawOval(new RectF(-radius, -radius, radius, radius),
				(mHighlightCenter ? mSelectedPaint : mColorPaint));
		canvas.drawCircle(0, 0, iconRadius + radius, mStrokePaint);
		canvas.drawCircle(0, 0, radius, mStrokePaint);
		
		drawCenterImage(canvas);

		String text = "";
		switch(type) {
			case 0: //none
				text = "No Symmetry";
				break;
			case 1: //x
				text = "X-Axis";
				break;
			case 2: //y
				text = "Y-Axis";
				break;
			case 3: //angle
				text = "Angular";
				break;
			case 4: //radial
				text = "Radial";
				break;
			case 5: //kaleidoscopic
				text = "Kaleidoscopic";
				break;
		}

		canvas.save();
		// The rotation moves the start of path3, where the centered label is anchored, from the
		// right of the disk to its bottom.
		canvas.rotate(90);
	    canvas.drawTextOnPath(text, path3, 0, 0, blackTextPaint);	
		canvas.restore();
	    canvas.restore();
	  }

	/**
	 * Draws a small preview of the current type inside the center disk, with the canvas already
	 * centered; each case restores every save it makes.
	 */
	private void drawCenterImage(Canvas canvas) {
		Drawable d;
		switch(type) {
			case 0: //none
				d = res.getDrawable(R.drawable.sym_none);
				d.setBounds((int) (-radius / 2f), (int) (-radius / 2f), (int) (radius / 2), (int) (radius / 2));
				d.draw(canvas);
				break;
			case 1: //x
				canvas.save();
				// The x-axis preview is the y-axis preview turned 90 degrees: a dashed axis with a
				// stroke icon on one side and its mirror image on the other.
				canvas.rotate(90);
				canvas.drawLine(0, -radius / 2,0, radius / 2, paint);
				d = res.getDrawable(R.drawable.sym_stroke);
				d.setBounds((int) (-radius / 10f), (int) (-radius / 2f), (int) (radius / 10f), (int) (radius / 2f));
				canvas.save();
				canvas.translate(-radius / 4f, 0);
				d.draw(canvas);
				canvas.restore();
				canvas.save();
				// scale(-1, 1) mirrors across the axis, so the same translate puts the second copy
				// on the opposite side.
				canvas.scale(-1, 1);
				canvas.translate(-radius / 4f, 0);
				d.draw(canvas);
				canvas.restore();
				canvas.restore();
				break;
			case 2: //y
				canvas.drawLine(0, -radius / 2,0, radius / 2, paint);
				d = res.getDrawable(R.drawable.sym_stroke);
				d.setBounds((int) (-radius / 10f), (int) (-radius / 2f), (int) (radius / 10f), (int) (radius / 2f));
				canvas.save();
				canvas.translate(-radius / 4f, 0);
				d.draw(canvas);
				canvas.restore();
				canvas.save();
				canvas.scale(-1, 1);
				canvas.translate(-radius / 4f, 0);
				d.draw(canvas);
				canvas.restore();
				break;
			case 3: //angle
				canvas.save();
				canvas.rotate(45);
				canvas.drawLine(0, -radius / 2,0, radius / 2, paint);
				d = res.getDrawable(R.drawable.sym_stroke);
				d.setBounds((int) (-radius / 10f), (int) (-radius / 2f), (int) (radius / 10f), (int) (radius / 2f));
				canvas.save();
				canvas.translate(-radius / 4f, 0);
				d.draw(canvas);
				canvas.restore();
				canvas.save();
				canvas.scale(-1, 1);
				canvas.translate(-radius / 4f, 0);
				d.draw(canvas);
				canvas.restore();
				canvas.restore();
				break;
			case 4:	//radial
				// Rebuilds the count from the slider with the same formula as rCount.
				int radialNum = (int)(options * (34));
				radialNum += 2;
				canvas.save();
				// Strokes are spaced options2 * 360 / radialNum degrees apart, starting at -180 *
				// options2; for example 4 strokes with options2 0.5 sit at -90, -45, 0 and 45
				// degrees.
				canvas.rotate(options2 * -180);
				for (int i = 0; i < radialNum; i++) {
					canvas.save();
					canvas.rotate(options2 * 360 / radialNum * i);
					canvas.translate(0, radius / 4f);
					d = res.getDrawable(R.drawable.sym_stroke);
					d.setBounds((int) (-radius / 10f), (int) (-radius / 2f), (int) (radius / 10f), (int) (radius / 2f));
					d.draw(canvas);
					canvas.restore();
				}
				canvas.restore();
				break;
			case 5: //kaleidoscopic
				int planeNum = (int)(options * (34));
				planeNum += 2;
				// Twice as many dashed lines as planes, evenly spaced through the center, show the
				// mirror lines.
				for (int i = 0; i < planeNum * 2; i++) {
					canvas.save();
						canvas.rotate((360f / (planeNum * 2f)) * i);
						canvas.drawLine(0, -radius / 2, 0, radius / 2, paint);
					canvas.restore();
				}
				// Each plane gets a stroke and its mirror image, rotated 360 / planeNum degrees
				// apart.
				for (int i = 0; i < planeNum; i++) {
					canvas.save();
					canvas.rotate((360f / planeNum) * i);
					canvas.translate(0, radius / 4f);
					d = res.getDrawable(R.drawable.sym_stroke);
					d.setBounds((int) (-radius / 10f), (int) (-radius / 2f), (int) (radius / 10f), (int) (radius / 2f));
					canvas.save();
					canvas.translate(-radius / 4f, 0);
					d.draw(canvas);
					canvas.restore();

					canvas.save();
					canvas.scale(-1, 1);
					canvas.translate(-radius / 4f, 0);
					d.draw(canvas);
					canvas.restore();
					
					canvas.restore();
				}
				break;	
		}
	}

	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Distance and angle are measured from the center of the measured size, the same point
		// onDraw translates to.
		line.init(viewWidth / 2, viewHeight / 2, x, y);
		float mag = line.getLength();
		float angle = (float) Math.toDegrees(line.getAngle());
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			requestFocus();
			// The checks go in this order because the sweep band of 80 to 100 degrees lies inside
			// the count fan's 10 to 170 degrees. Every fan press must lie beyond radius +
			// viewWidth*3/32, and each angle range extends the drawn fan by 10 degrees on both
			// sides.
			if (mag <= CENTER_RADIUS) {
				hitRegion = CENTER;
				inCenter = true;
			} else if (mag > radius + viewWidth*3/32 && angle >= (80) && angle < (100) && type == 4) {
				hitRegion = OPTION2;
			} else if (mag > radius + viewWidth*3/32 && angle >= (10) && angle < (170)) {
				hitRegion = OPTION;
			} else if (mag > radius + viewWidth*3/32 && angle >= (190) && angle < (350)) {
				hitRegion = TYPES;
			}
			// A press that starts in the center commits only if it is released in the center.
			mTrackingCenter = inCenter;
			if (inCenter) {
				mHighlightCenter = true;
				invalidate();
				break;
			}
			// outside the center, apply the touch position right away
		case MotionEvent.ACTION_MOVE:
			// A center gesture only toggles the highlight when the finger leaves or re-enters the
			// disk.
			if (mTrackingCenter) {
				inCenter = mag <= CENTER_RADIUS;
				if (mHighlightCenter != inCenter) {
					mHighlightCenter = inCenter;
					invalidate();
				}
			} else {
				if(hitRegion == OPTION2) {
					// The sweep value starts at radius + viewWidth/4 and is clamped to a band
					// (viewHeight - viewWidth) / 6 wide; with a 1000 by 1600 view that band is 100
					// px from 562, so a touch at 612 gives options2 0.5 and sweep π.
					float val = mag - (radius + viewWidth/4);
					if(val < 0) val = 0;
					if(val > (viewHeight - viewWidth)/6) val = (viewHeight - viewWidth)/6;
					options2 = val / ((viewHeight - viewWidth)/6);
					sweep = (float) (2 * options2 * Math.PI);
				} else if (hitRegion == OPTION) {
					// Angles outside the fan snap to the nearer end: 160 to 270 degrees gives 160,
					// and anything else out of range gives 20.
					float val = angle;
					if (val > 160 && val < 270)
						val = 160;
					if (val < 20 || val >= 270)
						val = 20;
					// Angle 20 maps to options 1 and angle 160 to 0; for example 90 degrees gives
					// 0.5 and a count of (int)(2 + 17) = 19.
					options = 1 - ((val - 20) / 140f);
					switch(type) {
						case 4: //radial
							rCount = (int)(2 + options * 34);
							break;
						case 5: //kaleidoscopic
							planes = (int)(2 + options * 34);
							break;
					}
				} else if (hitRegion == TYPES) {
					// The angle is measured from the start of the type fan at 200 degrees;
					// out-of-range values clamp to 20 or 160, split at -110, which is 90 degrees.
					float val = (angle - 200);
					if (val < 20 && val > -110)
						val = 20;
					if (val > 160 || val < -110)
						val = 160;
					
					// Example: angle 270 gives val 70, then 70 / 140 = 0.5, which selects type 2.
					float fraction = val / 140f;
					if(fraction < 0.16667f)
						this.type = 0;
					else if(fraction < 0.33334f)
						this.type = 1;
					else if(fraction < 0.50001f)
						this.type = 2;
					else if(fraction < 0.66668f)
						this.type = 3;
					else if(fraction < 0.83334994f)
						this.type = 4;
					else
						this.type = 5;
					// After a type change the slider positions are reloaded from this view's own
					// counts, so switching between modes keeps each mode's values.
					switch(this.type) {
						case 4:
							options = (rCount - 2) / 34f;
							options2 = (float)((sweep) / (2 * Math.PI));
							break;
						case 5:
							options = (planes - 2) / 34f;
							break;
					}
				} 
				invalidate();
			}
			break;
		// Drags on the fans change only this view's fields; Symmetry is written only here, after a
		// press that began in the center disk ends inside it.
		case MotionEvent.ACTION_UP:
			clearFocus();
			if (mTrackingCenter) {
				if (inCenter) {
					// commit the symmetry
					Container.handler.sendEmptyMessage(3);
					// Angular mode also sets Symmetry.drawAngle, and the symmetry center is placed
					// at the middle of Camera's image size.
					if(this.type == 3)
						Symmetry.drawAngle = true;
					Symmetry.py = Camera.image_h / 2;
					Symmetry.px = Camera.image_w / 2;
					Symmetry.center();
					// The type and counts are assigned before Symmetry.init() and
					// MainView.redraw() run; counts use the same 2 + options * 34 formula as the
					// sliders.
					Symmetry.type = type;
					switch(type) {
						case 4:
							Symmetry.rCount = (int)(2 + options * 34);
							Symmetry.sweep = (float) (2 * options2 * Math.PI);
							break;
						case 5:
							Symmetry.planes = (int)(2 + options * 34);
							break;
					}
					Symmetry.init();
					MainView.redraw();
					if(handler != null)
						handler.sendEmptyMessage(0);
				}
				mTrackingCenter = false; // so we'll ignore the move and up
											// events
				invalidate();
			}
			// Clears the press state whatever the gesture did, so the next ACTION_DOWN starts
			// fresh.
			inCenter = false;
			hitRegion = NONE;
			break;
		// A cancelled gesture resets the touch state and commits nothing, though edits already
		// made to type and the sliders stay in the view.
		case MotionEvent.ACTION_CANCEL:
			mTrackingCenter = false;
			mHighlightCenter = false;
			inCenter = false;
			hitRegion = NONE;
			invalidate();
			break;
		}
		return true;
	}
	
	/**
	 * The handler may be null; when set, it receives an empty message with code 0 after each
	 * commit.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
