/*
 * Maps a vertical drag to a split offset between layer paths. The middle three quarters of the
 * screen height is divided into equal bands, one per gap between paths. The band under the finger
 * picks the offset shown through LayersManager.redrawOffset, and onUp splits at the final offset
 * and clears MainView.split.
 */
package com.drabelio.sketch.brushes;

import com.drabelio.sketch.Camera;
import com.drabelio.sketch.LayersManager;
import com.drabelio.sketch.views.MainView;

public class LayerSplitter {

    static int offset, prevOffset;

    public static void onDown(int x, int y) {

        int num = LayersManager.getNumberOfPaths();
        // Example: with screen_h 1600 and 5 paths, each band is 1200/4 = 300. A touch at y = 600
        // gives ny = 400 and offset 400/300 + 1 = 2.
        int unit = (Camera.screen_h * 3/4) / (num - 1);

        int ny = y - Camera.screen_h/8;
        if (ny <= 0) {
            ny = 1;
        } else if (ny >= (Camera.screen_h *3/4)) {
            ny = (Camera.screen_h *3/4) - 1;
        }

        // Clamping ny and capping with num - 1 keep the offset between 1 and num - 1.
        offset = Math.min((ny/unit) + 1, num - 1);
        LayersManager.redrawOffset(offset);

        prevOffset = offset;
    }

    public static void onMove(int x, int y) {

        int num = LayersManager.getNumberOfPaths();
        int unit = (Camera.screen_h * 3/4) / (num - 1);

        int ny = y - Camera.screen_h/8;
        if (ny <= 0) {
            ny = 1;
        } else if (ny >= (Camera.screen_h *3/4)) {
            ny = (Camera.screen_h *3/4) - 1;
        }

        offset = Math.min((ny/unit) + 1, num - 1);
        // A redraw happens only when the finger crosses into another band.
        if (offset != prevOffset) {
            LayersManager.redrawOffset(offset);
        }

        prevOffset = offset;
    }

    public synchronized static void onUp() {
        LayersManager.splitSelected(offset);
        MainView.split = false;
        prevOffset = 0;
    }

    public static void onMultiDown(int x1, int y1, int x2, int y2) {}
    public static void onMultiMove(int x1, int y1, int x2, int y2) {}
    public static void onMultiUp() {}


}
