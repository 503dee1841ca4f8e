/*
 * Turns a single-finger drag into a filled, tapered outline. Each move appends the touch point,
 * and newTaper offsets the centre line sideways into a left edge and a reversed right edge. The
 * edge width grows from initialSize toward size with distance from either end and narrows with
 * travel direction. newSmooth joins that loop with cubic curves into temp, which is copied into
 * path for drawing. onDown clears the previous stroke and comes before moves; onUp maps the
 * finished outline back through the camera's reverse matrix into a Stroke and then clears
 * everything.
 */
package com.drabelio.sketch.brushes;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.custom.anim.interpolators.Interpolator;
import com.drabelio.custom.anim.interpolators.LinearInterpolator;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.PaintManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Brush of type 4; the same number is returned by toString and written first by save.
 */
public class TaperedPoly extends Brush {
    /**
     * Lower bound for the direction factor that scales the outline width, set from the taperPinch
     * argument: 1 keeps full width in every direction, smaller values let some directions get
     * thinner.
     */
    private float calligraphy;
    /**
     * Total distance drawn
     */
    int totalMag;
    /**
     * Taper length; newTaper stretches the width ramp over taperMag * 10 units of distance along
     * the stroke.
     */
    int taperMag;
    int prevTaperMag;
    /**
     * Running length from the first point up to the current sample, rebuilt on each newTaper pass
     * and compared with half of totalMag to pick which end to measure from.
     */
    int curMag;

    /**
     * Fraction of size used as the width at both ends of the stroke; initialSize is size times
     * this value.
     */
    private float initialRatio;
    private float initialSize;
    private float prevInitial;
    private float prevTaperPinch;

    /**
     * Outline from the last newTaper: the left edge from start to end followed by the right edge
     * from end back to start, forming one closed loop.
     */
    List<Point> taperPoints = new LinkedList<Point>();
    /**
     * Working outline; _update rebuilds it and copies it into path, and getStroke copies it again
     * for the stored stroke.
     */
    PathTracer temp = new PathTracer();

    Interpolator interp = new LinearInterpolator();

    /**
     * A zero style size is replaced by 1 before initialSize is derived from it, so the width ramp
     * and cursor circle start from a nonzero size.
     */
    public TaperedPoly(Style style, float taperMag, float taperPinch, float initialRatio) {
        type = 4;

        this.calligraphy = taperPinch;

        smooth = true;

        size = style.size;
        if(size == 0) size = 1;

        this.taperMag = (int)taperMag;
        this.initialRatio = initialRatio;
        initialSize = size * initialRatio;

        this.style = style;

        cursor.setStyle(Paint.Style.STROKE);
        cursor.setColor(Color.DKGRAY);
        cursor.setDither(true);
        cursor.setStrokeJoin(Paint.Join.ROUND);
        cursor.setStrokeCap(Paint.Cap.ROUND);
        cursor.setStrokeWidth(2);
        cursor.setShadowLayer(1f, 1f, 1f, 0xffcccccc);
    }

    /**
     * destroy runs first so points, taperPoints, totalMag and both paths from an earlier stroke do
     * not carry into this one.
     */
    public void onDown(int x, int y) {
        destroy();
        prevX = x;
        prevY = y;
        path.moveTo(prevX, prevY);
        temp.moveTo(prevX, prevY);

        points.add(new Point(x, y));

        // Copies the current style into the stroke attributes before the shadow layer is switched
        // on; onUp clears the shadow again.
        attributes.style.set(style);

        style.applyShadowLayer();
    }

    public void onMove(int xRaw, int yRaw) {
        Debugger.print("points = " + points.size());
        Debugger.print("taperPoints = " + taperPoints.size());
        Debugger.print("points = " + points.size());
        _update(xRaw, yRaw);
    }

    /**
     * Adds the touch point and rebuilds the tapered outline.
     */
    private void _update(final int x, final int y) {
		Line l = new Line(prevX, prevY, x, y);
		// The compound assignment casts the running sum back to int, dropping the fraction on
		// every step: two segments of 2.7 give 2, then 4.
		totalMag += l.getLength();

        points.add(new Point(x, y));

        // Rebuilds the whole outline from all points on every move; with fewer than four points
        // newTaper returns early, taperPoints stays empty and path keeps only its starting moveTo.
        newTaper();

        if(!taperPoints.isEmpty()) {
            temp.rewind();

            if(!smooth) {
                Point start = taperPoints.get(0);
                temp.moveTo(start.x, start.y);

                for (int i = 1; i < taperPoints.size(); i++) {
                    Point point = taperPoints.get(i);
                    temp.lineTo(point.x, point.y);
                }
                temp.close();
            } else {
                // newSmooth writes nothing below eight outline points, but newTaper always
                // produces at least twelve, as counted there.
                newSmooth(taperPoints, temp);
            }

            if(points.size() > 1) {
                Point b = points.get(1);
                Point a = points.get(0);

                l = new Line(b, a);
                int size = points.size();
                a = points.get(size - 2);
                b = points.get(size - 1);
                l.init(a, b);
            }

            path.set(temp);
        }

        prevX = x;
        prevY = y;
    }

    /**
     * Returns null when no outline was ever built, such as a tap or a drag of fewer than four
     * samples; the brush state is cleared either way.
     */
    public Stroke onUp() {
        Stroke stroke = null;
        if (!path.isEmpty()) {
            style.clearShadowLayer();
            stroke = getStroke();
        }
        destroy();
        return stroke;
    }

    /**
     * A second finger cancels the stroke in progress and hands the gesture to Hand.
     */
    public void onMultiDown(int x1, int y1, int x2, int y2) {
        destroy();
        Hand.onMultiDown(x1, y1, x2, y2);
    }

    public void onMultiMove(int x1, int y1, int x2, int y2) {
        Hand.onMultiMove(x1, y1, x2, y2);
    }

    public void onMultiUp() {
        Hand.onMultiUp();
    }

    public void draw(Canvas canvas) {
        style.drawPath(canvas, path);
    }

    /**
     * The copy gets its own new Style object holding this brush's settings, so it does not share
     * this brush's Style instance.
     */
    public Brush copy() {
        Style s = new Style();
        s.set(style);
        return new TaperedPoly(s, taperMag, calligraphy, initialRatio);
    }

    /**
     * curMag is not reset here because newTaper zeroes it at the start of every pass.
     */
    public void destroy() {
        path.rewind();
        temp.rewind();
        points.clear();
        taperPoints.clear();
        attributes.reset();
        totalMag = 0;
    }

    @Override
    public void redraw(Canvas canvas, Attributes attributes) {
        // Draws a saved stroke from its own attributes, not from this brush's live path and style.
        attributes.style.drawPath(canvas, attributes.path);
    }

    /**
     * Builds a stroke in canvas coordinates: raw points and outline both go through the camera's
     * reverse matrix, and the style is scaled by 1 / BrushManager.sizeMul.
     */
    @Override
    public Stroke getStroke() {
        List<Point> tPoints = new LinkedList<Point>();
        for (Point p : points) {
            Point pt = new Point(p.x, p.y);
            pt.transform(Camera.getReverseMatrix());
            tPoints.add(pt);
        }
        // Assigned before this.attributes is copied, so the copy is taken with these points in
        // place.
        this.attributes.points = tPoints;

        Attributes attributes = this.attributes.copy();
        PathTracer path = new PathTracer();
        // A fresh PathTracer holds the outline, so rewinding temp in destroy right after onUp does
        // not touch this object.
        path.set(temp);

        attributes.style.transform(1f / BrushManager.sizeMul);

        attributes.path = Camera.applyReverseMatrix(path);
        return new Stroke(copy(), attributes);
    }

    /**
     * Crosshair 10 pixels across plus a circle of radius size - 2, using the cursor paint set up
     * in the constructor.
     */
    public void drawCursor(Canvas canvas, int x, int y) {
        canvas.drawLine(x - 5, y, x + 5, y, cursor);
        canvas.drawLine(x, y - 5, x, y + 5, cursor);
        canvas.drawCircle(x, y, size - 2, cursor);
    }

    /**
     * Left offsets are appended to a in stroke order while right offsets are inserted at the front
     * of b, so a then b walks down one edge and back up the other. Each side gets two start-cap
     * points, one per interior sample and two end-cap points: size + 2 per side, 12 in total for
     * four samples.
     */
    private void newTaper() {
        if(points.size() < 4) {
            return;
        }

        taperPoints.clear();
        curMag = 0;

        List<Point> a = new LinkedList<Point>();
        List<Point> b = new LinkedList<Point>();

        // Start width is initialSize times a direction factor: angles above π are mirrored as 2π
        // minus the angle, then divided by π, so π/2 gives 0.5 and 0 gives 0, which is then raised
        // to calligraphy.
        float s = initialSize;
        Point p1, p2, p3;
        p1 = points.get(0);
        p2 = points.get(1);
        Line line = new Line(p1, p2);
        float angle = line.getAngle();

        float s2 = 1f;
        float angle2 = angle;
        float ax, ay, bx, by;
        if(angle2 > Math.PI) {
            angle2 = (float)(Math.PI * 2 - angle2);
        }
        float p = (float)Math.abs(angle2 / Math.PI);
        if(p < calligraphy) p = calligraphy;
        s *= p;

        ax = (float)(p1.x + s * s2 * Math.cos(angle + Math.PI / 2));
        ay = (float)(p1.y + s * s2 * Math.sin(angle + Math.PI / 2));
        bx = (float)(p1.x + s * s2 * Math.cos(angle - Math.PI / 2));
        by = (float)(p1.y + s * s2 * Math.sin(angle - Math.PI / 2));

        // The second cap point on each side is pushed forward along the first segment by half its
        // length, giving the outline a short straight start.
        float r = line.getLength() / 2;
        float cx, cy, dx, dy;
        cx = (float)(ax + r * Math.cos(angle));
        cy = (float)(ay + r * Math.sin(angle));
        dx = (float)(bx + r * Math.cos(angle));
        dy = (float)(by + r * Math.sin(angle));

        a.add(new Point(ax, ay));
        b.add(new Point(bx, by));

        a.add(new Point(cx, cy));
        b.add(new Point(dx, dy));

        // Rounds the sample count down to 4 plus a multiple of 3, leaving the newest samples out
        // until more arrive: 9 samples give 7, 10 give 10, 11 give 10.
        int size = (((points.size() - 4) / 3) * 3 + 4);
        // The breaks stop the loop once p3 would fall past the rounded count, so it runs for i = 0
        // to size - 3 and adds one offset pair per interior sample p2.
        for(int i = 0; i < size; i++) {
            if(i + 1 >= size) break;
            p1 = points.get(i);
            p2 = points.get(i + 1);
            if(i + 2 >= size) break;
            p3 = points.get(i + 2);

            line.init(p1, p2);
            curMag += line.getLength();
            // Width moves from initialSize toward this.size by distance from the nearer end: under
            // half of totalMag it measures from the start, afterward from the end, with taperMag *
            // 10 as the length passed to interp.
            if(curMag < totalMag / 2) {
                s = initialSize * 1 + interp.interpolate(this.size * 1f - initialSize * 1f, curMag, taperMag * 10f);
            } else {
                s = initialSize * 1 + interp.interpolate(this.size * 1f - initialSize * 1f, totalMag - curMag, taperMag * 10f);
            }

            // The direction factor uses angle from the previous pass (the first segment on the
            // first pass), before angle is updated to the p1 to p3 chord below.
            angle2 = angle;
            if(angle2 > Math.PI) {
                angle2 = (float)(Math.PI * 2 - angle2);
            }
            p = (float)Math.abs(angle2 / Math.PI);
            if(p < calligraphy) p = calligraphy;
            s *= p;

            // The offset at p2 is perpendicular to the chord from p1 to p3, spanning both segments
            // that meet at p2.
            line.init(p1, p3);
            angle = line.getAngle();

            ax = (float)(p2.x + s * s2 * Math.cos(angle + Math.PI / 2));
            ay = (float)(p2.y + s * s2 * Math.sin(angle + Math.PI / 2));
            bx = (float)(p2.x + s * s2 * Math.cos(angle - Math.PI / 2));
            by = (float)(p2.y + s * s2 * Math.sin(angle - Math.PI / 2));
            a.add(new Point(ax, ay));
            b.add(0, new Point(bx, by));
        }

        // End cap at the last counted sample, using the width s left from the final loop pass and
        // the direction of the last counted segment.
        p1 = points.get(size - 2);
        p2 = points.get(size - 1);
        line.init(p1, p2);
        angle = line.getAngle();

        ax = (float)(p2.x + s * s2 * Math.cos(angle + Math.PI / 2));
        ay = (float)(p2.y + s * s2 * Math.sin(angle + Math.PI / 2));
        bx = (float)(p2.x + s * s2 * Math.cos(angle - Math.PI / 2));
        by = (float)(p2.y + s * s2 * Math.sin(angle - Math.PI / 2));

        r = line.getLength() / 2;
        cx = (float)(ax + r * Math.cos(angle));
        cy = (float)(ay + r * Math.sin(angle));
        dx = (float)(bx + r * Math.cos(angle));
        dy = (float)(by + r * Math.sin(angle));

        a.add(new Point(ax, ay));
        b.add(0, new Point(bx, by));

        a.add(new Point(cx, cy));
        b.add(0, new Point(dx, dy));

        // Left edge first, then the reversed right edge; newSmooth relies on this layout, turning
        // around the end cap at index half.
        for(Point pt : a) {
            taperPoints.add(pt);
        }
        for(Point pt : b) {
            taperPoints.add(pt);
        }
    }

    /**
     * The points parameter shadows the field. Each half is covered in steps of three: two points
     * act as controls and the curve ends at the midpoint between the second control and the point
     * two further on. For 12 points (half 6) it moves to p1, curves through p2, p3 to the midpoint
     * of p3 and p5, bridges p5, p6, p7 around the far cap, curves p7, p8 to the midpoint of p8 and
     * p10, and closes through p11, p0, p1.
     */
    private void newSmooth(List<Point>points, PathTracer path) {
        PathTracer temp = new PathTracer();

        int size = points.size();
        int half = size / 2;
        if(size >= 8) {
            Point a, b, c, d;

            Point start = points.get(1);
            temp.moveTo(start.x, start.y);

            for(int i = 2; i < half; i += 3) {
                // Near the end of a half the segment ends exactly on i + 2 if that still lies
                // inside; otherwise the loop adds nothing and the bridge below follows.
                if(i + 3 < half) {
                    a = points.get(i);
                    b = points.get(i + 1);
                    d = points.get(i + 3);
                    Line line = new Line(b, d);
                    c = line.getCenter();

                    temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
                } else if(i + 2 < half) {
                    a = points.get(i);
                    b = points.get(i + 1);
                    c = points.get(i + 2);

                    temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
                }
            }

            // Bridges the left edge to the right edge around the end cap, using the points either
            // side of index half.
            a = points.get(half - 1);
            b = points.get(half);
            c = points.get(half + 1);
            temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
            for(int i = (half + 1); i < (size - 1); i += 3) {
                if(i + 3 < size) {
                    a = points.get(i);
                    b = points.get(i + 1);
                    d = points.get(i + 3);
                    Line line = new Line(b, d);
                    c = line.getCenter();

                    temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
                } else if(i + 2 < (size - 1)) {
                    a = points.get(i);
                    b = points.get(i + 1);
                    c = points.get(i + 2);
                    temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);
                }
            }

            // Closing segment around the start cap, ending back on points[1] where the curve
            // began.
            a = points.get(size - 1);
            b = points.get(0);
            c = points.get(1);
            temp.cubicTo(a.x, a.y, b.x, b.y, c.x, c.y);

            temp.close();
            path.set(temp);
        }
    }

    public String toString() {
        return "4";
    }

    /**
     * Rebuilds only the stored path from a saved line; the taper settings are not read from it.
     */
    @Override
    public void createFromString(String line) {
        temp = PathTracer.createPathFromString(line);
        this.attributes.path.set(temp);
    }

    @SuppressLint("ResourceAsColor")
	@Override
    public void setupDialog(final BrushDialog brushDialog) {
        // Snapshots the current settings so the cancel button can put them back.
        prevSmooth = BrushManager.freeSmooth;
        prevTaperMag = taperMag;
        prevInitial = initialRatio;
        prevTaperPinch = calligraphy;
        prevSize = size;

        TableRow seek1Table = (TableRow)brushDialog.findViewById(R.id.seek1_row);
        seek1Table.setVisibility(View.VISIBLE);
        TableRow seek2Table = (TableRow)brushDialog.findViewById(R.id.seek2_row);
        seek2Table.setVisibility(View.VISIBLE);
        TableRow seek3Table = (TableRow)brushDialog.findViewById(R.id.seek3_row);
        seek3Table.setVisibility(View.VISIBLE);

        TableRow seek1TxtTable = (TableRow)brushDialog.findViewById(R.id.seek1_text_row);
        seek1TxtTable.setVisibility(View.VISIBLE);
        TableRow seek2TxtTable = (TableRow)brushDialog.findViewById(R.id.seek2_text_row);
        seek2TxtTable.setVisibility(View.VISIBLE);
        TableRow seek3TxtTable = (TableRow)brushDialog.findViewById(R.id.seek3_text_row);
        seek3TxtTable.setVisibility(View.VISIBLE);

        TextView desc = (TextView)brushDialog.findViewById(R.id.description);
        desc.setText(Container.res.getText(R.string.taper_poly_desc));

        final TextView seek1Txt = (TextView)brushDialog.findViewById(R.id.seek1_text);
        final TextView seek1Val = (TextView)brushDialog.findViewById(R.id.seek1_value);
        final SeekBar seek1 = (SeekBar)brushDialog.findViewById(R.id.seek1);

        final TextView seek2Txt = (TextView)brushDialog.findViewById(R.id.seek2_text);
        final TextView seek2Val = (TextView)brushDialog.findViewById(R.id.seek2_value);
        final SeekBar seek2 = (SeekBar)brushDialog.findViewById(R.id.seek2);

        final TextView seek3Txt = (TextView)brushDialog.findViewById(R.id.seek3_text);
        final TextView seek3Val = (TextView)brushDialog.findViewById(R.id.seek3_value);
        final SeekBar seek3 = (SeekBar)brushDialog.findViewById(R.id.seek3);

        // Taper length

        seek1Txt.setText("Taper Length");
        // Slider progress 0 to 100 maps to BrushManager.taperMag 1 to 101, so progress 9 gives 10.
        seek1Val.setText(taperMag + "");
        seek1.setMax(100);
        seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                BrushManager.taperMag = progress + 1;
                seek1Val.setText(BrushManager.taperMag + "");
            }

        });

        // The listener is attached first, so the label and BrushManager.taperMag follow the
        // starting value whenever this call changes the progress.
        seek1.setProgress(taperMag - 1);

        // Calligraphy

        seek2Txt.setText("Calligraphy");
        // Inverted against the pinch value: progress 30 sets BrushManager.taperPinch to 0.7.
        seek2Val.setText((1f - calligraphy) * 100 + "");
        seek2.setMax(100);
        seek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                BrushManager.taperPinch = 1f - progress / 100f;
                seek2Val.setText(((1f - BrushManager.taperPinch) * 100) + "");
            }

        });
        seek2.setProgress((int) (100 * (1f - calligraphy)));

        // Initial size

        seek3Txt.setText("Initial Size");
        seek3Val.setText((initialRatio * 100) + "");
        seek3.setMax(100);
        seek3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Progress 25 sets BrushManager.taperInitial to 0.25, a quarter of the full size
                // at the ends.
                BrushManager.taperInitial = progress / 100f;
                seek3Val.setText((BrushManager.taperInitial * 100) + "");
            }

        });
        seek3.setProgress((int) (100 * initialRatio));

        Button restore = (Button)brushDialog.findViewById(R.id.restore_btn);
        restore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Defaults: taper length 11, taper pinch 0.5, initial size 0, each applied through
                // the listeners above.
                seek1.setProgress(10);

                seek2.setProgress(50);

                seek3.setProgress(0);
            }

        });

        Button cancel = (Button)brushDialog.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel restores the prev snapshots held here and on the other setting classes
                // before closing.
                FatFinger.active = FatFinger.prevActive;
                FatFinger.fatMag = FatFinger.prevFatMag;
                FatFinger.mode = FatFinger.prevMode;
                FatFinger.angleOffset = FatFinger.prevAngleOffset;
                LazyFinger.active = LazyFinger.prevActive;
                LazyFinger.radius = LazyFinger.prevRadius;
                TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
                TangentGuide.active = TangentGuide.prevActive;
                BrushManager.freeSmooth = prevSmooth;
                BrushManager.taperMag = prevTaperMag;
                BrushManager.taperPinch = prevTaperPinch;
                BrushManager.taperInitial = prevInitial;
                PaintManager.width = prevSize;
                brushDialog.dismiss();
            }
        });

        Button ok = (Button)brushDialog.findViewById(R.id.ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The sliders only change BrushManager fields; OK commits type 4 and rebuilds the
                // brush through BrushManager.
                BrushManager.type = 4;
                BrushManager.create();
                Symmetry.init();
                brushDialog.dismiss();
            }
        });
    }

    @Override
    public void save(BufferedWriter buf, Attributes attrs) throws IOException {
        // Record layout: the type code, two "b" markers, then the path saved by the path itself.
        buf.write(Integer.toString(4));
        buf.write("b");
        buf.write("b");
        attrs.path.save(buf);
    }

    /**
     * Keeps the initial size in step with the transformed size.
     */
    @Override
    public void transform(Matrix matrix) {
        // With initialRatio 0.25, a size of 8 after super.transform gives initialSize 2.
        super.transform(matrix);
        initialSize = size * initialRatio;
    }
}
