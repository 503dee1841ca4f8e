/*
 * Draws and drives a radial pie menu anchored at the bottom centre of the screen, with rings whose
 * slots depend on MainView.mode. Touches flow through onDown, onMove and onUp, which update the
 * static show and showUndo flags and the in/out slot indices through setSelected. draw reads that
 * same state every frame to paint the rings, the highlighted wedge, the icons and the labels. On
 * release, handleSelectedAction turns the chosen slot into an empty message on Container.handler.
 * Some choices are first stored in default SharedPreferences so that mode 0 can show them and
 * replay them later.
 */
package com.drabelio.sketch.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.dalvetec.idfree.R;
import com.drabelio.sketch.ActionManager;
import com.drabelio.sketch.BrushManager;
import com.drabelio.sketch.Camera;
import com.drabelio.sketch.Container;
import com.drabelio.sketch.brushes.CircleGuide;
import com.drabelio.sketch.brushes.LineGuide;
import com.drabelio.sketch.brushes.MultiSelector;
import com.drabelio.sketch.brushes.Symmetry;

import custom.utils.Line;

import java.util.LinkedList;
import java.util.List;

/**
 * An instance holds the menu geometry, paints, resources and preferences. The show, showUndo and
 * visible flags are static, so every ArcMenu and any other code that touches ArcMenu.show,
 * showUndo or visible see the same values.
 */
public class ArcMenu {
    /**
     * Records whether the main menu was already open when the current press began, and onDown also
     * sets it for presses that land on a ring. onUp uses it so that a tap on the centre button
     * closes an open menu but opens a closed one.
     */
    boolean downShow = false;
    /**
     * Set once a claimed press is dragged off the centre button, and cleared by every onDown. A
     * release with this set and no slot highlighted just closes the main menu.
     */
    private boolean outCenter;
    /**
     * Index of the highlighted inner-ring slot, or NONE. Its meaning depends on the mode (PAINT_*,
     * ERASER_*, SHAPE_*, EDIT_*, HAND_PAINT or UNDO_*). In modes -1, 0, 1, 6 and 7, setSelected
     * sets out to NONE whenever it picks an inner slot.
     */
    int in = -1;
    /**
     * Index of the highlighted outer-ring slot, or NONE. In mode 0 it also covers the single
     * third-ring slot through PAINT_SAVE, and in those same modes setSelected sets in to NONE
     * whenever it picks an outer slot.
     */
    int out = -1;

    /**
     * Square around the round centre button. Its centre is the common centre of every ring, and
     * all hit radii and angles are measured from it. init replaces it with the real bounds.
     */
    RectF menuButton = new RectF();

    /**
     * Bounding squares of the concentric ring circles, all rebuilt by init around the button
     * centre. inInnerRect is the inner edge of the menu disc, and midRect divides the inner band
     * from the outer one. midRect is also the outer edge in modes 2 to 5 and for the undo ring.
     */
    RectF inInnerRect = new RectF();
    RectF innerRect = new RectF();
    RectF midRect = new RectF();
    RectF outerRect = new RectF();

    /**
     * outOuterRect is the outer edge of the second band, outerRect2 is the circle that carries the
     * third-ring label, and outOuterRect2 is the outer edge of the third band, which only mode 0
     * draws.
     */
    RectF outOuterRect = new RectF();
    RectF outerRect2 = new RectF();
    RectF outOuterRect2 = new RectF();

    /**
     * Full circles that slot labels are written along. Inner-band labels follow the inInnerR
     * circle, second-band labels the outerR circle, and mode 0's third-band label the outerR2
     * circle.
     */
    Path innerTextPath = new Path();
    Path outerTextPath = new Path();
    Path outer2TextPath = new Path();

    /**
     * selectedPaint is the orange fill of the chosen wedge, fullPaint the shadowed white fill of
     * the disc and button, and textPaint the black, centred label text whose size init derives
     * from the menu size.
     */
    Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Thin dark stroke used for the divider lines between slots.
     */
    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Source of every icon drawn each frame, looked up again on every draw call.
     */
    private Resources res;
    /**
     * Default preferences that hold the last eraser, selector and shape chosen in their own modes.
     * Mode 0 reads them back for its icons and actions.
     */
    private SharedPreferences prefs;

    /**
     * Caches the resources and preferences before calling init. init reads no Context itself, so
     * it can be called again later to rebuild the layout from the current screen size.
     */
    public ArcMenu(Context context) {
        res = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        init();
    }

    /**
     * Lays out every ring from a single menuSize and configures the paints. On a 1080 by 1920
     * screen, 1080 / 8 = 135 is capped to 80, giving a button centred at (540, 1880). The radii
     * are then inInnerR 100, innerR 120, midR 200, outerR 280, outOuterR 300, outerR2 360 and
     * outOuterR2 380. It also clears active and showUndo, so calling it during a gesture makes
     * later onMove and onUp calls ignore that press.
     */
    public void init() {
        // Smaller screen side divided by eight, using integer division; the cap stops the menu
        // from growing past 80 px on large screens.
        int menuSize = Math.min(Camera.screen_h, Camera.screen_w) / 8;
        if (menuSize > 80) menuSize = 80;
        // Integer division, so a menu size of 80 gives a text size of 13.
        textPaint.setTextSize(menuSize / 6);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);


        int cx = Camera.screen_w / 2;
        // The button centre sits half a button above the bottom edge, so the button touches that
        // edge and the lower half of every ring falls off screen. That is why every slot is placed
        // between 0 and -180 degrees, the upper half.
        int cy = Camera.screen_h - menuSize / 2;
        menuButton = new RectF(cx - menuSize / 2, cy - menuSize / 2, cx + menuSize / 2, cy + menuSize / 2);


        // A square half as wide as the button, 40 px for an 80 px menu. Its centre and width place
        // and size the icon shown while the menu is closed.
        hiddenButton = new RectF(cx - menuSize / 4, cy - menuSize / 4, cx + menuSize / 4, cy + menuSize / 4);

        // Radii are multiples of menuSize: 1.5 for innerR, 2.5 for midR, 3.5 for outerR and 4.5
        // for outerR2. The inIn and outOuter variants subtract or add a quarter menuSize to form
        // the visible band edges. Integer arithmetic truncates, so a menuSize of 75 gives an
        // innerR of 225 / 2 = 112.
        innerR = menuSize * 3 / 2;
        inInnerR = innerR - menuSize / 4;
        midR = menuSize * 5 / 2;
        outerR = menuSize * 7 / 2;
        outOuterR = outerR + menuSize / 4;
        outerR2 = menuSize * 9 / 2;
        outOuterR2 = outerR2 + menuSize / 4;
        inInnerRect = new RectF(cx - inInnerR, cy - inInnerR, cx + inInnerR, cy + inInnerR);
        innerRect = new RectF(cx - innerR, cy - innerR, cx + innerR, cy + innerR);
        midRect = new RectF(cx - midR, cy - midR, cx + midR, cy + midR);
        outerRect = new RectF(cx - outerR, cy - outerR, cx + outerR, cy + outerR);

        outOuterRect = new RectF(cx - outOuterR, cy - outOuterR, cx + outOuterR, cy + outOuterR);


        outerRect2 = new RectF(cx - outerR2, cy - outerR2, cx + outerR2, cy + outerR2);
        outOuterRect2 = new RectF(cx - outOuterR2, cy - outOuterR2, cx + outOuterR2, cy + outOuterR2);

        // Each text path is rewound before its oval is added, so repeated init calls replace the
        // circle instead of adding another oval to the same path.
        innerTextPath.rewind();
        innerTextPath.addOval(inInnerRect, Path.Direction.CW);
        outerTextPath.rewind();
        outerTextPath.addOval(outerRect, Path.Direction.CW);
        outer2TextPath.rewind();
        outer2TextPath.addOval(outerRect2, Path.Direction.CW);


        // Ring outline paint: a light grey, round-capped, two-pixel stroke with a small dark
        // shadow offset down and to the right.
        stroke.setColor(0xffcccccc);
        stroke.setDither(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        stroke.setStrokeWidth(2);
        stroke.setShadowLayer(1, 1, 1, 0xff444444);

        linePaint.setColor(0xff444444);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(1);

        // The ten-pixel black shadow layer gives the filled disc and the centre button a soft dark
        // halo.
        fullPaint.setColor(0xffffffff);
        fullPaint.setStyle(Paint.Style.FILL);
        fullPaint.setShadowLayer(10, 0, 0, 0xff000000);

        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(Color.rgb(255, 168, 0));

        // A freshly laid-out menu has no claimed press and the undo ring hidden; show keeps
        // whatever value it had.
        active = false;

        showUndo = false;
    }

    /**
     * Slot indices for mode 7. EDIT_ADD, EDIT_PAINT and EDIT_SUB are values of in, 90 degrees
     * apart. EDIT_REDO, EDIT_MULTI, EDIT_OPTIONS, EDIT_SINGLE and EDIT_UNDO are values of out, 45
     * degrees apart. Equal numbers such as EDIT_SUB and EDIT_OPTIONS therefore belong to different
     * fields, and each number is the slot's step count clockwise from 0 degrees toward -180.
     */
    private static final int EDIT_SUB = 2;
    private static final int EDIT_PAINT = 1;
    private static final int EDIT_OPTIONS = 2;
    private static final int EDIT_SINGLE = 3;
    private static final int EDIT_MULTI = 1;
    private static final int EDIT_ADD = 0;
    private static final int EDIT_UNDO = 4;
    private static final int EDIT_REDO = 0;

    /**
     * Slot indices for mode 0. PAINT_LAYERS, PAINT_HAND, PAINT_BRUSH_OPS, PAINT_EDIT and
     * PAINT_ERASER (0 to 4) are values of in, at 45 degree steps. PAINT_REDO through PAINT_UNDO (0
     * to 7) are values of out, at 360/14 degree steps, and PAINT_SAVE (8) is the third-ring slot.
     * Duplicates such as PAINT_SHAPES and PAINT_ERASER therefore never share a field.
     */
    private static final int PAINT_CIRCLE_GUIDE = 6;
    private static final int PAINT_SYM = 5;
    private static final int PAINT_SHAPES = 4;
    private static final int PAINT_ERASER = 4;
    private static final int PAINT_TEXT = 3;
    private static final int PAINT_IMAGES = 2;
    private static final int PAINT_BRUSH_OPS = 2;
    private static final int PAINT_HAND = 1;
    private static final int PAINT_EDIT = 3;
    private static final int PAINT_LINE_GUIDE = 1;
    private static final int PAINT_LAYERS = 0;
    private static final int PAINT_REDO = 0;
    private static final int PAINT_UNDO = 7;
    private static final int PAINT_SAVE = 8;

    /**
     * Mode 1 slots: HAND_PAINT is the value of in, HAND_FIT_SCREEN the value of out.
     */
    private static final int HAND_FIT_SCREEN = 0;
    private static final int HAND_PAINT = 1;

    /**
     * Mode -1 inner slots in draw order: LAYERS at 0, CLEAR at -45, PAINT at -90, KNIFE at -135
     * and HARD at -180, where HARD is the slot labelled ERASER.
     */
    private static final int ERASER_LAYERS = 0;
    private static final int ERASER_CLEAR = 1;
    private static final int ERASER_PAINT = 2;
    private static final int ERASER_KNIFE = 3;
    private static final int ERASER_HARD = 4;

    /**
     * Mode 6 inner slots in draw order: CUSTOM at 0, ELLIPSE at -45, PAINT at -90, RECT at -135
     * and LINE at -180.
     */
    private static final int SHAPE_CUSTOM = 0;
    private static final int SHAPE_ELLIPSE = 1;
    private static final int SHAPE_PAINT = 2;
    private static final int SHAPE_RECT = 3;
    private static final int SHAPE_LINE = 4;

    /**
     * Outer slots shared by modes -1, 2 to 5 and 6, together with REDO and UNDO below: REDO at 0,
     * LINE_GUIDE at -45, SYM at -90, CIRCLE_GUIDE at -135 and UNDO at -180.
     */
    private static final int CIRCLE_GUIDE = 3;
    private static final int LINE_GUIDE = 1;
    private static final int SYM = 2;

    /**
     * UNDO_* are the values of in while the undo ring is up, with REDO at 0, CLEAR at -90 and UNDO
     * at -180. REDO and UNDO are the outer slot indices used by the other modes.
     */
    private static final int REDO = 0;
    private static final int UNDO = 4;
    private static final int UNDO_REDO = 0;
    private static final int UNDO_CLEAR = 1;
    private static final int UNDO_UNDO = 2;

    /**
     * Marks that no slot is highlighted in a ring; it is the value of in or out between presses.
     */
    private static final int NONE = -1;

    /**
     * PREF_LAST_ERASER stores -1 for the knife or -3 for the hard eraser. PREF_LAST_SELECT stores
     * true for the multi selector. PREF_LAST_SHAPE stores one of the shape names written by mode
     * 6.
     */
    private static final String PREF_LAST_ERASER = "PREF_LAST_ERASER";
    private static final String PREF_LAST_SELECT = "PREF_LAST_SELECT";
    private static final String PREF_LAST_SHAPE = "PREF_LAST_SHAPE";


    /**
     * True while the main menu rings are open. It is static and public, so it is shared across
     * instances and can be changed from outside.
     */
    public static boolean show = false;
    /**
     * True while the three-slot undo ring is open instead of the main menu.
     */
    public static boolean showUndo;
    /**
     * When false, draw paints nothing at all, not even the closed button icon.
     */
    public static boolean visible = true;

    /**
     * Set when onDown claims a press. onMove and onUp ignore the gesture and return false while
     * this is false.
     */
    private boolean active;

    /**
     * Ring radii in pixels, all derived from menuSize in init and kept in step with the matching
     * RectF fields.
     */
    private int midR;
    private int innerR;
    private int inInnerR;
    private int outerR;
    private int outOuterR;
    private int outerR2;
    private int outOuterR2;
    /**
     * Bounds used only to centre and size the icon shown while the menu is closed.
     */
    private RectF hiddenButton;
    /**
     * Outline stroke for the centre button and every ring edge.
     */
    private Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paints one frame. It draws nothing when visible is false; otherwise it draws the button
     * backdrop if any ring is open, then the centre icon, then either the mode's full menu or the
     * undo ring. Each disc is one Path holding an outer circle counter-clockwise and inInnerRect
     * clockwise. Under the default non-zero fill that leaves the middle hole empty, so the centre
     * icon stays visible.
     */
    public void draw(Canvas canvas) {
        if (!visible) return;
        if (show || showUndo) {
            canvas.drawOval(menuButton, fullPaint);
            canvas.drawOval(menuButton, stroke);
        }
        // Drawn even while the menu is closed, so a closed menu appears as this single icon over
        // the bottom centre of the screen.
        getCenter(MainView.mode, show || showUndo).draw(canvas);

        if (show) {
            // modes 2-5 only have the inner ring
            boolean innerOnly = MainView.mode == 2 || MainView.mode == 3 || MainView.mode == 4 || MainView.mode == 5;
            // The disc's outer edge follows the ring count: outOuterRect2 for mode 0's three
            // bands, midRect for the inner-only modes, and outOuterRect for every other mode.
            Path path = new Path();
            if (MainView.mode == 0) {
                path.addOval(outOuterRect2, Path.Direction.CCW);
            } else if (innerOnly) {
                path.addOval(midRect, Path.Direction.CCW);
            } else {
                path.addOval(outOuterRect, Path.Direction.CCW);
            }
            path.addOval(inInnerRect, Path.Direction.CW);
            canvas.drawPath(path, fullPaint);

            // Modes 2 to 5 all use drawImageMenu. A mode outside -1 to 7 draws only the empty disc
            // and its outlines.
            switch (MainView.mode) {
                case -1:
                    drawEraseMenu(canvas);
                    break;
                case 0:
                    drawDrawMenu(canvas);
                    break;
                case 1:
                    drawHandMenu(canvas);
                    break;
                case 2:
                case 3:
                case 4:
                    drawImageMenu(canvas);
                    break;
                case 5:
                    drawImageMenu(canvas);
                    break;
                case 6:
                    drawShapeMenu(canvas);
                    break;
                case 7:
                    drawEditMenu(canvas);
                    break;
            }
            // The outlines are stroked after the slot contents, so the highlight wedge, whose
            // edges lie on these circles, does not cover the ring borders.
            canvas.drawOval(inInnerRect, stroke);
            canvas.drawOval(innerRect, stroke);
            canvas.drawOval(midRect, stroke);

            if (!innerOnly) {
                canvas.drawOval(outerRect, stroke);
                canvas.drawOval(outOuterRect, stroke);
            }

            // Only mode 0 has the third band, so only it outlines outerRect2 and outOuterRect2.
            if (MainView.mode == 0) {
                canvas.drawOval(outerRect2, stroke);
                canvas.drawOval(outOuterRect2, stroke);
            }

        } else if (showUndo) {
            // The undo ring fills only the inner band, from inInnerRect to midRect, the same shape
            // used by the inner-only modes.
            Path path = new Path();
            path.addOval(midRect, Path.Direction.CCW);
            path.addOval(inInnerRect, Path.Direction.CW);
            canvas.drawPath(path, fullPaint);

            drawUndoMenu(canvas);
            canvas.drawOval(inInnerRect, stroke);
            canvas.drawOval(innerRect, stroke);
            canvas.drawOval(midRect, stroke);
        }
    }

    /**
     * Returns the centre icon with its bounds already set. When the menu is closed it uses the
     * menu icon at hiddenButton size, for example 40 px wide for an 80 px button. When open it
     * shows the current mode's icon at 80 percent of the button width, 64 px in that example.
     * Modes -1, 6 and 7 get live icons from getEraser, getShape and getSelector. The open branch
     * switches on MainView.mode directly.
     */
    private Drawable getCenter(int mode, boolean showing) {
        int x = (int) hiddenButton.centerX();
        int y = (int) hiddenButton.centerY();
        Drawable dr = null;
        int s;
        if (!showing) {
            dr = res.getDrawable(R.drawable.menu);
            s = (int) (hiddenButton.width() / 2f);
            dr.setBounds(x - s, y - s, x + s, y + s);
        } else {
            switch (MainView.mode) {
                case -1:
                    dr = res.getDrawable(getEraser());
                    break;
                case 0:
                    dr = res.getDrawable(R.drawable.brush);
                    break;
                case 1:
                    dr = res.getDrawable(R.drawable.hand);
                    break;
                case 2:
                    dr = res.getDrawable(R.drawable.layer_ops);
                    break;
                case 3:
                    dr = res.getDrawable(R.drawable.images);
                    break;
                case 4:
                    dr = res.getDrawable(R.drawable.perception);
                    break;
                case 5:
                    dr = res.getDrawable(R.drawable.text);
                    break;
                case 6:
                    dr = res.getDrawable(getShape());
                    break;
                case 7:
                    dr = res.getDrawable(getSelector());
                    break;
            }
            // Half of 80 percent of the button width, so the icon is centred on the button and
            // slightly smaller than it.
            s = (int) (menuButton.width() * .8f / 2f);
            dr.setBounds(x - s, y - s, x + s, y + s);
        }
        return dr;
    }

    /**
     * Draws mode 0's three-band menu. The inner band has five slots 45 degrees apart from 0 to
     * -180, the second band has eight slots spaced 360/14 degrees from 0 to -180, and the third
     * band has one OPTIONS slot. The highlight wedge is filled first so icons and labels paint
     * over it, and the divider lines come last.
     */
    private void drawDrawMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            // The inner wedge for slot in starts at 22 - 45 * in and sweeps -45, so it is centred
            // on the icon angle. For in = 1 it covers -23 to -68, around the HAND icon at -45.
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 22 - in * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        } else if (out != NONE) {
            // The third-ring slot has its own fixed wedge, from -15 sweeping -150 to -165, between
            // outOuterR and outOuterR2. It matches the two divider lines drawn at the end of the
            // method.
            if (out == PAINT_SAVE) {
                Path selectedPath = getSelectedPath(outOuterRect, outOuterR, outOuterRect2, outOuterR2, -15, -150);
                canvas.drawPath(selectedPath, selectedPaint);
            } else {
                // Second-band wedges are 25 degrees wide and start at 12 - out * 180 / 7, using
                // integer division to approximate the 360/14 spacing. For out = 3, 540 / 7 = 77,
                // so the wedge runs from -65 to -90, around the TEXT icon at about -77.1.
                Path selectedPath = getSelectedPath(midRect, midR, outOuterRect, outOuterR, 12 - out * 180 / 7, -25);
                canvas.drawPath(selectedPath, selectedPaint);
            }
        }

        int x;
        int y;
        int s;
        Drawable dr;
        // Icon half-size is half of 80 percent of the button width, 32 px for an 80 px button.
        s = (int) (menuButton.width() * .8f / 2f);

        // Icons sit at band midpoints: between innerR and midR, between midR and outerR, and
        // between outOuterR and outerR2. With a menuSize of 80 these radii are 160, 240 and 330.
        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);
        int closef3 = (int) ((outOuterRect.width() / 2f) + ((outerRect2.width() / 2f) - (outOuterRect.width() / 2f)) / 2f);

        // Every slot repeats the same steps. It translates to the polar point at the band radius
        // and draws the icon centred there. It then rotates the canvas by angle + 180 about the
        // menu centre and writes the label along the band's circle, shifted by half the text size.
        // The save and restore pairs keep each transform from carrying into the next slot.
        int angle = 0;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.layer_ops);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("LAYERS", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -45;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.hand);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("HAND", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.brush_ops);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SETTINGS", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -135;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // SELECT shows the icon for the selector kind last saved in preferences, not the selector
        // currently active.
        dr = res.getDrawable(getLastSelect());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SELECT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -180;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // ERASER shows the icon for the eraser type last saved by mode -1, defaulting to the plain
        // eraser.
        dr = res.getDrawable(getLastEraser());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("ERASER", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        // outer

        angle = 0;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // The redo and undo icons switch to their empty variants while ActionManager's matching
        // history list is empty, so they show availability at a glance.
        dr = res.getDrawable(getRedo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("REDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        // the outer ring is split into 14 slots; icons sit on the exact slot angle
        double step = 360 / 14.0;

        // The label rotation uses the angle truncated to int, so -25.714 becomes -25, while the
        // icon position below uses the exact -step.
        angle = (int) (-step);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(-step)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(-step)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getLineGuide());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("LINE GUIDE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-step * 2);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(-step * 2)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(-step * 2)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.images);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("IMAGE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-step * 3);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(-step * 3)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(-step * 3)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.text);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("TEXT", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-step * 4);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(-step * 4)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(-step * 4)));
        canvas.save();
        canvas.translate(x, y);
        // SHAPES shows the live shape setting from BrushManager, whereas SELECT and ERASER show
        // stored choices.
        dr = res.getDrawable(getShape());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SHAPES", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-step * 5);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(-step * 5)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(-step * 5)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getSym());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SYMMETRY", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-step * 6);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(-step * 6)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(-step * 6)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getCircleGuide());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("ELLIPSE GUIDE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();


        // -360 / 2.0f is -180, the left end of the half circle, so UNDO closes the second band
        // opposite REDO at 0.
        angle = (int) (-360 / 2.0f);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getUndo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("UNDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        // OPTIONS is the only third-band slot. It is centred straight up at -90 on the closef3
        // radius and labelled along outer2TextPath, and setSelected reports it as PAINT_SAVE.
        angle = -90;
        x = (int) (cx + closef3 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef3 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.menu);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("OPTIONS", outer2TextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        // Divider lines, with angles converted to radians for Math.cos and Math.sin. Six inner
        // lines at 22.5 - 45i degrees, from 22.5 to -202.5, bound the five inner wedges.
        List<Line> lines = new LinkedList<Line>();
        float fan = 360 / 8f;
        fan = (float) Math.toRadians(fan);
        for (int i = 0; i < 6; i++) {
            float a = (float) (fan / 2f - (i * fan));
            float x1 = (float) (cx + inInnerR * Math.cos(a));
            float y1 = (float) (cy + inInnerR * Math.sin(a));
            float x2 = (float) (cx + midR * Math.cos(a));
            float y2 = (float) (cy + midR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }
        fan = (float) Math.toRadians(360 / 14.0);
        // Nine second-band lines at 12.86 - 25.71i degrees, from 12.86 to -192.86, bound its eight
        // wedges and match the bands that setSelected tests.
        for (int i = 0; i < 9; i++) {
            float a = (float) (fan / 2 - (i * fan));
            float x1 = (float) (cx + midR * Math.cos(a));
            float y1 = (float) (cy + midR * Math.sin(a));
            float x2 = (float) (cx + outOuterR * Math.cos(a));
            float y2 = (float) (cy + outOuterR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }

        // The two lines at -15 and -165 degrees, spanning outOuterR to outOuterR2, bound the
        // third-band slot on either side.
        float a = (float) Math.toRadians(-15);
        float x1 = (float) (cx + outOuterR * Math.cos(a));
        float y1 = (float) (cy + outOuterR * Math.sin(a));
        float x2 = (float) (cx + outOuterR2 * Math.cos(a));
        float y2 = (float) (cy + outOuterR2 * Math.sin(a));
        lines.add(new Line(x1, y1, x2, y2));

        a = (float) Math.toRadians(-165);
        x1 = (float) (cx + outOuterR * Math.cos(a));
        y1 = (float) (cy + outOuterR * Math.sin(a));
        x2 = (float) (cx + outOuterR2 * Math.cos(a));
        y2 = (float) (cy + outOuterR2 * Math.sin(a));
        lines.add(new Line(x1, y1, x2, y2));

        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }

    /**
     * Builds a closed ring-sector path. It goes out along the start ray from innerR to outerR,
     * follows the outer circle by sweep degrees, comes back in along the end ray, and returns
     * along the inner circle by -sweep. Both ovals must share a centre, which is taken from
     * innerOval, and each radius must match its oval or the straight edges will not meet the arcs.
     * A negative sweep runs counter-clockwise on screen, so start 22 with sweep -45 covers 22 down
     * to -23 degrees.
     */
    private Path getSelectedPath(RectF innerOval, int innerR, RectF outerOval, int outerR, int startAngle, int sweep) {
        int cx = (int) innerOval.centerX();
        int cy = (int) innerOval.centerY();
        Path selectedPath = new Path();
        selectedPath.moveTo((float) (cx + innerR * Math.cos(Math.toRadians(startAngle))), (float) (cy + innerR * Math.sin(Math.toRadians(startAngle))));
        selectedPath.lineTo((float) (cx + outerR * Math.cos(Math.toRadians(startAngle))), (float) (cy + outerR * Math.sin(Math.toRadians(startAngle))));
        // arcTo joins the arc to the current point with a straight segment. Here that segment is
        // near zero length, because the lineTo above ended on the outer circle at startAngle.
        selectedPath.arcTo(outerOval, startAngle, sweep);
        selectedPath.lineTo((float) (cx + innerR * Math.cos(Math.toRadians(startAngle + sweep))), (float) (cy + innerR * Math.sin(Math.toRadians(startAngle + sweep))));
        selectedPath.arcTo(innerOval, startAngle + sweep, -sweep);
        selectedPath.close();
        return selectedPath;
    }


    /**
     * Draws mode -1's two bands, each with five slots at 45 degree steps from 0 to -180. The inner
     * band holds LAYERS, CLEAR, PAINT, KNIFE and ERASER; the outer holds REDO, LINE GUIDE,
     * SYMMETRY, ELLIPSE GUIDE and UNDO. Both highlight starts are 22 - 45 * index, so the wedge
     * for index k is centred on -45k.
     */
    private void drawEraseMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 22 - in * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        } else if (out != NONE) {
            // The outer wedge for out = 2, the SYM slot, starts at 22 - 90 = -68 and ends at -113,
            // around the icon at -90.
            Path selectedPath = getSelectedPath(midRect, midR, outOuterRect, outOuterR, 22 - out * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        }

        int x;
        int y;
        int s = (int) (menuButton.width() * .8f / 2f);
        Drawable dr;

        // With a menuSize of 80, icons sit at radius 160 in the inner band and 240 in the outer
        // band.
        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);

        int angle = 0;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.layer_ops);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("LAYERS", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -45;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // The CLEAR icon at -45 is the slot that setSelected reports as ERASER_CLEAR.
        dr = res.getDrawable(R.drawable.clear);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("CLEAR", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.brush);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("PAINT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -135;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.knife);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("KNIFE", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -180;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // The ERASER slot at -180 is the one setSelected reports as ERASER_HARD, which also stores
        // -3 as the last eraser.
        dr = res.getDrawable(R.drawable.eraser);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("ERASER", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        // outer

        angle = 0;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getRedo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("REDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();


        angle = -45;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getLineGuide());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("LINE GUIDE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getSym());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SYMMETRY", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -135;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getCircleGuide());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("ELLIPSE GUIDE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-360 / 2.0f);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getUndo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("UNDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        // Both bands use six lines at 22.5 - 45i degrees; the last line, at -202.5, closes the
        // wedges on the left side.
        List<Line> lines = new LinkedList<Line>();
        float fan = 360 / 8f;
        fan = (float) Math.toRadians(fan);

        for (int i = 0; i < 6; i++) {
            float a = (float) (fan / 2f - (i * fan));
            float x1 = (float) (cx + inInnerR * Math.cos(a));
            float y1 = (float) (cy + inInnerR * Math.sin(a));
            float x2 = (float) (cx + midR * Math.cos(a));
            float y2 = (float) (cy + midR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }

        fan = (float) Math.toRadians(360 / 8.0);
        for (int i = 0; i < 6; i++) {
            float a = (float) (fan / 2 - (i * fan));
            float x1 = (float) (cx + midR * Math.cos(a));
            float y1 = (float) (cy + midR * Math.sin(a));
            float x2 = (float) (cx + outOuterR * Math.cos(a));
            float y2 = (float) (cy + outOuterR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }
        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }

    /**
     * Draws mode 6 with the same two-band layout as the eraser menu. The shape tools CUSTOM,
     * ELLIPSE, PAINT, RECT and LINE fill the inner band and the shared redo, guide, symmetry and
     * undo slots fill the outer band. Inner icons are fixed, while outer icons reflect the live
     * guide, symmetry and history state.
     */
    private void drawShapeMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            // The inner wedge for SHAPE_RECT = 3 starts at 22 - 135 = -113 and ends at -158,
            // around the RECT icon at -135.
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 22 - in * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        } else if (out != NONE) {
            Path selectedPath = getSelectedPath(midRect, midR, outOuterRect, outOuterR, 22 - out * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        }

        int x;
        int y;
        int s = (int) (menuButton.width() * .8f / 2f);
        Drawable dr;

        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);

        int angle = 0;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // CUSTOM sits at 0 degrees, the slot setSelected also falls back to for angles outside
        // every band.
        dr = res.getDrawable(R.drawable.custom);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("CUSTOM", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -45;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.circle);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("ELLIPSE", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.brush);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("PAINT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -135;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.rect);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("RECT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -180;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.line);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("LINE", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        // outer

        angle = 0;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getRedo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("REDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();


        angle = -45;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getLineGuide());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("LINE GUIDE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getSym());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SYMMETRY", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -135;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getCircleGuide());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("ELLIPSE GUIDE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-360 / 2.0f);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getUndo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("UNDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        List<Line> lines = new LinkedList<Line>();
        float fan = 360 / 8f;
        fan = (float) Math.toRadians(fan);

        for (int i = 0; i < 6; i++) {
            float a = (float) (fan / 2f - (i * fan));
            float x1 = (float) (cx + inInnerR * Math.cos(a));
            float y1 = (float) (cy + inInnerR * Math.sin(a));
            float x2 = (float) (cx + midR * Math.cos(a));
            float y2 = (float) (cy + midR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }

        fan = (float) Math.toRadians(360 / 8.0);
        for (int i = 0; i < 6; i++) {
            float a = (float) (fan / 2 - (i * fan));
            float x1 = (float) (cx + midR * Math.cos(a));
            float y1 = (float) (cy + midR * Math.sin(a));
            float x2 = (float) (cx + outOuterR * Math.cos(a));
            float y2 = (float) (cy + outOuterR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }
        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }

    /**
     * Draws mode 7. Its inner band has three slots 90 degrees apart: ADD at 0, PAINT at -90 and
     * SUB at -180. Its outer band has five slots at 45 degree steps: REDO, MULTI, OPTIONS, SINGLE
     * and UNDO.
     */
    private void drawEditMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            // Inner wedges are 90 degrees wide and start at 45 - 90 * in. For EDIT_SUB = 2 the
            // wedge covers -135 to -225, around the SUB icon at -180.
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 45 - in * 180 / 2, -90);
            canvas.drawPath(selectedPath, selectedPaint);
        } else if (out != NONE) {
            Path selectedPath = getSelectedPath(midRect, midR, outOuterRect, outOuterR, 22 - out * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        }

        int x;
        int y;
        int s = (int) (menuButton.width() * .8f / 2f);
        Drawable dr;

        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);

        int angle = 0;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // The ADD and SUB icons follow MultiSelector.multi, so they switch between multi and
        // single artwork with the current selection style.
        dr = res.getDrawable((MultiSelector.multi) ? R.drawable.multi_add : R.drawable.select_add);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("ADD", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.brush);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("PAINT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -180;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable((MultiSelector.multi) ? R.drawable.multi_sub : R.drawable.select_sub);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SUB", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = 0;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getRedo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("REDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();


        angle = -45;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // MULTI and SINGLE switch the selector kind and also record it in preferences for mode 0's
        // SELECT slot.
        dr = res.getDrawable(R.drawable.multi_selector);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("MULTI", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.menu);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("OPTIONS", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -135;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.selector);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("SINGLE", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = (int) (-360 / 2.0f);
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getUndo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("UNDO", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        List<Line> lines = new LinkedList<Line>();
        // Four inner lines at 45, -45, -135 and -225 degrees bound the three 90 degree wedges,
        // while the outer band keeps the 45 degree pattern with six lines.
        float fan = 360 / 4f;
        fan = (float) Math.toRadians(fan);
        for (int i = 0; i < 4; i++) {
            float a = (float) (fan / 2f - (i * fan));
            float x1 = (float) (cx + inInnerR * Math.cos(a));
            float y1 = (float) (cy + inInnerR * Math.sin(a));
            float x2 = (float) (cx + midR * Math.cos(a));
            float y2 = (float) (cy + midR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }

        fan = (float) Math.toRadians(360 / 8.0);
        for (int i = 0; i < 6; i++) {
            float a = (float) (fan / 2 - (i * fan));
            float x1 = (float) (cx + midR * Math.cos(a));
            float y1 = (float) (cy + midR * Math.sin(a));
            float x2 = (float) (cx + outOuterR * Math.cos(a));
            float y2 = (float) (cy + outOuterR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }
        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }

    /**
     * Used for modes 2 to 5, and draws a single inner PAINT slot at the top. Any inner selection
     * highlights the whole upper half of the inner band, from 180 sweeping 180 to 360. The two
     * dividers at 0 and 180 close that half band.
     */
    private void drawImageMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            // With only one slot in the band, the highlight ignores the value of in and always
            // covers the upper half.
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 180, 180);
            canvas.drawPath(selectedPath, selectedPaint);
        } else if (out != NONE) {
            Path selectedPath = getSelectedPath(midRect, midR, outOuterRect, outOuterR, 22 - out * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        }

        int x;
        int y;
        int s = (int) (menuButton.width() * .8f / 2f);
        Drawable dr;

        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);

        int angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.brush);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("PAINT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        List<Line> lines = new LinkedList<Line>();
        float x1, y1, x2, y2;
        angle = 0;
        x1 = (float) (cx + inInnerR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + inInnerR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        angle = 180;
        x1 = (float) (cx + inInnerR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + inInnerR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }

    /**
     * Draws the same single PAINT slot layout as drawImageMenu, including the upper-half inner
     * highlight and the two horizontal dividers.
     */
    private void drawTextMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 180, 180);
            canvas.drawPath(selectedPath, selectedPaint);
        } else if (out != NONE) {
            Path selectedPath = getSelectedPath(midRect, midR, outOuterRect, outOuterR, 22 - out * 180 / 4, -45);
            canvas.drawPath(selectedPath, selectedPaint);
        }

        int x;
        int y;
        int s = (int) (menuButton.width() * .8f / 2f);
        Drawable dr;

        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);

        int angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.brush);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("PAINT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        List<Line> lines = new LinkedList<Line>();
        float x1, y1, x2, y2;
        angle = 0;
        x1 = (float) (cx + inInnerR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + inInnerR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        angle = 180;
        x1 = (float) (cx + inInnerR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + inInnerR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }

    /**
     * Draws the undo ring shown while showUndo is set, with REDO at 0, CLEAR at -90 and UNDO at
     * -180 in the inner band, each in its own 90 degree wedge. handleSelectedAction leaves
     * showUndo set after each of these actions, so the ring stays open for repeated taps.
     */
    private void drawUndoMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            // Uses the same 45 - 90 * in start as the edit menu, so UNDO_CLEAR = 1 covers -45 to
            // -135.
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 45 - in * 180 / 2, -90);
            canvas.drawPath(selectedPath, selectedPaint);
        }

        int x;
        int y;
        int s = (int) (menuButton.width() * .8f / 2f);
        Drawable dr;

        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);

        int angle = 0;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getRedo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("REDO", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.clear);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("CLEAR", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -180;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(getUndo());
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("UNDO", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        List<Line> lines = new LinkedList<Line>();
        float fan = 360 / 4f;
        fan = (float) Math.toRadians(fan);
        for (int i = 0; i < 4; i++) {
            float a = (float) (fan / 2f - (i * fan));
            float x1 = (float) (cx + inInnerR * Math.cos(a));
            float y1 = (float) (cy + inInnerR * Math.sin(a));
            float x2 = (float) (cx + midR * Math.cos(a));
            float y2 = (float) (cy + midR * Math.sin(a));
            lines.add(new Line(x1, y1, x2, y2));
        }

        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }

    /**
     * Mode 1 has one inner slot, PAINT, and one outer slot, FIT TO SCREEN, both drawn straight up
     * at -90. Each highlight fills its whole upper half band, from 180 to 360 degrees. Four
     * dividers at 0 and 180 close the two half bands.
     */
    private void drawHandMenu(Canvas canvas) {
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        if (in != NONE) {
            Path selectedPath = getSelectedPath(inInnerRect, inInnerR, midRect, midR, 180, 180);
            canvas.drawPath(selectedPath, selectedPaint);
        } else if (out != NONE) {
            Path selectedPath = getSelectedPath(midRect, midR, outOuterRect, outOuterR, 180, 180);
            canvas.drawPath(selectedPath, selectedPaint);
        }

        int x;
        int y;
        int s = (int) (menuButton.width() * .8f / 2f);
        Drawable dr;

        int closef = (int) ((innerRect.width() / 2f) + ((midRect.width() / 2f) - (innerRect.width() / 2f)) / 2f);
        int closef2 = (int) ((midRect.width() / 2f) + ((outerRect.width() / 2f) - (midRect.width() / 2f)) / 2f);

        int angle = 0;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));

        angle = -90;
        x = (int) (cx + closef * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        dr = res.getDrawable(R.drawable.brush);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("PAINT", innerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();

        angle = -90;
        x = (int) (cx + closef2 * Math.cos(Math.toRadians(angle)));
        y = (int) (cy + closef2 * Math.sin(Math.toRadians(angle)));
        canvas.save();
        canvas.translate(x, y);
        // The FIT TO SCREEN slot is the one setSelected reports as HAND_FIT_SCREEN for any press
        // outside midR.
        dr = res.getDrawable(R.drawable.fullscreen);
        dr.setBounds(-s, -s, s, s);
        dr.draw(canvas);
        canvas.restore();
        canvas.save();
        canvas.rotate(angle + 180f, cx, cy);
        canvas.drawTextOnPath("FIT TO SCREEN", outerTextPath, 0, -textPaint.getTextSize() / 2f, textPaint);
        canvas.restore();


        List<Line> lines = new LinkedList<Line>();
        float x1, y1, x2, y2;
        angle = 0;
        x1 = (float) (cx + inInnerR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + inInnerR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        angle = 180;
        x1 = (float) (cx + inInnerR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + inInnerR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        angle = 0;
        x1 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + outOuterR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + outOuterR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        angle = 180;
        x1 = (float) (cx + midR * Math.cos(Math.toRadians(angle)));
        y1 = (float) (cy + midR * Math.sin(Math.toRadians(angle)));
        x2 = (float) (cx + outOuterR * Math.cos(Math.toRadians(angle)));
        y2 = (float) (cy + outOuterR * Math.sin(Math.toRadians(angle)));
        lines.add(new Line(x1, y1, x2, y2));

        for (Line line : lines) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
        }
    }


    // maps the touch point to a slot index in the inner (in) or outer (out) ring
    private void setSelected(int mode, int x, int y) {
        // The radius r picks the band: below midR is the inner band, and anything else is the
        // outer band, with mode 0's third band tested against outOuterR. The angle a picks the
        // slot. Most branches share one pattern: a fan width and start = 180 + fan / 2. Then [0,
        // 90) maps to the slot at 0 degrees, [90, start) to the slot at -180, and each fan-wide
        // band after start to the next slot back toward the top right. Any leftover angle maps to
        // the 0 degree slot.
        int cx = (int) menuButton.centerX();
        int cy = (int) menuButton.centerY();
        Line line = new Line(cx, cy, x, y);
        float r = line.getLength();
        // Read as degrees from 0 to 360, the tested ranges match the drawn icon angles taken
        // modulo 360; for example, an icon drawn at -45 degrees lies at 315.
        float a = (float) Math.toDegrees(line.getAngle());
        float start, fan;

        if (showUndo) {
            fan = 90;
            start = 180 + fan / 2;
            // The undo ring ignores r, so any press inside the dismiss radius selects one of its
            // slots. With fan 90 and start 225, [0, 90) gives REDO, [90, 225) UNDO, [225, 315)
            // CLEAR, and the rest REDO again.
            if (a >= 0 && a < 90) {
                in = UNDO_REDO;
            } else if (a >= 90 && a < start) {
                in = UNDO_UNDO;
            } else if (a >= start && a < (start + fan)) {
                in = UNDO_CLEAR;
            } else {
                in = UNDO_REDO;
            }
        } else {
            switch (mode) {
                case -1: {
                    if (r < midR) {
                        out = NONE;
                        fan = 45;
                        start = 180 + fan / 2;
                        // With fan 45 and start 202.5, the inner bands are: LAYERS for [0, 90) and
                        // [337.5, 360), HARD for [90, 202.5) around the -180 icon, KNIFE for
                        // [202.5, 247.5), PAINT for [247.5, 292.5), and CLEAR for [292.5, 337.5).
                        if (a >= 0 && a < 90) {
                            in = ERASER_LAYERS;
                        } else if (a >= 90 && a < start) {
                            in = ERASER_HARD;
                        } else if (a >= start && a < start + fan) {
                            in = ERASER_KNIFE;
                        } else if (a >= start + fan && a < 2 * fan + start) {
                            in = ERASER_PAINT;
                        } else if (a >= 2 * fan + start && a < 3 * fan + start) {
                            in = ERASER_CLEAR;
                        } else {
                            in = ERASER_LAYERS;
                        }
                    } else {
                        in = NONE;
                        fan = 45;
                        start = 180 + fan / 2;
                        // The outer band uses the same angle bands as the inner one, assigning
                        // REDO, UNDO, CIRCLE_GUIDE, SYM and LINE_GUIDE in band order, which
                        // matches the drawn icon positions.
                        if (a >= 0 && a < 90) {
                            out = REDO;
                        } else if (a >= 90 && a < start) {
                            out = UNDO;
                        } else if (a >= start && a < start + fan) {
                            out = CIRCLE_GUIDE;
                        } else if (a >= start + fan && a < 2 * fan + start) {
                            out = SYM;
                        } else if (a >= 2 * fan + start && a < 3 * fan + start) {
                            out = LINE_GUIDE;
                        } else {
                            out = REDO;
                        }
                    }
                    break;
                }
                case 0: {
                    if (r < midR) {
                        out = NONE;
                        fan = 45;
                        start = 180 + fan / 2;
                        // Same bands as the eraser inner band. PAINT_ERASER covers the wedge
                        // around -180, PAINT_EDIT (labelled SELECT) -135, PAINT_BRUSH_OPS
                        // (labelled SETTINGS) -90 and PAINT_HAND -45.
                        if (a >= 0 && a < 90) {
                            in = PAINT_LAYERS;
                        } else if (a >= 90 && a < start) {
                            in = PAINT_ERASER;
                        } else if (a >= start && a < start + fan) {
                            in = PAINT_EDIT;
                        } else if (a >= start + fan && a < 2 * fan + start) {
                            in = PAINT_BRUSH_OPS;
                        } else if (a >= 2 * fan + start && a < 3 * fan + start) {
                            in = PAINT_HAND;
                        } else {
                            in = PAINT_LAYERS;
                        }
                    } else {
                        in = NONE;
                        // 25.714285 is 360 / 14, so start is about 192.86 and the six bands after
                        // it end at about 347.14. For example, a = 300 falls in [295.71, 321.43)
                        // and selects PAINT_IMAGES, whose icon is drawn at -51.4, that is 308.6.
                        fan = 25.714285f;
                        start = 180 + fan / 2;
                        if (a >= 0 && a < 90) {
                            out = PAINT_REDO;
                        } else if (a >= 90 && a < start) {
                            out = PAINT_UNDO;
                        } else if (r > outOuterR && a < 360 - 15) {
                            out = PAINT_SAVE;
                        } else if (a >= start && a < start + fan) {
                            out = PAINT_CIRCLE_GUIDE;
                        } else if (a >= start + fan && a < 2 * fan + start) {
                            out = PAINT_SYM;
                        } else if (a >= 2 * fan + start && a < 3 * fan + start) {
                            out = PAINT_SHAPES;
                        } else if (a >= 3 * fan + start && a < 4 * fan + start) {
                            out = PAINT_TEXT;
                        } else if (a >= 4 * fan + start && a < 5 * fan + start) {
                            out = PAINT_IMAGES;
                        } else if (a >= 5 * fan + start && a < 6 * fan + start) {
                            out = PAINT_LINE_GUIDE;
                        } else {
                            out = PAINT_REDO;
                        }
                    }
                    break;
                }
                case 1: {
                    // Hand mode has one slot per band, so only the radius matters: inside midR
                    // selects PAINT and anything further out selects FIT TO SCREEN.
                    if (r < midR) {
                        out = NONE;
                        in = HAND_PAINT;
                    } else {
                        in = NONE;
                        out = HAND_FIT_SCREEN;
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5: {
                    // In modes 2 to 5 only the inner band selects anything, and it always selects
                    // slot 1. Outside midR, both indices keep the values they already had.
                    if (r < midR) {
                        out = NONE;
                        in = 1;
                    }
                    break;
                }
                case 6: {
                    if (r < midR) {
                        out = NONE;
                        fan = 45;
                        start = 180 + fan / 2;
                        // Same bands as the other 45 degree menus: CUSTOM at 0, LINE around -180,
                        // RECT at -135, PAINT at -90 and ELLIPSE at -45, matching drawShapeMenu.
                        if (a >= 0 && a < 90) {
                            in = SHAPE_CUSTOM;
                        } else if (a >= 90 && a < start) {
                            in = SHAPE_LINE;
                        } else if (a >= start && a < start + fan) {
                            in = SHAPE_RECT;
                        } else if (a >= start + fan && a < 2 * fan + start) {
                            in = SHAPE_PAINT;
                        } else if (a >= 2 * fan + start && a < 3 * fan + start) {
                            in = SHAPE_ELLIPSE;
                        } else {
                            in = SHAPE_CUSTOM;
                        }
                    } else {
                        in = NONE;
                        fan = 45;
                        start = 180 + fan / 2;
                        if (a >= 0 && a < 90) {
                            out = REDO;
                        } else if (a >= 90 && a < start) {
                            out = UNDO;
                        } else if (a >= start && a < start + fan) {
                            out = CIRCLE_GUIDE;
                        } else if (a >= start + fan && a < 2 * fan + start) {
                            out = SYM;
                        } else if (a >= 2 * fan + start && a < 3 * fan + start) {
                            out = LINE_GUIDE;
                        } else {
                            out = REDO;
                        }
                    }
                    break;
                }
                case 7: {
                    if (r < midR) {
                        out = NONE;
                        fan = 90;
                        start = 180 + fan / 2;
                        // With fan 90 and start 225, ADD covers [0, 90) and [315, 360), SUB covers
                        // [90, 225), and PAINT covers [225, 315), the wedge around its icon at
                        // -90.
                        if (a >= 0 && a < 90) {
                            in = EDIT_ADD;
                        } else if (a >= 90 && a < start) {
                            in = EDIT_SUB;
                        } else if (a >= start && a < start + fan) {
                            in = EDIT_PAINT;
                        } else {
                            in = EDIT_ADD;
                        }
                    } else {
                        in = NONE;
                        fan = 45;
                        start = 180 + fan / 2;
                        // The outer bands follow the 45 degree pattern: REDO, UNDO, SINGLE at
                        // -135, OPTIONS at -90 and MULTI at -45.
                        if (a >= 0 && a < 90) {
                            out = EDIT_REDO;
                        } else if (a >= 90 && a < start) {
                            out = EDIT_UNDO;
                        } else if (a >= start && a < start + fan) {
                            out = EDIT_SINGLE;
                        } else if (a >= start + fan && a < 2 * fan + start) {
                            out = EDIT_OPTIONS;
                        } else if (a >= 2 * fan + start && a < 3 * fan + start) {
                            out = EDIT_MULTI;
                        } else {
                            out = EDIT_REDO;
                        }
                    }
                    break;
                }
                // Any other mode leaves in and out as they were, so no slot is highlighted or
                // acted on.
                default:
                    break;
            }
        }
    }

    /**
     * Turns the current in and out indices into empty messages on Container.handler, interpreted
     * per mode. Some choices are first written to preferences so mode 0 can repeat them later. In
     * the undo ring, in = NONE closes the ring, while REDO, CLEAR and UNDO post their messages and
     * leave showUndo set. In the main menu, every REDO or UNDO choice sets showUndo, so the undo
     * ring opens once onUp has closed the main menu.
     */
    private void handleSelectedAction(int mode) {
        if (showUndo) {
            switch (in) {
                case NONE: {
                    showUndo = false;
                    break;
                }
                case UNDO_REDO: {
                    Container.handler.sendEmptyMessage(56);
                    break;
                }
                case UNDO_CLEAR: {
                    Container.handler.sendEmptyMessage(53);
                    break;
                }
                case UNDO_UNDO: {
                    Container.handler.sendEmptyMessage(51);
                    break;
                }
            }
        } else {
            switch (mode) {
                case -1: {
                    // An editor is opened for every eraser-mode action and committed even if
                    // nothing was put. KNIFE stores -1 and HARD stores -3 in PREF_LAST_ERASER, the
                    // values that getLastEraser and mode 0's ERASER slot read back.
                    SharedPreferences.Editor edit = prefs.edit();
                    switch (in) {
                        case ERASER_LAYERS:
                            Container.handler.sendEmptyMessage(58);
                            break;
                        case ERASER_CLEAR:
                            Container.handler.sendEmptyMessage(53);
                            break;
                        case ERASER_PAINT:
                            Container.handler.sendEmptyMessage(66);
                            break;
                        case ERASER_KNIFE:
                            edit.putInt(PREF_LAST_ERASER, -1);
                            Container.handler.sendEmptyMessage(54);
                            break;
                        case ERASER_HARD:
                            edit.putInt(PREF_LAST_ERASER, -3);
                            Container.handler.sendEmptyMessage(52);
                            break;
                    }
                    edit.commit();
                    // setSelected sets the other index to NONE in this mode, so at most one of the
                    // two switches fires for a release.
                    switch (out) {
                        case REDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(56);
                            break;
                        case LINE_GUIDE:
                            Container.handler.sendEmptyMessage(64);
                            break;
                        case SYM:
                            Container.handler.sendEmptyMessage(59);
                            break;
                        case CIRCLE_GUIDE:
                            Container.handler.sendEmptyMessage(65);
                            break;
                        case UNDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(51);
                            break;
                    }
                    break;
                }
                case 0:
                    switch (in) {
                        case PAINT_LAYERS:
                            Container.handler.sendEmptyMessage(58);
                            break;
                        case PAINT_HAND:
                            Container.handler.sendEmptyMessage(61);
                            break;
                        case PAINT_BRUSH_OPS:
                            Container.handler.sendEmptyMessage(57);
                            break;
                        case PAINT_EDIT: {
                            // The SELECT slot reuses the selector kind last chosen in mode 7,
                            // defaulting to multi. It posts 86 or 87, the same codes EDIT_MULTI
                            // and EDIT_SINGLE post, and then posts 62.
                            boolean multi = prefs.getBoolean(PREF_LAST_SELECT, true);
                            if (multi) {
                                Container.handler.sendEmptyMessage(86);
                            } else {
                                Container.handler.sendEmptyMessage(87);
                            }
                            Container.handler.sendEmptyMessage(62);
                            break;
                        }
                        case PAINT_ERASER:
                            // Replays the last eraser stored by mode -1. A value of -1 posts 54,
                            // like ERASER_KNIFE; -3, the default, and any other value post 52,
                            // like ERASER_HARD.
                            switch (prefs.getInt(PREF_LAST_ERASER, -3)) {
                                case -3:
                                    Container.handler.sendEmptyMessage(52);
                                    break;
                                case -1:
                                    Container.handler.sendEmptyMessage(54);
                                    break;
                                default:
                                    Container.handler.sendEmptyMessage(52);
                                    break;
                            }
                            break;
                    }
                    switch (out) {
                        case PAINT_REDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(56);
                            break;
                        case PAINT_LINE_GUIDE:
                            Container.handler.sendEmptyMessage(64);
                            break;
                        case PAINT_IMAGES:
                            Container.handler.sendEmptyMessage(60);
                            break;
                        case PAINT_TEXT:
                            Container.handler.sendEmptyMessage(67);
                            break;
                        case PAINT_SHAPES: {
                            // Posts 63, then the code for the last shape stored by mode 6,
                            // defaulting to RECTANGLE: LINE posts 73, CIRCLE 76, RECTANGLE or
                            // ROUNDED RECTANGLE 74, and any other name such as CUSTOM 78. These
                            // are the same codes mode 6 posts when it picks each shape.
                            Container.handler.sendEmptyMessage(63);
                            String last = prefs.getString(PREF_LAST_SHAPE, "RECTANGLE");
                            if ("LINE".equals(last)) {
                                Container.handler.sendEmptyMessage(73);
                            } else if ("CIRCLE".equals(last)) {
                                Container.handler.sendEmptyMessage(76);
                            } else if ("RECTANGLE".equals(last)) {
                                Container.handler.sendEmptyMessage(74);
                            } else if ("ROUNDED RECTANGLE".equals(last)) {
                                Container.handler.sendEmptyMessage(74);
                            } else {
                                Container.handler.sendEmptyMessage(78);
                            }
                            break;
                        }
                        case PAINT_SYM:
                            Container.handler.sendEmptyMessage(59);
                            break;
                        case PAINT_CIRCLE_GUIDE:
                            Container.handler.sendEmptyMessage(65);
                            break;
                        case PAINT_UNDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(51);
                            break;
                        // Reached from the third-band slot labelled OPTIONS, the only slot beyond
                        // outOuterR.
                        case PAINT_SAVE:
                            Container.handler.sendEmptyMessage(69);
                            break;
                    }
                    break;
                case 1:
                    switch (in) {
                        // The PAINT slot posts 66 here, as every PAINT slot does in the eraser,
                        // shape, image and edit menus.
                        case HAND_PAINT:
                            Container.handler.sendEmptyMessage(66);
                            break;
                    }
                    switch (out) {
                        case HAND_FIT_SCREEN:
                            Container.handler.sendEmptyMessage(79);
                            break;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    switch (in) {
                        // Slot 1 is the only inner value setSelected produces for these modes, and
                        // it belongs to the PAINT slot, so it posts 66.
                        case 1:
                            Container.handler.sendEmptyMessage(66);
                            break;
                    }
                    switch (out) {
                        case REDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(56);
                            break;
                        case LINE_GUIDE:
                            Container.handler.sendEmptyMessage(64);
                            break;
                        case SYM:
                            Container.handler.sendEmptyMessage(59);
                            break;
                        case CIRCLE_GUIDE:
                            Container.handler.sendEmptyMessage(65);
                            break;
                        case UNDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(51);
                            break;
                    }
                    break;
                case 6: {
                    // Each shape choice except PAINT stores its name in PREF_LAST_SHAPE, using the
                    // names mode 0's SHAPES slot compares against, and posts the matching code.
                    // The commit runs even when only PAINT or an outer slot was chosen.
                    SharedPreferences.Editor edit2 = prefs.edit();
                    switch (in) {
                        case SHAPE_CUSTOM:
                            edit2.putString(PREF_LAST_SHAPE, "CUSTOM");
                            Container.handler.sendEmptyMessage(78);
                            break;
                        case SHAPE_ELLIPSE:
                            edit2.putString(PREF_LAST_SHAPE, "CIRCLE");
                            Container.handler.sendEmptyMessage(76);
                            break;
                        case SHAPE_PAINT:
                            Container.handler.sendEmptyMessage(66);
                            break;
                        case SHAPE_RECT:
                            edit2.putString(PREF_LAST_SHAPE, "RECTANGLE");
                            Container.handler.sendEmptyMessage(74);
                            break;
                        case SHAPE_LINE:
                            edit2.putString(PREF_LAST_SHAPE, "LINE");
                            Container.handler.sendEmptyMessage(73);
                            break;
                    }
                    edit2.commit();
                    switch (out) {
                        case REDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(56);
                            break;
                        case LINE_GUIDE:
                            Container.handler.sendEmptyMessage(64);
                            break;
                        case SYM:
                            Container.handler.sendEmptyMessage(59);
                            break;
                        case CIRCLE_GUIDE:
                            Container.handler.sendEmptyMessage(65);
                            break;
                        case UNDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(51);
                            break;
                    }
                    break;
                }
                case 7: {
                    switch (in) {
                        case EDIT_ADD:
                            Container.handler.sendEmptyMessage(82);
                            break;
                        case EDIT_PAINT:
                            Container.handler.sendEmptyMessage(66);
                            break;
                        case EDIT_SUB:
                            Container.handler.sendEmptyMessage(83);
                            break;
                    }
                    // MULTI and SINGLE store the selector kind in PREF_LAST_SELECT, where mode 0's
                    // SELECT slot and getLastSelect read it back; other choices commit an empty
                    // edit.
                    SharedPreferences.Editor edit3 = prefs.edit();
                    switch (out) {
                        case EDIT_REDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(56);
                            break;
                        case EDIT_UNDO:
                            showUndo = true;
                            Container.handler.sendEmptyMessage(51);
                            break;
                        case EDIT_MULTI:
                            edit3.putBoolean(PREF_LAST_SELECT, true);
                            Container.handler.sendEmptyMessage(86);
                            break;
                        case EDIT_OPTIONS:
                            Container.handler.sendEmptyMessage(85);
                            break;
                        case EDIT_SINGLE:
                            edit3.putBoolean(PREF_LAST_SELECT, false);
                            Container.handler.sendEmptyMessage(87);
                            break;
                    }
                    edit3.commit();
                    break;
                }
            }
        }
    }

    /**
     * Starts a menu gesture and returns whether the menu claims it. A press on the button opens
     * the main menu unless the undo ring is up, and clears the selection. A press elsewhere while
     * a ring is open either selects a slot or, beyond the dismiss radius, closes everything and
     * posts message 2. A press while no ring is open is left unclaimed.
     */
    public boolean onDown(int x, int y) {
        active = false;
        outCenter = false;
        if (menuButton.contains(x, y)) {
            active = true;
            // Remembers whether the menu was open before this press, so onUp can tell a closing
            // tap from an opening one.
            downShow = show;
            if (!showUndo) show = true;
            in = NONE;
            out = NONE;
        } else if (show || showUndo) {

            // The dismiss radius is outOuterR2 in mode 0 and outOuterR in every other mode,
            // including while the undo ring is up. With a menuSize of 80, a press 390 px from the
            // centre closes the menu in mode 0, and a press 310 px away closes it in the other
            // modes.
            if (Math.sqrt(Math.pow(x - menuButton.centerX(), 2) + Math.pow(y - menuButton.centerY(), 2)) > (MainView.mode == 0 ? outOuterR2 : outOuterR)) {
                Container.handler.sendEmptyMessage(2);
                show = false;
                showUndo = false;
                return false;
            }

            active = true;
            setSelected(MainView.mode, x, y);
            // Treats a press on a ring like a press on an already open menu, so a release there
            // with no slot chosen closes the menu.
            downShow = true;
        } else {
            return false;
        }

        return active;
    }

    /**
     * While a press is claimed, moving off the button tracks the slot under the finger and opens
     * the main menu if the undo ring is not up. Moving back onto the button clears the selection,
     * so a release there chooses nothing.
     */
    public boolean onMove(int x, int y) {
        if (!active) {
            return false;
        } else {
            if (!menuButton.contains(x, y)) {
                outCenter = true;
                if (!showUndo) show = true;
                setSelected(MainView.mode, x, y);
            } else {
                in = NONE;
                out = NONE;
            }
        }
        return active;
    }

    /**
     * Ends a claimed press. A drag that left the button but ended on no slot closes the main menu.
     * With a ring open and nothing selected, a press that started on an open menu or was dragged
     * closes the main menu, a tap with only the undo ring up closes that ring, and a first tap
     * keeps the menu open. With a slot selected, the main menu closes and that slot is acted on.
     * For example, a first tap opens the menu and a second tap finds downShow set and closes it.
     */
    public boolean onUp(int x, int y) {
        if (!active) return false;
        if (outCenter && in == NONE && out == NONE) {
            show = false;
        } else if (show || showUndo) {
            if (in == NONE && out == NONE) {
                if (downShow || outCenter) {
                    show = false;
                } else if (showUndo) {
                    showUndo = false;
                } else {
                    show = true;
                }
            } else {
                show = false;
                // Recomputes the selection at the release point so the action uses the slot under
                // the lifted finger.
                setSelected(MainView.mode, x, y);
                handleSelectedAction(MainView.mode);
            }
            in = NONE;
            // Clearing both indices after every handled release means the next frame draws no
            // highlight.
            out = NONE;
            return true;
        }
        // Reached after the drag-to-nothing branch or when no ring is open; both cases leave the
        // release unclaimed.
        return false;
    }

    /**
     * Closes the main menu when a second finger comes down; showUndo and active are left as they
     * were.
     */
    public void onMultiDown() {
        show = false;
    }

    /**
     * Returns the screen area around a move from (px, py) to (x, y), padded by 200 px on each side
     * and clamped to the screen. For example, (10, 50) to (300, 40) gives (-190, -160, 500, 250),
     * which is clamped to (0, 0, 500, 250). It reads only Camera's screen size and none of the
     * menu state.
     */
    public static Rect getDirtyRect(float px, float py, int x, int y) {
        float b = 200f;
        int x1 = (int) Math.min(px, x);
        int y1 = (int) Math.min(py, y);
        int x2 = (int) Math.max(px, x);
        int y2 = (int) Math.max(py, y);
        Rect r = new Rect((int) (x1 - b), (int) (y1 - b), (int) (x2 + b), (int) (y2 + b));
        if (r.left < 0) r.left = 0;
        if (r.top < 0) r.top = 0;
        if (r.right > Camera.screen_w) r.right = Camera.screen_w;
        if (r.bottom > Camera.screen_h) r.bottom = Camera.screen_h;
        return r;
    }

    /**
     * Uses the on icon whenever Symmetry.type is not 0.
     */
    private int getSym() {
        return Symmetry.type != 0 ? R.drawable.sym_on : R.drawable.sym;
    }

    /**
     * Uses the highlighted line guide icon while LineGuide.active is true.
     */
    private int getLineGuide() {
        return LineGuide.active ? R.drawable.line_guide_on : R.drawable.line_guide;
    }

    /**
     * Uses the highlighted ellipse guide icon while CircleGuide.active is true.
     */
    private int getCircleGuide() {
        return CircleGuide.active ? R.drawable.circle_guide_on : R.drawable.circle_guide;
    }

    /**
     * Uses the empty redo icon while ActionManager.redos has no entries.
     */
    private int getRedo() {
        return ActionManager.redos.isEmpty() ? R.drawable.redo_none : R.drawable.redo;
    }

    /**
     * Uses the empty undo icon while ActionManager.undos has no entries.
     */
    private int getUndo() {
        return ActionManager.undos.isEmpty() ? R.drawable.undo_none : R.drawable.undo;
    }

    /**
     * Chooses the live eraser icon: only brush type -1 gets the knife, and every other type shows
     * the eraser.
     */
    private int getEraser() {
        int id = R.drawable.eraser;
        switch (BrushManager.brush.type) {
            case -1:
                id = R.drawable.knife;
                break;
        }
        return id;
    }

    /**
     * Chooses the icon from the stored eraser choice: -1 gives the knife, and the default -3 and
     * every other value give the eraser.
     */
    private int getLastEraser() {
        int id = R.drawable.eraser;
        int last = prefs.getInt(PREF_LAST_ERASER, -3);
        switch (last) {
            case -1:
                id = R.drawable.knife;
                break;
        }
        return id;
    }

    /**
     * Checks BrushManager.shapePath against LINE, CIRCLE, RECTANGLE and ROUNDED RECTANGLE in that
     * order; a value that matches none of them gets the custom shape icon.
     */
    private int getShape() {
        int id;
        id = BrushManager.shapePath == "LINE" ? R.drawable.line :
                BrushManager.shapePath == "CIRCLE" ? R.drawable.circle :
                        BrushManager.shapePath == "RECTANGLE" ? R.drawable.rect :
                                BrushManager.shapePath == "ROUNDED RECTANGLE" ? R.drawable.rounded_rect : R.drawable.custom;
        return id;
    }

    /**
     * MultiSelector.mode 0 picks the add icon and every other mode the subtract icon;
     * MultiSelector.multi then picks the multi or single variant.
     */
    private int getSelector() {
        int id;
        switch (MultiSelector.mode) {
            case 0:
                id = (MultiSelector.multi) ? R.drawable.multi_add : R.drawable.select_add;
                break;
            default:
                id = (MultiSelector.multi) ? R.drawable.multi_sub : R.drawable.select_sub;
                break;
        }
        return id;
    }

    /**
     * Chooses the icon from the stored shape name, defaulting to RECTANGLE, with the same mapping
     * as getShape; an unknown or CUSTOM name gives the custom icon.
     */
    private int getLastShape() {
        final int id;
        final String lastShape = prefs.getString(PREF_LAST_SHAPE, "RECTANGLE");
        id = "LINE".equals(lastShape) ? R.drawable.line :
                "CIRCLE".equals(lastShape) ? R.drawable.circle :
                        "RECTANGLE".equals(lastShape) ? R.drawable.rect :
                                "ROUNDED RECTANGLE".equals(lastShape) ? R.drawable.rounded_rect : R.drawable.custom;
        return id;
    }

    /**
     * Reads the stored selector kind, defaulting to true, and returns the multi selector icon when
     * it is true and the single selector icon otherwise.
     */
    private int getLastSelect() {
        final int id;
        final boolean lastSelect = prefs.getBoolean(PREF_LAST_SELECT, true);
        id = lastSelect ? R.drawable.multi_selector : R.drawable.selector;
        return id;
    }
}
