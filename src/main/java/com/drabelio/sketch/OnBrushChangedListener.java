package com.drabelio.sketch;

/** Told when the current brush type or settings change. */
public interface OnBrushChangedListener {

	void brushChanged();

}
