package com.drabelio.custom.anim.interpolators;

/** Starts fast and slows down: 1 - (1 - t)^(1 + factor), the mirror of AccelInterpolator. */
public class DecelInterpolator extends Interpolator {

	private float factor;

	public DecelInterpolator(float factor) {
		this.factor = factor;
	}

	@Override
	protected float f(float t) {
		return 1 - (float) Math.pow(1 - t, 1 + factor);
	}
}
