package com.drabelio.sketch;

import android.graphics.Color;

/** Colour helpers. */
public class ColorUtils {

	/**
	 * Adds dH (degrees, wrapped round the wheel), dS and dV (held within 0..1) to the colour's HSV
	 * and keeps its alpha. For example red shifted by dH 120 becomes green.
	 */
	public static int transformColor(int color, float dH, float dS, float dV) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[0] = ((hsv[0] + dH) % 360 + 360) % 360;
		hsv[1] = Math.max(0, Math.min(1, hsv[1] + dS));
		hsv[2] = Math.max(0, Math.min(1, hsv[2] + dV));
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

}
