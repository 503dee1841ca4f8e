package com.drabelio.sketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.drabelio.sketch.views.SquareColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorTest {

	@Test
	public void hslRoundTripKeepsTheColour() {
		float[] hsl = new float[3];
		for (int c : new int[] { Color.rgb(100, 150, 200), Color.rgb(250, 10, 90), Color.GRAY, Color.BLACK }) {
			HSLColor.fromRGB(c, hsl);
			assertEquals(c, HSLColor.toRGB(hsl));
		}
		HSLColor.fromRGB(Color.rgb(0, 255, 255), hsl);
		assertEquals(0.5f, hsl[0], 1e-4f); // cyan is 180 degrees, given as a fraction
	}

	/** SquareColorPicker: "Lightness 0, 0.5 and 1 give black, the full colour and white". */
	@Test
	public void pickerBrightnessStopsAreBlackFullWhite() {
		SquareColorPicker picker = new SquareColorPicker(RuntimeEnvironment.getApplication(), null);
		picker.update(Color.rgb(0, 128, 255));
		assertArrayEquals(new int[] { Color.BLACK, Color.rgb(0, 128, 255), Color.WHITE }, picker.getBrightnessColors());
	}

	/** Layer.transformColors adds the hue difference in degrees and keeps each colour's alpha. */
	@Test
	public void transformColorShiftsHueAndKeepsAlpha() {
		assertEquals(Color.argb(128, 0, 255, 0), ColorUtils.transformColor(Color.argb(128, 255, 0, 0), 120, 0, 0));
		// Hue wraps: red shifted by -60 is magenta (300 degrees).
		assertEquals(Color.argb(40, 255, 0, 255), ColorUtils.transformColor(Color.argb(40, 255, 0, 0), -60, 0, 0));
	}
}
