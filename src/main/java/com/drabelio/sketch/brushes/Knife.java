/*
 * Implements a cutting tool whose outline is drawn freehand by an internal FreePoly. While the
 * finger moves, the outline is shown by replacing ClipManager's temporary paths. On release, the
 * outline becomes a stroke that stores a Knife copy as its brush and an erase-style Simple in its
 * attributes, and redraw draws that stored brush and then pops a clip. setupDialog wires a "Use
 * Current Brush" toggle, and its Cancel button restores the saved touch-filter settings. save and
 * createFromString use a text record of softness and path, separated by "a".
 */
package com.drabelio.sketch.brushes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.Attributes;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.ClipManager;
import com.drabelio.sketch.PathTracer;
import com.drabelio.sketch.Stroke;
import com.drabelio.sketch.StyleManager;
import com.drabelio.sketch.views.BrushDialog;

import java.io.BufferedWriter;
import java.io.IOException;

public class Knife extends Brush {

    /**
     * Static, so every Knife shares it; onUp copies it into each finished stroke.
     */
    public static int softness;

    /**
     * The first touch point, used with the last position to shift the path in one onUp branch.
     */
    float downX, downY;
    private Brush simple;

    public Knife(Brush brush) {
        type = -1;
        // The FreePoly's path is both the visible outline and the source of the finished stroke.
        simple = new FreePoly(StyleManager.getMockKnifeStyle(),smooth, true);
    }

    @Override
    public void onDown(int x, int y) {
        destroy();

        prevX = x; prevY = y;
        downX = x; downY = y;

        // Clearing before re-adding leaves only the latest outline among the temporary paths on
        // each event.
        ClipManager.clearTemps();
        simple.onDown(x, y);
        ClipManager.addTemp(simple.path);
        draw = true;
    }

    @Override
    public void onMove(int x, int y) {
        ClipManager.clearTemps();
        simple.onMove(x, y);
        ClipManager.addTemp(simple.path);
        prevX = x; prevY = y;
    }

    @Override
    public Stroke onUp() {
        ClipManager.clearTemps();

        // A null stroke from the inner brush leaves no cut, and the outline is put back as a
        // temporary path.
        Stroke stroke = getStroke();
        if (stroke != null) {

            // Storing a Knife copy makes replay go through Knife.redraw, which draws
            // attributes.brush.
            stroke.brush = copy();
            stroke.attributes.softness = softness;

            stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);
            if(stroke.brush.type == 6){
                stroke.attributes.brush = new Simple(StyleManager.getEraseStyle(), true);
            }
            else if(stroke.brush.type == 8 && BrushManager.anchor == 1){
                // Shifts the path back by the drag offset: down at (100,100) with a last position
                // of (160,130) shifts it by (-60,-30).
                stroke.attributes.path.translate(downX - prevX, downY - prevY);
            }
            stroke.attributes.style = StyleManager.getKnifeStyle();
        } else {
            ClipManager.addTemp(simple.path);
        }

        draw = false;
        return stroke;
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
        draw = true;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // save/restore confines any canvas state changes made by the inner brush.
        simple.draw(canvas);
        canvas.restore();
    }

    @Override
    public void redraw(Canvas canvas, Attributes attributes) {
        Brush brush = attributes.brush;
        // Uses the same attributes, so the stored erase brush draws the saved path before the clip
        // is popped.
        brush.redraw(canvas, attributes);
        ClipManager.popClip();
    }

    @Override
    public void drawCursor(Canvas canvas, int x, int y) {

    }

    @Override
    public Brush copy() {
        return new Knife(new FreePoly(StyleManager.style, true, true));
    }

    @Override
    public void destroy() {

    }

    @Override
    public Stroke getStroke() {
        // Finishing the inner FreePoly produces the stroke; it may return null.
        return simple.onUp();
    }

    @Override
    public void setupDialog(final BrushDialog brushDialog) {
        // Saves the current values so Cancel can put them back.
        prevSmooth = smooth;
        final boolean prevUseCurrent = BrushManager.eraserUseCurrent;
        TableRow row = (TableRow) brushDialog.findViewById(R.id.toggle1_row);
        row.setVisibility(TableRow.VISIBLE);

        TextView d = (TextView) brushDialog.findViewById(R.id.description);
        d.setVisibility(View.GONE);

        TextView text = (TextView) brushDialog.findViewById(R.id.toggle1_text);
        text.setText("Use Current Brush");
        final ToggleButton toggle = (ToggleButton) brushDialog.findViewById(R.id.toggle1);
        // The listener is attached before setChecked, so a change from the initial check writes
        // the current value back to BrushManager.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                BrushManager.eraserUseCurrent = arg1;
            }
        });
        toggle.setChecked(BrushManager.eraserUseCurrent);


        Button restore = (Button) brushDialog.findViewById(R.id.restore_btn);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Restore only checks the toggle, and the listener then sets eraserUseCurrent to
                // true.
                toggle.setChecked(true);
            }
        });

        Button cancel = (Button) brushDialog.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel puts the touch-filter settings and eraserUseCurrent back to their prev values.
                BrushManager.eraserUseCurrent = prevUseCurrent;
                FatFinger.active = FatFinger.prevActive;
                FatFinger.fatMag = FatFinger.prevFatMag;
                FatFinger.mode = FatFinger.prevMode;
                FatFinger.angleOffset = FatFinger.prevAngleOffset;

                LazyFinger.active = LazyFinger.prevActive;
                LazyFinger.radius = LazyFinger.prevRadius;

                TouchFilter.touchFilter = TouchFilter.prevTouchFilter;

                FatFinger.mode = FatFinger.prevMode;

                TangentGuide.active = TangentGuide.prevActive;


                brushDialog.dismiss();
            }
        });

        Button ok = (Button) brushDialog.findViewById(R.id.ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // OK keeps the values as changed and re-runs Symmetry.init before closing.
                Symmetry.init();
                brushDialog.dismiss();
            }
        });
    }

    @Override
    public String toString() {
        return "-1";
    }

    @Override
    public void createFromString(String s) {
        // The record is the softness, "a", then the path text; attributes.path must already exist
        // because the path is set into it.
        String[] markers = s.split("a");
        attributes.softness = Integer.parseInt(markers[0]);
        this.path = PathTracer.createPathFromString(markers[1]);
        attributes.path.set(this.path);
    }

    @Override
    public void save(BufferedWriter buf, Attributes attributes) throws IOException {
        // After the softness and path, an "s" separates the stored brush's own record, which that
        // brush writes using the same attributes.
        buf.write(Integer.toString(-3));
        buf.write("b");
        buf.write(Integer.toString(attributes.softness));
        buf.write("a");
        //save path
        attributes.path.save(buf);
        buf.write("s");
        attributes.brush.save(buf, attributes);
    }

    @Override
    public void transform(Matrix matrix) {
        // Transforms reach the visible outline by going to the inner brush.
        simple.transform(matrix);
    }

}
