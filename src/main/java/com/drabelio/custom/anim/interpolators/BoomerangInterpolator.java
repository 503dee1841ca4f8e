package com.drabelio.custom.anim.interpolators;

/** Goes out and comes back: 0 at both ends and the whole range halfway, easing at each turn. */
public class BoomerangInterpolator extends Interpolator {

	@Override
	protected float f(float t) {
		return (float) (1 - Math.cos(2 * Math.PI * t)) / 2;
	}
}
