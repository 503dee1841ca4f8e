/*
 * The identity curve, so interpolate gives range * pos / total: range 100, pos 5, total 20 gives
 * 25.
 */
package com.drabelio.custom.anim.interpolators;

public class LinearInterpolator extends Interpolator {

	@Override
	protected float f(float t) {
		return t;
	}
}
