/*
 * Draws a circular picker for the number of polygon sides and turns touches on it into a brush
 * shape. A 140-degree arc below the center carries tick marks and a marker. Dragging along the arc
 * maps the touch angle to options, a fraction from 0 to 1, and from that to sides between 3 and
 * 39, and onDraw previews that polygon on the center disc. Lifting a press that began and ended on
 * the center writes sides to Shape and the brush classes and rebuilds the brush. Radii are
 * recomputed from width on every draw, so hit tests use the sizes of the last draw.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PathManager;
import com.drabelio.sketch.brushes.Shape;
import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.Line;
import custom.utils.UsefulMethods;

public class RoundedRectView extends View
{
    /**
     * Hit zone of the gesture in progress: none, the center disc, or the options arc. Up and
     * cancel reset it to NONE.
     */
    private static final int NONE = -1;
    private static final int CENTER = 0;

    private static final int OPTION = 3;

    /**
     * Optional listener set by setHandler. It gets message 0 only after a shape is committed from
     * the center disc.
     */
    private Handler handler;
    private Paint blackTextPaint;
    private Paint whiteTextPaint;
    /**
     * Draws in CLEAR mode, so anything drawn with it erases what is under it instead of adding
     * color.
     */
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mColorPaint;
    private Paint mSelectedPaint;
    private Paint paint;

    /**
     * Kept as (int)(3 + options * 36), so it runs from 3 to 39 while options stays in 0..1.
     */
    private int sides;
    /**
     * Position on the arc as a fraction: 1 at the 20-degree end, 0 at the 160-degree end.
     */
    private float options;

    /**
     * Reused on each touch event to measure the distance and angle from the view center.
     */
    private Line line = new Line(0, 0, 0, 0);
    private int hitZone = NONE;

    /**
     * Set on down when the press lands on the center. While it is true, moves only update the
     * highlight and never change sides.
     */
    private boolean mTrackingCenter;
    private boolean mHighlightCenter;
    private boolean inCenter;

    private float radius;
    /**
     * Touch radius of the center disc. It is static, so all instances share it, and onDraw resets
     * it to width / 8.
     */
    private static int CENTER_RADIUS = 120;
    private Paint mStrokePaint;
    private Paint mShadePaint;
    int height;
    int width;
    private Resources res;
    /**
     * Reference size: onMeasure clamps to it and derives one dimension from the other against it.
     */
    final int WIDTH = 1000;
    final int HEIGHT = 1600;

    public RoundedRectView(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        res = getResources();

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        sides = Shape.sides;
        // Inverse of the sides formula in onTouchEvent: 21 sides gives (21 - 3) / 36 = 0.5.
        options = 1.0f * (Shape.sides - 3) / 36;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        paint.setDither(true);
        DashPathEffect fx =
                new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
        paint.setPathEffect(fx);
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
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Get the desired dimension
        int desiredWidth = View.getDefaultSize(WIDTH, widthMeasureSpec);
        // getDefaultSize returns the offered size for AT_MOST and EXACTLY specs, and the reference
        // size only when the spec is unspecified.
        int desiredHeight = View.getDefaultSize(HEIGHT, heightMeasureSpec);

        // Clamp to the maximum size
        if(desiredHeight > HEIGHT)
            desiredHeight = HEIGHT;
        if(desiredWidth > WIDTH)
            desiredWidth = WIDTH;
        // The smaller side is kept. For example, 800 x 1600 offered keeps width 800 and derives
        // height and CENTER_RADIUS against the 1000 reference width; otherwise height is kept and
        // width is derived.
        if(desiredWidth < desiredHeight)
        {
            width = desiredWidth;
            height = UsefulMethods.getAdjustedValue(WIDTH, desiredWidth, HEIGHT);
            // onDraw overwrites this with width / 8 on every draw.
            CENTER_RADIUS = UsefulMethods.getAdjustedValue(WIDTH, desiredWidth, CENTER_RADIUS);
        }
        else
        {
            height = desiredHeight;
            width = UsefulMethods.getAdjustedValue(HEIGHT, desiredHeight, WIDTH);
            CENTER_RADIUS = UsefulMethods.getAdjustedValue(HEIGHT, desiredHeight, CENTER_RADIUS);
        }

        setMeasuredDimension(width, height);
    }
    
	@Override
	protected void onDraw(Canvas canvas)
    {
		CENTER_RADIUS = width / 8;
		// Integer math: width 1000 gives 500 * 5 / 8 = 312, since the fill paint's stroke width
		// defaults to 0, and CENTER_RADIUS becomes 125.
		this.radius = width/2*5/8 - (mColorPaint.getStrokeWidth()*.5f);
		blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackTextPaint.setTextSize(radius / 6);
		blackTextPaint.setTextAlign(Paint.Align.CENTER);
		blackTextPaint.setAlpha(140);
		blackTextPaint.setColor(Color.BLACK);
		
    	canvas.save();
        // All geometry below is relative to the view center.
        canvas.translate(getWidth() / 2, getHeight() / 2);

        // A thin wedge pointing along +y (90 degrees) that runs from the inner ring's outer edge
        // to just past the arc's rim; the later rotation aims it.
        Path marker = new Path();
        marker.moveTo(2, radius+width/16);
        marker.lineTo(4, radius+width*3/16+5);
        marker.lineTo(-4, radius+width*3/16+5);
        marker.lineTo(-2, radius+width/16);
        marker.close();
        
        Path path = new Path();
        // Filled with clearPaint after the arc and ticks are drawn, this circle erases their inner
        // parts, leaving only the band outside radius + width / 16.
        path.addCircle(0, 0, radius+width/16, Path.Direction.CW);
        Path path2 = new Path();
        path2.addCircle(0, 0, radius+width/16+radius/6+radius/12, Path.Direction.CCW);
        Path path3 = new Path();
        path3.addCircle(0, 0, radius-width/16, Path.Direction.CW);

        // The gradient depends on width, so it is rebuilt on each draw.
        mShadePaint.setShader(new RadialGradient(0, 0, radius+width/6, Color.WHITE, Color.DKGRAY, Shader.TileMode.CLAMP));

        Path p2 = new Path();
        // Draws 35 rays from the origin, 3.88888 degrees apart, spanning about 3.9 to 136.1
        // degrees of the 140-degree sweep. Each ray reaches radius + width * 3/32; for example,
        // 312 + 93 = 405 at width 1000.
        for(int i = 1; i < 36; i++)
        {
            p2.moveTo(0, 0);
            p2.lineTo((float)((radius+width*3/32)*Math.cos(Math.toRadians(0 + (i * 3.88888)))),
                    (float)((radius+width*3/32)*Math.sin(Math.toRadians(0 + (i * 3.88888)))));
        }
        
        canvas.save();
        // Turning by 20 degrees moves the 0..140 sweep to 20..160 degrees, the range onTouchEvent
        // clamps to. Measured clockwise from +x, that is the lower half of the dial.
        canvas.rotate(20);
        canvas.drawArc(new RectF(-radius-width*3/16, -radius-width*3/16, radius+width*3/16, radius+width*3/16), 0, 140, true, mShadePaint);
        canvas.drawPath(p2, mStrokePaint);
        canvas.drawArc(new RectF(-radius-width*3/16, -radius-width*3/16, radius+width*3/16, radius+width*3/16), 0, 140, true, mStrokePaint);
        canvas.restore();
        
        canvas.save();
        // options 1 rotates by -70, pointing the marker at 20 degrees; options 0 rotates by 70,
        // pointing it at 160; 0.5 leaves it straight down.
        canvas.rotate(-70 + ((1-options) * 140));
        canvas.drawPath(marker, mStrokePaint);
        canvas.restore();
        
        // Must come after the arc and ticks, so it trims them, and before the disc, so the disc is
        // not erased.
        canvas.drawPath(path, clearPaint);
        
        canvas.drawOval(new RectF(-radius, -radius, radius, radius),
                mHighlightCenter ? mSelectedPaint : mColorPaint);

        canvas.drawCircle(0, 0, radius+width/16, mStrokePaint);
        canvas.drawCircle(0, 0, radius, mStrokePaint);

        drawCenterImage(canvas);

        String text = "Rounded Rectangle";
        
        canvas.save();
        // Moves the start of path3 from the +x axis to the bottom of the dial.
        canvas.rotate(90);
        canvas.drawTextOnPath(text, path3, 0, 0, blackTextPaint);
        canvas.restore();
        canvas.restore();
    }
	
	private void drawCenterImage(Canvas canvas)
	{
        // Rebuilds the shared polygon for the current sides on every draw, so PathManager.path
        // changes even before a choice is committed.
        PathManager.constructAndSetPolygon(sides);

        Path p = new Path();
        p.set(PathManager.path);
        
        RectF bounds = new RectF();
        p.computeBounds(bounds, false);
        
        // Scales the copy so its larger bounding side equals radius; PathManager.path itself stays
        // unscaled.
        float scale = radius/Math.max(bounds.width(), bounds.height());
        
	    Matrix m = new Matrix();
	    m.setScale(scale, scale);
	    p.transform(m);
        
		canvas.drawPath(p, blackTextPaint);        
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        // Measures from the measured center, in the same frame as the radii of the last draw.
        line.init(width / 2, height / 2, x, y);
        float mag = line.getLength();
        float angle = (float)Math.toDegrees(line.getAngle());

        switch(event.getAction())
        {
        	case MotionEvent.ACTION_DOWN:
	            requestFocus();
	            // Only two areas start a zone: the center, or beyond the tick ends at 10 to 170
	            // degrees. The rest of the disc and the tick band start none.
	            if(mag <= CENTER_RADIUS)
	            {
	                hitZone = CENTER;
	                inCenter = true;
	            }
	            else if(mag > (radius+width*3/32) && angle >= 10 && angle < 170)
	            {
	                hitZone = OPTION;
	            }
	
	            // Up and cancel clear inCenter, so it is true here only if it was set just above.
	            mTrackingCenter = inCenter;
	            if(inCenter)
	            {
	                mHighlightCenter = true;
	                invalidate();
	                break;
	            }
	            // a press outside the center is handled like a move
        	case MotionEvent.ACTION_MOVE:
	            if(mTrackingCenter)
	            {
	                // Dragging off the center and back toggles the highlight; the view is
	                // invalidated only when the highlight changes.
	                inCenter = mag <= CENTER_RADIUS;
	                if(mHighlightCenter != inCenter)
	                {
	                    mHighlightCenter = inCenter;
	                    invalidate();
	                }
	            }
	            else
	            {
	                if(hitZone == OPTION)
	                {
	                    // Angles past either end snap to that end: 161..269 becomes 160, and under
	                    // 20 or from 270 up becomes 20. For example, 90 gives options 1 - 70/140 =
	                    // 0.5 and sides (int)(3 + 18) = 21.
	                    if(angle > 160 && angle < 270)
	                        angle = 160;
	                    if(angle < 20 || angle >= 270)
	                        angle = 20;
	                    options = 1.0f - ((angle - 20) / 140);
	                    sides = (int)(3 + (options * 36));
	                }
	                invalidate();
	            }
        	break;
        	case MotionEvent.ACTION_UP:
            	clearFocus();
	            // A press that started on the center commits only if it also ends there; one
	            // dragged off only clears the tracking.
	            if(mTrackingCenter)
	            {
	                if(inCenter)
	                {
	                	// The shape and brush fields are set, then the brush and symmetry are
	                	// rebuilt, then the main view is redrawn. Container.handler gets message 3
	                	// before and message 4 after.
	                	Container.handler.sendEmptyMessage(3);
	                    Shape.sides = sides;
	                    BrushManager.shapePath = "POLYGON";
	                    PathManager.constructAndSetPolygon(sides);
	                    Shape.shapeType = 3;
	                    BrushManager.type = 8;
	                    BrushManager.create();
	                    Symmetry.init();
	                	Container.handler.sendEmptyMessage(4);
	                    MainView.redraw();
	                    
	                    if(handler != null)
	                        handler.sendEmptyMessage(0);
	                }
	                mTrackingCenter = false;
	                invalidate();
	            }
	            inCenter = false;
	            hitZone = NONE;
        	break;
        	case MotionEvent.ACTION_CANCEL:
	            mTrackingCenter = false;
	            mHighlightCenter = false;
	            inCenter = false;
	            hitZone = NONE;
	            invalidate();
        	break;
        }
        // Always consumes the event, so the view keeps receiving the moves and the up of every
        // gesture it saw start.
        return true;
    }

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
}
