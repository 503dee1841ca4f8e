package com.drabelio.custom.anim.interpolators;

/** Starts slow and speeds up: t^(1 + factor). Factor 0 is linear. */
public class AccelInterpolator extends Interpolator {

	private float factor;

	public AccelInterpolator(float factor) {
		this.factor = factor;
	}

	@Override
	protected float f(float t) {
		return (float) Math.pow(t, 1 + factor);
	}
}
