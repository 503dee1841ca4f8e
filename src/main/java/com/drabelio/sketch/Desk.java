/*
 * Wires the drawing surface to the static managers. The constructor reads snap preferences and
 * sets up paints and layers on opaque white. For an empty document it then initializes every tool,
 * with symmetry centred on the image; if paths already exist, it only redraws the layers. Touch
 * events pass straight to FatFinger. reset() returns the app to a single blank layer with default
 * tools.
 */
package com.drabelio.sketch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.drabelio.sketch.brushes.Eraser;
import com.drabelio.sketch.brushes.FatFinger;
import com.drabelio.sketch.brushes.LazyFinger;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.brushes.TangentGuide;
import com.drabelio.sketch.brushes.TouchFilter;
import com.drabelio.sketch.views.MainView;

import custom.utils.Line;

public class Desk {

    SharedPreferences prefs;
    public Desk(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PaintManager.init(context);
        int color = Color.WHITE;
        // Forces alpha to 255 while keeping the red, green and blue channels.
        color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        LayersManager.init(context, color);
            // Default values are 100 for snap distance and 50 for snap gravity.
            GuideLines.SNAP_DISTANCE = prefs.getInt("PREF_SNAP_DISTANCE", 100);
            GuideLines.setGravity(prefs.getInt("PREF_SNAP_GRAVITY", 50));
            // Tool state is initialized only when no paths exist, so reopening a drawing keeps its
            // existing tool state.
            if (LayersManager.getNumberOfPaths() == 0) {
                Pressure.init(1, 50f);
                BrushManager.init(context);
                Symmetry.py = Camera.image_h / 2;
                Symmetry.px = Camera.image_w / 2;
                Symmetry.type = 0;
                Symmetry.init();
                Symmetry.draw = true;
                Symmetry.setAngleSymmetry(new Line(Camera.screen_w, 0, 0, Camera.screen_h));
                TangentGuide.init();
                TouchFilter.init();
                LazyFinger.init();
                FatFinger.init();
                GuideLines.init();
                Selection.init(context);
                StrokeManager.init();
            }
            else {
                LayersManager.redraw();
            }
    }

    /**
     * The camera matrix is concatenated first, so everything after it draws in view space. Each
     * later overlay paints on top of the ones before it.
     */
    public void draw(Canvas canvas) {
        Camera.applyMatrix(canvas);
        LayersManager.draw(canvas);
        Selection.draw(canvas);
        StrictManager.draw(canvas);
        StrokeManager.draw(canvas);
    }

    public void onDown(int x, int y){
        FatFinger.onDown(x,y);
    }

    public void onMove(int x, int y){
        FatFinger.onMove(x,y);
    }

    public void onUp(){
        FatFinger.onUp();
    }

    public void onMultiDown(int x0, int y0, int x1, int y1){
        FatFinger.onMultiDown(x0, y0, x1, y1);
    }

    public void onMultiMove(int x0, int y0, int x1, int y1){
        FatFinger.onMultiMove(x0, y0, x1, y1);
    }

    public void onMultiUp(){
        FatFinger.onMultiUp();
    }

    /**
     * A brush of type 13 is switched to type 5 before the brush is rebuilt. The layer list is
     * replaced by a single Layer(0), with id set to 1 and the selection set to layer 0.
     */
    public static void reset(){
        if (BrushManager.brush.type == 13){
            BrushManager.type = 5;
        }
        BrushManager.sizeMul = 1;
        PaintManager.create();
        BrushManager.create();
        Symmetry.init();
        ClipManager.clear();
        LayersManager.selected = 0;
        LayersManager.layers.clear();
        ActionManager.destroy();
        LayersManager.layers.add(new Layer(0));
        LayersManager.id = 1;
        LayersManager.redraw();
        Eraser.softness = 0;
        Camera.doubleTapped = false;
        MainView.redraw();
    }
}
