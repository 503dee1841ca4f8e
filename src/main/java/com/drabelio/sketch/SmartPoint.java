/*
 * Point that also carries a type tag, LINE by default or CURVE; copy duplicates both coordinates
 * and tag.
 */
package com.drabelio.sketch;

import custom.utils.Point;

public class SmartPoint extends Point {

	public static final int LINE = 0;
	public static final int CURVE = 1;
	
	public int type = LINE;
	
	public SmartPoint(float x, float y, int type) {
		super(x, y);
		this.type = type;
	}
	
	public SmartPoint copy() {
		return new SmartPoint(x, y, type);
	}

}
