package com.drabelio.sketch;

/** The last known place and pressure of one finger, by pointer id. */
public class Pointer {

	public int id;
	public boolean active = false;
	public float x;
	public float y;
	public float pressure;

	public Pointer(int id) {
		this.id = id;
	}

	public void update(float x, float y, float pressure) {
		this.x = x;
		this.y = y;
		this.pressure = pressure;
	}

}
