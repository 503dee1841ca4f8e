/*
 * Holds the text tool's settings and the single text stroke being edited as static, app-wide
 * state. init builds that stroke from the current settings, refresh and transform change it in
 * place, and set commits it to the selected layer as an undoable action and then drops it. Calls
 * that touch the pending stroke need init first: refresh and set do nothing while stroke is null,
 * while transform dereferences it directly. draw renders normalStroke with the global style and
 * lets the linked Text tool draw its controls.
 */
package com.drabelio.sketch;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.drabelio.sketch.brushes.Brush;
import com.drabelio.sketch.brushes.Symmetry;
import com.drabelio.sketch.brushes.Text;
import com.drabelio.sketch.views.MainView;

import custom.utils.Line;
import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class TextManager {
    public static String font = null;
    /**
     * Defaults to ALIGN_CENTER; values follow the ALIGN_ constants declared below.
     */
    public static int align = 1;
    public static boolean bold = false;
    public static boolean italic = false;
    public static float size = 12.0f;
    public static float skewX = 0.0f;
    public static float scaleX = 1.0f;
    public static float lineSpacing = 1.0f;
    public static String text = null;
    /**
     * Link to the on-screen Text tool: refresh copies text into it, draw asks it for controls, and
     * set nulls it.
     */
    static Text textBrush = null;
    public static Stroke stroke = null;
    public static Stroke normalStroke = null;
    public static int textId = 0;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static void init(String s, Text txtBrush) {
        text = s;
        textBrush = txtBrush;
        Attributes attributes = new Attributes();
        Matrix matrix = new Matrix();
        PathTracer pathTracer = new PathTracer();
        // The text baseline starts at the image centre and runs a quarter of the image width to
        // the right, e.g. an 800x600 image gives (400,300) to (600,300).
        Point point = new Point(Camera.image_w / 2, Camera.image_h / 2);
        Line line = new Line(point, new Point((Camera.image_w / 2) + (Camera.image_w / 4), Camera.image_h / 2));
        applyToAttributes(attributes, true);
        // The baseline endpoints are stored as x1, y1, x2, y2 in data.
        attributes.data = new float[]{line.x1, line.y1, line.x2, line.y2};
        attributes.path = pathTracer;
        attributes.style = StyleManager.style;
        // The stroke gets its own new Text brush built from the text and the global style;
        // txtBrush is kept only for later syncing.
        stroke = new Stroke(new Text(text, StyleManager.style), attributes);
        txtBrush.onUp();
        MainView.redraw();
    }

    /**
     * Reapplies every current setting to the pending stroke, rebuilds paints, mirrors the text
     * into the tool and copies the global style into the stroke's style, so setting edits show on
     * the next redraw.
     */
    public static synchronized void refresh() {
        if (stroke != null) {
            applyToAttributes(stroke.attributes, true);
            PaintManager.create();
            if (textBrush != null) {
                textBrush.text = text;
            }
            stroke.attributes.style.set(StyleManager.style);
            MainView.redraw();
        }
    }

    /**
     * Needs a pending stroke; after set or clear, stroke is null and this throws a
     * NullPointerException.
     */
    public static void transform(Matrix matrix) {
        stroke.transform(matrix);
    }

    /**
     * The target layer is captured by id now and looked up again in redo and undo, so the action
     * keeps its layer even if the selection changes later.
     */
    public static void set() {
        if (stroke != null) {
            // A one-item list, so undo can remove the whole text as the layer's single newest
            // path.
            List<Stroke> linkedList = new LinkedList<>();
            linkedList.add(stroke);
            StrokeList strokeList = new StrokeList(linkedList);
            Brush brush = Symmetry.brush;
            final int layerId = LayersManager.getSelected().id;
            ActionManager.add(new Action() {
                @Override
                public synchronized void redo() {
                    synchronized (LayersManager.layers) {
                        for (Layer next : LayersManager.layers) {
                            if (next.id == layerId) {
                                next.addPath(strokeList);
                                break;
                            }
                        }
                        LayersManager.redrawAndShowDialog();
                    }
                }

                @Override
                public void undo() {
                    synchronized (LayersManager.layers) {
                        for (Layer next : LayersManager.layers) {
                            if (next.id == layerId && !next.isEmpty()) {
                                // Only the newest path of a matching layer is removed, and an
                                // empty layer is left alone.
                                next.getPaths().remove(next.getPaths().size() - 1);
                            }
                        }
                        LayersManager.redrawAndShowDialog();
                    }
                }
            });
            // After the action is registered, the selected layer receives the list directly.
            LayersManager.getSelected().add(strokeList);
            // With stroke and textBrush null, refresh does nothing and draw skips the tool
            // controls until the next init.
            clear();
            textBrush = null;
        }
    }

    public static void clear() {
        stroke = null;
        normalStroke = null;
    }

    /**
     * Draws only when normalStroke and its data exist; the global style is copied in first so the
     * preview follows the current settings.
     */
    public static void draw(Canvas canvas) {
        if (normalStroke != null && normalStroke.attributes != null && normalStroke.attributes.data != null) {
            Brush brush = normalStroke.brush;
            normalStroke.attributes.style.set(StyleManager.style);
            brush.redraw(canvas, normalStroke.attributes);
            if (textBrush != null) {
                textBrush.drawControls(canvas);
            }
        }
    }

    /**
     * Copies the text settings into attributes; with applyToStyle true the typeface, raw size,
     * alignment, scale, skew and weight also go into attributes.style, which must then be
     * non-null.
     */
    public static void applyToAttributes(Attributes attributes, boolean applyToStyle) {
        attributes.image = text;
        attributes.font = font;
        attributes.align = align;
        attributes.textSize = size;
        attributes.scaleX = scaleX;
        attributes.skewX = skewX;
        attributes.lineSpacing = lineSpacing;
        attributes.bold = bold;
        attributes.italic = italic;
        if (applyToStyle) {
            attributes.style.setTextAttributes(FontManager.getTypeFace(font), size, align, scaleX, skewX, bold, italic);
        }
    }

    public static void create() {
        // Unlike applyToAttributes, scales the size by BrushManager.sizeMul, e.g. size 12 with
        // sizeMul 2 gives 24, and writes to the global style.
        StyleManager.style.setTextAttributes(FontManager.getTypeFace(font), size * BrushManager.sizeMul, align, scaleX, skewX, bold, italic);
    }

    /**
     * Encodes weight as 0 plain, 1 bold, 2 italic, 3 both, the same values as the
     * android.graphics.Typeface style constants.
     */
    public static int getStyle() {
        return bold && italic ? 3 : bold ? 1 : italic ? 2 : 0;
    }
}
