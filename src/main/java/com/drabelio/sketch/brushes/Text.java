/*
 * Implements a text brush whose text is laid along a segment between two on-screen handles: move
 * anchors the start of the text and rotate sets its direction and length. A touch within 40 pixels
 * of a handle drags that handle. A tap on a third point, 60 pixels from move, starts a new text.
 * Any other touch pans through Hand. draw and redraw turn the canvas to the segment and draw the
 * text, while getStroke and getNormalStroke capture the text, endpoints, path and style into
 * Attributes for TextManager. save writes the text, path and endpoints as one string that
 * createFromString reads back.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.TextManager;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;

public class Text extends Brush {
    /**
     * Handle that the current gesture drags: move, rotate, or the point from getNewPoint; null
     * when the gesture pans through Hand. onMove compares it by reference, so it must hold the
     * handle object itself, not an equal point.
     */
    private Point adjust;
    /**
     * Segment from move to rotate that draw, getStroke and save use; it is rebuilt whenever the
     * handles change, as in onMove and transform.
     */
    Line line = new Line(0,0,0,0);
    /**
     * The text is also kept in attributes.image, which is where redraw, save and createFromString
     * read and write it.
     */
    public String text;

    Point move;
    Point rotate;

    public Text(String text, Style style) {
        this.type = 11;
        this.text = text;
        this.style = style;

        this.attributes.image = text;
        this.attributes.style.set(style);

        // Initial layout puts move at the screen center and rotate a quarter screen width to its
        // right, so a 1080-wide screen gives x 540 and 810 on the same row.
        move = new Point(Camera.screen_w / 2, Camera.screen_h / 2);
        rotate = new Point(Camera.screen_w / 2 + (Camera.screen_w / 4), Camera.screen_h / 2);

        line = new Line(move, rotate);
    }

    @Override
    public void setupDialog(BrushDialog brushDialog) {

    }

    /**
     * True only while a tap on the new-text point is pending; a drag beyond 40 pixels, a second
     * finger or onUp clears it.
     */
    private boolean setText = false;

    @Override
    public void onDown(int x, int y) {
        TextManager.clear();

        adjust = null;
        setText = false;

        // Hit test with a 40-pixel radius: move wins when both handles are in reach and move is
        // nearer, and the new-text point is tried only when neither handle is hit.
        float md = dist(move.x, move.y, x, y);
        float rd = dist(rotate.x, rotate.y, x, y);

        Point newp = getNewPoint();
        if(md < rd && md < 40.0F) {
            adjust = move;
        } else if(rd < 40.0F) {
            adjust = rotate;
        } else if(dist(newp.x, newp.y, x, y) < 40.0F) {
            adjust = newp;
            // downX and downY remember the press so onMove can tell a tap from a drag.
            setText = true;
            downX = x;
            downY = y;
        }

        // No handle was hit, so the whole gesture pans the view through Hand.
        if(adjust == null)
            Hand.onDown(x, y);
    }

    private Point getNewPoint() {
        // The point lies 60 pixels from move along the angle of the line from rotate to move, so
        // it follows when either handle is dragged.
        Line line = new Line(rotate, move);
        float angle = line.getAngle();
        return new Point((float) (move.x + Math.cos(angle) * 60.0), (float) (move.y + Math.sin(angle) * 60.0));
    }

    private float dist(float x1, float y1, float x2, float y2) {
        return  (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    @Override
    public void onMove(int x, int y) {
        if(adjust == null)
            Hand.onMove(x, y);
        else {
            if(adjust == move) {
                // Dragging move keeps rotate's offset: the old length and angle are measured first
                // and rotate is placed again from the new move, so the segment shifts without
                // turning.
                Line mr = new Line(move, rotate);
                float r = mr.getLength();
                float angle = mr.getAngle();
                move.x = x;
                move.y = y;
                rotate.x = (float) (move.x + r * Math.cos(angle));
                rotate.y = (float) (move.y + r * Math.sin(angle));
            } else if (adjust == rotate) {
                // Dragging rotate sets the length to the finger's distance from move and the angle
                // to the finger's direction, snapped below.
                Line mp = new Line(move, new Point(x, y));
                float r = mp.getLength();
                float angle = mp.getAngle();
                int deg = (int) Math.toDegrees(angle);
                // Snaps to a multiple of 45 degrees when the truncated angle is strictly within 4
                // of it, or lies in [0, 4) or (356, 360] for 0; for example 47 becomes 45 and
                // rotate lands at distance r on that diagonal, while 40 stays as it is.
                if((deg > 356 && deg <= 360) || (deg < 4 && deg >= 0)) {
                    deg = 0;
                } else if(deg < 49 && deg > 41) {
                    deg = 45;
                } else if(deg < 94 && deg > 86) {
                    deg = 90;
                } else if(deg < 139 && deg > 131) {
                    deg = 135;
                } else if(deg < 184 && deg > 176) {
                    deg = 180;
                } else if(deg < 229 && deg > 221) {
                    deg = 225;
                } else if(deg < 274 && deg > 266) {
                    deg = 270;
                } else if(deg < 319 && deg > 311) {
                    deg = 315;
                } else if(deg < -41 && deg > -49) {
                    deg = -45;
                } else if(deg < -86 && deg > -94) {
                    deg = -90;
                } else if(deg < -131 && deg > -139) {
                    deg = -135;
                } else if(deg < -176 && deg > -184) {
                    deg = -180;
                } else if(deg < -221 && deg > -229) {
                    deg = -225;
                } else if(deg < -266 && deg > -274) {
                    deg = -270;
                } else if(deg < -311 && deg > -319) {
                    deg = -315;
                }
                float ang = (float) Math.toRadians(deg);
                float nx = (float) (move.x + r * Math.cos(ang));
                float ny = (float) (move.y + r * Math.sin(ang));
                rotate.x = nx;
                rotate.y = ny;
            } else if(dist(x, y, downX, downY) > 40) {
                setText = false;
            }
            line = new Line(move, rotate);
        }
    }

    private float downX;
    private float downY;
    @Override
    public Stroke onUp() {
        if(adjust == null)
            Hand.onUp();
        // Each release hands TextManager the current text both as a stroke in drawing coordinates
        // and as one in screen coordinates.
        TextManager.stroke = getStroke();
        TextManager.normalStroke = getNormalStroke();

        // A pending tap calls TextManager.set and then init with an empty string and this brush,
        // between messages 3 and 95 to Container.handler.
        if(setText) {
            Container.handler.sendEmptyMessage(3);
            setText = false;
            TextManager.set();
            TextManager.init("", this);
            Container.handler.sendEmptyMessage(95);
        }
        return null;
    }

    @Override
    public void onMultiDown(int x1, int y1, int x2, int y2) {
        Hand.onMultiDown(x1, y1, x2, y2);
        setText = false;
    }

    @Override
    public void onMultiMove(int x1, int y1, int x2, int y2) {
        Hand.onMultiMove(x1, y1, x2, y2);
    }

    @Override
    public void onMultiUp() {
        Hand.onMultiUp();
        TextManager.stroke = getStroke();
        TextManager.normalStroke = getNormalStroke();
    }

    @Override
    public void draw(Canvas canvas) {
        if(text != null) {
            float f = line.getLength() / 100f;
            float ang = line.getAngle();

            attributes.style = style;

            // r is the text width; the path runs from r before the segment start to r past its
            // end, so a segment from (100,100) to (200,100) with a width of 80 gives a path from
            // (20,100) to (280,100).
            float r = style.measureText(text);

            path = new PathTracer();
            path.moveTo((float)(line.x1 - r * Math.cos(ang)), (float)(line.y1 - r * Math.sin(ang)));
            path.lineTo((float)(line.x2 + r * Math.cos(ang)), (float)(line.y2 + r * Math.sin(ang)));

            canvas.save();
            // The canvas is moved to the segment start and turned by its angle, so the text begins
            // at move and runs toward rotate; here it is drawn with the global StyleManager style.
            canvas.translate(line.x1, line.y1);
            canvas.rotate((float) Math.toDegrees(line.getAngle()));
            StyleManager.style.drawText(canvas, text);
            canvas.restore();
        }
        // The handles are drawn even when text is null.
        drawControls(canvas);
    }

    @Override
    public void redraw(Canvas canvas, Attributes attributes) {
        // Rebuilds a saved text stroke: attributes.image holds the text and attributes.data holds
        // the endpoints x1, y1, x2, y2.
        if(attributes.image != null) {
            text = attributes.image;
            style = attributes.style;
            // At the stroke's own text size, which zoom and export keep in step with the drawing.
            attributes.applyTextAttributes();
            float[] m = attributes.data;
            line = new Line(m[0], m[1], m[2], m[3]);

            float f = line.getLength() / 100f;
            float ang = line.getAngle();

            float r = style.measureText(text);

            // moveTo and lineTo are added to the stored path object, not to a new one.
            path = attributes.path;
            path.moveTo((float)(line.x1 - r * Math.cos(ang)), (float)(line.y1 - r * Math.sin(ang)));
            path.lineTo((float)(line.x2 + r * Math.cos(ang)), (float)(line.y2 + r * Math.sin(ang)));

            canvas.save();
            canvas.translate(line.x1, line.y1);
            canvas.rotate((float) Math.toDegrees(line.getAngle()));
            // Unlike draw, this draws the text with the stroke's own style.
            style.drawText(canvas, text);
            canvas.restore();
        }
    }

    @Override
    public void drawCursor(Canvas canvas, int x, int y) {

    }

    @Override
    public Brush copy() {
        // The copy gets its own Style filled by set and fresh handles from the constructor; the
        // position travels in the stroke's attributes.
        Style s = new Style();
        s.set(style);
        return new Text(text, s);
    }

    @Override
    public void destroy() {
        // path must already exist, as set by draw, redraw or createFromString.
        path.rewind();
        line = new Line(0, 0, 0, 0);
        adjust = null;
        System.gc();
    }

    @Override
    public Stroke getStroke() {
        // Fills the shared attributes from the current state, then maps the endpoints through the
        // camera's reverse matrix so they are stored in drawing coordinates instead of screen
        // ones.
        attributes.image = text;
        attributes.path.set(path);
        attributes.style = StyleManager.style;
        TextManager.applyToAttributes(attributes, false);
        attributes.data = new float[] { line.x1, line.y1, line.x2, line.y2 };
        Camera.getReverseMatrix().mapPoints(attributes.data);

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);

        // The returned stroke holds a copy whose style is scaled by 1 / sizeMul, which is 0.5 when
        // sizeMul is 2, and whose path is mapped back like the endpoints.
        Attributes attributes = this.attributes.copy();
        attributes.style.transform(1f / BrushManager.sizeMul);
        attributes.path = Camera.applyReverseMatrix(path);
        return new Stroke(copy(), attributes);
    }

    /**
     * Same as getStroke, but without reverse camera mapping or size scaling, so values stay in
     * screen coordinates, the text size too.
     */
    private Stroke getNormalStroke() {
        attributes.image = text;
        attributes.path.set(path);
        attributes.style = StyleManager.style;
        TextManager.applyToAttributes(attributes, false);
        attributes.data = new float[] { line.x1, line.y1, line.x2, line.y2 };

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);

        Attributes attributes = this.attributes.copy();
        // The text size is multiplied by sizeMul here, so 20 becomes 40 when sizeMul is 2.
        attributes.textSize *= BrushManager.sizeMul;
        return new Stroke(copy(), attributes);
    }
	
	@Override
	public String toString() {
        return "10";
    }

    @Override
    public void createFromString(String s) {
        // Layout: the text between double quotes, each quote in it written twice, then the path
        // string and four endpoint floats separated by 'a'.
        int start = s.indexOf('"') + 1, end = start;
        while(s.startsWith("\"\"", end = s.indexOf('"', end))) end += 2;
        text = s.substring(start, end).replace("\"\"", "\"");
        attributes.image = text;
        // The text form holds no size, so the text takes the current one.
        attributes.textSize = TextManager.size;
        // After the closing quote, the rest splits on 'a' into the path string and the four
        // endpoints; with any other count only the path is read, and data and line keep their old
        // values.
        String[] ms = s.substring(end + 1).split("a");
        path = PathTracer.createPathFromString(ms[0]);
        attributes.path = path;
        if(ms.length == 5) {
            attributes.data = new float[]{Float.valueOf(ms[1]), Float.valueOf(ms[2]), Float.valueOf(ms[3]), Float.valueOf(ms[4])};
            line = new Line(Float.valueOf(ms[1]), Float.valueOf(ms[2]), Float.valueOf(ms[3]), Float.valueOf(ms[4]));
        }
    }

    @Override
    public void save(BufferedWriter buf, Attributes attr) throws IOException {
        // Type
        buf.write(Integer.toString(11));
        buf.write("b");
        buf.write("b");
        // A quote is doubled, so the readers that split on unquoted marks stay inside the text.
        buf.write('"' + attr.image.replace("\"", "\"\"") + '"');
        // Path
        attr.path.save(buf);
        // The endpoints come from attr.data, the drawing coordinates that getStroke stored.
        float[] m = attr.data;
        buf.write("a");
        buf.write(Float.toString(m[0]));
        buf.write("a");
        buf.write(Float.toString(m[1]));
        buf.write("a");
        buf.write(Float.toString(m[2]));
        buf.write("a");
        buf.write(Float.toString(m[3]));
    }

    @Override
    public void transform(Matrix matrix) {
        // Scales this brush's style, its size and the global style (once, when the brush holds
        // it) by Camera.zoom. Then it moves both handles and the path through the matrix.
        style.transform(Camera.zoom);
        size *= Camera.zoom;
        if(StyleManager.style != style) StyleManager.style.transform(Camera.zoom);
        // The handles move with the matrix and line is rebuilt from them, so the segment, the
        // handles and the path stay in step.
        move.transform(matrix);
        rotate.transform(matrix);
        line = new Line(move, rotate);
        path.transform(matrix);
    }

    // Adjusting
    public void drawControls(Canvas canvas) {
        // Draws the guide line between the handles, then three 40-by-40 icons; setBounds around
        // the origin plus translate centers each icon on move, rotate and the new-text point.
        canvas.drawLine(move.x, move.y, rotate.x, rotate.y, GuideLines.paint);

        Drawable control = Container.res.getDrawable(R.drawable.move_control);
        control.setBounds(-20, -20, 20, 20);
        canvas.save();
        canvas.translate(move.x, move.y);
        control.draw(canvas);
        canvas.restore();

        control = Container.res.getDrawable(R.drawable.point_control);
        control.setBounds(-20, -20, 20, 20);
        canvas.save();
        canvas.translate(rotate.x, rotate.y);
        control.draw(canvas);
        canvas.restore();

        control = Container.res.getDrawable(R.drawable.control_new);
        control.setBounds(-20, -20, 20, 20);
        canvas.save();
        Point p = getNewPoint();
        canvas.translate(p.x, p.y);
        control.draw(canvas);
        canvas.restore();
    }
}
