/*
 * Draws an endlessly spinning arc, advancing its own clock on each onDraw and requesting the next
 * frame at the end. Two counters drive it: total cycles every second and sets the arc length
 * through the interpolator, while total2 cycles every two seconds and sets the start angle.
 * onMeasure zeroes both counters and the clock, so the animation restarts whenever the view is
 * measured.
 */
package com.dalvetec.design.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.BoomerangInterpolator;
import com.drabelio.custom.anim.interpolators.Interpolator;

public
class CircleProgress extends View {

	private Paint paint;
	private long prevTime;
	private int total;
	private int total2;
	private float width1;
	private float width2;
	private Interpolator interp;

	public CircleProgress(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		total = 0;
		total2 = 0;
		interp = new BoomerangInterpolator();
		width1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		width2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width1);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(getResources().getColor(R.color.highlight));
	}

	@Override
	public void onDraw(Canvas canvas) {
		float one = 1.0f;
		long time = System.currentTimeMillis();
		if (prevTime == 0L)
			prevTime = time;
		int dt = (int) (time - prevTime);
		// A gap over one second, such as after the view was off screen, counts as zero so the arc
		// does not jump.
		if (dt > 1000) {
			dt = 0;
			prevTime = time;
		}
		total += dt;
		total2 += dt;
		prevTime = time;
		if (total > 1000)
			total = total - 1000;
		float fraction = total / 1000f;
		// Rotation speeds up within each second: at dt 16 and fraction 0.5, total2 grows by 16
		// plus 8.
		total2 = (int) (total2 + dt * fraction);
		if (total2 > 2000)
			total2 = total2 - 2000;
		float angleFraction = total2 / 2000f;
		float length = 0.8f * interp.interpolate(1.0f, fraction, one);
		float angle = 360f * angleFraction;
		int w = getWidth();
		int h = getHeight();
		// Subtracts both widths so even the widest stroke stays inside the view.
		int radius = (int) (Math.min(w, h) / 2 - (width1 + width2));
		float cx = w / 2.0f;
		float cy = h / 2.0f;
		// Shorter arcs get a thicker stroke, reaching width1 plus width2 when length is zero.
		paint.setStrokeWidth(width1 + width2 * (one - length));
		RectF rectF = new RectF(cx - radius, cy - radius, radius + cx, radius + cy);
		// The extra degree keeps a dot visible when length is zero.
		canvas.drawArc(rectF, angle, one + 360f * length, false, paint);
		invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		total = 0;
		total2 = 0;
		prevTime = 0L;
	}
}
