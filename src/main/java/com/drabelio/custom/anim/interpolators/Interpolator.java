package com.drabelio.custom.anim.interpolators;

/**
 * Maps pos out of total onto a share of range: range * f(pos / total), where f(0) = 0 and
 * f(1) = 1. pos / total is held within 0..1, so a pos past total gives the whole range.
 */
public abstract class Interpolator {

	public float interpolate(float range, float pos, float total) {
		return range * f(Math.max(0f, Math.min(1f, pos / total)));
	}

	/** The curve on 0..1. */
	protected abstract float f(float t);
}
