/*
 * Places a picture file on the canvas and lets the user position it with two on-screen handles.
 * The constructor decodes a downsampled bitmap into the shared LayersManager.tempSmall slot and
 * builds a rectangle path of the bitmap's size. The move handle sets the image centre, and the
 * line from move to rotate sets the scale (length/100) and the rotation (its angle). Touch events
 * drag the handles, and draw turns the line into a matrix, paints the bitmap and maps the
 * rectangle into temp. onUp hands strokes built from temp to ImageManager, while redraw, save and
 * createFromString rebuild, write and read the placement from attributes.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.GuideLines;
import com.drabelio.sketch.ImageManager;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Debugger;
import custom.utils.Line;
import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Image extends Brush {

    /**
     * Reused for the live transform; draw resets it every frame so transforms never accumulate.
     */
    Matrix matrix = new Matrix();
    Line line = new Line(0, 0, 0, 0);
    /**
     * Holds the rectangle path after mapping to screen coordinates; getStroke and getNormalStroke
     * copy it into their strokes.
     */
    PathTracer temp = new PathTracer();

    /**
     * move is the image centre; rotate sets both scale and angle relative to move.
     */
    Point move, rotate;
    /**
     * Refers to the handle being dragged, or null; onMove tests it by identity against move.
     */
    private Point adjust;

    Paint filter = new Paint();

    String imageLoc;
    public static String imageLocation = null;

    public Image(String imageLoc){
        filter.setFilterBitmap(true);
        this.type = 10;
        this.imageLoc = imageLoc;
        this.attributes.image = imageLoc;

        // The handles start at screen centre, with rotate offset right by min(200, w/4). On a
        // 1080-wide screen the offset is 200, so the initial line gives a scale of 2 in draw.
        move = new Point(Camera.screen_w/2, Camera.screen_h/2);
        rotate = new Point(Camera.screen_w/2 + Math.min(200, Camera.screen_w/4), Camera.screen_h/2);
        line = new Line(move, rotate);

        if (this.imageLoc != null) {

            try {
                File f = new File(this.imageLoc);
                Uri uri = Uri.fromFile(f);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode only fills outWidth/outHeight and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(this.imageLoc, options);
                options.inJustDecodeBounds = false;
                int min = Math.min(options.outWidth, options.outHeight);
                // downsample by powers of two until the image fits within 3/4 of the screen
                int sample = 1;
                // Example: on a 1080x1920 screen the limit is 810. A 4000x3000 image starts at 2,
                // goes to 4 because 3000/2 = 1500, and stops at 750, so it decodes to about
                // 1000x750.
                if(min > Math.min(Camera.screen_w * 0.75f, Camera.screen_h * 0.75f))sample = 2;
                while((min/sample) > Math.min(Camera.screen_w * 0.75f, Camera.screen_h * 0.75f)){
                    sample = sample*2;
                }
                options.inSampleSize = sample;
                // The bitmap lands in a static slot that draw reads; it is set to null when the
                // file cannot be opened.
                LayersManager.tempSmall = decodeUri(uri, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LayersManager.tempSmall = null;
            }

            Bitmap loaded = LayersManager.tempSmall;
            // With no bitmap, the rectangle path collapses to zero size.
            float w = loaded != null ? loaded.getWidth() : 0;
            float h = loaded != null ? loaded.getHeight() : 0;

            // The first eight values are source quad corners and the last eight destination
            // corners, all on the unit square; identical halves make the setPolyToPoly in redraw
            // an identity mapping.
            attributes.perception = new float[]{
                    0, 0, 1, 0, 1, 1, 0, 1,
                    0, 0, 1, 0, 1, 1, 0, 1
            };

            matrix.reset();
            temp.reset();
            // The path is in the bitmap's own pixel space, (0,0) to (w,h); draw maps it through
            // matrix into temp.
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(w, h);
            path.lineTo(0, h);
            path.close();
            temp.set(path);

        }
    }

    @Override
    public void onDown(int x, int y) {
        ImageManager.clear();
        adjust = null;
        // The nearer handle wins, and only within 40 pixels, otherwise adjust stays null and
        // onMove does nothing. On a tie the rotate handle is the one tested.
        float md = dist(move.x, move.y, x, y);
        float rd = dist(rotate.x, rotate.y, x, y);
        if (md < rd) {
            if (md < 40) {
                adjust = move;
            }
        } else {
            if (rd < 40) {
                adjust = rotate;
            }
        }
    }

    private float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
    }

    @Override
    public void onMove(int x, int y) {
        if (adjust != null) {

            if (adjust == move) {
                // Dragging the centre keeps the length and angle of the move-to-rotate line, so
                // rotate travels along and scale and rotation are kept.
                Line mr = new Line(move, rotate);
                float r = mr.getLength();
                float angle = mr.getAngle();

                move.x = x;
                move.y = y;

                rotate.x = (float) (move.x + r * Math.cos(angle));
                rotate.y = (float) (move.y + r * Math.sin(angle));
            } else {
                // Dragging rotate takes both the new scale and the new direction from the finger's
                // position relative to move.
                Line mp = new Line(move, new Point(x, y));
                float r = mp.getLength();
                float angle = mp.getAngle();

                // snap to multiples of 45 degrees
                int deg = (int) Math.toDegrees(angle);
                // deg was truncated toward zero, and each window spans under 4 degrees either
                // side: 43.9 becomes 43 and snaps to 45, while 40.9 becomes 40 and stays.
                // Unsnapped angles also lose their fraction.
                if (deg > 356 && deg <= 360 || deg < 4 && deg >= 0) deg = 0;
                else if (deg < 49 && deg > 41) deg = 45;
                else if (deg < 94 && deg > 86) deg = 90;
                else if (deg < 139 && deg > 131) deg = 135;
                else if (deg < 184 && deg > 176) deg = 180;
                else if (deg < 229 && deg > 221) deg = 225;
                else if (deg < 274 && deg > 266) deg = 270;
                else if (deg < 319 && deg > 311) deg = 315;
                else if (deg < -41 && deg > -49) deg = -45;
                else if (deg < -86 && deg > -94) deg = -90;
                else if (deg < -131 && deg > -139) deg = -135;
                else if (deg < -176 && deg > -184) deg = -180;
                else if (deg < -221 && deg > -229) deg = -225;
                else if (deg < -266 && deg > -274) deg = -270;
                else if (deg < -311 && deg > -319) deg = -315;

                angle = (float) Math.toRadians(deg);

                // r is reused, so only the direction snaps and the scale still follows the
                // finger's distance.
                float nx = (float) (move.x + r * Math.cos(angle));
                float ny = (float) (move.y + r * Math.sin(angle));
                rotate.x = nx;
                rotate.y = ny;

            }

            // Rebuilding line from the handles lets the next draw pick up the new scale and angle.
            line = new Line(move, rotate);

        }
    }

    @Override
    public Stroke onUp() {
        // Two strokes are published: one with the screen-space path, and one mapped through the
        // Camera reverse matrix. The method itself returns null.
        ImageManager.normalStroke = getNormalStroke();
        ImageManager.stroke = getStroke();
        return null;
    }

    @Override
    public void onMultiDown(int x1, int y1, int x2, int y2) {
        Hand.onMultiDown(x1, y1, x2, y2);
    }

    @Override
    public void onMultiMove(int x1, int y1, int x2, int y2) {
        Hand.onMultiMove(x1, y1, x2, y2);
    }

    @Override
    public void onMultiUp() {
        Hand.onMultiUp();
    }

    @Override
    public void draw(Canvas canvas) {
        if (LayersManager.tempSmall != null) {
            Bitmap image = LayersManager.tempSmall;
            // Example: a 200-pixel line gives s = 2, so a 100x80 bitmap is drawn 200x160. It
            // rotates about the centre of the scaled bitmap, and the translate then puts that
            // centre on the move handle.
            float s = line.getLength()/100;
            matrix.reset();
            matrix.setScale(s, s);
            matrix.postRotate((float) Math.toDegrees(line.getAngle()), s * image.getWidth()/2, s * image.getHeight()/2);
            matrix.postTranslate(move.x - s * image.getWidth()/2, move.y - s * image.getHeight()/2);
            canvas.drawBitmap(image, matrix, filter);

            // temp is refilled every frame, so the strokes built in onUp reflect the last drawn
            // placement.
            temp.rewind();
            path.transform(matrix, temp);

        }

        // The handles are drawn even when no bitmap is loaded.
        drawControls(canvas);
    }

    @Override
    public void redraw(Canvas canvas, Attributes attributes) {
        Bitmap image = null;
        // The file is decoded again with the same sampling rule, and the result also replaces the
        // shared tempSmall. If the open fails, image stays null and nothing is drawn.
        try {
            File f = new File(attributes.image);
            Uri uri = Uri.fromFile(f);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(attributes.image, options);
            options.inJustDecodeBounds = false;
            int min = Math.min(options.outWidth, options.outHeight);
            int sample = 1;
            if(min > Math.min(Camera.screen_w * 0.75f, Camera.screen_h * 0.75f)) sample = 2;
            while((min/sample) > Math.min(Camera.screen_w * 0.75f, Camera.screen_h * 0.75f)){
                sample = sample*2;
            }
            options.inSampleSize = sample;
            LayersManager.tempSmall = decodeUri(uri, options);
            image = LayersManager.tempSmall;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (image != null) {
            float[] m = attributes.data;
            // data holds the line endpoints, with the first point being the image centre, so
            // placement repeats draw's scale-rotate-translate. setScale overwrites the whole
            // matrix, so no reset is needed.
            line = new Line(m[0], m[1], m[2], m[3]);
            float s = line.getLength()/100;
            matrix.setScale(s, s);
            matrix.postRotate((float) Math.toDegrees(line.getAngle()), s * image.getWidth()/2, s * image.getHeight()/2);
            matrix.postTranslate(line.x1 - s * image.getWidth()/2, line.y1 - s * image.getHeight()/2);

            Matrix matrix2 = new Matrix();
            float[] m2 = attributes.perception;
            float[] src = new float[]{m2[0], m2[1], m2[2], m2[3], m2[4], m2[5], m2[6], m2[7]};
            float[] dst = new float[]{m2[8], m2[9], m2[10], m2[11], m2[12], m2[13], m2[14], m2[15]};
            // Maps the saved source quad onto the destination quad. postConcat applies this after
            // placement, in canvas coordinates.
            matrix2.setPolyToPoly(src, 0, dst, 0, 4);
            matrix.postConcat(matrix2);

            canvas.drawBitmap(image, matrix, filter);
        }
    }

    private static Bitmap decodeUri(Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        // Opens the file through the shared content resolver, and a failed open surfaces as
        // FileNotFoundException. The finally block closes the stream even if decoding throws, and
        // a failed close is only logged.
        InputStream in = ImageManager.contentResolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void drawCursor(Canvas canvas, int x, int y) {

    }

    @Override
    public Brush copy() {
        // Constructing a new Image re-runs the decode, which overwrites tempSmall and resets the
        // handles. getStroke and getNormalStroke call this for every stroke.
        return new Image(imageLoc);
    }

    @Override
    public void destroy() {
        // Clearing the shared bitmap makes draw skip the image and show only the handles.
        LayersManager.tempSmall = null;
        matrix.reset();
        path.rewind();
        line = new Line(0, 0, 0, 0);
        adjust = null;
        System.gc();
    }

    @Override
    public Stroke getStroke() {
        // The location and current line endpoints are written into this.attributes before copying,
        // so the stroke's attributes carry them.
        this.attributes.image = imageLoc;
        PathTracer path = new PathTracer();
        path.set(temp);
        this.attributes.data = new float[]{
                line.x1, line.y1, line.x2, line.y2
        };

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        Attributes a = this.attributes.copy();
        a.path = Camera.applyReverseMatrix(path);
        // mapPoints treats the four data values as two x,y points and maps them in place, matching
        // the reverse-mapped path.
        Camera.getReverseMatrix().mapPoints(a.data);
        return new Stroke(copy(), a);
    }

    private Stroke getNormalStroke() {
        this.attributes.image = imageLoc;
        PathTracer path = new PathTracer();
        path.set(temp);
        this.attributes.data = new float[]{
                line.x1, line.y1, line.x2, line.y2
        };

        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        Attributes a = this.attributes.copy();
        // The screen-space variant keeps temp's coordinates and data unmapped.
        a.path = path;
        return new Stroke(copy(), a);
    }

    @Override
    public void setupDialog(BrushDialog dialog) {}

    @Override
    public String toString() {
        return "10";
    }

    @Override
    public void createFromString(String s) {
        // the image location is enclosed in double quotes, followed by the path and transform data
        String[] markers = s.split(Character.toString('"'));
        // markers[1] is the text between the first pair of quotes, and markers[2] is everything
        // after them.
        imageLoc = markers[1];
        Debugger.print("image = " + imageLoc);
        attributes.image = imageLoc;
        // Field 0 is the path text, fields 1-4 are the line endpoints and fields 5-20 the
        // perception values, 21 fields in all when perception is present.
        String[] moreMarkers = markers[2].split("a");
        path = PathTracer.createPathFromString(moreMarkers[0]);
        attributes.path = path;
        // With five fields, the perception array the object already has is kept.
        if (moreMarkers.length == 5) { // no perception data
            attributes.data = new float[]{Float.valueOf(moreMarkers[1]), Float.valueOf(moreMarkers[2]), Float.valueOf(moreMarkers[3]), Float.valueOf(moreMarkers[4])};
            line = new Line(Float.valueOf(moreMarkers[1]), Float.valueOf(moreMarkers[2]), Float.valueOf(moreMarkers[3]), Float.valueOf(moreMarkers[4]));
        } else {
            attributes.data = new float[]{Float.valueOf(moreMarkers[1]), Float.valueOf(moreMarkers[2]), Float.valueOf(moreMarkers[3]), Float.valueOf(moreMarkers[4])};
            line = new Line(Float.valueOf(moreMarkers[1]), Float.valueOf(moreMarkers[2]), Float.valueOf(moreMarkers[3]), Float.valueOf(moreMarkers[4]));
            attributes.perception = new float[]{
                    Float.valueOf(moreMarkers[5]), Float.valueOf(moreMarkers[6]), Float.valueOf(moreMarkers[7]), Float.valueOf(moreMarkers[8]),
                    Float.valueOf(moreMarkers[9]), Float.valueOf(moreMarkers[10]), Float.valueOf(moreMarkers[11]), Float.valueOf(moreMarkers[12]),
                    Float.valueOf(moreMarkers[13]), Float.valueOf(moreMarkers[14]), Float.valueOf(moreMarkers[15]), Float.valueOf(moreMarkers[16]),
                    Float.valueOf(moreMarkers[17]), Float.valueOf(moreMarkers[18]), Float.valueOf(moreMarkers[19]), Float.valueOf(moreMarkers[20])
            };
        }
    }

    @Override
    public void save(BufferedWriter buf, Attributes attributes) throws IOException {
        // The record is "10b", the quoted location, the path text, then 4 line values and 16
        // perception values each preceded by "a", which are the fields createFromString splits on.
        buf.write(Integer.toString(10));
        buf.write("b");
        buf.write(new StringBuilder().append('"').append(attributes.image).append('"').toString());
        //save path
        attributes.path.save(buf);
        //save transform controls and perception data separately
        float[] m = attributes.data;
        buf.write("a");
        buf.write(Float.toString(m[0]));
        buf.write("a");
        buf.write(Float.toString(m[1]));
        buf.write("a");
        buf.write(Float.toString(m[2]));
        buf.write("a");
        buf.write(Float.toString(m[3]));

        // perception must hold 16 values: 8 source and 8 destination coordinates.
        float[] m2 = attributes.perception;
        buf.write("a");
        buf.write(Float.toString(m2[0]));
        buf.write("a");
        buf.write(Float.toString(m2[1]));
        buf.write("a");
        buf.write(Float.toString(m2[2]));
        buf.write("a");
        buf.write(Float.toString(m2[3]));
        buf.write("a");
        buf.write(Float.toString(m2[4]));
        buf.write("a");
        buf.write(Float.toString(m2[5]));
        buf.write("a");
        buf.write(Float.toString(m2[6]));
        buf.write("a");
        buf.write(Float.toString(m2[7]));

        buf.write("a");
        buf.write(Float.toString(m2[8]));
        buf.write("a");
        buf.write(Float.toString(m2[9]));
        buf.write("a");
        buf.write(Float.toString(m2[10]));
        buf.write("a");
        buf.write(Float.toString(m2[11]));
        buf.write("a");
        buf.write(Float.toString(m2[12]));
        buf.write("a");
        buf.write(Float.toString(m2[13]));
        buf.write("a");
        buf.write(Float.toString(m2[14]));
        buf.write("a");
        buf.write(Float.toString(m2[15]));
    }

    public void drawControls(Canvas canvas) {
        // A guide line joins the handles, then each 40x40 icon is centred on its handle by
        // translating the canvas. save/restore keeps that translation from affecting later
        // drawing.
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
    }

}
