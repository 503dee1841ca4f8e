/*
 * Edits a path made of several subpaths by giving each its own PARAMETRIC ChainEdit and passing
 * every gesture and draw call to all of them. getPath joins the editors' results in subpath order.
 */
package com.dalvetec.design.geom;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class MultiChainEdit {
    /**
     * Null until set runs; every other method iterates it, so set must be called first.
     */
    ChainEdit[] editors;
    public void set(APath path) {
        List<APath> paths = path.getPaths();
        editors = new ChainEdit[paths.size()];
        for(int i = 0; i < editors.length; i++) {
            editors[i] = new ChainEdit(ChainEdit.PARAMETRIC);
            editors[i].set(paths.get(i));
        }
    }
    public void onDown(float x, float y) {
        // Every editor gets the same touch, so points on several subpaths within reach are grabbed
        // and dragged together.
        for (ChainEdit editor : editors) {
            editor.onDown(x, y);
        }
    }
    public void onMove(float x, float y) {
        for (ChainEdit editor : editors) {
            editor.onMove(x, y);
        }
    }
    public void onUp() {
        for (ChainEdit editor : editors) {
            editor.onUp();
        }
    }
    public void destroy() {
        for (ChainEdit editor : editors) {
            editor.destroy();
        }
    }
    public void draw(Canvas canvas, Paint stroke, Paint fill) {
        for (ChainEdit editor : editors) {
            editor.draw(canvas, stroke, fill);
        }
    }
    public APath getPath(boolean end) {
        APath path = new APath();
        for (ChainEdit editor : editors) {
            path.addPath(editor.getPath(end));
        }
        return path;
    }
}
