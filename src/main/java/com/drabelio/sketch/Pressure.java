/*
 * Keeps global stroke state for one pointer. onDown records the start time and position, and each
 * onMove derives speed as distance over elapsed milliseconds. When type is SCREEN, onMove sets
 * pressure from the pointer's reading times intensity; when it is SPEED, from that speed times
 * intensity. onUp resets lastTime to 0.
 */
package com.drabelio.sketch;

import custom.utils.Line;

public class Pressure {

	public static final int NONE = 0;
	public static final int SCREEN = 1;
	public static final int SPEED = 2;
	
	/**
	 * Pixels per millisecond between the last two samples; when no time has passed, the previous
	 * value is kept.
	 */
	public static float speed = 0F;
	public static float pressure = 0F;
	
	public static int x = 0;
	public static int y = 0;
	
	public static int prevX = 0;
	public static int prevY = 0;
	
	public static int type = NONE;
	/**
	 * multiplier when calculating pressure.
	 */
	public static float intensity = 1F;
	
	private static Pointer pointer;
	
	public static long lastTime = 0;
	
	public static void init(int type, float intensity) {
		Pressure.type = type;
		Pressure.intensity = intensity;
	}
	
	public static void onDown(Pointer pointer) {
		lastTime = System.currentTimeMillis();
		Pressure.pointer = pointer;
		prevX = (int) pointer.x;
		prevY = (int) pointer.y;
	}
	
	public static void onMove(Pointer pointer) {
		long time = System.currentTimeMillis();
		long dT = time - lastTime;
		lastTime = time;
		
		Line line = new Line(prevX, prevY, pointer.x, pointer.y);
		// Two samples in the same millisecond would divide by zero, so the old speed is kept
		// instead.
		if (dT > 0) {
			speed = line.getLength() / dT;
		}
		prevX = (int) pointer.x;
		prevY = (int) pointer.y;
		
		// When type is NONE, pressure keeps its last value.
		if (type == SCREEN) {
			pressure = pointer.pressure * intensity;
		} else if (type == SPEED) {
			pressure = speed * intensity;
		}
	}
	
	public static void onUp() {
		lastTime = 0;
	}
	
}
