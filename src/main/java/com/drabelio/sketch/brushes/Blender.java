/*
 * Implements a brush of type 13 that scatters short dashes around the touch point. Each down and
 * move event rewinds the shared path, fills it with new dashes and stores a snapshot of it in
 * paths; onUp turns these snapshots and the colors list into a Stroke, and destroy resets the
 * per-stroke state between strokes. Two-finger input is handed to Hand instead. setupDialog edits
 * the shared spray settings in BrushManager rather than this instance, and save and
 * createFromString use a text form of the paths and colours.
 */
package com.drabelio.sketch.brushes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.Style;
import com.drabelio.sketch.views.BrushDialog;

import custom.utils.Point;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Blender extends Brush {
    /**
     * The prev fields snapshot the settings when the dialog opens so Cancel can write them back
     * into BrushManager.
     */
    float prevAngle;
    int prevDots;
    boolean prevHair;
    boolean prevRandom;
    float prevSize;
    /**
     * One PathTracer per touch event of the current stroke, in event order.
     */
    List<PathTracer> paths = new LinkedList<>();
    List<Integer> colors = new LinkedList<>();
    /**
     * dots is the number of dashes per event; random picks a new angle for each dash; hair ends
     * each dash at the touch point.
     */
    int dots;
    boolean random;
    boolean hair;

    public Blender(Style style, float size, int dots, float angle, boolean random, boolean hair) {
        // Type 13 matches toString, the save header and the OK button.
        this.type = 13;
        this.style = style;
        this.size = size;
        this.dots = dots;
        this.angle = angle;
        this.random = random;
        this.hair = hair;
        // Paint used by drawCursor for the crosshair.
        this.cursor.setColor(-12303292);
        this.cursor.setDither(true);
        this.cursor.setStrokeJoin(Paint.Join.ROUND);
        this.cursor.setStrokeCap(Paint.Cap.ROUND);
        this.cursor.setStrokeWidth(1.0f);
        this.cursor.setShadowLayer(1.0f, 1.0f, 1.0f, -3355444);
    }

    @Override
    public void onDown(int x, int y) {
        // Starts a fresh stroke: leftover dashes, snapshots and points from an unfinished stroke
        // are dropped.
        destroy();
        this.path.rewind();
        Bitmap bitmap = LayersManager.image;
        int row = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        // average the color under the brush area
        while (row < this.size) {
            // Scans a size by size square centred on the touch, skipping rows and columns outside
            // the bitmap, e.g. size 4 at (1,1) starts at (-1,-1) and reads only columns and rows 0
            // to 2.
            int py = (int) ((y - (this.size / 2.0f)) + row);
            if (py >= 0 && py < bitmap.getHeight()) {
                for (int col = 0; col < this.size; col++) {
                    int px = (int) ((x - (this.size / 2.0f)) + col);
                    if (px >= 0 && px < bitmap.getWidth()) {
                        int pixel = bitmap.getPixel(px, py);
                        r += Color.red(pixel);
                        g += Color.green(pixel);
                        b += Color.blue(pixel);
                    }
                }
            }
            row++;
        }
        // The divisor counts every cell of the square; skipped cells add nothing to the sums but
        // still count.
        int total = (int) (this.size * this.size);
        r /= total;
        g /= total;
        b /= total;
        // short strokes: toward the touch point when hairy, otherwise along the angle
        for (int d = 0; d < this.dots; d++) {
            // Each dash starts at a random point around the touch, with radius in [0, size) and
            // angle in [0, 2π).
            double radius = Math.random() * this.size;
            double theta = 6.283185307179586d * Math.random();
            int dx = (int) (x + (radius * Math.cos(theta)));
            int dy = (int) (y + (radius * Math.sin(theta)));
            this.path.moveTo(dx, dy);
            double dashAngle = this.random ? Math.random() * 6.283185307179586d : this.angle;
            // With hair the dash ends at the touch point; otherwise it runs 2 px along dashAngle,
            // e.g. angle 0 from (10,5) ends at (12,5). The ternary is evaluated as a double before
            // the cast.
            int dx2 = (int) (this.hair ? x : (Math.cos(dashAngle) * 2.0d) + dx);
            int dy2 = (int) (this.hair ? y : (2.0d * Math.sin(dashAngle)) + dy);
            this.path.lineTo(dx2, dy2);
        }
        // Copies the brush style into the stroke attributes; the shadow layer enabled next is
        // cleared again in onUp.
        this.attributes.style.set(this.style);
        this.points.add(new Point(x, y));
        this.style.applyShadowLayer();
        // The path is reused for every event, so its current dashes are copied into a new
        // PathTracer to keep them.
        PathTracer pathTracer = new PathTracer();
        pathTracer.set(this.path);
        this.paths.add(pathTracer);
    }

    @Override
    public void onMove(int x, int y) {
        // Rewinding means each move's dashes survive only in the snapshot added below, not in
        // path.
        this.path.rewind();
        Bitmap bitmap = LayersManager.image;
        int row = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        // average the color under the brush area
        while (row < this.size) {
            int py = (int) ((y - (this.size / 2.0f)) + row);
            if (py >= 0 && py < bitmap.getHeight()) {
                for (int col = 0; col < this.size; col++) {
                    int px = (int) ((x - (this.size / 2.0f)) + col);
                    if (px >= 0 && px < bitmap.getWidth()) {
                        int pixel = bitmap.getPixel(px, py);
                        r += Color.red(pixel);
                        g += Color.green(pixel);
                        b += Color.blue(pixel);
                    }
                }
            }
            row++;
        }
        int total = (int) (this.size * this.size);
        r /= total;
        g /= total;
        b /= total;
        // Same dash scatter as onDown, using this instance's size, dots, angle, random and hair.
        for (int d = 0; d < this.dots; d++) {
            double radius = Math.random() * this.size;
            double theta = 6.283185307179586d * Math.random();
            int dx = (int) (x + (radius * Math.cos(theta)));
            int dy = (int) (y + (radius * Math.sin(theta)));
            this.path.moveTo(dx, dy);
            double dashAngle = this.random ? Math.random() * 6.283185307179586d : this.angle;
            int dx2 = (int) (this.hair ? x : (Math.cos(dashAngle) * 2.0d) + dx);
            int dy2 = (int) (this.hair ? y : (2.0d * Math.sin(dashAngle)) + dy);
            this.path.lineTo(dx2, dy2);
        }
        PathTracer pathTracer = new PathTracer();
        pathTracer.set(this.path);
        this.paths.add(pathTracer);
        this.points.add(new Point(x, y));
        // Records the last move position.
        this.prevX = x;
        this.prevY = y;
    }

    @Override
    public Stroke onUp() {
        Stroke stroke = null;
        // path holds only the last event's dashes, so with zero dots it stays empty and onUp
        // returns null.
        if (!this.path.isEmpty()) {
            this.style.clearShadowLayer();
            stroke = getStroke();
        }
        // Runs after the stroke is built, so the next onDown starts from empty state.
        destroy();
        return stroke;
    }

    @Override
    public void onMultiDown(int x1, int y1, int x2, int y2) {
        // A second finger discards the stroke in progress and passes the gesture to Hand.
        destroy();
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
    }

    @Override
    public Brush copy() {
        // The copy gets its own Style object filled from this one, along with the current size,
        // dots, angle and flags.
        Style style = new Style();
        style.set(this.style);
        return new Blender(style, this.size, this.dots, this.angle, this.random, this.hair);
    }

    @Override
    public void destroy() {
        // Clears the per-stroke lists and path and resets the working attributes; size, dots,
        // angle and flags are kept.
        this.paths.clear();
        this.colors.clear();
        this.points.clear();
        this.path.rewind();
        this.attributes.reset();
    }

    @Override
    public void redraw(Canvas canvas, Attributes attributes) {
    }

    @Override
    public Stroke getStroke() {
        // The stroke pairs a copy of the working attributes, with every snapshot and colour
        // appended, and a copy of this brush.
        this.attributes.points = this.points;
        Attributes attributes = this.attributes.copy();
        for (int i = 0; i < this.paths.size(); i++) {
            attributes.paths.add(this.paths.get(i));
        }
        for (int i = 0; i < this.colors.size(); i++) {
            attributes.colors.add(this.colors.get(i));
        }
        return new Stroke(copy(), attributes);
    }

    @Override
    public void drawCursor(Canvas canvas, int x, int y) {
        // A 10 px crosshair centred on the given point.
        canvas.drawLine(x - 5, y, x + 5, y, this.cursor);
        canvas.drawLine(x, y - 5, x, y + 5, this.cursor);
    }

    @Override
    public void setupDialog(final BrushDialog brushDialog) {
        // Settings are snapshotted before any listener can change BrushManager, so Cancel restores
        // what was active when the dialog opened.
        this.prevAngle = this.angle;
        this.prevSize = this.size;
        this.prevDots = this.dots;
        this.prevRandom = this.random;
        this.prevHair = this.hair;
        TableRow seek1Row = (TableRow) brushDialog.findViewById(R.id.seek1_row);
        // 0 is View.VISIBLE; the 8 used below is View.GONE.
        seek1Row.setVisibility(0);
        final TableRow seek2Row = (TableRow) brushDialog.findViewById(R.id.seek2_row);
        seek2Row.setVisibility(0);
        final TableRow seek3Row = (TableRow) brushDialog.findViewById(R.id.seek3_row);
        seek3Row.setVisibility(0);
        TableRow seek1TextRow = (TableRow) brushDialog.findViewById(R.id.seek1_text_row);
        seek1TextRow.setVisibility(0);
        final TableRow seek2TextRow = (TableRow) brushDialog.findViewById(R.id.seek2_text_row);
        seek2TextRow.setVisibility(0);
        final TableRow seek3TextRow = (TableRow) brushDialog.findViewById(R.id.seek3_text_row);
        seek3TextRow.setVisibility(0);
        TextView description = (TextView) brushDialog.findViewById(R.id.description);
        description.setText(Container.res.getText(R.string.blender_desc));
        TableRow toggle1Row = (TableRow) brushDialog.findViewById(R.id.toggle1_row);
        toggle1Row.setVisibility(0);
        TextView toggle1Text = (TextView) brushDialog.findViewById(R.id.toggle1_text);
        toggle1Text.setText("Hairy");
        final ToggleButton toggle1 = (ToggleButton) brushDialog.findViewById(R.id.toggle1);
        toggle1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The listeners write into the shared BrushManager spray settings, not into this
                // instance; OK then calls BrushManager.create.
                BrushManager.sprayHair = checked;
            }
        });
        // The listener is attached before the initial state is set, so a change of state here also
        // passes through it.
        toggle1.setChecked(this.hair);
        TableRow toggle2Row = (TableRow) brushDialog.findViewById(R.id.toggle2_row);
        toggle2Row.setVisibility(0);
        TextView toggle2Text = (TextView) brushDialog.findViewById(R.id.toggle2_text);
        toggle2Text.setText("Random Angles");
        final ToggleButton toggle2 = (ToggleButton) brushDialog.findViewById(R.id.toggle2);
        toggle2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BrushManager.sprayRandom = checked;
                // Random angles make the fixed Angle slider irrelevant, so its rows are hidden,
                // and shown again when turned off.
                if (BrushManager.sprayRandom) {
                    seek3Row.setVisibility(8);
                    seek3TextRow.setVisibility(8);
                    return;
                }
                seek3Row.setVisibility(0);
                seek3TextRow.setVisibility(0);
            }
        });
        toggle2.setChecked(this.random);
        TextView seek1Text = (TextView) brushDialog.findViewById(R.id.seek1_text);
        final TextView seek1Value = (TextView) brushDialog.findViewById(R.id.seek1_value);
        final SeekBar seek1 = (SeekBar) brushDialog.findViewById(R.id.seek1);
        TextView seek2Text = (TextView) brushDialog.findViewById(R.id.seek2_text);
        final TextView seek2Value = (TextView) brushDialog.findViewById(R.id.seek2_value);
        final SeekBar seek2 = (SeekBar) brushDialog.findViewById(R.id.seek2);
        TextView seek3Text = (TextView) brushDialog.findViewById(R.id.seek3_text);
        final TextView seek3Value = (TextView) brushDialog.findViewById(R.id.seek3_value);
        final SeekBar seek3 = (SeekBar) brushDialog.findViewById(R.id.seek3);
        seek1Text.setText("Size");
        seek1Value.setText("" + this.size);
        seek1.setMax(100);
        seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress 0 to 100 maps to size 1 to 101, so the size is never 0; the initial
                // progress below subtracts 1 to match.
                BrushManager.spraySize = progress + 1;
                seek1Value.setText("" + BrushManager.spraySize);
            }
        });
        seek1.setProgress(((int) this.size) - 1);
        seek2Text.setText("Intensity");
        seek2Value.setText("" + this.dots);
        seek2.setMax(50);
        seek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress 0 to 50 maps to 1 to 51 dots.
                BrushManager.sprayDots = progress + 1;
                seek2Value.setText("" + BrushManager.sprayDots);
            }
        });
        seek2.setProgress(BrushManager.sprayDots - 1);
        seek3Text.setText("Angle");
        seek3Value.setText("" + ((int) Math.toDegrees(this.angle)));
        seek3.setMax(180);
        seek3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The slider works in whole degrees 0 to 180 and stores radians, e.g. progress 90
                // becomes about 1.5708.
                BrushManager.sprayAngle = (float) Math.toRadians(progress);
                seek3Value.setText("" + ((int) Math.toDegrees(BrushManager.sprayAngle)));
            }
        });
        seek3.setProgress((int) Math.toDegrees(BrushManager.sprayAngle));
        Button restoreButton = (Button) brushDialog.findViewById(R.id.restore_btn);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Defaults: hair off, random on (which hides the Angle rows), size 41, 11 dots,
                // angle 0.
                toggle1.setChecked(false);
                toggle2.setChecked(true);
                seek1.setProgress(40);
                seek2.setProgress(10);
                seek3.setProgress(0);
            }
        });
        Button cancelButton = (Button) brushDialog.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes back the spray settings and the shared finger, filter and guide settings
                // from their prev fields, then closes without rebuilding the brush.
                BrushManager.spraySize = Blender.this.prevSize;
                BrushManager.sprayDots = Blender.this.prevDots;
                BrushManager.sprayAngle = Blender.this.prevAngle;
                BrushManager.sprayHair = Blender.this.prevHair;
                BrushManager.sprayRandom = Blender.this.prevRandom;
                FatFinger.active = FatFinger.prevActive;
                FatFinger.fatMag = FatFinger.prevFatMag;
                FatFinger.angleOffset = FatFinger.prevAngleOffset;
                LazyFinger.active = LazyFinger.prevActive;
                LazyFinger.radius = LazyFinger.prevRadius;
                TouchFilter.touchFilter = TouchFilter.prevTouchFilter;
                FatFinger.mode = FatFinger.prevMode;
                TangentGuide.active = TangentGuide.prevActive;
                brushDialog.dismiss();
            }
        });
        Button okButton = (Button) brushDialog.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects this brush type and calls BrushManager.create and Symmetry.init with the
                // values the listeners stored.
                BrushManager.type = 13;
                BrushManager.create();
                Symmetry.init();
                brushDialog.dismiss();
            }
        });
    }

    @Override
    public String toString() {
        // The type id, also written as the save header.
        return "13";
    }

    @Override
    public void createFromString(String str) {
        // The expected layout is path strings joined by "p", then "a", then color ints joined by
        // "c". split drops trailing empty pieces, so input with no color after "a" leaves only one
        // part, which is read as no colors. Path strings must not contain "a" or "p".
        String[] parts = str.split("a");
        String[] pathStrings = parts[0].split("p");
        String[] colorStrings = parts.length > 1 ? parts[1].split("c") : new String[0];
        for (String pathString : pathStrings) {
            // Parsed paths and colours are appended to the existing attribute lists rather than
            // replacing them.
            this.attributes.paths.add(PathTracer.createPathFromString(pathString));
        }
        for (String colorString : colorStrings) {
            // Integer.parseInt throws NumberFormatException for a non-numeric piece, so a
            // malformed colour section fails the whole parse.
            this.attributes.colors.add(Integer.valueOf(Integer.parseInt(colorString)));
        }
    }

    @Override
    public void save(BufferedWriter bufferedWriter, Attributes attributes) throws IOException {
        // Writes the type id, two b separators, then the paths joined by p, then a, then the
        // colours joined by c, e.g. two paths and one colour give 13bb<path1>p<path2>a<colour>.
        bufferedWriter.write(Integer.toString(13));
        bufferedWriter.write("b");
        bufferedWriter.write("b");
        for (int i = 0; i < attributes.paths.size(); i++) {
            if (i != 0) {
                bufferedWriter.write("p");
            }
            bufferedWriter.write(attributes.paths.get(i).toString());
        }
        bufferedWriter.write("a");
        for (int i = 0; i < attributes.colors.size(); i++) {
            if (i != 0) {
                bufferedWriter.write("c");
            }
            bufferedWriter.write(attributes.colors.get(i).toString());
        }
    }
}
