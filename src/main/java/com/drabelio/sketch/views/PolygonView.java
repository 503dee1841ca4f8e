/*
 * Draws a dial for choosing how many sides a polygon brush has, and applies the choice when the
 * center is tapped. The count is kept both in sides and in options, a fraction from 0 to 1 where
 * sides = 3 + options * 36, so the range is 3 to 39; the constructor seeds both from Shape.sides.
 * onDraw paints a shaded 140-degree band, a wedge pointer placed by options and a center disc
 * previewing the polygon. onTouchEvent turns drags on the band into new options and sides, and a
 * press released inside the center into writes to Shape, BrushManager, PathManager and Symmetry
 * followed by handler messages.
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

public class PolygonView extends View {

    /**
     * Values of touchZone, the part of the dial where the current gesture began; NONE between
     * gestures.
     */
    private static final int NONE = -1;
    private static final int CENTER = 0;
    private static final int OPTION = 3;

    /**
     * Touch radius of the center disc. It is static, so all instances share it, and onDraw resets
     * it to viewWidth / 8 on every frame, replacing the value onMeasure scaled.
     */
    private static int CENTER_RADIUS = 120;

    /**
     * Upper bounds in pixels for the measured size; onMeasure clamps to them and derives the other
     * side through UsefulMethods.getAdjustedValue.
     */
    final int WIDTH = 1000;
    final int HEIGHT = 1600;

    private int viewWidth;
    private int viewHeight;

    private int sides;

    // PAINT OBJECTS
    private Paint mColorPaint;
    private Paint mSelectedPaint;
    private Paint mShadePaint;
    private Paint mStrokePaint;
    private Paint whiteTextPaint;
    private Paint blackTextPaint;
    private Paint paint;
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Dial position: 1 means 39 sides at the 20-degree end of the band, 0 means 3 sides at the
     * 160-degree end.
     */
    private float options;

    private float radius;

    private Handler handler;

    /**
     * inCenter means the finger is within CENTER_RADIUS, mTrackingCenter means the gesture began
     * there, and mHighlightCenter means the disc is drawn in the selected color.
     */
    private boolean inCenter;
    private boolean mTrackingCenter;
    private boolean mHighlightCenter;

    /**
     * Reused for each touch event to get distance and angle from the view center.
     */
    private Line line = new Line(0, 0, 0, 0);

    private int touchZone = NONE;

    private Resources res;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        res = getResources();

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        sides = Shape.sides;
        // Inverse of sides = 3 + options * 36; for example 21 sides gives 18 / 36 = 0.5.
        options = (sides - 3) / 36.0f;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        paint.setDither(true);
        DashPathEffect effect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
        paint.setPathEffect(effect);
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
        // Shared by the band outline, ticks, wedge and ring circles.
        mStrokePaint.setShadowLayer(2, 1, 1, 0xFF444444);

        this.setFocusable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps each side at WIDTH and HEIGHT, keeps the smaller capped side and derives the other
        // side and CENTER_RADIUS from it, so the measured size is viewWidth by viewHeight rather
        // than the raw spec.
        int dw = getDefaultSize(WIDTH, widthMeasureSpec);
        int dh = getDefaultSize(HEIGHT, heightMeasureSpec);

        if (dh > HEIGHT) {
            dh = HEIGHT;
        }

        if (dw > WIDTH) {
            dw = WIDTH;
        }

        if (dw < dh) {
            viewWidth = dw;
            viewHeight = UsefulMethods.getAdjustedValue(WIDTH, dw, HEIGHT);
            CENTER_RADIUS = UsefulMethods.getAdjustedValue(WIDTH, dw, CENTER_RADIUS);
        } else {
            viewHeight = dh;
            viewWidth = UsefulMethods.getAdjustedValue(HEIGHT, dh, WIDTH);
            CENTER_RADIUS = UsefulMethods.getAdjustedValue(HEIGHT, dh, CENTER_RADIUS);
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = 0;
        int cy = 0;

        // Hit-testing in onTouchEvent uses this per-frame value. With integer division radius is
        // 5/16 of the width: viewWidth 800 gives 400 * 5 / 8 = 250, minus half the fill paint's
        // stroke width.
        CENTER_RADIUS = viewWidth / 8;

        radius = (float) (viewWidth / 2 * 5 / 8) - mColorPaint.getStrokeWidth() * 0.5f;

        blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Also fills the polygon preview in drawCenterImage, so its settings affect both the label
        // and the preview.
        blackTextPaint.setTextSize((float) radius / 6f);
        blackTextPaint.setTextAlign(Paint.Align.CENTER);
        blackTextPaint.setAlpha(140);
        blackTextPaint.setColor(Color.BLACK);

        canvas.save();

        // Everything below is drawn with the origin at the view center.
        canvas.translate(getWidth() / 2, getHeight() / 2);

        // Pointer laid along +y from the ring's outer edge (radius + w/16) to past the band's
        // outer edge (radius + 3w/16); the later rotation swings it across the band.
        Path wedgePath = new Path();
        wedgePath.moveTo(2, radius + viewWidth / 16);
        wedgePath.lineTo(4, radius + viewWidth * 3 / 16 + 5);
        wedgePath.lineTo(-4, radius + viewWidth * 3 / 16 + 5);
        wedgePath.lineTo(-2, radius + viewWidth / 16);
        wedgePath.close();

        Path circlePath = new Path();
        circlePath.addCircle(cx, cy, radius + viewWidth / 16, Path.Direction.CW);

        Path textPath = new Path();
        textPath.addCircle(cx, cy, radius + viewWidth / 16 + radius / 6f + radius / 12f, Path.Direction.CCW);

        Path textPath2 = new Path();
        textPath2.addCircle(cx, cy, radius - viewWidth / 16, Path.Direction.CW);

        RadialGradient shader = new RadialGradient(cx, cy, radius + viewWidth / 6, Color.WHITE, 0xFF444444, Shader.TileMode.CLAMP);
        mShadePaint.setShader(shader);

        Path arcPath = new Path();

        // 35 spokes 3.88888 degrees apart, covering about 3.9 to 136.1 degrees; drawn under
        // rotate(20) they fall inside the band. The clear circle below erases their inner parts,
        // leaving only tick marks on the band.
        for (int i = 1; i < 36; i++) {
            arcPath.moveTo(cx, cy);
            arcPath.lineTo((float) (cx + (radius + viewWidth * 3 / 32) * Math.cos(Math.toRadians(0 + i * 3.88888))),
                    (float) (cy + (radius + viewWidth * 3 / 32) * Math.sin(Math.toRadians(0 + i * 3.88888))));
        }
        canvas.save();
        // The 20-degree turn makes the 0-to-140 sweep of drawArc cover 20 to 160 degrees clockwise
        // from +x, the same range onTouchEvent clamps the drag angle to.
        canvas.rotate(20);

        canvas.drawArc(new RectF(-radius - viewWidth * 3 / 16, -radius - viewWidth * 3 / 16, radius + viewWidth * 3 / 16, radius + viewWidth * 3 / 16), 0.0f, 140,
                true, mShadePaint);

        canvas.drawPath(arcPath, mStrokePaint);

        canvas.drawArc(new RectF(-radius - viewWidth * 3 / 16, -radius - viewWidth * 3 / 16, radius + viewWidth * 3 / 16, radius + viewWidth * 3 / 16), 0.0f, 140,
                true, mStrokePaint);
        canvas.restore();

        canvas.save();
        // Maps options 1..0 to -70..70 degrees, putting the +y pointer at 20..160 degrees; options
        // 0.5 gives 0, pointing straight down.
        canvas.rotate(-70 + ((1.0f - options) * 140.0f));
        canvas.drawPath(wedgePath, mStrokePaint);
        canvas.restore();

        // CLEAR erases everything inside radius + w/16, which is why the band, ticks and wedge are
        // drawn first: only the part between that circle and their outer edge stays visible.
        canvas.drawPath(circlePath, clearPaint);
        // The disc turns the selected orange while a center press is held inside it.
        canvas.drawOval(new RectF(-radius, -radius, radius, radius), mHighlightCenter ? mSelectedPaint : mColorPaint);

        canvas.drawCircle(cx, cy, radius + viewWidth / 16, mStrokePaint);
        canvas.drawCircle(cx, cy, radius, mStrokePaint);

        drawCenterImage(canvas);

        String text = "Polygon";

        canvas.save();
        // textPath2 starts at its rightmost point; the 90-degree turn starts the label at the
        // bottom of the disc.
        canvas.rotate(90.0f);
        canvas.drawTextOnPath(text, textPath2, 0, 0, blackTextPaint);
        canvas.restore();

        canvas.restore();
    }

    private void drawCenterImage(Canvas canvas) {
        // Rebuilds the shared PathManager.path for the current sides and copies it, so scaling
        // below leaves the shared path untouched.
        PathManager.constructAndSetPolygon(sides);
        Path path = new Path();
        path.set(PathManager.path);

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);

        // Scales about the origin so the larger bounds dimension equals radius; a 2-by-2 polygon
        // with radius 250 gets scale 125.
        float scale = radius / (float) Math.max(bounds.width(), bounds.height());

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        path.transform(matrix);

        canvas.drawPath(path, blackTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Distance and angle (in degrees) are measured from the view center, the same origin
        // onDraw uses.
        line.init(viewWidth / 2, viewHeight / 2, x, y);

        float mag = line.getLength();
        float angle = (float) Math.toDegrees(line.getAngle());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                // Within CENTER_RADIUS starts a center press; beyond the tick tips (radius +
                // 3w/32) and between 10 and 170 degrees starts a dial drag; elsewhere touchZone
                // stays NONE and later moves only redraw.
                if (mag <= CENTER_RADIUS) {
                    touchZone = CENTER;
                    inCenter = true;
                } else if (mag > (radius + viewWidth * 3 / 32) && (angle >= 10.0f && angle < 170)) {
                    touchZone = OPTION;
                }
                mTrackingCenter = inCenter;
                if (inCenter) {
                    mHighlightCenter = true;
                    invalidate();
                    break;
                }
                // a press outside the center is handled like a move right away
            case MotionEvent.ACTION_MOVE:
                // A center press only toggles the highlight as the finger leaves or re-enters the
                // disc, redrawing only when it changes.
                if (mTrackingCenter) {
                    inCenter = mag <= CENTER_RADIUS;
                    if (mHighlightCenter != inCenter) {
                        mHighlightCenter = inCenter;
                        invalidate();
                    }
                } else {
                    if (touchZone == OPTION) {
                        // Clamps to the band: 161 to 269 snaps to 160, below 20 or 270 and up
                        // snaps to 20. Angle 90 gives options 1 - 70 / 140 = 0.5 and sides (int)(3
                        // + 18) = 21; angle 20 gives 39 and 160 gives 3.
                        if (angle > 160 && angle < 270) {
                            angle = 160;
                        }
                        if (angle < 20 || angle >= 270) {
                            angle = 20;
                        }
                        options = (1.0f - ((angle - 20) / 140.0f));
                        sides = (int) (3 + options * 36);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                clearFocus();
                // Applies only when the press began and ended in the center; a drag alone changes
                // sides here but not Shape.sides.
                if (mTrackingCenter) {
                    if (inCenter) {
                        // Messages 3 and 4 bracket the brush update on Container.handler, which
                        // sets the shape fields, rebuilds the polygon path, recreates the brush,
                        // reinitializes symmetry and redraws MainView.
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

                        // Optional listener set through setHandler; receives message 0 after a
                        // committed choice.
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                    mTrackingCenter = false;
                    invalidate();
                }
                // Reset on every release, including those that began on the dial.
                inCenter = false;
                touchZone = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the press without applying anything; the position dragged to so far
                // stays in options and sides.
                mTrackingCenter = false;
                mHighlightCenter = false;
                inCenter = false;
                touchZone = NONE;
                invalidate();
                break;
        }
        return true;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
