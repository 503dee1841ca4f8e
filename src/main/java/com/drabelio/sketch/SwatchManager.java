/*
 * Holds the one current Swatch, created lazily on first use and replaced by setSwatch or
 * createSwatchFromProject; the color calls pass through to it or to LayersManager.
 */
package com.drabelio.sketch;

public class SwatchManager {

    private static Swatch swatch;

    public static Swatch getCurrentSwatch() {
        if(swatch == null) {
            swatch = new Swatch();
        }
        return swatch;
    }

    public static void addColor(int color) {
        getCurrentSwatch().add(color);
    }

    /**
     * Passing null is allowed; the next getCurrentSwatch then makes an empty one.
     */
    public static void setSwatch(Swatch swatch) {
        SwatchManager.swatch = swatch;
    }

    public static void createSwatchFromProject() {
        swatch = LayersManager.createSwatchFromProject();
    }

    public static void replaceAllColors(int prevColor, int nextColor) {
        LayersManager.replaceAllColors(prevColor, nextColor);
    }

    public static int snap(int c) {
        return getCurrentSwatch().snap(c);
    }

    public static void clear() {
        getCurrentSwatch().clear();
    }
}
