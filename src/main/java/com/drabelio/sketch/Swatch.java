/*
 * Holds an ordered list of colors, saves it as big-endian 4-byte ints, builds a row of color
 * buttons for it and snaps colors to its nearest entry. add, and therefore load, skips colors
 * already present, while the long-click dialog in the first getLayout edits the list in place by
 * index and rebuilds the row into the given container. snap compares only red, green and blue, so
 * alpha plays no part in matching.
 */
package com.drabelio.sketch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.views.RoundedColorButton;
import com.drabelio.sketch.views.SquareColorPicker;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class Swatch {

    /**
     * Order matters: it is the order used by save and the left-to-right order of the buttons.
     */
    List<Integer> colors = new LinkedList<Integer>();

    public Swatch() {}

    /**
     * Keeps the caller's list itself, so both sides see later changes.
     */
    public Swatch(List<Integer> colors) {
        this.colors = colors;
    }

    /**
     * Duplicates are skipped through has, so adding a color already present changes nothing.
     */
    public void add(int color) {
        if(!has(color)) {
            colors.add(color);
        }
    }

    public void clear() {
        colors.clear();
    }

    /**
     * Layout: a 4-byte count, then one 4-byte int per color, all big-endian as ByteBuffer writes
     * by default; e.g. two colors make 12 bytes.
     */
    public void save(FileOutputStream fo) throws IOException {
        fo.write(ByteBuffer.allocate(4).putInt(colors.size()).array());
        for(Integer col : colors) {
            fo.write(ByteBuffer.allocate(4).putInt(col).array());
        }
    }

    /**
     * Reads the save layout back. An empty stream gives an empty swatch, and a stream that ends at
     * the start of a color stops the loop early. Duplicates are dropped by add, so the result can
     * be shorter than the stored count, and a negative count reads no colors.
     */
    public static Swatch load(BufferedInputStream buf) throws IOException {
        Swatch swatch = new Swatch();

        ByteBuffer buffer = ByteBuffer.wrap(new byte[4]);
        int in = buf.read();
        buffer.put((byte)in);
        if(in == -1) {
            return swatch;
        }
        for(int i=1;i < 4;i++) {
            buffer.put((byte)buf.read());
        }
        // rewind moves the position back to 0, so getInt reads the 4 bytes just put.
        buffer.rewind();
        int colors = buffer.getInt();

        for(int j=0;j < colors;j++) {
            // A fresh 4-byte buffer for each color, since the previous one has been read to its
            // end.
            buffer = ByteBuffer.wrap(new byte[4]);
            in = buf.read();
            buffer.put((byte)in);
            if(in == -1) {
                break;
            }
            for(int i=1;i < 4;i++) {
                buffer.put((byte)buf.read());
            }
            buffer.rewind();
            swatch.add(buffer.getInt());
        }

        return swatch;
    }

    /**
     * Generate the swatch layout
     */
    public View getLayout(final Context context, final SquareColorPicker picker, final RelativeLayout swatchContainer) {

        // Empties the container but does not add the returned row to it; the caller does that, as
        // the dialog handlers below do after rebuilding.
        swatchContainer.removeAllViews();

        LinearLayout linear = new LinearLayout(context);
        // With no colors the row holds a single hint label instead of buttons.
        if(colors.isEmpty()) {
            linear.setGravity(Gravity.CENTER);
            linear.setOrientation(LinearLayout.HORIZONTAL);
            // 5 dp converted to pixels for the current screen density.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    5, Container.res.getDisplayMetrics());
            linear.setPadding(padding, padding, padding, padding);

            TextView text = new TextView(context);
            text.setTextColor(context.getResources().getColor(R.color.light_gray));
            text.setText("Add colors to create a swatch.");
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            linear.addView(text);
        }
        else {
            linear.setGravity(Gravity.CENTER);
            linear.setOrientation(LinearLayout.HORIZONTAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    5, Container.res.getDisplayMetrics());
            linear.setPadding(padding, padding, padding, padding);
            for (int i = 0; i < colors.size(); i++) {
                final int color = colors.get(i);
                final int index = i;
                // Position decides the button setting: a lone button gets 1, the first gets 3, the
                // last gets 5, and middle buttons keep the default.
                RoundedColorButton button = new RoundedColorButton(context);
                if(colors.size() == 1) {
                    button.setDirection(1);
                }
                else if(index == 0) {
                    button.setDirection(3);
                }
                else if(index == colors.size() - 1) {
                    button.setDirection(5);
                }
                // MATCH_PARENT width with a weight of 1 on every button shares the row's width
                // equally among them.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                button.setLayoutParams(params);
                // Without a picker the buttons get no listeners and only show their colors.
                if (picker != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // color and index are captured per button when the row is built; every
                            // edit below rebuilds the row, so the captured values stay current.
                            picker.update(color);
                        }
                    });
                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            final CharSequence[] items = {"Replace Color", "Replace All Colors in Project", "Remove Color"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Options");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0:
                                            // Replacing at the same index bypasses add, so the
                                            // list can end up holding the same color twice.
                                            colors.remove(index);
                                            colors.add(index, picker.getColor());
                                            //re render
                                            swatchContainer.removeAllViews();
                                            swatchContainer.addView(getLayout(context, picker, swatchContainer));
                                            break;
                                        case 1:
                                            //color to put in
                                            int replace = picker.getColor();
                                            // Recolors the whole project first, then redraws the
                                            // layers, then updates this entry, so the swatch
                                            // matches what is on screen.
                                            SwatchManager.replaceAllColors(color, replace);
                                            LayersManager.redraw();
                                            colors.remove(index);
                                            colors.add(index, replace);
                                            //re render
                                            swatchContainer.removeAllViews();
                                            swatchContainer.addView(getLayout(context, picker, swatchContainer));
                                            break;
                                        case 2:
                                            // Later entries shift left, and the rebuilt row gives
                                            // them new indexes.
                                            colors.remove(index);
                                            //re render
                                            swatchContainer.removeAllViews();
                                            swatchContainer.addView(getLayout(context, picker, swatchContainer));
                                            break;
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                            return true;
                        }
                    });
                }

                button.setBackgroundColor(color);
                linear.addView(button);

            }
        }

        return linear;
    }

    /**
     * Generate the swatch layout
     */
    public View getLayout(final Context context, final View.OnClickListener clickListener, final View.OnLongClickListener longClickListener) {
        // Same row as the first getLayout, but with shared listeners passed in, no container to
        // clear and no hint text; an empty swatch gives an empty padded row. A handler has to tell
        // which color was hit from the View it receives.
        LinearLayout linear = new LinearLayout(context);
        linear.setGravity(Gravity.CENTER);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5, Container.res.getDisplayMetrics());
        linear.setPadding(padding, padding, padding, padding);
        for (int index = 0; index < colors.size(); index++) {
            final int color = colors.get(index);
            RoundedColorButton button = new RoundedColorButton(context);
            if(colors.size() == 1) {
                button.setDirection(1);
            }
            else if(index == 0) {
                button.setDirection(3);
            }
            else if(index == colors.size() - 1) {
                button.setDirection(5);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            button.setLayoutParams(params);
                button.setOnClickListener(clickListener);
                button.setOnLongClickListener(longClickListener);

            button.setBackgroundColor(color);
            linear.addView(button);
        }

        return linear;
    }

    /**
     * Locks on the swatch and on the list; i == color unboxes i, so values are compared rather
     * than Integer objects.
     */
    public synchronized boolean has(int color) {
        synchronized(colors) {
            for (Integer i : colors) {
                if (i == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Snap the color to one of the colors in the swatch
     */
    public int snap(int c) {
        // -1 marks that no entry has been measured yet.
        float dist = -1;
        int closest = c;
        for(Integer i : colors) {
            int cr = Color.red(c);
            int cg = Color.green(c);
            int cb = Color.blue(c);
            int ir = Color.red(i);
            int ig = Color.green(i);
            int ib = Color.blue(i);
            // Plain Euclidean distance in RGB that ignores alpha; e.g. (100,100,100) against
            // (105,103,100) gives about 5.83.
            float d = (float)Math.sqrt(Math.pow(cr - ir, 2) + Math.pow(cg - ig, 2) + Math.pow(cb - ib, 2));
            // The strict < keeps the first of equally close entries.
            if(dist == -1 || d < dist) {
                dist = d;
                closest = i;
            }
        }
        //max distance
        if(dist == -1 || dist < 10) {
            return closest;
        }
        return c;
    }
}
