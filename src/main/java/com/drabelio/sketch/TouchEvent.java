/*
 * Carries one touch sample: an event kind from the constants below, one or two pointer positions,
 * and pressure.
 */
package com.drabelio.sketch;

public class TouchEvent {
    public float pressure;
    public float x1;
    public float x2;
    public float y1;
    public float y2;
    public int type = 0;
    /**
     * DOWN, MOVE and UP describe one pointer, the MULTI_ kinds two; type defaults to DOWN.
     */
    public static final int DOWN = 0;
    public static final int MOVE = 1;
    public static final int UP = 2;
    public static final int MULTI_DOWN = 3;
    public static final int MULTI_MOVE = 4;
    public static final int MULTI_UP = 5;

    public TouchEvent(int type, float x1, float y1, float x2, float y2, float pressure) {
        this.type = type;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.pressure = pressure;
    }

    /**
     * Single-pointer form; x2 and y2 stay 0.
     */
    public TouchEvent(int type, float x1, float y1, float pressure) {
        this.type = type;
        this.x1 = x1;
        this.y1 = y1;
        this.pressure = pressure;
    }

    public void transform() {
    }

    public void save() {
    }

    public void load() {
    }
}
