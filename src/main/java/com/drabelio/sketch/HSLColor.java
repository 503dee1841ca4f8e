package com.drabelio.sketch;

import android.graphics.Color;

/**
 * RGB to HSL and back. hsl[0] is the hue as a 0 to 1 fraction (not degrees), hsl[1] the saturation
 * and hsl[2] the lightness, all 0 to 1. Lightness 0 is black, 0.5 the full colour and 1 white.
 */
public class HSLColor {

	public static void fromRGB(int color, float[] hsl) {
		float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
		float h = 0, s = 0, l = (max + min) / 2;
		if (d != 0) {
			s = d / (1 - Math.abs(2 * l - 1));
			if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g) h = (b - r) / d + 2;
			else h = (r - g) / d + 4;
			h /= 6;
		}
		hsl[0] = h;
		hsl[1] = s;
		hsl[2] = l;
	}

	public static int toRGB(float[] hsl) {
		return toRGB(hsl[0], hsl[1], hsl[2]);
	}

	/** An opaque colour from hue (0 to 1 fraction), saturation and lightness. */
	public static int toRGB(float h, float s, float l) {
		float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
		float p = 2 * l - q;
		return Color.rgb(Math.round(255 * hue(p, q, h + 1 / 3f)), Math.round(255 * hue(p, q, h)),
				Math.round(255 * hue(p, q, h - 1 / 3f)));
	}

	private static float hue(float p, float q, float t) {
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1 / 6f) return p + (q - p) * 6 * t;
		if (t < 1 / 2f) return q;
		if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
		return p;
	}

}
