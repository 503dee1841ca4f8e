/*
 * Builds the current drawing style as one or two paints copied from PaintManager.paint, reads a
 * loaded style back, and makes standalone styles for erasing, knife cuts and previews. create
 * turns the static settings (order, colorDist, strokeSize) and PaintManager state into the shared
 * style field. explode and softExplode copy a style back into those statics and into PaintManager.
 * Stroke paints get their color through applyLawsToStroke, which delegates to the style field, so
 * in create it runs on the new style after its colorDist and order are set. The order constants
 * decide how many paints a style has and at which list index the stroke sits.
 */
package com.drabelio.sketch;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import custom.utils.Debugger;

public class StyleManager {
    /**
     * Values for colorLaw: under RGB, setStrokeColor keeps red, green and blue deltas in
     * colorDist; under HSV it keeps hue, saturation and value deltas.
     */
    public static final int RGB = 0;
    public static final int HSV = 1;

    /**
     * A single round-capped stroke paint whose CLEAR transfer mode wipes pixels to transparent, at
     * the current brush width without the sizeMul scaling.
     */
    public static Style getEraseStyle() {
        PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStrokeWidth(PaintManager.paint.getStrokeWidth());
        return new Style(paint);
    }

    /**
     * Same round stroke, but drawn opaque in the background color, with its width scaled by
     * sizeMul.
     */
    public static Style getMockEraseStyle() {
        PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(LayersManager.background);
        paint.setStrokeWidth(PaintManager.paint.getStrokeWidth() * BrushManager.sizeMul);
        return new Style(paint);
    }

    /**
     * Fill paint with CLEAR mode, so a filled shape drawn with it clears the area it covers.
     */
    public static Style getKnifeStyle() {
        PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStrokeWidth(PaintManager.paint.getStrokeWidth());
        return new Style(paint);
    }

    /**
     * Opaque fill in the background color, the visible counterpart of the knife style.
     */
    public static Style getMockKnifeStyle() {
        PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setColor(LayersManager.background);
        return new Style(paint);
    }

    /**
     * Paint layouts for order: 0 and 1 give one paint at index 0, and 2 to 4 give two paints added
     * in the order the name reads, so the stroke is index 1 except in STROKE_THEN_FILL, where it
     * is index 0.
     */
    public static final int FILL_NO_STROKE = 0;
    public static final int STROKE_NO_FILL = 1;
    public static final int FILL_THEN_STROKE = 2;
    public static final int STROKE_THEN_FILL = 3;
    public static final int STROKE_THEN_STROKE = 4;

    public static int order = STROKE_NO_FILL;

    /**
     * strokeColorIsRelative decides whether setStrokeColor stores deltas from the fill or absolute
     * channels; colorDist below starts as {0, 180, 0, 0}, which read as HSV deltas keeps alpha,
     * saturation and value and moves the hue by 180 degrees.
     */
    public static boolean strokeColorIsRelative = true;
    public static boolean strokeSizeIsRelative = false;

    //stroke color
    public static int colorLaw = HSV;
    //rgba deltas or hsva deltas from fill
    public static float[] colorDist = new float[]{0, 180f, 0, 0};

    /**
     * Shared current style; create replaces it, explode and softExplode read from it, and the
     * stroke getters index its paints by order, so its paint count has to match order.
     */
    public static Style style = new Style();

    /**
     * Stroke width before sizeMul scaling; create multiplies it in and explode divides it out,
     * e.g. 2 with sizeMul 1.5 is stored as 3 and read back as 2.
     */
    public static float strokeSize = 1.0f;

    /**
     * Uses the static style field, so a caller building another Style, as getDemoStyle does, still
     * gets the laws of the current one.
     */
    public static void applyLawsToStroke(PaintTracer paint) {
        style.applyLawsToStroke(paint);
    }

    /**
     * Records the stroke color in colorDist and, when the order has a stroke paint, recolors that
     * paint at once; in the one-paint orders strokePaint stays null and only colorDist changes.
     */
    public static void setStrokeColor(int color, int alpha) {
        PaintTracer strokePaint = null;

        switch (StyleManager.order) {
            case FILL_THEN_STROKE:
                strokePaint = style.paints.get(1);
                break;
            case STROKE_THEN_FILL:
                strokePaint = style.paints.get(0);
                break;
            case STROKE_THEN_STROKE:
                strokePaint = style.paints.get(1);
                break;
        }

        // Relative mode stores stroke minus fill, with slot 0 for alpha and slots 1 to 3 for the
        // channels; e.g. a stroke red of 200 over a fill red of 150 under RGB gives colorDist[1] =
        // 50.
        if (StyleManager.strokeColorIsRelative) {
            if (StyleManager.colorLaw == StyleManager.RGB) {
                StyleManager.colorDist[0] = alpha - PaintManager.alpha;
                StyleManager.colorDist[1] = Color.red(color) - Color.red(PaintManager.color);
                StyleManager.colorDist[2] = Color.green(color) - Color.green(PaintManager.color);
                StyleManager.colorDist[3] = Color.blue(color) - Color.blue(PaintManager.color);
            } else if (StyleManager.colorLaw == StyleManager.HSV) {
                //convert the stroke color and the fill color to hsv
                //and compute deltas
                float[] hsv1 = new float[3];
                // Hue comes out in degrees and is subtracted without wrapping, so a stroke hue of
                // 30 over a fill hue of 350 stores -320; saturation and value are fractions from 0
                // to 1, so their deltas lie between -1 and 1.
                Color.colorToHSV(color, hsv1);
                float[] hsv2 = new float[3];
                Color.colorToHSV(PaintManager.color, hsv2);

                StyleManager.colorDist[0] = alpha - PaintManager.alpha;
                StyleManager.colorDist[1] = hsv1[0] - hsv2[0];
                StyleManager.colorDist[2] = hsv1[1] - hsv2[1];
                StyleManager.colorDist[3] = hsv1[2] - hsv2[2];
            }
        } else {
            // Absolute mode keeps raw alpha, red, green and blue whatever colorLaw is.
            StyleManager.colorDist[0] = alpha;
            StyleManager.colorDist[1] = Color.red(color);
            StyleManager.colorDist[2] = Color.green(color);
            StyleManager.colorDist[3] = Color.blue(color);
        }

        if (strokePaint != null)
            applyLawsToStroke(strokePaint);
    }

    /**
     * Returns the color of the paint that order marks as the stroke; the one-paint orders return
     * their single paint, fill or stroke, and an order outside 0 to 4 falls back to
     * PaintManager.color.
     */
    public static int getStrokeColor() {
        int col;
        switch (StyleManager.order) {
            case FILL_NO_STROKE:
                col = style.paints.get(0).getColor();
                break;
            case STROKE_NO_FILL:
                col = style.paints.get(0).getColor();
                break;
            case FILL_THEN_STROKE:
                col = style.paints.get(1).getColor();
                break;
            case STROKE_THEN_FILL:
                col = style.paints.get(0).getColor();
                break;
            case STROKE_THEN_STROKE:
                col = style.paints.get(1).getColor();
                break;
            default:
                col = PaintManager.color;
        }
        return col;
    }

    /**
     * Mirrors getStrokeColor index for index, with PaintManager.alpha as the fallback.
     */
    public static int getStrokeAlpha() {
        int alpha;
        switch (StyleManager.order) {
            case FILL_NO_STROKE:
                alpha = style.paints.get(0).getAlpha();
                break;
            case STROKE_NO_FILL:
                alpha = style.paints.get(0).getAlpha();
                break;
            case FILL_THEN_STROKE:
                alpha = style.paints.get(1).getAlpha();
                break;
            case STROKE_THEN_FILL:
                alpha = style.paints.get(0).getAlpha();
                break;
            case STROKE_THEN_STROKE:
                alpha = style.paints.get(1).getAlpha();
                break;
            default:
                alpha = PaintManager.alpha;
        }
        return alpha;
    }

    /**
     * Rebuilds the shared style from PaintManager.paint: sizes are scaled by sizeMul, and each
     * paint is a copy set to FILL or STROKE. The stroke copy has its effects cleared, takes
     * PaintManager.effect if one is set, and is then colored by applyLawsToStroke. The new Style
     * is assigned first, so applyLawsToStroke below already delegates to it.
     */
    public static void create() {
        style = new Style();
        style.strokeSize = strokeSize * BrushManager.sizeMul;
        style.size = PaintManager.width * BrushManager.sizeMul;
        style.colorDist = colorDist;
        style.order = order;

        // Both copies start with anti-aliasing; temp2 is added only in the two-paint orders.
        PaintTracer temp = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        PaintTracer temp2 = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        switch (StyleManager.order) {
            case FILL_NO_STROKE:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.FILL);//fill
                style.add(temp);
                break;
            case STROKE_NO_FILL:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.STROKE);//stroke
                style.add(temp);
                break;
            case FILL_THEN_STROKE:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.FILL);//fill
                style.add(temp);
                temp2.set(PaintManager.paint);
                // clearEffects runs before PaintManager.effect is applied, so the effect goes onto
                // a paint whose effects copied by set were just cleared.
                temp2.clearEffects();
                if (PaintManager.effect != null)
                    PaintManager.effect.apply(temp2);
                temp2.setStyle(Paint.Style.STROKE);//stroke
                applyLawsToStroke(temp2);
                style.add(temp2);
                break;
            case STROKE_THEN_FILL:
                Debugger.print("PaintManager.special = " + PaintManager.special);
                Debugger.print("PaintManager.special2 = " + PaintManager.special2);
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.STROKE);//stroke
                temp.clearEffects();
                if (PaintManager.effect != null)
                    PaintManager.effect.apply(temp);
                applyLawsToStroke(temp);
                style.add(temp);
                temp2.set(PaintManager.paint);
                temp2.setStyle(Paint.Style.FILL);//fill
                style.add(temp2);
                break;
            case STROKE_THEN_STROKE:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.STROKE);//stroke
                style.add(temp);
                temp2.set(PaintManager.paint);
                temp2.setStyle(Paint.Style.STROKE);//stroke
                temp2.clearEffects();
                if (PaintManager.effect != null)
                    PaintManager.effect.apply(temp2);
                applyLawsToStroke(temp2);
                style.add(temp2);
                break;
        }

        // Runs after the style has been replaced, whatever the order.
        TextManager.create();
    }

    /**
     * Reverses create for a loaded style: copies its order, colorDist, relative flags and
     * sizeMul-divided stroke size back into the statics, then sets PaintManager color, alpha and
     * specials from it.
     */
    public static void explode() {
        strokeSize = style.strokeSize / BrushManager.sizeMul;
        // Takes the style's own array, so later edits to colorDist also change that style's
        // deltas.
        colorDist = style.colorDist;
        order = style.order;
        strokeSizeIsRelative = style.strokeSizeIsRelative;
        strokeColorIsRelative = style.strokeColorIsRelative;

        PaintTracer fill = null;
        PaintTracer stroke = null;

        // Specials are read from paint 0 as the fill and paint 1 as the stroke in every two-paint
        // order, as Style.load exchanges those of STROKE_THEN_FILL; color and alpha are the fill's.
        switch (StyleManager.order) {
            case FILL_NO_STROKE:
                fill = style.paints.get(0);
                break;
            case STROKE_NO_FILL:
                fill = style.paints.get(0);
                break;
            case FILL_THEN_STROKE:
            case STROKE_THEN_FILL:
            case STROKE_THEN_STROKE:
                fill = style.paints.get(0);
                stroke = style.paints.get(1);
                break;
        }

        // One-paint orders reset special2 to 0, so no stroke special is left over from an earlier
        // style.
        if (stroke != null) {
            PaintManager.special2 = stroke.special;
        } else {
            PaintManager.special2 = 0;
        }
        // fill stays null only when order is outside 0 to 4, and then PaintManager is left as it
        // was.
        if (fill != null) {
            PaintManager.color = style.getColor();
            PaintManager.alpha = style.getAlpha();
            PaintManager.special = fill.special;
        }
    }

    /**
     * Builds a separate preview Style with the same layout as create but with sizes capped:
     * strokeSize at 6, size at 10, and each stroke-style paint width at 10, except the second
     * stroke of STROKE_THEN_STROKE at 6; e.g. a brush of width 25 previews at 10. The local style
     * shadows the field, which stays unchanged, while applyLawsToStroke still uses the field.
     * TextManager is not rebuilt here.
     */
    public static Style getDemoStyle() {
        Style style = new Style();
        style.strokeSize = strokeSize * BrushManager.sizeMul;
        if (style.strokeSize > 6) {
            style.strokeSize = 6;
        }
        style.size = PaintManager.width * BrushManager.sizeMul;
        if (style.size > 10) {
            style.size = 10;
        }
        style.colorDist = colorDist;
        style.order = order;

        PaintTracer temp = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        PaintTracer temp2 = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
        switch (StyleManager.order) {
            case FILL_NO_STROKE:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.FILL);//fill
                style.add(temp);
                break;
            case STROKE_NO_FILL:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.STROKE);//stroke
                // Only stroke-style paints are capped; fill paints keep their width.
                if (temp.getStrokeWidth() > 10) {
                    temp.setStrokeWidth(10);
                }
                style.add(temp);
                break;
            case FILL_THEN_STROKE:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.FILL);//fill
                style.add(temp);
                temp2.set(PaintManager.paint);
                temp2.clearEffects();
                if (PaintManager.effect != null)
                    PaintManager.effect.apply(temp2);
                temp2.setStyle(Paint.Style.STROKE);//stroke
                applyLawsToStroke(temp2);
                if (temp2.getStrokeWidth() > 10) {
                    temp2.setStrokeWidth(10);
                }
                style.add(temp2);
                break;
            case STROKE_THEN_FILL:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.STROKE);//stroke
                temp.clearEffects();
                if (PaintManager.effect != null)
                    PaintManager.effect.apply(temp);
                applyLawsToStroke(temp);
                if (temp.getStrokeWidth() > 10) {
                    temp.setStrokeWidth(10);
                }
                style.add(temp);
                temp2.set(PaintManager.paint);
                temp2.setStyle(Paint.Style.FILL);//fill
                style.add(temp2);
                break;
            case STROKE_THEN_STROKE:
                temp.set(PaintManager.paint);
                temp.setStyle(Paint.Style.STROKE);//stroke
                if (temp.getStrokeWidth() > 10) {
                    temp.setStrokeWidth(10);
                }
                style.add(temp);
                temp2.set(PaintManager.paint);
                temp2.setStyle(Paint.Style.STROKE);//stroke
                temp2.clearEffects();
                if (PaintManager.effect != null)
                    PaintManager.effect.apply(temp2);
                applyLawsToStroke(temp2);
                if (temp2.getStrokeWidth() > 6) {
                    temp2.setStrokeWidth(6);
                }
                style.add(temp2);
                break;
        }

        style.clampEffects();

        return style;
    }

    /**
     * Like explode, but keeps the current colorDist and PaintManager.color and restores
     * PaintManager.width from the style's size instead; e.g. size 30 with sizeMul 1.5 gives a
     * width of 20.
     */
    public static void softExplode() {
        strokeSize = style.strokeSize / BrushManager.sizeMul;
        order = style.order;
        strokeSizeIsRelative = style.strokeSizeIsRelative;
        strokeColorIsRelative = style.strokeColorIsRelative;

        PaintManager.width = style.size / BrushManager.sizeMul;

        PaintTracer fill = null;
        PaintTracer stroke = null;

        switch (StyleManager.order) {
            case FILL_NO_STROKE:
                fill = style.paints.get(0);
                break;
            case STROKE_NO_FILL:
                fill = style.paints.get(0);
                break;
            case FILL_THEN_STROKE:
            case STROKE_THEN_FILL:
            case STROKE_THEN_STROKE:
                fill = style.paints.get(0);
                stroke = style.paints.get(1);
                break;
        }

        if (stroke != null) {
            PaintManager.special2 = stroke.special;
        } else {
            PaintManager.special2 = 0;
        }
        // Only alpha and the fill special are taken; PaintManager.color keeps its current value.
        if (fill != null) {
            PaintManager.alpha = style.getAlpha();
            PaintManager.special = fill.special;
        }
    }
}
