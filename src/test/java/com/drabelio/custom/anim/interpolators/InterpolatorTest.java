package com.drabelio.custom.anim.interpolators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterpolatorTest {

	/**
	 * Every curve GuideLines.setGravity can pick (factors 0 and fractional too) gives 0 at pos 0 and
	 * the whole range at pos = total; Accel lags the straight line and Decel leads it.
	 */
	@Test
	public void curvesRunFromZeroToRange() {
		Interpolator[] all = { new LinearInterpolator(), new AccelInterpolator(0f), new AccelInterpolator(0.1f),
				new AccelInterpolator(3f), new DecelInterpolator(0.1f), new DecelInterpolator(3f) };
		for (Interpolator i : all) {
			assertEquals(0f, i.interpolate(72f, 0, 72f), 1e-4f);
			assertEquals(72f, i.interpolate(72f, 72f, 72f), 1e-4f);
		}
		assertTrue(new AccelInterpolator(3f).interpolate(100, 50, 100) < 50);
		assertTrue(new DecelInterpolator(3f).interpolate(100, 50, 100) > 50);
	}

	/** CircleProgress's arc length: none at both ends of the cycle, the whole range halfway. */
	@Test
	public void boomerangReturnsToZero() {
		Interpolator b = new BoomerangInterpolator();
		assertEquals(0f, b.interpolate(1, 0, 1), 1e-6f);
		assertEquals(1f, b.interpolate(1, 0.5f, 1), 1e-6f);
		assertEquals(0f, b.interpolate(1, 1, 1), 1e-6f);
	}
}
