package com.drabelio.sketch;

import android.graphics.Typeface;

/**
 * Typefaces for text strokes, made from a font family name.
 */
public class FontManager {

	/**
	 * A null name gives the default typeface.
	 */
	public static Typeface getTypeFace(String fontName) {
		return fontName == null ? Typeface.DEFAULT : Typeface.create(fontName, Typeface.NORMAL);
	}
}
