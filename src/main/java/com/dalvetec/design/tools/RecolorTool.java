/*
 * Replaces the paint style of a touched object with a solid fill in the current PaintManager
 * colour and alpha, and records the change so it can be undone. A press picks an object on the
 * selected layer, and draw previews it filled with that colour. Moves pick again at most once per
 * drawn frame, using waitingToDraw, and release applies the new style.
 */
package com.dalvetec.design.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvetec.design.Layer;
import com.dalvetec.design.LayersManager;
import com.dalvetec.design.geom.APath;
import com.dalvetec.design.objects.DesignObject;
import com.dalvetec.design.paintstyles.PaintStyle;
import com.dalvetec.design.paintstyles.SolidPaintStyle;
import com.dalvetec.design.ui.DesignGraphicsRenderer;
import com.dalvetec.design.utils.SafePathRenderer;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.color.PaintManager;
import com.dalvetec.infinitestudio.sketchbook.ActionManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

public class RecolorTool extends Tool {

    /**
     * Object under the finger; null means there is nothing to preview or recolour.
     */
    private DesignObject object = null;

    @Override
    public void onDown(float x, float y) {
        object = LayersManager.getSelected().selectObject(x, y);
        if(object == null) return;
        // draw clears this flag, and onMove does not pick again until a frame has been drawn.
        this.waitingToDraw = true;
    }

    @Override
    public void onMove(float x, float y) {
        // A new pick may return null, which clears the target, so releasing over empty space
        // changes nothing.
        if(!this.waitingToDraw){
            object = LayersManager.getSelected().selectObject(x, y);
            this.waitingToDraw = true;
        }
    }

    @Override
    public void onUp(float x, float y) {
        final DesignObject o = object;
        if(o == null) return;
        // The previous style is kept for undo; the action restores it, or applies the new one
        // again, and refreshes the layer captured here.
        final PaintStyle c = o.getPaintStyle();
        final PaintStyle nc = new SolidPaintStyle();
        // Alpha is set after the colour, so PaintManager.alpha replaces whatever alpha the colour
        // carried.
        nc.paint.setColor(PaintManager.color);
        nc.paint.setAlpha(PaintManager.alpha);
        o.setPaintStyle(nc);
        final Layer layer = LayersManager.getSelected();
        CorrectionManager.add(new ActionManager.Action(0) {
            @Override
            public void undo() {
                o.setPaintStyle(c);
                layer.refreshThumb();
                DesignGraphicsRenderer.redraw = true;
                Main.handler.sendEmptyMessage(2);
            }
            @Override
            public void redo() {
                o.setPaintStyle(nc);
                layer.refreshThumb();
                DesignGraphicsRenderer.redraw = true;
                Main.handler.sendEmptyMessage(2);
            }
        });
        layer.refreshThumb();
        DesignGraphicsRenderer.redraw = true;
        Main.handler.sendEmptyMessage(10);
        Main.handler.sendEmptyMessage(2);
        // Clear the target so draw stops previewing.
        object = null;
    }

    @Override
    public void onCancel() {
        object = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Cleared on every frame, even when nothing is drawn, so onMove can pick again.
        this.waitingToDraw = false;
        if(object == null) return;
        Matrix matrix = new Matrix();
        matrix.postConcat(Camera.getGlobalMatrix());
        matrix.postConcat(Camera.getMatrix());
        Paint paint =  new Paint(Paint.ANTI_ALIAS_FLAG);
        // The preview uses only the colour, without applying PaintManager.alpha.
        paint.setColor(PaintManager.color);
        APath target = new APath();
        target.set(object.getPath(true));
        target.transform(matrix);
        SafePathRenderer.drawPath(canvas, target, paint);
    }
}
